package com.lanvino.voip.uicontroller;

/**
 * Life-cycle state of the main activity, as it reports it to the UI controller.
 */
public enum EActivityState
{
    Created,
    Started,
    Restarted,
    Running,
    Paused,
    Stopped,
    Destroyed
}
