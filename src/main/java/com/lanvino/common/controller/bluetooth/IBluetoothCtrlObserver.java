package com.lanvino.common.controller.bluetooth;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 *
 * Observers only for BluetoothController events.
 */
public interface IBluetoothCtrlObserver extends IRealCtrlObserver
{
    // no events so far
}
