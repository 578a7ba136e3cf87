/*
 * Lets the user enter, check and submit a licence key for one licence type, or open the store page
 * to buy one, then shows the server's verdict in a notification dialog. Submitting sends the key
 * to the licence UI controller and shows a progress dialog. The verdict arrives later through the
 * observer callback, which the constructor attaches and onDestroyUI detaches. Static fields keep
 * the typed text, a pending check and an open notification across screen instances, so showScreen
 * on a new instance restores whichever of these applies.
 */
package com.lanvino.voip.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.dialogs.INotificationDialogButtonClick;
import com.lanvino.voip.ui.dialogs.NotificationDialog;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.network.INetworkCtrlObserver;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIEvents;
import com.lanvino.voip.uicontroller.netlogin.NetLoginUICtrl;

class LicenseMoreScreen extends MoreScreen implements View.OnClickListener, ILicenseUiCtrlObserver
	, DialogInterface.OnCancelListener, DialogInterface.OnClickListener, INotificationDialogButtonClick
{
	/**
	 * Selects the prompt text and the screen type, and filters verification results and licence
	 * checks down to this one type.
	 */
	private ELicenseType mLicenseType;
	
	private ViewGroup mInflatedView;
	private EditText mEditText;//etLicenseKey_LicScr

	private ProgressDialog mProgressDialog1;

	private ILicenseUiCtrlActions mLicenceUiController1;

	private NotificationDialog mNotificationDialog1;
	
	/**
	 * Static so the typed key survives destroying this instance: onDestroyUI saves it and
	 * showScreen puts it back.
	 */
	private static String smEnteredText = "";

	/**
	 * Set with the title and message below by onDestroyUI when a notification was open, so a later
	 * showScreen can rebuild that dialog; showScreen clears the flag once it has.
	 */
	private static boolean smbNotificationDialogShown = false;

	private static String smNotifDlgTitle = "";

	private static String smNotifDlgMessage = "";

	/**
	 * The licence type whose check this screen started and waits for; null when none. Cancelling
	 * clears it, so the result of a cancelled check is not shown.
	 */
	private static ELicenseType smVerifyingLicenseType = null;
	
	/**
	 * Registers this screen as a licence observer, so onDestroyUI must run to detach it; the G729
	 * type gets its own prompt text.
	 */
	LicenseMoreScreen(MoreTab tab, ELicenseType eLicenseType) {
		super(tab);
		mLicenseType = eLicenseType;
		mInflatedView = (ViewGroup)View.inflate(mMoreTab.getMainAct(), R.layout.more_license_screen, null);
		
		mEditText = (EditText)mInflatedView.findViewById(R.id.etLicenseKey_LicScr);
		
		Button submitBtn = (Button)mInflatedView.findViewById(R.id.btnSubmit_LicScr);
		submitBtn.setOnClickListener(this);
		
		mLicenceUiController1 = mMoreTab.getMainAct().getUIController().getLicenseUICBase().getUICtrlEvents();
		
		mMoreTab.getMainAct().getUIController().getLicenseUICBase().getObservable().attachObserver(this);

		TextView tvOnTheTop = (TextView)mInflatedView.findViewById(R.id.tvOnTheTop_LicScr);
		tvOnTheTop.setText(LocalString.getStr(mLicenseType == ELicenseType.eG729License ? R.string.tEnterLicenceKeyG729 : R.string.tEnterLicenceKey));
		
		Button btnPurchaseLicense = (Button)mInflatedView.findViewById(R.id.btnPurchaseLicense_LicScr);
		btnPurchaseLicense.setOnClickListener(this);
	}

	@Override
	public EMoreScreen getScreenType() {
		// The G729 type maps to the premium upgrade screen, and every other type maps to the base
		// licence screen.
		return mLicenseType == ELicenseType.eG729License ? EMoreScreen.eUpgradeToPremium : EMoreScreen.eBaseLicence;
	}
	
	@Override
	public void onDestroyUI() {
		// Only the title and message of an open notification are kept; the dialog object itself is
		// dismissed, because it belongs to this instance.
		smEnteredText = mEditText.getText().toString();
		if (mNotificationDialog1!=null && mNotificationDialog1.isShown())
		{
			smbNotificationDialogShown = true;
			smNotifDlgTitle = mNotificationDialog1.getTitle();
			smNotifDlgMessage = mNotificationDialog1.getMessage();
			mNotificationDialog1.dismiss();
		}
				
		mMoreTab.getMainAct().getUIController().getLicenseUICBase().getObservable().detachObserver(this);

		mLicenceUiController1 = null;
	}
	
	@Override
	public void refresh() {
	}
	
	@Override
	protected void showScreen() {
		mMoreTab.getFrameLayout().addView(mInflatedView);
		
		mEditText.setText(smEnteredText);
		mEditText.clearFocus();

		//show progress dialog if currently waiting for license verification result.
		// A pending verification takes priority. In that case the saved notification flag is not
		// cleared and is shown on a later showScreen.
		if (smVerifyingLicenseType == mLicenseType)
		{
			showProgressDialog();
		}
		else if (smbNotificationDialogShown)
		{
			showNotificationDialog(smNotifDlgTitle, smNotifDlgMessage);
			smbNotificationDialogShown = false;
		}
		else
		{
			mEditText.requestFocus();
			InputMethodManager imm =(InputMethodManager)mMoreTab.getMainAct().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
		}
	}
	
	/**
	 * Only the progress dialog is closed here and the pending type is kept, so coming back to the
	 * screen shows the progress dialog again until the result arrives or the user cancels.
	 */
	@Override
	public void leaveScreen() {
		dismissProgressDialog();
	}

	
	@Override public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnPurchaseLicense_LicScr:
			// Opens the store page built from a localized URL prefix plus this app's package name.
			Uri uri = Uri.parse(LocalString.getStr(R.string.tGooglePlayUrl) + Utils.getPackageName());
			Intent gotoPaySite = new Intent(Intent.ACTION_VIEW, uri);
			mMoreTab.getMainAct().startActivity(gotoPaySite);
			break;
		case R.id.btnSubmit_LicScr:
			// Checks the real connection type first: with no data channel a toast is shown and
			// nothing is sent.
			NetLoginUICtrl netLoginUiCtrl = (NetLoginUICtrl)mMoreTab.getMainAct().getUIController().getNetLoginUICBase().getUICtrlEvents();
			INetworkCtrlObserver.EConnType connectionType = netLoginUiCtrl.getRealConnType();
			if (connectionType == INetworkCtrlObserver.EConnType.eNone)
			{
				Log.d("LicenseMoreScreen", "detected connection type==" + connectionType);
				Toast.makeText(mMoreTab.getMainAct(), 
									LocalString.getStr(R.string.tThereIsNoDataChannel), 
									Toast.LENGTH_LONG)
					 .show();
			}
			else
			{
				String enteredKey = mEditText.getText().toString();
				enteredKey = enteredKey.trim();
				if (TextUtils.isEmpty(enteredKey))
				{
					Toast.makeText(mMoreTab.getMainAct(), 
							LocalString.getStr(R.string.tEmptyStingIsNotAllowed), 
							Toast.LENGTH_LONG)
						.show();
				}
				else
				{
					// After trimming, inner spaces and newlines are removed before validation, so
					// for example "AB 12\nCD" is sent as "AB12CD".
					enteredKey = enteredKey.replace(" ", "").replace("\n", "");
					if (Validator.isValidEnteredLK(enteredKey) == false)
					{
						Toast.makeText(mMoreTab.getMainAct(), 
								LocalString.getStr(R.string.tEnteredInvalidLicenseKey), 
								Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						mLicenceUiController1.validateLicense(mLicenseType, enteredKey);
						// Marks this type as pending, so the result callback accepts it and
						// showScreen restores the progress dialog.
						smVerifyingLicenseType = mLicenseType;
						showProgressDialog();
					}
				}				
			}
			break;
		default:
     		Log.e("LicenseMoreScreen", "unexpected case view.getId()=="+view.getId());
			break;
		}
	
	}

	/**
	 * Builds a new dialog each time, and both the back key (onCancel) and the Cancel button
	 * (onClick) clear the pending type, after which a late result is ignored.
	 */
	private void showProgressDialog()
	{
		mProgressDialog1 = new ProgressDialog(mMoreTab.getMainAct());
		mProgressDialog1.setTitle(LocalString.getStr(R.string.tWaitingOnServerResponse));
		mProgressDialog1.setIndeterminate(true);
		mProgressDialog1.setCancelable(true);
		mProgressDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, LocalString.getStr(R.string.tCancel), this);
		mProgressDialog1.setOnCancelListener(this);
		mProgressDialog1.show();
	}
	
	private void dismissProgressDialog()
	{
		if (mProgressDialog1 != null)
		{
			mProgressDialog1.dismiss();
			mProgressDialog1 = null;
		}
	}
	
	public void showNotificationDialog(String title, String msg) {
		mNotificationDialog1 = new NotificationDialog(mMoreTab.getMainAct(), 
									title, msg, NotificationDialog.ETextType.eNormalText, this);
		mNotificationDialog1.show();
	}
	
	@Override
	public void onNotificationDialogButtonClick(DialogInterface dialog, int which) {
		// The dialog is already closing, so the reference is dropped so that onDestroyUI does not
		// save it again.
		mNotificationDialog1 = null;
		
		final IUIController uiCtrl = mMoreTab.getMainAct().getUIController();

		INetLoginUIEvents uiController = uiCtrl.getNetLoginUICBase().getUICtrlEvents();
		boolean thereAreNoCreatedAccounts = uiController.getAccounts().isEmpty();
		// Nothing happens when the licence is still missing, so the user stays here. A valid base
		// licence with no accounts opens the accounts screen; any other valid licence returns to
		// the previous screen.
		if (uiCtrl.getLicenseUICBase().getUICtrlEvents().isLicensed(mLicenseType))
		{
			if (mLicenseType==ELicenseType.eBaseLicense
					&& thereAreNoCreatedAccounts
					)//If there is no account yet, show accounts screen
			{
				mMoreTab.getMainAct().setActiveTab(EBriaTab.eMoreTab);
				mMoreTab.showMoreScreen(EMoreScreen.eAccounts2);
			}
			else
			{
				backToPreviousScreen();
			}				
		}
	}
	
	@Override
	public void onRequestedLicenseVerified2(ELicenseType eLicenseType,
			boolean bApproved, String reasonIfNotApproved, ELicenseVerificationError error) {
		// The observer receives results for every license type, so only this screen's type is
		// handled, and only while its check is not cancelled.
		if (eLicenseType == mLicenseType && smVerifyingLicenseType == mLicenseType)
		{
			// Cleared before the dialog is shown, so a second result for the same check is
			// ignored.
			smVerifyingLicenseType = null;
			dismissProgressDialog();
			if (true == bApproved)
			{
				showNotificationDialog("", LocalString.getStr(R.string.tLicenseVerificationPassed));
			}
			else
			{
				// When the server gives no reason, a generic failure text is shown instead.
				showNotificationDialog("",
						reasonIfNotApproved != null?
								reasonIfNotApproved
								:LocalString.getStr(R.string.tLicenseVerificationDidNotPass));
			}			
		}
	}

	@Override
	public void onSdkLicenseValidateFailure(String errorTitle, String message) {
		// Shown whatever the pending state and licence type are.
		showNotificationDialog(errorTitle, message);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		smVerifyingLicenseType = null;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//Cancel button was pressed
		smVerifyingLicenseType = null;
	}
	
}
