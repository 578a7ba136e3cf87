/*
 * Observer type for the More tab that declares no callbacks.
 */
package com.lanvino.voip.uicontroller.more_tab;

public interface IMoreTabUiCtrlObserver
{
}
