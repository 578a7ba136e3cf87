package com.lanvino.common.controller.callmanagement;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The call management pages of the operator portal (do not disturb, call forwarding, ring my
 * numbers, blocked numbers, 911 address). Each page's title and address are branded string
 * resources (the key, and the key with "_url"). The rule set last on a portal page is the active
 * one.
 */
public class CallManagementController extends RCtrlBase<CallManagementController.Observer, ICallManagementCtrlEvents>
		implements ICallManagementCtrlEvents {

	public interface Observer {
		void onActiveRuleChanged(CallManagementItem item);
	}

	private static final String[] KEYS = { "call_management_DoNotDisturb", "call_management_CallForwarding", "call_management_RingMyNumbers",
			"call_management_BlockNumbers", "call_management_911" };

	private final Map<String, CallManagementItem> mItems = new LinkedHashMap<String, CallManagementItem>();

	public CallManagementController(IController controller) {
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		for (String key : KEYS) {
			String url = Utils.getResourceString(key + "_url");
			mItems.put(key, new CallManagementItem(key, Utils.getResourceString(key), url.equals(key + "_url") ? null : url));
		}
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mItems.clear();
	}

	@Override
	public ICallManagementCtrlEvents getEvents() {
		return this;
	}

	@Override
	public CallManagementItem getItem(String key) {
		return mItems.get(key);
	}

	@Override
	public boolean hasActiveRule() {
		for (CallManagementItem item : mItems.values()) {
			if (item.isActive())
				return true;
		}
		return false;
	}

	/**
	 * The rule of this page becomes the active one (the 911 page holds no call rule).
	 */
	public void setActiveRule(final CallManagementItem item) {
		if (item == null || item.getKey().equals("call_management_911"))
			return;
		for (CallManagementItem i : mItems.values())
			i.setActive(i == item);
		notifyObserver(new INotificationAction<Observer>() {
			@Override
			public void execute(Observer observer) {
				observer.onActiveRuleChanged(item);
			}
		});
	}
}
