package com.lanvino.voip.ui.calllog;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

/**
 * Base for the call-log screens. The four UI controller interfaces are looked up once in the
 * constructor and shared with subclasses through the getters below.
 */
public abstract class CallLogBaseScreen extends BaseScreen {
	private IPhoneUIEvents mPhoneUICtrl;
	private IContactsUICtrlEvents mContactUICtrl;
	private ICommLogUICtrlEvents mCallLogUICtrl;
	private IAccountsUiCtrlActions mAccountUICtrl;
	
	public CallLogBaseScreen(MainActivity activity)
	{
		super(activity);
		// These lookups run right after super(activity), so the activity's UI controller and its
		// sub-controllers must already exist when any call-log screen is built.
		mPhoneUICtrl = activity.getUIController().getPhoneUICBase().getUICtrlEvents();
		mContactUICtrl = activity.getUIController().getContactsUICBase().getUICtrlEvents();
		mCallLogUICtrl = activity.getUIController().getLogUICBase().getUICtrlEvents();
		mAccountUICtrl = activity.getUIController().getAccountsUICBase().getUICtrlEvents();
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
	public ICommLogUICtrlEvents getCallLogUICtrl() { return mCallLogUICtrl; }
	public IAccountsUiCtrlActions getAccountUICtrl() { return mAccountUICtrl; }

}
