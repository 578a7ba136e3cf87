package com.lanvino.common.controller.collaboration;

public interface ICollaborationActions
{
    /** The collaboration (VCCS) APIs exist and the feature setting is on. */
    boolean isFeatureEnabled();
}
