package com.lanvino.voip.ui.im.misc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;

/**
 * Base of the IM conversation and SMS screens: the UI controllers they use, the soft keyboard and
 * speech input (request code 523 for SMS, 524 for IM; MainActivity hands the result to the IM UI
 * controller and calls processVoiceInput). A screen that attaches to the accounts UI controller
 * overrides the account hooks it needs.
 */
public abstract class IMBaseScreen extends BaseScreen implements IAccountsUiCtrlObserver {

	protected IImUICtrlEvents mImUICtrl;
	protected ISettingsUiCtrlActions mSettingsUICtrl;
	protected IAccountsUiCtrlActions mAccountsUICtrl;
	protected IBuddyUICtrlEvents mBuddyUICtrl;
	protected IGenbandContactUICtrlEvents mGenbandUiCtrl;
	protected IDialogUiCtrlActions mDialogUICtrl;
	protected INotificationsUiController mAlertsUiCtrl;
	/** Whether the RCS feature is on, read once when the screen is built. */
	protected boolean mFeatureRcs;
	private EditText mVoiceInputTarget;

	public IMBaseScreen(MainActivity activity) {
		super(activity);
		IUIController uic = activity.getUIController();
		mImUICtrl = uic.getImUICBase().getUICtrlEvents();
		mSettingsUICtrl = uic.getSettingsUICBase().getUICtrlEvents();
		mAccountsUICtrl = uic.getAccountsUICBase().getUICtrlEvents();
		mBuddyUICtrl = uic.getBuddyUICBase().getUICtrlEvents();
		mGenbandUiCtrl = uic.getGenbandContactUICBase().getUICtrlEvents();
		mDialogUICtrl = uic.getDialogUICBase().getUICtrlEvents();
		mAlertsUiCtrl = uic.getStatusBarUICBase().getUICtrlEvents();
		mFeatureRcs = mSettingsUICtrl.getBool(ESetting.FeatureRCS);
	}

	/**
	 * Shows the speech button when the device can recognise speech; its result goes into target.
	 */
	public void setupVoiceInputButton(ImageView button, EditText target, final boolean sms) {
		mVoiceInputTarget = target;
		final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		boolean available = !getMainActivity().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
		button.setVisibility(available ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainActivity().startActivityForResult(intent, sms ? 523 : 524);
			}
		});
	}

	/** Puts the recognised speech into the message field: after its text, or in place of blanks. */
	public void processVoiceInput() {
		String voiceInput = mImUICtrl.getVoiceInputResult(true);
		if (mVoiceInputTarget == null || TextUtils.isEmpty(voiceInput))
			return;
		String text = mVoiceInputTarget.getText().toString();
		mVoiceInputTarget.setText(text.trim().isEmpty() ? voiceInput : text + " " + voiceInput);
		mVoiceInputTarget.setSelection(mVoiceInputTarget.getText().length());
		mVoiceInputTarget.requestFocus();
	}

	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getScreenLayout() != null)
			imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
	}

	public void showSoftKeyboard(EditText editText) {
		if (editText == null)
			return;
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/** Called when accounts were added, deleted or changed. */
	public void onAccountChangedDeletedOrAdded() {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo info) {
		onAccountChangedDeletedOrAdded();
	}

	@Override
	public void onAccountStatusChanged(Account account) {
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}
}
