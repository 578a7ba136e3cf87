/*
 * Connects the call management controller to the UI observers. The constructor attaches this
 * object as an observer of the controller, and onUiCtrlShutDown detaches it, so events arrive only
 * between those two calls. The UI stores the page being shown with setCallManagementItem. When a
 * different URL finishes loading in that page, webViewFinishedLoading makes the item the
 * controller's active rule. Rule changes that come back through onActiveRuleChanged, and requests
 * made through requestActiveRule, both reach the observers as one onActiveRuleUpdated callback.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.callmanagement.CallManagementController;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Call management pages for the UI: which page is shown, and the active rule, which changes when a
 * portal page has finished saving a rule.
 */
public class CallManagementUICtrl extends SpecUICtrl<ICallManagementUICtrlObserver, ICallManagementUICtrlActions, CallManagementUICtrl.EState>
		implements ICallManagementUICtrlActions, CallManagementController.Observer {
	private static final String TAG = "CallManagementUICtrl";

	public enum EState implements IUIStateEnum {
		eIdle
	}

	/**
	 * The hub is kept instead of the call management controller itself, so the controller is
	 * looked up through it on each use.
	 */
	private final IRealCtrlBase<IControllerObserver, IController> mController;
	private CallManagementItem mCurrentItem;

	/**
	 * The hub hands out the call management controller under a generic type, so the cast is what
	 * lets attachObserver take this object as a CallManagementController.Observer.
	 */
	@SuppressWarnings("unchecked")
	public CallManagementUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		mController = controller;
		mState = EState.eIdle;
		((IRealCtrlBase<CallManagementController.Observer, ICallManagementCtrlEvents>) controller.getEvents().getCallManagementCtrl())
				.getObservable().attachObserver(this);
	}

	/**
	 * This goes through the hub on every call and caches nothing.
	 */
	private ICallManagementCtrlEvents ctrl() {
		return mController.getEvents().getCallManagementCtrl().getEvents();
	}

	@Override
	public ICallManagementUICtrlActions getUICtrlEvents() {
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onUiCtrlShutDown() {
		((IRealCtrlBase<CallManagementController.Observer, ICallManagementCtrlEvents>) mController.getEvents().getCallManagementCtrl())
				.getObservable().detachObserver(this);
	}

	@Override
	public CallManagementItem getItem(String key) {
		return ctrl().getItem(key);
	}

	@Override
	public CallManagementItem getCallManagementItem() {
		return mCurrentItem;
	}

	@Override
	public void setCallManagementItem(CallManagementItem item) {
		mCurrentItem = item;
	}

	/**
	 * Tells the observers the current state of the rules.
	 */
	@Override
	public void requestActiveRule() {
		fireOnActiveRuleUpdated(false);
	}

	/**
	 * A portal page of the current item finished loading after the user saved a rule on it: that
	 * rule is now the active one, and the other pages are reloaded.
	 */
	@Override
	public void webViewFinishedLoading(String url, String pageTitle) {
		Log.d(TAG, "webViewFinishedLoading " + url);
		// Only a load of a URL other than the current item's own changes the rule. For example, if
		// the item's URL is a/rules, loading a/rules does nothing and loading a/saved sets the
		// rule. A missing item, a missing item URL or a null url also does nothing.
		if (mCurrentItem != null && mCurrentItem.getUrl() != null && url != null && !url.equals(mCurrentItem.getUrl())) {
			// setActiveRule is called on the concrete controller class, so the hub's entry must be
			// a CallManagementController or this cast throws ClassCastException.
			CallManagementController controller = (CallManagementController) mController.getEvents().getCallManagementCtrl();
			controller.setActiveRule(mCurrentItem);
		}
	}

	@Override
	public void onActiveRuleChanged(CallManagementItem item) {
		// This compares references, so it is true only when the reported item is the same object
		// as mCurrentItem; an equal but separate object gives false.
		fireOnActiveRuleUpdated(item == mCurrentItem);
	}

	/**
	 * The flag is final so the anonymous action can capture it; notifyObserver runs that action
	 * once for each observer.
	 */
	private void fireOnActiveRuleUpdated(final boolean justCallRuleUpdated) {
		notifyObserver(new INotificationAction<ICallManagementUICtrlObserver>() {
			@Override
			public void execute(ICallManagementUICtrlObserver observer) {
				observer.onActiveRuleUpdated(justCallRuleUpdated);
			}
		});
	}
}
