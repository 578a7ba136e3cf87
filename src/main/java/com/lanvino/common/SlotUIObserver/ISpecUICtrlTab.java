package com.lanvino.common.SlotUIObserver;

/**
 * A specific UI controller of a tab: its observers of two kinds and its events interface.
 */
public interface ISpecUICtrlTab <O1 extends IBaseUIObserver, O2 extends IBaseUIObserver, E extends IBaseUIEvents>
{
    E getUICtrlEvents();

    void onUiCtrlShutDown();
}
