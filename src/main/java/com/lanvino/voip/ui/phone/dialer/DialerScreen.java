/*
 * Drives a phone dialpad screen. Keypad clicks send key events into an edit field and play DTMF
 * tones. The dial button picks a path by dialer mode: processDial, processAddCall or
 * processTransfer. Each of these normalizes and validates the number, calls the phone controller
 * and reports failures to the status bar. Account and phone observer callbacks call onRefresh,
 * which redraws the account icon, status, name, dial icon and the voicemail/quick-menu button.
 * Lifecycle pairing: the status-bar observer lives from onCreate to onDestroy, and the phone and
 * account observers from onStart to onStop. The shared mQSMenu flag decides what the voicemail
 * button does.
 */
package com.lanvino.voip.ui.phone.dialer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.support.v7.appcompat.R;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.quickstart.QuickStartPhoneScreen;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.DeveloperUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Screen object that is its own click and long-click listener for every dialpad view. It also
 * observes accounts, phone events and status-bar notifications, though most of those callbacks are
 * empty.
 */
public class DialerScreen extends BaseScreen implements OnClickListener, OnLongClickListener, IAccountsCtrlObserver,
		IPhoneCtrlObserver, INotificationsUiControllerObserver
{
	private static final String TAG = DialerScreen.class.getSimpleName();
	/**
	 * Key for the edit box's Editable, written by onSaveScreenState and read back by
	 * onRestoreScreenState.
	 */
	private static final String EDIT_BOX_STATE_KEY = "PhoneEditTextContent";
	/**
	 * Dialpad key clicks and the long-press on 0 insert a character only while the field holds
	 * fewer than 63 characters. Text set through setText or the soft keyboard is not checked
	 * against this limit.
	 */
	private static final int EDIT_BOX_MAX_SIZE = 63;

	/**
	 * Static, so it is shared by every DialerScreen instance. onClick reads it to choose between
	 * the call UI and the quick-start state. onDestroy resets it to false.
	 */
	public static boolean invokedFromAddCall = false;

	/**
	 * View holder built in the constructor; every other method dereferences it without a null
	 * check except setDialerField and setPhoneNumber.
	 */
	private DialerScreenWrapper mDialer;
	/**
	 * Recreated on each overflow click; onStop dismisses it, detaches its listener and drops the
	 * reference.
	 */
	private PopupMenu mPopupOptionsMenu;
	/**
	 * Holds the most recently created account chooser so onStop can dismiss it if it is still
	 * showing.
	 */
	private AccountSelectDialog mAccountSelectDialog;
	/**
	 * Decides whether the voicemail button opens quick start. updateVMButtonStatus sets or clears
	 * it, and onClick raises it again when pull calling applies.
	 */
	private boolean mQSMenu;
	/**
	 * Dialog opened for the help URL in the isGoodDynamicsBuild path; onStop dismisses it through
	 * the dialog controller.
	 */
	private Dialog mGoodAppKineticsDialog;
	/**
	 * Alert shown after a successful dial that returns one of two specific call codes. A new
	 * status message dismisses it, and a later alert replaces it.
	 */
	private AlertDialog mGBAlertDialog;

	/**
	 * The view wrapper is created here, before any lifecycle callback, so onCreate and later
	 * methods can use mDialer straight away.
	 */
	public DialerScreen(MainActivity mainActivity)
	{
		super(mainActivity);
		mDialer = new DialerScreenWrapper(getScreenLayout());
	}

	/**
	 * Dial places a new call, or adds a call when one already exists. Transfer sends the active
	 * call to the typed number. getDialerMode picks the value.
	 */
	public enum EDialerMode
	{
		Dial, Transfer
	}

	/**
	 * Wires the clickable views to this screen. Only the views that do something on a long press
	 * are made long-clickable. Keypad buttons get Android key codes as tags, which onClick turns
	 * into key events for the edit field.
	 */
	protected void assignClickListeners()
	{
		final View[] views = new View[] { mDialer.btnDial, mDialer.btnVoicemail, mDialer.btn1, mDialer.btn2,
				mDialer.btn3, mDialer.btn4, mDialer.btn5, mDialer.btn6, mDialer.btn7, mDialer.btn8, mDialer.btn9,
				mDialer.btn0, mDialer.btnAsterisk, mDialer.btnHash, mDialer.btnBackspace, mDialer.editClear,
				mDialer.accountIcon, mDialer.companyLogo, mDialer.overflowIcon };

		// set onClick listeners and disable sound effects on click.
		for (View btn : views)
		{
			btn.setOnClickListener(this);
			// Clearing tags first matters because onClick treats any view with an Integer tag as a
			// keypad key. The keypad key codes are assigned after this loop, so only those buttons
			// keep a tag.
			btn.setTag(null);
			// The framework click sound is turned off so that the only audible feedback is the
			// DTMF tone from playPressedButtonSound. onClick logs a warning if the flag is somehow
			// still on.
			btn.setSoundEffectsEnabled(false);
		}

		// views that react to long press
		View[] departmentPhoneBookClicks = new View[] { mDialer.btnDial, mDialer.btn0, mDialer.btnBackspace,
				mDialer.companyLogo };

		// With this setting on, the long-press array is replaced by one that also holds btn1, and
		// the 1 key swaps its text label for an image.
		if (Controllers.get().settings.getBool(ESetting.LongPressOneForVoicemail))
		{
			// key "1" also reacts to long press and shows the voicemail image
			departmentPhoneBookClicks = new View[] { mDialer.btnDial, mDialer.btn0, mDialer.btnBackspace,mDialer.btn1,
					mDialer.companyLogo };

			mDialer.btn1text.setVisibility(View.GONE);
			mDialer.btn1image.setVisibility(View.VISIBLE);
		}

		for (View btn : departmentPhoneBookClicks)
		{
			btn.setLongClickable(true);
			btn.setOnLongClickListener(this);
		}

		// assign key codes to the dialpad buttons
		mDialer.btn1.setTag(KeyEvent.KEYCODE_1);
		mDialer.btn2.setTag(KeyEvent.KEYCODE_2);
		mDialer.btn3.setTag(KeyEvent.KEYCODE_3);
		mDialer.btn4.setTag(KeyEvent.KEYCODE_4);
		mDialer.btn5.setTag(KeyEvent.KEYCODE_5);
		mDialer.btn6.setTag(KeyEvent.KEYCODE_6);
		mDialer.btn7.setTag(KeyEvent.KEYCODE_7);
		mDialer.btn8.setTag(KeyEvent.KEYCODE_8);
		mDialer.btn9.setTag(KeyEvent.KEYCODE_9);
		mDialer.btn0.setTag(KeyEvent.KEYCODE_0);
		mDialer.btnAsterisk.setTag(KeyEvent.KEYCODE_STAR);
		mDialer.btnHash.setTag(KeyEvent.KEYCODE_POUND);

		// Backspace is tagged KEYCODE_DEL, so a short press deletes one character through the same
		// key-dispatch path as the digits. Its tone falls to the default case in
		// playPressedButtonSound.
		mDialer.btnBackspace.setTag(KeyEvent.KEYCODE_DEL);
	}

	/**
	 * Hands the field's raw text to the controller without normalizing or validating it. It is
	 * reached from the callback entry of the options popup.
	 */
	public void callBack()
	{
		String callBackNumber = mDialer.edit.getEditableText().toString();
		Controllers.get().phone.callBack(callBackNumber);
	}

	/**
	 * The controller's transfer flag wins over everything else. Otherwise the screen instance id
	 * decides: a single EDialerMode element is used as is, and any other id means Dial. For
	 * example, an id of [Transfer] with the flag cleared still yields Transfer. An add-call in
	 * progress is only logged; it stays Dial, and onClick tells it apart by the call count.
	 */
	public EDialerMode getDialerMode()
	{
		EDialerMode mode;
		if (Controllers.get().phone.isAboutToTransfer())
		{
			mode = EDialerMode.Transfer;
		}
		else
		{
			if (Controllers.get().phone.isAboutToAddCall())
				Log.i(TAG, "Add Call scenario starting..");

			ArrayList<Object> screenId = getScreenKey().getScreenInstanceId();
			if (screenId.size() == 1 && screenId.get(0) instanceof EDialerMode)
			{
				mode = (EDialerMode) screenId.get(0);
			}
			else
			{
				// created w/o params -> Dialer Mode
				mode = EDialerMode.Dial;
			}
		}

		return mode;
	}

	@Override
	protected int getLayoutResourceId()
	{
		return com.solmetro.gd.R.layout.dialer_screen_p;
	}

	@Override
	public EScreen getScreen()
	{
		return EScreen.DialerScreen;
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Phone;
	}

	/**
	 * Configures the edit field's input behaviour from settings and then attaches the listeners.
	 * The order matters because later settings overwrite the input type chosen by earlier ones.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate()
	{
		super.onCreate();

		// setRawInputType changes only the input type reported to the keyboard and keeps the key
		// listener, so dispatched dialpad key events still edit the text while the native keyboard
		// is suppressed.
		if (Controllers.get().settings.getBool(ESetting.DisableNativeKeyboardOnDialpad))
		{
			// On API 11 and later the field stays text-selectable; older versions fall back to
			// TYPE_NULL plus plain focusability.
			if (Build.VERSION.SDK_INT >= 11)
			{
				mDialer.edit.setRawInputType(InputType.TYPE_CLASS_TEXT);
				mDialer.edit.setTextIsSelectable(true);
			}
			else
			{
				mDialer.edit.setRawInputType(InputType.TYPE_NULL);
				mDialer.edit.setFocusable(true);
			}
		}
		else
		{
			// Without suppression the field takes free text and is not limited to digits. onClick
			// reapplies this same type after every click unless the keyboard is disabled.
			mDialer.edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}

		// This watcher controls the clear button, scales the font and checks the text with
		// DeveloperUtils on every change.
		mDialer.edit.addTextChangedListener(mPhoneNumberTextWatcher);
		mDialer.edit.setFocusable(true);
		mDialer.edit.setFocusableInTouchMode(true);
		
		// The consuming long-click listener blocks the copy/paste menu; typing is still possible.
		if (Controllers.get().settings.getBool(ESetting.DisableEditMenuOnDialpad))
		{
			mDialer.edit.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// disable long click: no copy/paste menu appears, but keyboard input still enabled
					return true;
				}
			});

		}
		
		// The phone input type overrides the type set above. The formatting watcher is added after
		// mPhoneNumberTextWatcher, so text it reformats passes through the size logic again.
		if (Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting))
		{
			mDialer.edit.setInputType(InputType.TYPE_CLASS_PHONE);
			mDialer.edit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		}

		// The voicemail button is configured before the listeners are assigned, so its enabled
		// state is already settled when it becomes clickable.
		updateVMButtonStatus();

		assignClickListeners();

		// Attached here and detached in onDestroy, which ties the status-bar observer to the whole
		// screen lifetime rather than to start/stop.
		getMainActivity().getUIController().getStatusBarUICBase().getObservable().attachObserver(this);
	}

	
	/**
	 * When the data connection is lost during a call, shows a toast and plays a beep. Every
	 * connection change, including the lost case, ends in a full onRefresh.
	 */
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType)
	{
		Log.i(TAG, "onDataConnectionStatusChanged() - " + connType);
		if (connType == INetworkCtrlObserver.EConnType.None)
		{
			// Uses a copy of the call list, so the size is checked on a snapshot; zero calls means
			// no warning.
			if (Controllers.get().phone.getCallListCopy().size() > 0)
			{
				CustomToast.makeCustText(getMainActivity(),
						LocalString.getStr(com.google.android.gms.R.string.sbDataConnectionLost),
						Toast.LENGTH_LONG).show();

				getMainActivity().getUIController().playDTMF(ToneGenerator.TONE_PROP_BEEP); // beep

			}
		}

		onRefresh();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy()
	{
		// The static add-call flag is cleared here so the next screen instance does not inherit
		// it.
		DialerScreen.invokedFromAddCall = false;
		getMainActivity().getUIController().getStatusBarUICBase().getObservable().detachObserver(this);
	}

	/**
	 * Key handling: the search key and a menu key on its first repeat are swallowed, and the call
	 * key dials. Every other key goes to the base class, and its return value becomes the result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;

		// the search key and a repeated menu key are consumed without action
		boolean ignoreKey = keyCode == KeyEvent.KEYCODE_SEARCH
				|| (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 1);

		if (!ignoreKey)
		{
			// the call key dials the entered number
			if (keyCode == KeyEvent.KEYCODE_CALL && event.getRepeatCount() == 0)
			{
				CharSequence phoneNumber = mDialer.edit.getText();

				if (!TextUtils.isEmpty(phoneNumber))
				{
					Controllers.get().phone.call(phoneNumber.toString(), "", "", CallData.ECallType.Generic);
				}

			}
			else
			{
				handled = super.onKeyDown(keyCode, event);
			}
		}

		return handled;
	}

	@Override
	public boolean onLongClick(View v)
	{
		boolean handled = true;

		// A long press on dial lets the user pick the outgoing account. With an empty field the
		// press is simply consumed.
		if (v.getId() == mDialer.btnDial.getId())
		{
			final CharSequence number = mDialer.edit.getText();
			Log.d(TAG, "Got long phone_dial " + number);
			if (number.length() <= 0)
			{
				return true;
			}

			// Returning false leaves the long press unconsumed, so the platform's normal click can
			// follow and onClick dials with the default account.
			if (Controllers.get().accounts.getNumberActiveAccounts(EAccountType.Sip) <= 1)
			{
				Log.e(TAG, "There are less than two active accounts, no need to show chooser");
				// nothing special to do if there are 0 or 1 accounts
				return false;
			}

			// The chooser lists enabled SIP accounts with the primary one preselected. On
			// selection it dials the number captured at long-press time, passing the account
			// nickname as the id. A result of 1 opens the call UI.
			mAccountSelectDialog = new AccountSelectDialog(getMainActivity(), Controllers.get().accounts
					.getAccountsProvider(), IAccountsFilter.ENABLED_SIP, Controllers.get().accounts.getPrimaryAccount(),
					new IAccountSelectDialogObserver()
					{

						public void onAccountSelected(AccountSelectDialog dialog, Account account)
						{
							dialog.dismiss();

							final String nickname = account.getStr(EAccSetting.Nickname);
							Log.d(TAG, "onAccountSelected " + account.getStr(EAccSetting.AccountName));

							if (processDial(number, nickname, false) == 1)
							{
								BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_DIALER_PREFIX", null);
							}
						}
					});
			mAccountSelectDialog.show();
		}
		else if (v.getId() == mDialer.btn0.getId())
		{
			// do not invoke menu
			if (mDialer.edit.getText().length() < EDIT_BOX_MAX_SIZE)
			{
				int zeroKey = KeyEvent.KEYCODE_PLUS;
				mDialer.edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, zeroKey));
				playPressedButtonSound(zeroKey);
			}
		}
		else if (v.getId() == mDialer.btnBackspace.getId())
		{
			// A short backspace press deletes one character; a long press clears the whole field
			// through clearNumberField.
			clearNumberField();
		}

		else if (v.getId() == mDialer.btn1.getId())
		{
			// This branch is reachable only when LongPressOneForVoicemail made btn1
			// long-clickable. It calls the primary account's voicemail directly and does nothing
			// when there is no primary account.
			Account account = Controllers.get().accounts.getPrimaryAccount();

			if (account != null)
			{
				String info = account.getStr(EAccSetting.Nickname);

				Controllers.get().phone.callVoiceMail(info);
			}
		}
		else if (v.getId() == mDialer.companyLogo.getId())
		{
			// Outside debug mode the long press on the logo is still consumed, but nothing
			// happens.
			if (ClientConfig.get().isDebugMode())
			{
				BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_FAKE_CALL", null);
			}
		}
		else
		{
			// Any other view is reported as unhandled and logged as unexpected.
			handled = false;
			Log.e(TAG, "Unexpected id: v.getId() = " + v.getId());
		}

		return handled;
	}

	/**
	 * These status-bar callbacks do nothing; the screen reacts to status-bar events only through
	 * onNewStatusMessage.
	 */
	public void onBarStatusIconChanged(int resId)
	{}

	public void onBarStatusMessageChanged(String message)
	{}

	public void onBarStatusPresenceChanged(String message)
	{}

	/**
	 * The account selector is shown only when more than one account is both enabled and of SIP
	 * type. The total-size check just skips the loop for 0 or 1 accounts. Example: three accounts
	 * with one enabled SIP account gives count 1, so the selector stays hidden. Clickability
	 * always follows visibility.
	 */
	private void refreshAccountIcon()
	{
		boolean showSelector = false;

		if (Controllers.get().accounts.getAccountsSize() > 1)
		{
			int count = 0;
			for (Account account : Controllers.get().accounts.getAccounts())
			{
				final boolean isSip = account.getType() == EAccountType.Sip;
				if (account.isEnabled() && isSip)
				{
					++count;
				}
			}

			if (count > 1)
			{
				showSelector = true;
			}
		}

		mDialer.accountIcon.setVisibility(showSelector ? View.VISIBLE : View.GONE);
		mDialer.accountIcon.setClickable(showSelector);
	}

	/**
	 * Maps the primary account's status to a status text and an icon. The disabled icon is the
	 * starting value and is used whenever no other case applies.
	 */
	private void refreshAccountStatus()
	{
		int iconID = com.solmetro.gd.R.drawable.account_status_disabled;

		final Account account = Controllers.get().accounts.getPrimaryAccount();

		// Without a primary account, the text tells "no accounts at all" apart from "accounts
		// exist but the primary is disabled".
		if (account == null)
		{
			mDialer.accountName.setText("");
			if (Controllers.get().accounts.getAccountsSize() == 0)
			{
				mDialer.accountStatus.setText(com.google.android.gms.R.string.tNoActiveAccount);
			}
			else
			{
				mDialer.accountStatus.setText(com.google.android.gms.R.string.tPrimaryAccountDisabled);
			}

			mDialer.accountIcon.setImageResource(com.solmetro.gd.R.drawable.account_status_disabled);
		}
		else
		{
			mDialer.accountName.setText(account.getStr(EAccSetting.AccountName));

			final EAccountStatus status = account.getAccountStatus();
			switch (status)
			{
				case Disabled:
				{
					iconID = com.solmetro.gd.R.drawable.account_status_disabled;
					mDialer.accountStatus.setText(com.google.android.gms.R.string.tPrimaryAccountDisabled);
					break;
				}
				case Unregistered:
				{
					iconID = com.solmetro.gd.R.drawable.account_status_registration_failed;
					mDialer.accountStatus.setText(com.google.android.gms.R.string.tPrimaryAccountUnRegistered);
					break;
				}
				case TryingToRegister:
				{
					iconID = com.solmetro.gd.R.drawable.account_status_trying_to_register;
					mDialer.accountStatus.setText(com.google.android.gms.R.string.tPrimaryAccountTryingToRegister);
					break;
				}
				case Registered:
				{
					iconID = com.solmetro.gd.R.drawable.account_status_registred;
					mDialer.accountStatus.setText(com.google.android.gms.R.string.tPrimaryAccountRegistered);
					break;
				}
				// The icon is the outgoing-registered one either way. Only the text changes: it
				// reads plain "registered" if any active SIP account is fully Registered.
				case RegisteredOutboundOnly:
				{
					boolean mTryingAccountsBool = false;
					for (Account accountElement : Controllers.get().accounts.getActiveAccounts(EAccountType.Sip))
					{
						EAccountStatus accountElementStatus = accountElement.getAccountStatus();
						if (accountElementStatus == EAccountStatus.Registered)
						{
							mTryingAccountsBool = true;
							break;
						}
					}

					if (mTryingAccountsBool)
					{
						mDialer.accountStatus.setText(com.google.android.gms.R.string.tPrimaryAccountRegistered);
						iconID = com.solmetro.gd.R.drawable.account_status_registred_outgoing;
					}
					else
					{
						mDialer.accountStatus.setText(com.google.android.gms.R.string.tPrimaryAccountRegisteredOutbound);
						iconID = com.solmetro.gd.R.drawable.account_status_registred_outgoing;
					}

					break;
				}
				// Every status without its own case is shown as a registration failure.
				default:
				{
					iconID = com.solmetro.gd.R.drawable.account_status_registration_failed;
					mDialer.accountStatus.setText(com.google.android.gms.R.string.tPrimaryAccountRegistrationFailed);
					break;
				}

			}

			mDialer.accountIcon.setImageResource(iconID);
		}

		// Invalidation forces a redraw of all three views after the text and image updates.
		mDialer.accountName.invalidate();
		mDialer.accountStatus.invalidate();
		mDialer.accountIcon.invalidate();
	}

	/**
	 * Shows the primary account's name, or an empty string when there is none. This overwrites the
	 * name written moments earlier by refreshAccountStatus during onRefresh.
	 */
	private void updateAccountName()
	{
		Account account = Controllers.get().accounts.getPrimaryAccount();
		String data = account != null ? account.getStr(EAccSetting.AccountName) : "";
		mDialer.accountName.setText(data);
		mDialer.accountName.setFocusable(true);
		mDialer.accountName.setFocusableInTouchMode(true);
	}

	/**
	 * Swaps the dial button image to match the current mode, then reapplies the layout colouring
	 * to the whole screen layout.
	 */
	private void updateDialIcon()
	{
		switch (getDialerMode())
		{
			case Dial:
			{
				mDialer.btnDialIcon.setImageResource(com.solmetro.gd.R.drawable.btn_dialpad_call_normal);
				break;
			}

			case Transfer:
			{
				mDialer.btnDialIcon.setImageResource(com.solmetro.gd.R.drawable.btn_transfer_add_call);
				break;
			}

			default:
			{
				Log.e(TAG, "updateDialerMode: Invalid dialer mode!");
				break;
			}
		}

		mDialer.recolor(getScreenLayout());
	}

	/**
	 * Chooses the voicemail button's icon and visibility and sets mQSMenu. The branches run in
	 * priority order: quick-start entry count, then callback, then quick menu or grab-call, then
	 * plain voicemail.
	 */
	private void updateVMButtonStatus()
	{
		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		boolean disableVMBtn = false;
		// Both GrabCall settings must be on; the non-short-circuit & still reads both.
		boolean isGrabCallShowOnDialpadEnabled = settings.getBool(ESetting.GrabCallShowOnDialpad)
				& settings.getBool(ESetting.GrabCallEnabled);

		// This settings-controller flag selects the quick-start counting branch below, together
		// with the brand check.
		disableVMBtn = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled();

		//check if the FeatureHideVoiceMailButton is set to hide VM button
		if (Controllers.get().settings.getBool(ESetting.FeatureHideVoiceMailButton))
		{
			mDialer.btnVoicemailIcon.setVisibility(View.INVISIBLE);
		}

		// mQSMenu is only raised in this block, never cleared. It becomes true for callback or
		// prefix calling, or for pull calling when the primary account has pull calling on and a
		// non-empty hand-off number.
		if (Controllers.get().settings.isCallbackEnabled() || Controllers.get().settings.isPrefixCallingEnabled())
		{
			mQSMenu = true;
		}
		else
		{
			if (Controllers.get().settings.isPullCallEnabled())
			{
				Account account = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents()
						.getPrimaryAccount();
				if (account != null && account.getBool(EAccSetting.PullCallEnabled)
						&& account.getHandOffNumber() != null && !account.getHandOffNumber().equals(""))
				{
					mQSMenu = true;
				}
			}
		}
		// Genband builds show the quick menu when quick start has more than one entry
		if (disableVMBtn && !Utils.getBrandName().equals("GENBAND-V"))
		{
			// Builds a quick-start screen only to count its entries. With more than one entry the
			// button shows the quick-menu icon and mQSMenu becomes true; otherwise it shows
			// voicemail and mQSMenu is cleared. This path runs only when the brand name differs
			// from the literal in the condition.
			QuickStartPhoneScreen quickStart = new QuickStartPhoneScreen(getMainActivity());
			int size = quickStart.createDataLists();
			if (size > 1)
			{
				mDialer.btnVoicemailIcon.setImageResource(com.solmetro.gd.R.drawable.btn_dialer_quick_menu);
				mQSMenu = true;
			}
			else
			{
				mDialer.btnVoicemailIcon.setImageResource(com.solmetro.gd.R.drawable.btn_dialpad_voice_mail);
				mQSMenu = false;
			}
		}
		else if (Controllers.get().settings.isCallbackEnabled())
		{
			mDialer.btnVoicemailIcon.setImageResource(com.solmetro.gd.R.drawable.btn_dialpad_more_oprions);
		}
		else
		{
			// Clearing the flag means onClick decides the click path again. Pull calling raises
			// the flag there once more; prefix-only setups reach showCustomOptionsPopup instead.
			if (mQSMenu)
			{
				mDialer.btnVoicemailIcon.setVisibility(View.VISIBLE);
				mDialer.btnVoicemailIcon.setImageResource(com.solmetro.gd.R.drawable.btn_dialer_quick_menu);
				mQSMenu = false;
			}
			else if (isGrabCallShowOnDialpadEnabled)
			{
				mDialer.btnVoicemailIcon.setVisibility(View.VISIBLE);
				mDialer.btnVoicemailIcon.setImageResource(com.solmetro.gd.R.drawable.btn_dialer_quick_menu);
				mQSMenu = false;
			}
			else
			{
				mDialer.btnVoicemailIcon.setImageResource(com.solmetro.gd.R.drawable.btn_dialpad_voice_mail);
			}
		}
		
		// Enabled and clickable state mirror the icon's final visibility. Recolouring runs only
		// when the button is visible.
		if (mDialer.btnVoicemailIcon.getVisibility() == View.VISIBLE)
		{
			mDialer.btnVoicemail.setEnabled(true);
			mDialer.btnVoicemail.setClickable(true);
	
			mDialer.recolor(getScreenLayout());
		} else
		{
			mDialer.btnVoicemail.setEnabled(false);
			mDialer.btnVoicemail.setClickable(false);
		}
	}

	/**
	 * Shortcut to the status-bar controller, used for every error and status message this screen
	 * posts.
	 */
	@Deprecated
	private INotificationsUiController getStatusBarC()
	{
		return getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents();
	}

	/**
	 * Called by the account and phone observers and after connection changes. It rebuilds every
	 * view that depends on the dialer mode and on account state.
	 */
	@Override
	protected void onRefresh()
	{
		super.onRefresh();

		updateDialIcon();

		refreshAccountIcon();
		refreshAccountStatus();
		updateAccountName();
		updateVMButtonStatus();
	}

	/**
	 * Restores the saved number with the cursor at the end. Any failure, such as a missing entry
	 * whose toString throws, is caught and logged, and the field is left as it was.
	 */
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState savedScreenState)
	{
		try
		{
			String mEditTextContent = savedScreenState.getData(EDIT_BOX_STATE_KEY).toString();
			mDialer.edit.setSelection(0);
			mDialer.edit.setText("");
			mDialer.edit.setText(mEditTextContent);
			mDialer.edit.setSelection(mEditTextContent.length());
		}
		catch (Exception e)
		{
			Log.w(TAG, "Something went wrong with state restoring.. ignoring the issue..");
		}
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState)
	{
		// The Editable itself is stored; onRestoreScreenState reads it back through toString.
		final Editable s = mDialer.edit.getText();
		screenState.setData(EDIT_BOX_STATE_KEY, s);
	}

	/**
	 * Loads the primary account's voicemail number into the field without dialing it. With no
	 * primary account, or an empty or null number, it posts a phone-category error instead.
	 */
	private void callVoiceMail()
	{
		Editable phoneNumber = mDialer.edit.getText();

		Account activeAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents()
				.getPrimaryAccount();
		String vmNumber = "";
		if(activeAccount != null){
			vmNumber = Controllers.get().phone.getVoiceMailNumber(activeAccount.getStr(EAccSetting.Nickname));
		}

		if( activeAccount == null || vmNumber == null || vmNumber.length() == 0 )
		{
			final String message = getMainActivity().getResources().getString(com.google.android.gms.R.string.msgVMNumberNotPresent);
			final String title = getMainActivity().getResources().getString(com.google.android.gms.R.string.msgVMNumberNotPresentTitle);
	
			getStatusBarC().sendNewErrorMsg(title, message, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		}
		else
		{
			// Clears and refills the same Editable, then sets it back and moves the cursor to the
			// end. A beep confirms the fill.
			phoneNumber.clear();
			phoneNumber.insert(0, vmNumber);
			mDialer.edit.setText(phoneNumber);
			mDialer.edit.setSelection(phoneNumber.length());
			getMainActivity().getUIController().playDTMF(ToneGenerator.TONE_PROP_BEEP);
		}
	}

	/**
	 * Empties the field, hides the keyboard and removes focus. It also clears the controller's
	 * saved number so onStart will not bring it back.
	 */
	private void clearNumberField()
	{

		mDialer.edit.setText("");
		getMainActivity().forceHideKeyboard();

		if (Build.VERSION.SDK_INT >= 21)
		{
			Drawable background = mDialer.edit.getBackground();
			if (background instanceof android.graphics.drawable.RippleDrawable)
			{
				// On API 21 and later the ripple starts near the clear button. The hotspot is x =
				// field width minus half the clear button width, y = field height. For a 600 px
				// field and an 80 px clear button, that is x = 560.
				int edit_width = mDialer.edit.getWidth();
				int edit_right = mDialer.editClear.getWidth() / 2;
				int edit_height = mDialer.edit.getHeight();
				((android.graphics.drawable.RippleDrawable) background).setHotspot(edit_width - edit_right, edit_height);
			}
			
			// Pressing and releasing at once plays the ripple without leaving the field pressed.
			mDialer.edit.setPressed(true);
			mDialer.edit.setPressed(false);
		}
		
		Controllers.get().phone.setSavedDialerNumber(null);
		mDialer.edit.clearFocus();
	}

	/**
	 * Runs after every edit, both typed and dispatched. The getMainActivity check skips all work
	 * while the activity is gone.
	 */
	protected TextWatcher mPhoneNumberTextWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable editable)
		{
			if (getMainActivity() != null)
			{
				// The clear button is visible only while the field holds text.
				if (editable.toString().length() > 0)
					mDialer.editClear.setVisibility(View.VISIBLE);
				else
					mDialer.editClear.setVisibility(View.GONE);

				int textSize = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBox);
				int textSizeSmaller = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmaller);
				int textSizeSmallest = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmallest);

				// Calculate length of the number in dialpad
				int inputedNumbers = editable.toString().trim().length();

				// Three font sizes by trimmed length: under 8 characters uses the normal size, 8
				// to 13 the smaller one and 14 or more the smallest. For example, "555 1234" has
				// length 8 and gets the smaller size. Only the ends are trimmed, so inner spaces
				// still count.
				if (8 <= inputedNumbers && inputedNumbers < 14)
				{
					mDialer.edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSmaller);
				}
				else if (14 <= inputedNumbers)
				{
					mDialer.edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSmallest);
				}
				else
				{
					mDialer.edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				}
				
				// react on developer's input
				if (DeveloperUtils.react(mDialer.edit.getText().toString(), getMainActivity()))
				{
					CustomToast.makeCustText(getMainActivity(), DeveloperUtils.lastMessage, Toast.LENGTH_SHORT).show();
					mDialer.edit.setText("");
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{}
	};

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v)
	{
		// Pull calling is checked only when there is a primary account and mQSMenu is not already
		// set. If the FeaturePullCall setting, the account's own flag and a non-empty hand-off
		// number all hold, mQSMenu is raised before the button branches run.
		Account account = Controllers.get().accounts.getPrimaryAccount();
		boolean hasPullCall = account != null && !mQSMenu ? Controllers.get().settings.getBool(ESetting.FeaturePullCall) && account.getBool(EAccSetting.PullCallEnabled) && account.getHandOffNumber() != null && !account.getHandOffNumber().equals("") : false;

		if(hasPullCall)
		mQSMenu = true;

		if (v.getId() == mDialer.btnDial.getId())
		{
			final Editable number = mDialer.edit.getText();
			Log.d(TAG, "Got phone_dial " + number);
			Log.d(TAG, "Is about to transfer = " + Controllers.get().phone.isAboutToTransfer());
			// In Dial mode an existing call turns the press into an add-call; otherwise it is a
			// new call. A result of 1 opens the call UI with an origin label that matches the
			// path.
			switch (getDialerMode())
			{
				case Dial:
				{
					if (Controllers.get().phone.getCallCount() > 0)
					{
						int result = processAddCall(number, "");
						if (result == 1)
						{
							BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_DIALER_ADD", null);
						}
					}
					else
					{
						int result = processDial(number, "", false);
						if (result == 1)
						{
							BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_DIALER_CALL", null);
						}
					}

					break;
				}

				case Transfer:
				{
					// The transfer flag is cleared only on success, so after a failure
					// getDialerMode stays in Transfer.
					boolean success = processTransfer(number, "");
					if (success)
						Controllers.get().phone.setAboutToTransfer(false);
					break;
				}

				default:
				{
					Log.e(TAG, "onClick: Invalid dialer mode!");
					break;
				}
			}

			// Any dial-button press, in any mode and with any outcome, discards the controller's
			// saved number.
			Controllers.get().phone.setSavedDialerNumber(null);

		}
		else if (v.getId() == mDialer.btnVoicemail.getId())
		{
			// The voicemail button's action depends, in this priority order, on: the isPhytter
			// check, mQSMenu, the GrabCallShowOnDialpad setting, callback or prefix calling, and
			// finally plain voicemail fill.
			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessVoicemail);
			// show quick start
			if (Utils.isPhytter())
			{
				// In this branch the voicemail number is only placed in the field; nothing happens
				// if it is empty or there is no account.
				String voiceMailNumber = account == null ? null : Controllers.get().phone.getVoiceMailNumber(
						account.getStr(EAccSetting.Nickname));

				if (!TextUtils.isEmpty(voiceMailNumber))
				{
					mDialer.edit.setText(voiceMailNumber);
					mDialer.edit.setSelection(voiceMailNumber.length());
				}
			} else if (mQSMenu){

				boolean pcEnabled = account != null;

				if (pcEnabled)
				{
					pcEnabled &= (Controllers.get().settings
							.getBool(ESetting.FeaturePullCall) && account.getBool(EAccSetting.PullCallEnabled) && account.getHandOffNumber() != null && !account.getHandOffNumber().equals(""));
				}
				// Quick start is refused with a network-category error only when call mode is
				// unavailable and pull calling is also unusable.
				if (!Controllers.get().phone.isCallModeAvailable() && !pcEnabled)
				{
					String notif = LocalString.getStr(com.google.android.gms.R.string.tQuickStartDisabled);
					String tapExit = LocalString.getStr(com.google.android.gms.R.string.tNoWlanInternetAccess);
					getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewErrorMsg(notif, tapExit, StatusMessage.EStatusMsgCategory.NETWORK_CATEGORY);
				}
				else if (DialerScreen.invokedFromAddCall)
				{
					BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_QUICK_START", null);
				}
				else
				{
					Log.e(TAG, "show eQuickStart screen!");
					getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().switchToState(IPhoneUIEvents.EPhoneUIState.eQuickStart);
				}				
			} else if (Controllers.get().settings.getBool(ESetting.GrabCallShowOnDialpad))
			{
				if (account != null)
				{
					Controllers.get().phone.pushToVoip(account.getStr(EAccSetting.Nickname));
				}
			}
			else if (Controllers.get().settings.isCallbackEnabled()
					|| Controllers.get().settings.isPrefixCallingEnabled())
			{
				showCustomOptionsPopup();
			}
			else
			{
				callVoiceMail();
			}
		}
		else if (v.getId() == mDialer.editClear.getId())
		{
			clearNumberField();
		}
		else if (v.getId() == mDialer.accountIcon.getId())
		{
			// The chooser lists enabled SIP accounts; picking one makes it the primary account.
			// The controller null check covers a missing accounts controller at selection time.
			mAccountSelectDialog = new AccountSelectDialog(getMainActivity(), Controllers.get().accounts.getAccountsProvider(), IAccountsFilter.ENABLED_SIP,
					Controllers.get().accounts.getPrimaryAccount(), new IAccountSelectDialogObserver()
					{

						public void onAccountSelected(AccountSelectDialog dialog, Account account)
						{
							dialog.dismiss();
							if (Controllers.get().accounts != null)
							{
								Controllers.get().accounts.setPrimaryAccount(account);
							}
						}

					});
			mAccountSelectDialog.show();
		}
		else if (v.getId() == mDialer.overflowIcon.getId())
		{
			/**
			 * open popup menu from anchor view.
			 */
			if (getMainActivity() != null)
			{
				// The popup is anchored to overflowAnchor rather than the icon. Its items come
				// from the activity's onPrepareOptionsMenu, and the activity handles the clicks.
				mPopupOptionsMenu = new PopupMenu(getMainActivity(), mDialer.overflowAnchor);
				getMainActivity().onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
				mPopupOptionsMenu.show();
				mPopupOptionsMenu.setOnMenuItemClickListener(getMainActivity());
			}
		}
		else if (v.getId() == mDialer.companyLogo.getId())
		{

			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);

			// The help URL is used only when FeatureWebHelp is on and the URL is non-empty.
			// ${langCode} is replaced with the device language (for example "en"), and the result
			// is passed through branding.
			String urlToHelpFile = Controllers.get().settings.getStr(ESetting.HelpServerUrl);

			if (Controllers.get().settings.getBool(ESetting.FeatureWebHelp) && !TextUtils.isEmpty(urlToHelpFile))
			{
				String locale = getMainActivity().getResources().getConfiguration().locale.getLanguage();

				urlToHelpFile = urlToHelpFile.replace("${langCode}", locale);
				urlToHelpFile = LocalString.getBrandedString(urlToHelpFile);

				// In this build the URL goes to a dialog. If no handling service app exists, a
				// not-found error dialog is shown instead; both are kept in
				// mGoodAppKineticsDialog.
				if (Utils.isGoodDynamicsBuild())
				{
					try
					{
						mGoodAppKineticsDialog = AppKineticsHandler.createDialogForBrowserHandler(getMainActivity(),
								urlToHelpFile);
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
					}
					catch (NoGoodServiceAppFoundException ex)
					{
						mGoodAppKineticsDialog = AppKineticsHandler.createNotFoundErrorDialog(getMainActivity());
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
					}
				}
				else // non GD version
				{
					Intent helpBrowserIntent = new Intent(Intent.ACTION_VIEW);
					// The whole URL, path included, is lower-cased before parsing. A missing
					// browser is only logged.
					helpBrowserIntent.setDataAndType(Uri.parse(urlToHelpFile.toLowerCase()), "text/html");
					helpBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
					helpBrowserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

					try
					{
						getMainActivity().startActivity(helpBrowserIntent);
					}
					catch (android.content.ActivityNotFoundException ex)
					{
						Log.e(TAG, "Open help url error: " + ex);
					}
				}
			}
		}
		else if (v.getTag() != null && v.getTag() instanceof Integer)
		{
			if (mDialer.edit.getText().length() < EDIT_BOX_MAX_SIZE)
			{
				mDialer.edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, (Integer) v.getTag()));
				if (v.isSoundEffectsEnabled())
				{
					Log.w(TAG, "!!!! Sound Effect Enabled for " + ((Integer) v.getTag()));
				}

				playPressedButtonSound((Integer) v.getTag());
			}
		}

		// After every click, this reapplies the email-address input variation unless the native
		// keyboard is disabled, replacing whatever type was set before.
		if (!Controllers.get().settings.getBool(ESetting.DisableNativeKeyboardOnDialpad))
			mDialer.edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	/**
	 * Maps a key code to the tone number passed to playDTMF: digits map to their own value
	 * (KEYCODE_5 gives 5), star to 10 and pound to 11. Every other key, including DEL and PLUS,
	 * gets 24. Nothing plays while the activity is gone.
	 */
	private void playPressedButtonSound(final int keyCode)
	{
		int dtmfTone;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_1:
				dtmfTone = 1;
				break;
			case KeyEvent.KEYCODE_2:
				dtmfTone = 2;
				break;
			case KeyEvent.KEYCODE_3:
				dtmfTone = 3;
				break;
			case KeyEvent.KEYCODE_4:
				dtmfTone = 4;
				break;
			case KeyEvent.KEYCODE_5:
				dtmfTone = 5;
				break;
			case KeyEvent.KEYCODE_6:
				dtmfTone = 6;
				break;
			case KeyEvent.KEYCODE_7:
				dtmfTone = 7;
				break;
			case KeyEvent.KEYCODE_8:
				dtmfTone = 8;
				break;
			case KeyEvent.KEYCODE_9:
				dtmfTone = 9;
				break;
			case KeyEvent.KEYCODE_0:
				dtmfTone = 0;
				break;
			case KeyEvent.KEYCODE_STAR:
				dtmfTone = 10;
				break;
			case KeyEvent.KEYCODE_POUND:
				dtmfTone = 11;
				break;
			default:
				dtmfTone = 24; // beep
				break;
		}

		if (getMainActivity() != null)
		{
			getMainActivity().getController().playDTMF(dtmfTone);
		}
	}

	/*
	 * Observer implementations
	 */
	@Override
	public void onAccountStatusChanged(Account account)
	{
		onRefresh();
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm)
	{}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changeInfo)
	{}

	@Override
	public void onMicrophoneMuteChanged()
	{}

	/**
	 * A new primary account changes the name, the status and the pull-call checks, so the screen
	 * is refreshed.
	 */
	@Override
	public void onPrimaryAccountChanged(Account account)
	{
		onRefresh();
	}

	@Override
	public void OnBluetoothStateChanged(boolean state)
	{}

	@Override
	public void OnCallDataUpdated(CallData cd)
	{}

	@Override
	public void onCallQualityChanged(int mos)
	{}

	@Override
	public void onForceCallUi()
	{}

	@Override
	public void OnGoodQualityProven()
	{}

	@Override
	public void onIncomingCallUiNeeded()
	{}

	@Override
	public void OnKeyguardDisable()
	{}

	@Override
	public void OnKeyguardEnable()
	{}

	@Override
	public void OnManualHandoff(boolean enable)
	{
	}

	@Override
	public void OnMissedCall()
	{}

	@Override
	public void OnNewCommLog(ICommLog callInfo)
	{}

	@Override
	public void onNoAudioFix(CallData cd, INetworkCtrlObserver.EConnType state)
	{}

	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state)
	{
		// Refreshes only when a call ends or the phone goes idle; other phone states leave the
		// screen unchanged.
		if (state == IPhoneCtrlEvents.EPhoneState.eCallEnded || state == IPhoneCtrlEvents.EPhoneState.eIdle)
			onRefresh();
	}

	@Override
	public void OnDisplayMessage(String message)
	{}

	@Override
	public void OnPktLossInfo(int percentage)
	{}

	@Override
	public void onPoorNetworkQuality(boolean networkIsBad)
	{
	}

	@Override
	public void OnUIEventCallback(int eventId, Object[] params)
	{}

	@Override
	public void OnNativeCallTerminated()
	{}

	@Override
	public void OnPowerManagerActivate()
	{}

	@Override
	public void OnPowerManagerDeactivate()
	{}

	@Override
	public void OnWiredHeadsetStateChanged(boolean state)
	{}

	public void OnVQmonAlert(int type, int currcall, int severity, String report)
	{}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception arg1)
	{}

	/**
	 * Shows the quick options dialog for the enabled dialer features.
	 */
	@SuppressLint("SetTextI18n")
	private void showCustomOptionsPopup()
	{
		boolean isCallBackEnabled = Controllers.get().settings.isCallbackEnabled();
		boolean isPullCallEnabled = Controllers.get().settings.isPullCallEnabled();
		boolean isPrefixCallingEnabled = Controllers.get().settings.isPrefixCallingEnabled();

		// The dialog is built only if at least one section will be shown: callback, pull call,
		// prefix calling, or a voicemail button that is not hidden.
		if (isCallBackEnabled || isPullCallEnabled || isPrefixCallingEnabled || !Controllers.get().settings.getBool(ESetting.FeatureHideVoiceMailButton))
		{
			final Dialog dialog = new Dialog(getMainActivity());

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(com.solmetro.gd.R.layout.phone_idle_actions);

			dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_llTitle).setVisibility(View.VISIBLE);

			// The window is pinned to the bottom and stretched to full width.
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.gravity = Gravity.BOTTOM;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

			dialog.show();

			// Each section is revealed only when its feature is enabled. Each click handler does
			// its action and then dismisses the dialog through the dialog controller, only if it
			// is still showing.
			if (isCallBackEnabled)
			{
				dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_llCallBack).setVisibility(View.VISIBLE);
				TextView tvCallBack = (TextView) dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_tvCallBackNumber);
				tvCallBack.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						callBack();

						if (dialog.isShowing())
						{
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(dialog);
						}
					}
				});
			}

			if (isPullCallEnabled)
			{
				final Account account = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
				// The pull-call section also requires the primary account's own pull-call flag and
				// a non-empty hand-off number, checked when the dialog opens.
				if (account != null && account.getBool(EAccSetting.PullCallEnabled) && account.getHandOffNumber() != null && !account.getHandOffNumber().equals(""))
				{
					dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_llPullCall_div).setVisibility(View.VISIBLE);
					dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_llPullCall).setVisibility(View.VISIBLE);
					TextView tvCallBack = (TextView) dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_tvPullCallNumber);
					tvCallBack.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							// The hand-off number is read again at click time, and an empty value
							// is turned into null before the pull call. A result of 0 posts a
							// pull-call failure error.
							String number = !TextUtils.isEmpty(account.getHandOffNumber()) ? account.getHandOffNumber() : null;
							int result = Controllers.get().phone.call(number, account.getStr(EAccSetting.Nickname), "", CallData.ECallType.PullCall);

							if (result == 0)
							{
								final String message = getMainActivity().getResources().getString(
										com.google.android.gms.R.string.tPullCallFailed);
								final String title = getMainActivity().getResources().getString(com.google.android.gms.R.string.tPullCall);

								getStatusBarC().sendNewErrorMsg(title, message, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
							}

							if (dialog.isShowing())
								getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(dialog);
						}

					});

				}
			}
			
			if (isPrefixCallingEnabled)
			{
				dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_llPrefixCall_div).setVisibility(View.VISIBLE);
				dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_llPrefixCall).setVisibility(View.VISIBLE);
				final TextView tvPrefixCall = (TextView) dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_tvPrefixCallNumber);
				
				// The label combines the prefix-call string with the field text as it was when the
				// popup opened. prefixCall reads the field again when clicked.
				StringBuilder sb = new StringBuilder();
				sb.append(getMainActivity().getResources().getString(com.google.android.gms.R.string.tPrefixCall));
				sb.append(" ");
				sb.append(mDialer.edit.getEditableText().toString());
				tvPrefixCall.setText(sb.toString());

				// Start a prefix call with the number from the dialer field
				tvPrefixCall.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						prefixCall();

						if (dialog.isShowing())
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(dialog);
					}
				});
			}
			
			//check if the FeatureHideVoiceMailButton is set to not hide VM button
			boolean isVMButtonSetToBeHidden = Controllers.get().settings.getBool(ESetting.FeatureHideVoiceMailButton);
			
			if (!isVMButtonSetToBeHidden)
			{
				dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_llVoiceMail_div).setVisibility(View.VISIBLE);
				dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_llVoiceMail).setVisibility(View.VISIBLE);
				TextView tvVoiceMail = (TextView) dialog.findViewById(com.solmetro.gd.R.id.phone_idle_accounts_tvVoiceMail);

				tvVoiceMail.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						callVoiceMail();

						if (dialog.isShowing())
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(dialog);
					}
				});
			}
		}
	}
	
	/**
	 * Any new status message closes a showing call-code alert and drops the reference. Exceptions
	 * during dismissal are ignored.
	 */
	@Override
	public void onNewStatusMessage(StatusMessage msg)
	{
		// Dismiss the Genband alert dialog on any new status message
		try
		{
			if (mGBAlertDialog != null && mGBAlertDialog.isShowing())
			{
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
				mGBAlertDialog = null;
			}
		}catch (Exception e)
		{
		}

	}

	/**
	 * Dials the field's text as a prefix call. A result of 1 opens the call UI, and the saved
	 * number is cleared either way.
	 */
	private void prefixCall()
	{
		String number = mDialer.edit.getEditableText().toString();
		Log.d(TAG, "Got prefix phone_dial "+ number );


		if (processDial(number, "", true) == 1)
		{
			BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_DIALER_PREFIX", null);
		}

		Controllers.get().phone.setSavedDialerNumber(null);
	}

	/**
	 * Returns true only when the active call was handed to the controller's transfer. Without an
	 * active call it returns false and shows nothing.
	 */
	private boolean processTransfer(CharSequence phoneNumber, String id)
	{
		boolean success = false;
		CallData activeCallData = Controllers.get().phone.getActiveCall();

		if (activeCallData != null)
		{
			// A transfer goes ahead when a number was typed or when more than one call exists.
			// Otherwise an error status is posted and the active call is resumed.
			if (Controllers.get().phone.getCallCount() > 1 || !TextUtils.isEmpty(phoneNumber))
			{
				String numberRaw = phoneNumber.toString();
				// The number is normalized using the formatting and StripDash settings. It is then
				// accepted if it is either a valid user name or a valid phone number.
				numberRaw = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberRaw,
						Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting),
						Controllers.get().settings.getBool(ESetting.StripDash));

				if (!Validator.isValidUserName(numberRaw) && !Validator.isValidPhoneNumber(numberRaw))
				{
					StatusMessage message = new StatusMessage();
					message.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
					message.Title = LocalString.getStr(com.google.android.gms.R.string.tWarning);
					message.Message = Html.fromHtml(LocalString.getStr(com.google.android.gms.R.string.tDialNumberIncorrect1)).toString();
					getStatusBarC().sendNewMsg(message);
				}
				else
				{
					// The field is cleared only after the transfer is requested. If the call
					// cannot be transferred, a status message is posted and the text stays in the
					// field.
					if (activeCallData.isTransferPossible())
					{
						Controllers.get().phone.transfer(activeCallData.getCallId(), numberRaw, id, false);
						getStatusBarC().sendNewStatusMsg(
								LocalString.getStr(com.google.android.gms.R.string.tPhoneTabTransferringTo) + " " + numberRaw,
								StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
						mDialer.edit.setText("");
						success = true;
					}
					else
					{
						getStatusBarC().sendNewMsg(
								new StatusMessage(LocalString.getStr(com.google.android.gms.R.string.tPhoneTabTransferNotPossible),
										StatusMessage.EStatusMsgCategory.PHONE_CATEGORY, StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));
					}
				}
			}
			else
			{
				getStatusBarC().sendNewStatusMsg(LocalString.getStr(com.google.android.gms.R.string.msgTransferError),
						StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
				Controllers.get().phone.resume(activeCallData.getCallId());
			}
		}

		return success;
	}

	private void redial()
	{
		String lastCalledMemoryVar = Controllers.get().phone.getLastCalled();
		CallData activeCallData = Controllers.get().phone.getActiveCall();

		if (TextUtils.isEmpty(lastCalledMemoryVar) && activeCallData != null)
		{
			lastCalledMemoryVar = activeCallData.getRemoteUser();
		}

		if (lastCalledMemoryVar.length() > 0)
		{
			// Drops the four-character "sip:" scheme prefix.
			if (lastCalledMemoryVar.startsWith("sip:"))
				lastCalledMemoryVar = lastCalledMemoryVar.substring(4, lastCalledMemoryVar.length());

			// Parameters after the first ';' are removed; a ';' at index 0 is kept.
			int scPos = lastCalledMemoryVar.indexOf(";");
			if (scPos > 0)
				lastCalledMemoryVar = (String) lastCalledMemoryVar.subSequence(0, scPos);

			// strip domain from phone_dial to regular number
			boolean showDomain = Controllers.get().settings.getBool(ESetting.ShowUriDomain);

			// The domain is stripped only when ShowUriDomain is off, the value contains '@' and
			// the domain matches the primary account's domain.
			if (!showDomain && lastCalledMemoryVar.indexOf('@') != -1 && Controllers.get().accounts != null)
			{
				String[] separated;
				final Account pAcc = Controllers.get().accounts.getPrimaryAccount();

				if (pAcc != null)
				{
					String dom = pAcc.getStr(EAccSetting.Domain);

					separated = lastCalledMemoryVar.split("@");
					String lastCalledDomain = separated[1];

					if (lastCalledDomain.equals(dom))
					{
						separated = lastCalledMemoryVar.split("@");
						lastCalledMemoryVar = separated[0];
					}
					else if (lastCalledDomain.contains(":"))
					{
						// A ":port" suffix is ignored when comparing, so "host:5060" matches an
						// account domain of "host".
						separated = lastCalledDomain.split(":");
						lastCalledDomain = separated[0];

						if (lastCalledDomain.equals(dom))
						{
							separated = lastCalledMemoryVar.split("@");
							lastCalledMemoryVar = separated[0];
						}

					}
				}
			}

			mDialer.edit.setText(lastCalledMemoryVar);
			mDialer.edit.setSelection(mDialer.edit.getText().length());
		}
	}

	/**
	 * Returns 1 for a started call and 0 otherwise. An empty number only triggers redial and
	 * returns 0, so the caller opens no call UI.
	 */
	private int processAddCall(CharSequence phoneNumber, String id)
	{
		int result = 0;

		if (TextUtils.isEmpty(phoneNumber))
		{
			redial();
		}
		else
		{
			String number = phoneNumber.toString();
			number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(number,
					Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting),
					Controllers.get().settings.getBool(ESetting.StripDash));

			if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number))
			{
				StatusMessage message = new StatusMessage();
				message.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
				message.Title = LocalString.getStr(com.google.android.gms.R.string.tWarning);
				message.Message = Html.fromHtml(LocalString.getStr(com.google.android.gms.R.string.tDialNumberIncorrect1)).toString();
				getStatusBarC().sendNewMsg(message);
			}
			else
			{

				// The field is cleared before the call is placed, so the typed number is gone even
				// when the call fails.
				mDialer.edit.setText("");
				result = Controllers.get().phone.call(number, id, "", CallData.ECallType.Generic);

				if (result == 0)
				{
					final String title = LocalString.getStr(com.google.android.gms.R.string.msgAddCallErrorBasic);
					getStatusBarC().sendNewStatusMsg(title, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
				}
			}
		}

		return result;
	}
	
	/**
	 * Same validation as processAddCall, but it can also place a prefix call. A failure reports
	 * the controller's last error. The field is cleared only after a successful call.
	 */
	private int processDial(CharSequence phoneNumber, String id, boolean isPrefixCall)
	{
		int result = 0;

		if (TextUtils.isEmpty(phoneNumber))
		{
			redial();
		}
		else
		{
			String number = phoneNumber.toString();
			number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(number,
					Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting),
					Controllers.get().settings.getBool(ESetting.StripDash));

			if ((!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)))
			{
				StatusMessage message = new StatusMessage();
				message.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
				message.Title = LocalString.getStr(com.google.android.gms.R.string.tWarning);
				message.Message = Html.fromHtml(LocalString.getStr(com.google.android.gms.R.string.tDialNumberIncorrect1)).toString();
				getStatusBarC().sendNewMsg(message);
			}
			else
			{
				if (isPrefixCall)
					result = Controllers.get().phone.prefixCall(number, id, null);
				else
				{
					result = Controllers.get().phone.call(number, id, "", CallData.ECallType.Generic);
				}

				if (result == 0)
				{
					BriaError error = Controllers.get().phone.getLastError();								
					StatusMessage sm = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					getStatusBarC().sendNewMsg(sm);
				}
				else
				{

					
					mDialer.edit.setText("");
					if (Controllers.get().settings.genbandEnabled())
					{
						// The alert appears only for the two listed call codes; any other code
						// adds no dialog.
						switch (Controllers.get().phone.getGenbandSpecificCallCode())
						{
							case 100:
							case 101:
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
								builder.setMessage(com.google.android.gms.R.string.tCallInProgressWait)
								       .setCancelable(true)
								       .setPositiveButton(LocalString.getStr(com.google.android.gms.R.string.tOk), new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
								                dialog.dismiss();
								                // Clearing the field lets onNewStatusMessage skip an
								                // alert the user already closed.
								                mGBAlertDialog = null;
								           }
								       });
								
								// An alert still on screen is dismissed before mGBAlertDialog is
								// replaced, so only one is tracked at a time.
								if (mGBAlertDialog != null && mGBAlertDialog.isShowing())
								{
									getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
								}
								mGBAlertDialog = builder.create();   
								getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);		
								break;
							}
							default:
								break;
						}

						// callers don't open the call UI for Genband calls
						result = 0;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Null-safe setter that also moves the cursor to the end of the new text.
	 */
	public void setDialerField(String str)
	{
		if (mDialer != null && mDialer.edit != null && str != null)
		{
			mDialer.edit.setText(str);
			mDialer.edit.setSelection(str.length());
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Everything below needs the activity, its UI controller and its screen manager. If any is
		// missing, the state is logged and no observers are attached.
		if (getMainActivity() != null && getMainActivity().getUIController() != null && getMainActivity().getScreenManager() != null)
		{
			updateVMButtonStatus();

			// Adjust-nothing keeps the dialpad layout still while a soft keyboard is shown; onStop
			// restores the unspecified mode.
			getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DialpadOpen);

			mDialer.recolor(getScreenLayout());

			// The cursor starts hidden. Each tap on the field shows it again only if the field
			// holds text.
			if (Controllers.get().settings.getBool(ESetting.HideInitialCursorOnDialpad))
			{
				mDialer.edit.setCursorVisible(false);

				mDialer.edit.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mDialer.edit.setCursorVisible(mDialer.edit.getText().length() > 0);
					}
				});
			}

			ClientConfig clientConfig = ClientConfig.get();
			// Use mapping between GUI key and setting name to verify if hidden
			IGuiKey key = clientConfig.getGuiKeyMap().getGuiKeyByName("Accounts");

			// When the Accounts GUI key is configured as hidden, the account icon is disabled
			// rather than removed.
			if (clientConfig.getGuiVisibility(key) == EGuiVisibility.Hidden)
			{
				View accountsIcon = getScreenLayout().findViewById(com.solmetro.gd.R.id.dialer_account_icon);
				accountsIcon.setEnabled(false);
			}

			NavigationScreen navigation = (NavigationScreen) getMainActivity().getScreenManager()
					.getScreen(EScreenContainer.NavigationScreen);

			Log.assertNotNull(navigation, TAG, NavigationScreen.class.getSimpleName() + " is null");

			if (navigation != null && navigation.isNavigationScreenHidden())
			{
				navigation.showNavigationScreen();
			}

			// A number saved in the controller is put back into the field without moving the
			// cursor; clearNumberField and the dial paths null it out.
			final String number = Controllers.get().phone.getSavedDialerNumber();
			if (number != null)
			{
				mDialer.edit.setText(number);
			}

			// Attached last and only on the success path; onStop detaches them.
			Observables.get().phone.attachObserver(this);
			Observables.get().accounts.attachObserver(this);
		}

		else
		{
			String mainActivity = null;
			String uiController = null;
			String screenManager = null;

			if (getMainActivity() != null)
			{
				mainActivity = getMainActivity().toString();
				uiController = String.valueOf(getMainActivity().getUIController());
				screenManager = String.valueOf(getMainActivity().getScreenManager());
			}

			String errorMessage = String.format("MainActivity=%s,UiCtrl=%s,ScreenManager=%s", mainActivity,
					uiController, screenManager);
			// The exception is created only to attach a stack trace to the log entry; it is never
			// thrown.
			Exception exception = new Exception("Missing framework components on DialerScreen#onStart()");
			Log.e(TAG, errorMessage, exception);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Detachment is wrapped because onStart may have skipped attaching these observers.
		try
		{
			Observables.get().phone.detachObserver(this);
			Observables.get().accounts.detachObserver(this);
		}
		catch (Exception ex)
		{
			// observers may not be attached; nothing to do
		}

		// Leaving the screen always ends any add-call intent in the controller.
		Controllers.get().phone.setAboutToAddCall(false);

		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

		// Open dialogs and the popup are closed so none outlives the stopped screen. The popup's
		// listener is also removed before the reference is dropped.
		if (mAccountSelectDialog != null && mAccountSelectDialog.isShowing())
			mAccountSelectDialog.dismiss();

		if (mPopupOptionsMenu != null)
		{
			mPopupOptionsMenu.dismiss();
			mPopupOptionsMenu.setOnMenuItemClickListener(null);
			mPopupOptionsMenu = null;
		}
		
		// The help dialog is dismissed through the dialog controller, but the field keeps its
		// reference.
		if (mGoodAppKineticsDialog != null)
		{
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGoodAppKineticsDialog);
		}
	}


	public void onVpnConnectionFailed(int type, String title)
	{}

	/**
	 * Replaces the field text but leaves the cursor where setText puts it; a null value is
	 * ignored.
	 */
	public void setPhoneNumber(String remoteUser)
	{
		if (mDialer != null && remoteUser != null)
		{
			mDialer.edit.setText(remoteUser);
		} 
	}

	public void onSetPhoneNumber(String remoteUser)
	{
		getMainActivity().setSelectedTab(ENavigation.Phone);

		if (!Controllers.get().settings.getBool(ESetting.ShowUriDomain) && remoteUser.contains("@"))
		{
			StringTokenizer tempWith = new StringTokenizer(remoteUser, "@");
			mDialer.edit.setText(tempWith.nextToken());
		} 
		else
		{
			mDialer.edit.setText(remoteUser);
		}
	}
}
