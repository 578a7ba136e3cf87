package com.lanvino.common.controller.dialog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * The dialog controller sends no events of its own.
 */
public interface IDialogCtrlObserver extends IRealCtrlObserver {

}
