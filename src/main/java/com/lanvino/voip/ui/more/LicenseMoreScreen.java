package com.lanvino.voip.ui.more;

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

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.INotificationDialogButtonClick;
import com.lanvino.voip.ui.NotificationDialog;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

/**
 * License (details/manage) more screen
 */
class LicenseMoreScreen extends MoreScreen implements 	View.OnClickListener,
														ILicenseUiCtrlObserver,
                                                        DialogInterface.OnCancelListener,
                                                        DialogInterface.OnClickListener,
														INotificationDialogButtonClick
{
	/**
	 * Fields
	 */
	private static final String LOG_TAG = "LicenseMoreScreen";

	private ProgressDialog mProgressDialog1;
	private NotificationDialog mNotificationDialog1;
	private ILicenseUiCtrlActions mLicenceUiController1;
	private ViewGroup mInflatedView;
	private EditText mEditText;
	private EMoreScreen mMoreScreenType;
	private ELicenseType mLicenseType;
	//Static fields that help to restore the screen's state when it is destroyed and then shown again
	private static String smEnteredText = "";
	/**
	 * These statics outlive the instance and are shared by every license screen, whatever its
	 * license type.
	 */
	private static boolean smbNotificationDialogShown = false;
	private static String smNotifDlgTitle = "";
	private static String smNotifDlgMessage = "";

	LicenseMoreScreen(MoreTab uiList, ELicenseType forWhichLicense, EMoreScreen eMoreScreenType)
	{
		super(uiList);
		mLicenseType = forWhichLicense;
		mMoreScreenType = eMoreScreenType;
		mInflatedView = (ViewGroup) View.inflate(mMoreTab.getMainAct(), R.layout.more_license_screen_2, null);

		mEditText = (EditText) mInflatedView.findViewById(R.id.etLicenseKey_LicScr);

		Button submitBtn = ((Button)mInflatedView.findViewById(R.id.btnSubmit_LicScr));
		submitBtn.setOnClickListener(this);

		mLicenceUiController1 = mMoreTab.getMainAct().getUIController().getLicenseUICBase().getUICtrlEvents();
		// Attached here and detached in onDestroyUI, so each instance observes only between
		// construction and destroy.
		mMoreTab.getMainAct().getUIController().getLicenseUICBase().getObservable().attachObserver(this);

		TextView tvOnTheTop = (TextView)mInflatedView.findViewById(R.id.tvOnTheTop_LicScr);
		tvOnTheTop.setText(mLicenceUiController1.getStringOnTheTop(mLicenseType));

		Button btnPurchaseLicense = (Button) mInflatedView.findViewById(R.id.btnPurchaseLicense_LicScr);
		btnPurchaseLicense.setOnClickListener(this);
		//The purchase button is hidden on the G729 screen
		if(mMoreScreenType == EMoreScreen.eG729LicenceKey) {
			btnPurchaseLicense.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public EMoreScreen getScreenType()
	{
		return mMoreScreenType;
	}

	@Override
	public void	onDestroyUI()
	{
		// Saves the typed key and any open dialog's title and message, then dismisses the dialog
		// so showScreen can restore it. After this the controller reference is null, so the click
		// and cancel handlers must not run on this instance.
		smEnteredText = mEditText.getText().toString();
		if (mNotificationDialog1 != null && mNotificationDialog1.isShown())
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
	public void refresh()
	{
	}

	@Override
	protected void showScreen()
	{
		mMoreTab.getFrameLayout().addView(mInflatedView);
		mEditText.setText(smEnteredText);
		mEditText.clearFocus();
		// Restore priority is: a verification for this license type still running reopens the
		// progress dialog, then a saved dialog, then keyboard focus.
		ILicenseUiCtrlActions.ELicenseUiCtrlState licUiCtrlState = mMoreTab.getMainAct().getUIController().getLicenseUICBase().getState();
		if(licUiCtrlState == mLicenceUiController1.getVerifyingUiState(mLicenseType))
		{
			showProgressDialog();
		}
		else if(smbNotificationDialogShown)
		{
			showNotificationDialog(smNotifDlgTitle, smNotifDlgMessage);
			// Clearing the flag means a saved dialog is restored only once.
			smbNotificationDialogShown = false;
		}
		else
		{
			mEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager)mMoreTab.getMainAct().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
		}
	}

	@Override
	public void leaveScreen()
	{
		dismissProgressDialog();
	}

	@Override
	public void onClick(View view)
	{
		if(view.getId() == R.id.btnSubmit_LicScr)
		{
			// The connection is checked first, so no validation request is sent while offline.
			INetworkCtrlObserver.EConnType connectionType = mLicenceUiController1.getConnectionType();
			if(connectionType == INetworkCtrlObserver.EConnType.eNone)
			{
				Log.d(LOG_TAG, "detected connection type==" + connectionType);
				CustomToast.makeText(mMoreTab.getMainAct(),
								LocalString.getStr(R.string.tThereIsNoDataChannel),
								Toast.LENGTH_LONG).show();
				return;
			}
			String enteredKey = mEditText.getText().toString();
			enteredKey = enteredKey.trim();
			// Trimming comes before this check, so input that is only whitespace counts as empty.
			if(TextUtils.isEmpty(enteredKey))
			{
				CustomToast.makeText(mMoreTab.getMainAct(),
								LocalString.getStr(R.string.tEmptyStingIsNotAllowed),
								Toast.LENGTH_LONG).show();
				return;
			}
			//Allowed characters verification
			enteredKey = enteredKey.replace(" ","");
			enteredKey = enteredKey.replace("\n","");
			// By here "  AB CD\n " has become "ABCD". Trimming removed the outer whitespace, and
			// the inner spaces and newlines were stripped.
			if(!Validator.isValidEnteredLK(enteredKey))
			{
				CustomToast.makeText(mMoreTab.getMainAct(),LocalString.getStr(R.string.tEnteredInvalidLicenseKey),
						Toast.LENGTH_LONG).show();
				return;
			}
			mLicenceUiController1.validateLicense(mLicenseType, enteredKey);
			// The progress dialog is dismissed when the result for this license type arrives, or
			// when the screen is left.
			showProgressDialog();
		}
		else if(view.getId() == R.id.btnPurchaseLicense_LicScr)
		{
			String purchaseLink = mLicenceUiController1.getPurchaseLink(mLicenseType);
			Uri uri = Uri.parse(purchaseLink);
			mMoreTab.getMainAct().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		else
		{
			Log.e(LOG_TAG, "unexpected case view.getId()=="+view.getId());
		}
	}

	private void showProgressDialog()
	{
		mProgressDialog1 = new ProgressDialog(mMoreTab.getMainAct());
		mProgressDialog1.setTitle(LocalString.getStr(R.string.tWaitingOnServerResponse));
		mProgressDialog1.setIndeterminate(true);
		// Back-press cancel and the Cancel button both end up calling cancelValidation for this
		// license type.
		mProgressDialog1.setCancelable(true);
		mProgressDialog1.setButton(ProgressDialog.BUTTON_NEGATIVE,
									LocalString.getStr(R.string.tCancel),
									this);

		// Cancelling the dialog cancels the validation
		mProgressDialog1.setOnCancelListener(this);

		mProgressDialog1.show();
	}

	private void dismissProgressDialog()
	{
		if(mProgressDialog1 != null)
		{
			mProgressDialog1.dismiss();
			mProgressDialog1 = null;
		}
	}

	public void showNotificationDialog(String title, String message)
	{
		mNotificationDialog1 = new NotificationDialog(mMoreTab.getMainAct(),
													title,
													message,
													NotificationDialog.ETextType.eNormalText,
													this);

		mNotificationDialog1.show();
	}

	@Override
	public void onNotificationDialogButtonClick(DialogInterface dialog, int which)
	{
		// Cleared first so that onDestroyUI no longer treats this dialog as open.
		mNotificationDialog1 = null;
		IUIController uiCtrl = mMoreTab.getMainAct().getUIController();
		boolean thereAreNoCreatedAccounts = (((IAccountsUiCtrlActions)uiCtrl.getAccountsUICBase()
														.getUICtrlEvents())	.getAccounts().isEmpty());
		// Navigation happens only while the license type reports licensed, otherwise the screen
		// stays. A base license with no accounts yet opens the accounts screen on the More tab,
		// and anything else goes back.
		if(mLicenseType.isLicensed())
		{
			if((mLicenseType == ELicenseType.eBaseLicense) && thereAreNoCreatedAccounts)
			{
				uiCtrl.getTabUICBase().getUICtrlEvents().setLastActiveTab(EBriaTab.eMoreTab);
				uiCtrl.getMoreTabUICBase().getUICtrlEvents().showScreen(EMoreScreen.eAccounts2);
			}
			else
			{
				backToPreviousScreen();
			}
		}
	}

	@Override
	public void onRequestedLicenseVerified2(ELicenseType eLicenseType,
                                            boolean bApproved,
                                            String reasonIfNotApproved,
                                            ELicenseVerificationError error)
	{
		// This only logs the problem, and processing continues anyway.
		if(!Utils.isMainThread())
			Log.e(LOG_TAG, "unexpected case: this f-on is not called from main thread - possible application crash");

		// Results for other license types are ignored, and their progress dialog stays open.
		if(eLicenseType == mLicenseType)
		{
			dismissProgressDialog();
			//The G729 settings follow the verification result
			if(eLicenseType == ELicenseType.eG729License)
			{
				// Both G729 settings follow the verdict in one committed transaction. Approval
				// turns both on and rejection turns both off.
				ISettingsUiCtrlActions settings = mMoreTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
				SettingsCtrl.SettingsUpdateTransaction transaction = settings.startUpdateTransaction();
				transaction.set(ESetting.G729Cell, Boolean.valueOf(bApproved));
				transaction.set(ESetting.G729Wifi, Boolean.valueOf(bApproved));
				transaction.commitUpdates();
			}
			if (true == bApproved)
			{
				showNotificationDialog("", LocalString.getStr(R.string.tLicenseVerificationPassed));
			}
			else
			{
				String strToShow = mLicenceUiController1.getLicenseVerificationErrorMessage(error);
				showNotificationDialog("", strToShow);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		mLicenceUiController1.cancelValidation(mLicenseType);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		mLicenceUiController1.cancelValidation(mLicenseType);
	}
}
