package com.lanvino.common.uicf;

/**
 * Common type of the UI-controller hubs a BriaService hands to its activities.
 */
public interface IUIControllerBase
{
}
