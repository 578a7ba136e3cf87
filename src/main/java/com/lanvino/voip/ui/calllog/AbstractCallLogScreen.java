package com.lanvino.voip.ui.calllog;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

/**
 * Base for the call-log screens. The four UI controller interfaces are looked up once in the
 * constructor and shared with subclasses through the getters below. A screen that attaches to
 * the accounts or call log UI controllers overrides the hooks it needs.
 */
public abstract class AbstractCallLogScreen extends BaseScreen implements IAccountsUiCtrlObserver {
	protected IPhoneUIEvents mPhoneUICtrl;
	protected IContactsUICtrlEvents mContactUICtrl;
	protected ICallLogUiCtrlEvents mCallLogUICtrl;
	protected IAccountsUiCtrlActions mAccountUICtrl;
	/** Whether the RCS feature is on, read once when the screen is built. */
	protected boolean mFeatureRcs;
	
	public AbstractCallLogScreen(MainActivity activity)
	{
		super(activity);
		// These lookups run right after super(activity), so the activity's UI controller and its
		// sub-controllers must already exist when any call-log screen is built.
		mPhoneUICtrl = activity.getUIController().getPhoneUICBase().getUICtrlEvents();
		mContactUICtrl = activity.getUIController().getContactsUICBase().getUICtrlEvents();
		mCallLogUICtrl = activity.getUIController().getLogUICBase().getUICtrlEvents();
		mAccountUICtrl = activity.getUIController().getAccountsUICBase().getUICtrlEvents();
		mFeatureRcs = activity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRCS);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public IPhoneUIEvents getPhoneUICtrl() { return mPhoneUICtrl; }
	public IContactsUICtrlEvents getContactUICtrl() { return mContactUICtrl; }
	public ICallLogUiCtrlEvents getCallLogUiCtrl() { return mCallLogUICtrl; }
	public IAccountsUiCtrlActions getAccountUICtrl() { return mAccountUICtrl; }


	/** The call log was queried again; positions from before are stale. */
	public void onCallLogCursorRefreshed() {
	}

	@Override
	public void onAccountStatusChanged(Account account) {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo info) {
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}
}
