/*
 * Relays call head events from the core call head controller to UI-level observers. The
 * constructor takes the call head controller's action interface and attaches this object to that
 * controller's observable. After that, onHeadClicked and onHeadCreated arrive from the controller
 * and are rebroadcast unchanged, with the same CallHeadData, to the attached
 * ICallHeadUiCtrlObserver instances through notifyObserver. onUiCtrlShutDown removes the
 * registration made in the constructor; without it, a shut-down instance would keep receiving head
 * events.
 */
package com.lanvino.voip.uicontroller.callhead;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class CallHeadUiCtrl
		extends SpecUICtrl<ICallHeadUiCtrlObserver,ICallHeadUiCtrlEvents, ICallHeadUiCtrlEvents.ECallHeadUiState>
		implements ICallHeadCtrlObserver, 
				   IUIBaseType.CallHead, 
				   ICallHeadUiCtrlEvents {
	private final static String TAG = CallHeadUiCtrl.class.getSimpleName();
	private ICallHeadCtrlActions mCallHeadController;
	private IUIController mUiController;
	private IRealCtrlBase<IControllerObserver, IController> mController;

	
	public CallHeadUiCtrl(IUIController uiController,  IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiController = uiController;
		mController = controller;
		// Both lines go through the same getCallHeadCtrl() chain, so the actions and the callbacks
		// come from one controller.
		mCallHeadController = mController.getEvents().getCallHeadCtrl().getEvents();
		mController.getEvents().getCallHeadCtrl().getObservable().attachObserver(this);
	}
	
	
	@Override
	public ICallHeadUiCtrlEvents getUICtrlEvents() {
		// The class implements ICallHeadUiCtrlEvents itself, so callers get this instance as its
		// events interface.
		return this;
	}
	
	@Override
	public void onHeadClicked(final CallHeadData head) {
		// head is final so the anonymous action can capture it; notifyObserver applies the action
		// to the registered UI observers.
		notifyObserver(new INotificationAction<ICallHeadUiCtrlObserver>() {			
			@Override
			public void execute(ICallHeadUiCtrlObserver observer) {
				observer.onHeadClicked(head);
				
			}
		});
	}
	
	@Override
	public void onHeadCreated(final CallHeadData head) {
		notifyObserver(new INotificationAction<ICallHeadUiCtrlObserver>() {			
			@Override
			public void execute(ICallHeadUiCtrlObserver observer) {
				observer.onHeadCreated(head);
				
			}
		});
	}


	@Override
	public void onUiCtrlShutDown() {
		mController.getEvents().getCallHeadCtrl().getObservable().detachObserver(this);
	}

}
