/*
 * Callback contract through which network state reaches listeners: a data connection with its
 * classified type, or loss of data.
 */
package com.lanvino.voip.controller.network;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface INetworkCtrlObserver extends IRealCtrlObserver{
	
	public enum EConnType {
		eNone,
		eCellHighSpeed,
		eCellLowSpeed,
		eCellUnknown,
		eWifi,
	}

	void onDataConnected(EConnType conType);
	void onDataDisconnected();
}
