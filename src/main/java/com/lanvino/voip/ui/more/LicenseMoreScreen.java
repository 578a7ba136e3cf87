package com.lanvino.voip.ui.more;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.INotificationDialogButtonClick;
import com.lanvino.voip.ui.dialogs.NotificationDialog;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

/**
 * License (details/manage) more screen: the user enters a licence key, which goes to the licence
 * UI controller for verification; the screen only shows the verdict. The licence type comes with
 * the screen key.
 */
public class LicenseMoreScreen extends BaseScreen implements 	View.OnClickListener,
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
	private EditText mEditText;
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

	public LicenseMoreScreen(MainActivity activity)
	{
		super(activity);

		mEditText = (EditText) getScreenLayout().findViewById(R.id.etLicenseKey_LicScr);

		Button submitBtn = ((Button)getScreenLayout().findViewById(R.id.btnSubmit_LicScr));
		submitBtn.setOnClickListener(this);

		mLicenceUiController1 = getMainActivity().getUIController().getLicenseUICBase().getUICtrlEvents();
		// Attached here and detached in onDestroy, so each instance observes only between
		// construction and destroy.
		getMainActivity().getUIController().getLicenseUICBase().getObservable().attachObserver(this);

		TextView tvOnTheTop = (TextView)getScreenLayout().findViewById(R.id.tvOnTheTop_LicScr);
		tvOnTheTop.setText(LocalString.getStr(R.string.tEnterLicenceKey));

		// Licences are bought through the in-app premium screen; this screen only takes keys.
		getScreenLayout().findViewById(R.id.btnPurchaseLicense_LicScr).setVisibility(View.INVISIBLE);
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.more_license_screen_2;
	}

	@Override
	public EScreen getScreen()
	{
		return EScreen.LicenseMoreScreen;
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Settings;
	}

	/** The licence type is the first instance id of the screen key (base licence when none). */
	@Override
	protected void onCreate()
	{
		super.onCreate();
		java.util.ArrayList<Object> ids = getScreenKey().getScreenInstanceId();
		mLicenseType = ids != null && !ids.isEmpty() && ids.get(0) instanceof ELicenseType ? (ELicenseType) ids.get(0)
				: ELicenseType.eBaseLicense;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state)
	{
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state)
	{
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Saves the typed key and any open dialog's title and message, then dismisses the dialog
		// so onStart can restore it. After this the controller reference is null, so the click
		// and cancel handlers must not run on this instance.
		smEnteredText = mEditText.getText().toString();
		if (mNotificationDialog1 != null && mNotificationDialog1.isShown())
		{
			smbNotificationDialogShown = true;
			smNotifDlgTitle = mNotificationDialog1.getTitle();
			smNotifDlgMessage = mNotificationDialog1.getMessage();
			mNotificationDialog1.dismiss();
		}
		getMainActivity().getUIController().getLicenseUICBase().getObservable().detachObserver(this);
		mLicenceUiController1 = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mEditText.setText(smEnteredText);
		mEditText.clearFocus();
		// Restore priority is: a saved dialog, then keyboard focus.
		if(smbNotificationDialogShown)
		{
			showNotificationDialog(smNotifDlgTitle, smNotifDlgMessage);
			// Clearing the flag means a saved dialog is restored only once.
			smbNotificationDialogShown = false;
		}
		else
		{
			mEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager)getMainActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		dismissProgressDialog();
	}

	@Override
	public void onClick(View view)
	{
		if(view.getId() == R.id.btnSubmit_LicScr)
		{
			// The connection is checked first, so no validation request is sent while offline.
			INetworkCtrlObserver.EConnType connectionType = getMainActivity().getController().getNetworkCtrl().getEvents().getConnectionStatus();
			if(connectionType == INetworkCtrlObserver.EConnType.None)
			{
				Log.d(LOG_TAG, "detected connection type==" + connectionType);
				CustomToast.makeText(getMainActivity(),
								LocalString.getStr(R.string.tThereIsNoDataChannel),
								Toast.LENGTH_LONG).show();
				return;
			}
			String enteredKey = mEditText.getText().toString();
			enteredKey = enteredKey.trim();
			// Trimming comes before this check, so input that is only whitespace counts as empty.
			if(TextUtils.isEmpty(enteredKey))
			{
				CustomToast.makeText(getMainActivity(),
								LocalString.getStr(R.string.tEmptyStingIsNotAllowed),
								Toast.LENGTH_LONG).show();
				return;
			}
			//Allowed characters verification
			enteredKey = enteredKey.replace(" ","");
			enteredKey = enteredKey.replace("\n","");
			// By here "  AB CD\n " has become "ABCD". Trimming removed the outer whitespace, and
			// the inner spaces and newlines were stripped.
			// A key holds letters, digits and dashes only.
			if(!enteredKey.matches("[A-Za-z0-9-]+"))
			{
				CustomToast.makeText(getMainActivity(),LocalString.getStr(R.string.tEnteredInvalidLicenseKey),
						Toast.LENGTH_LONG).show();
				return;
			}
			mLicenceUiController1.validateLicense(mLicenseType, enteredKey);
			// The progress dialog is dismissed when the result for this license type arrives, or
			// when the screen is left.
			showProgressDialog();
		}
		else
		{
			Log.e(LOG_TAG, "unexpected case view.getId()=="+view.getId());
		}
	}

	private void showProgressDialog()
	{
		mProgressDialog1 = new ProgressDialog(getMainActivity());
		mProgressDialog1.setTitle(LocalString.getStr(R.string.tWaitingOnServerResponse));
		mProgressDialog1.setIndeterminate(true);
		// Back-press cancel and the Cancel button both close the dialog; the verdict still
		// arrives.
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
		mNotificationDialog1 = new NotificationDialog(getMainActivity(),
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
		IUIController uiCtrl = getMainActivity().getUIController();
		boolean thereAreNoCreatedAccounts = (uiCtrl.getAccountsUICBase()
														.getUICtrlEvents()	.getAccounts().isEmpty());
		// Navigation happens only while the license type reports licensed, otherwise the screen
		// stays. A base license with no accounts yet opens the accounts screen on the More tab,
		// and anything else goes back.
		if(mLicenceUiController1.isLicensed(mLicenseType))
		{
			if((mLicenseType == ELicenseType.eBaseLicense) && thereAreNoCreatedAccounts)
			{
				getMainActivity().setSelectedTab(ENavigation.More);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen);
			}
			else
			{
				getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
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
				ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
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
				String strToShow = TextUtils.isEmpty(reasonIfNotApproved) ? LocalString.getStr(R.string.tLicenseVerificationDidNotPass) : reasonIfNotApproved;
				showNotificationDialog("", strToShow);
			}
		}
	}

	@Override
	public void onSdkLicenseValidateFailure(String errorTitle, String message)
	{
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		dismissProgressDialog();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dismissProgressDialog();
	}
}
