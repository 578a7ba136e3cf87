package com.lanvino.common.util.hfsm;

/**
 * An event handed to a hierarchical state machine; events carry their data as fields.
 */
public interface ISMEvent
{
}
