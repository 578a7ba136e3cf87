/*
 * State-machine events for data connect and disconnect; the connect event carries its connection
 * type in a public field set by the constructor.
 */
package com.lanvino.voip.controller.network;

import com.lanvino.common.util.hfsm.ISMEvent;

public interface INetworkSMEvent {
	
	static class EventDataConnected implements ISMEvent {
		public EventDataConnected(INetworkCtrlObserver.EConnType connType) {
			mConnType = connType;
		}
		public INetworkCtrlObserver.EConnType mConnType;
	}
	static class EventDataDisconnected implements ISMEvent {
	}
}
