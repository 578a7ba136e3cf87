/*
 * Drives the SMS compose screen. It takes the last IM session and resolves it to a contact. If the
 * contact has usable numbers, it offers a picker of its phone numbers, SIP address and softphones;
 * otherwise it shows a chip-based recipient field. onCreate fills the recipient UI and two
 * parallel lists, one of stored numbers and one of display labels. Text watchers keep the message
 * field, send button, recipient limit and 160-character counter in step as the user types.
 * checkMessageAndSend validates and normalizes the addresses, then starts one SMS session per
 * recipient. Screen-state save and restore carry the draft, chips and focus across recreation, and
 * flags suppress recipient-limit handling while fields are filled programmatically.
 */
package com.lanvino.voip.ui.im.sms;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.EmoticonUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactsAddToExisting;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.canned.CannedIM;
import com.lanvino.voip.ui.im.canned.ICannedIMChooseCallback;
import com.lanvino.voip.ui.im.canned.ImCannedMessageListAdapter;
import com.lanvino.voip.ui.im.chips.ChipsRecipientAdapter;
import com.lanvino.voip.ui.im.chips.OnClearRunnable;
import com.lanvino.voip.ui.im.chips.OnSelectChipRunnable;
import com.lanvino.voip.ui.im.chips.OnShowContactRunnable;
import com.lanvino.voip.ui.im.conversation.ImMessageScreenOptionsWrapper;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.google.android.gms.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Acts as its own listener for clicks, keys, permission results, contact picks, canned-message
 * picks, the recipient field's show-contact action and phone UI events; of the phone callbacks
 * only the incoming VoIP call state does any work.
 */
public class ImSmsScreen extends IMBaseScreen
implements View.OnClickListener,
            View.OnKeyListener,
            IPermissionCallback,
            IContactsAddToExistingCallback,
            ICannedIMChooseCallback,
            OnShowContactRunnable,
            IPhoneUIObserver {

    private static final String LOG_TAG = ImSmsScreen.class.getSimpleName();

    /**
     * Records which input had focus when state was saved; onSaveScreenState writes it under
     * ImSmsScreenFocus and onRestoreScreenState reads it back to decide where the keyboard goes.
     */
    public enum EImSmsScreenFocus {
        ENone,
        EMessageTo,
        EMessageText
    };
    
    /**
     * Cleared of all pending callbacks and messages in onStop.
     */
    private Handler mHandler = new Handler();

    private ImSmsScreenWrapper mScreen;

    /**
     * Entries have the form number#subtype, for example 5551234#2, built by addContactPhone; index
     * i matches index i of mContactLabels, and mSelectedItemPosition indexes both lists.
     */
    private List<String> mContactPhones = new ArrayList<String>();
    /**
     * Display text for the send-from picker in the form subtype: number; onCreate adds one label
     * for each entry it adds to mContactPhones, in the same order, so the two lists stay aligned.
     */
    private List<String> mContactLabels = new ArrayList<String>();

    private ContactsAddToExisting mContAdd2ExistingDlg;

    private Dialog mErrorDialog;
    private Dialog mCannedMsgsDialog;
    private Dialog mMoreOptionsDialog;
    private ImCannedMessageListAdapter mCannedAdapter;
    /**
     * Set by checkForTooManyRecipients when the chip count exceeds MaxSmsRecipients;
     * checkMessageAndSend refuses to send while it is true.
     */
    private boolean mTooManyRecipients = false;
    /**
     * Read from ShowUriDomain in onCreate; when false, stored numbers and prefilled recipient text
     * lose everything from the first '@' on.
     */
    private boolean showUriDomain = false;

    private ImSession mImSession;
    /**
     * Index of the chosen entry in mContactLabels and mContactPhones; reset to 0 in onCreate, then
     * moved to the label matching the session's remote user or to the first mobile label.
     */
    private int mSelectedItemPosition;
    /**
     * These flags are true while fields are filled from saved state or during onCreate, so
     * updateAbilityToAddRecipients neither installs nor triggers its limit filter on programmatic
     * text.
     */
    boolean mIsScreenStateRestoring = false;
    boolean mIsScreenStateCreating = false;

    /**
     * -1 means the show-contact action has no stored contact, so handleOnShowContactRunnable opens
     * a new-contact editor prefilled with mSelectedText instead of the contact view.
     */
    private long mContactId = -1L;
    private String mSelectedText = "";

    public ImSmsScreen(MainActivity act) {
        super(act);

        // The message field's key listener is this screen, so onKey sees back presses made while
        // typing the message.
        mScreen = new ImSmsScreenWrapper(getScreenLayout());
        mScreen.getMessageText().setOnKeyListener(this);
        mScreen.getBtnSendFrom().setOnClickListener(this);
        mScreen.getSendBtn().setOnClickListener(this);
        mScreen.getMessageToBtn().setOnClickListener(this);

        mScreen.getMessageTo().setAdapter(new ChipsRecipientAdapter(getMainActivity(),
                getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents(),
                getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents(),
                getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents(),
                mScreen.getMessageTo()));
        
        mScreen.getMessageTo().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions arrive with a null event, while hardware Enter sends both down and
                // up events; accepting only null or ACTION_DOWN moves focus once per press, and
                // only when the recipient text is not blank.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (!TextUtils.isEmpty(mScreen.getMessageTo().getText().toString().trim())) {
                            mScreen.getMessageText().requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        
        mScreen.getMessageTo().setOnSelectChipRunnable(new OnSelectChipRunnable() {
            @Override
            public void run() {
                // When exactly one recipient is present after a chip is selected, focus jumps to
                // the message field; this is skipped while the IME runs in full-screen mode.
                if (mScreen.getMessageTo().getRecipientsCount() == 1) {
                    InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null || !imm.isFullscreenMode()) {
                        mScreen.getMessageText().requestFocus();
                    }
                }
            }
        });

        mScreen.getMessageTo().setOnShowContactRunnable(this);
        mScreen.getMessageTo().setOnClearRunnable(new OnClearRunnable() {
            @Override
            public void run() {
                // Clearing the recipients also drops the draft, including any uncommitted IME
                // composing text.
                mScreen.getMessageText().clearComposingText();
                mScreen.getMessageText().setText("");
            }
        });

        mScreen.getMessageTo().setControllerReferences(
                getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents(),
                getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents());
        mScreen.getMessageText().setText ("");
        
        ((TextView) mToolbar.findViewById(com.solmetro.gd.R.id.screen_toolbar_title)).setText(R.string.tSmsStatusBarTickerText);            
    }

    /**
     * Turns a contact and its chosen number into a recipient chip. The number is formatted by the
     * phone controller, the subtype string becomes the chip's destination label, and the contact
     * id and photo URI are carried along. A null number means the contact has no default, which
     * only raises a toast.
     */
    private void addContact(ContactDataPhoneNumberPair phonePair){
        String name = phonePair.contactData.getDisplayNameForAutocomplete();
        int type = phonePair.contactData.getDisplayNameForAutocompleteSource();
        if(phonePair.phoneNumber != null) {
            String number = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(phonePair.phoneNumber.getNumber(),false);
            String destinationLabel =  phonePair.phoneNumber.getSubTypeString();
            // A missing data id is stored as 0 in the chip entry.
            long dataId = (phonePair.phoneNumber.getDataId() == null) ? 0 : phonePair.phoneNumber.getDataId();

            RecipientEntry recipientEntry = RecipientEntry.constructTopLevelEntry(name, type, number, 0, destinationLabel, (long) phonePair.contactData.getId(), dataId, phonePair.contactData.getPhotoURI().toString(), true, false);
            mScreen.getMessageTo().createChip(number, recipientEntry);
        } else {
            CustomToast.makeCustText(getMainActivity(), R.string.tNoDefaultNumberDefined, Toast.LENGTH_SHORT).show();
        }
    }

    private void addContactPhone(PhoneNumber ph){
        if(ph != null)
            addContactPhone(ph.getNumber(), ph.getSubType());
    }

    /**
     * Stores aPhone with its type after '#'. For example, with showUriDomain false, 1234@host and
     * -888 give 1234#-888. An empty or null number is skipped, and onCreate checks emptiness
     * before calling so that it adds a label only for accepted numbers.
     */
    private void addContactPhone(String aPhone, int aType){
        String realPhone = aPhone;
        if (!TextUtils.isEmpty(aPhone)) {
            if (!showUriDomain && aPhone.contains("@"))
                realPhone = aPhone.substring(0, aPhone.indexOf("@"));
            mContactPhones.add(realPhone + "#" + aType); // number and its sub type, separated by '#'
        }
    }

    /**
     * Determines if a message can be sent and if it can will send it. If the message cannot be sent for
     * some reason an indicator with the error is given to the user.
     *
     * @return whether or not the message was sent
     */
    private boolean checkMessageAndSend() {
        boolean messageSent = false;
        List<String> smsAddresses = new ArrayList<String>();
        List<String> badAddresses = new ArrayList<String>();
        // The flag is refreshed on every recipient text change, so an over-limit list is caught
        // before any address is parsed; focus returns to the recipient field so chips can be
        // removed.
        if(mTooManyRecipients) {
            // can't be sent
            int maxRecipients = mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
            String errorText = String.format(getMainActivity().getString(R.string.tExceededRecipientLimit), maxRecipients);
            CustomToast.makeCustText(getMainActivity(), errorText, Toast.LENGTH_LONG).show();
            mScreen.getMessageTo().requestFocus();
            return messageSent;
        }
        // A visible recipient field means free-form chips; otherwise the target comes from the
        // send-from picker in the else branch.
        if(mScreen.getMessageToLayout().getVisibility() == View.VISIBLE) {
            // Sending a message requires the recipient list and at least one character of the message
            // content to be present.
            List<String> addressList = new ArrayList<String>(new LinkedHashSet<String>(mScreen.getMessageTo().getNumbers()));
            // The chip numbers were deduplicated through a LinkedHashSet that keeps first-seen
            // order, so a number entered twice gets one session. An empty message returns false
            // silently; updateMessageTextState normally keeps the send button disabled then.
            if(0 < mScreen.getMessageText().getText().toString().length()) {
                if (addressList.size() == 0) {
                    // No recipients
                    displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
                    return messageSent;
                }

                // Each non-null address is reduced by Utils.getPartBeforeAtSign and then by
                // getSanitizedSmsNumber; for example, +1 (555) 123-4567 becomes +15551234567. An
                // entry with no digits, such as a plain name, sanitizes to empty and is counted as
                // bad.
                for (int i=0; i<addressList.size(); i++) {
                    String addr = addressList.get(i);
                    if (addr != null) {
                        String curAddr = getSanitizedSmsNumber(Utils.getPartBeforeAtSign(addr));
                        if(!TextUtils.isEmpty(curAddr)) {
                            smsAddresses.add(curAddr);
                        } else {
                            badAddresses.add(addressList.get(i));
                        }
                    }
                }
                // One bad address blocks the whole send, even when the others are valid.
                if(smsAddresses.size() < 1 || badAddresses.size() > 0) {
                    // Instead of providing a list of bad recipients we will simply tell the user
                    // there are bad numbers in the set
                    displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
                    return messageSent;
                }
            } else {
                // Still waiting on some input
                return false;
            }
        } else {
            // Picker mode reads the number part of the selected entry and checks it with
            // PhoneNumberUtils.isWellFormedSmsAddress before its stored type decides how it is
            // cleaned.
            String addr = getSelectedPhoneNumber(mSelectedItemPosition);
            if(!PhoneNumberUtils.isWellFormedSmsAddress(addr)) {
                displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
                return messageSent;
            }
            int type = getSelectedPhoneNumberType(mSelectedItemPosition);
            if(type == -888 || type == -999) {
                // Softphone and SIP addresses are kept as they are
                smsAddresses.add(addr);
            } else {
                // strip all punctuation and letters from addr
                StringBuilder address = new StringBuilder(addr.length());
                // Example: 555-123-4567 becomes 5551234567; a leading '+' is dropped here, unlike
                // in getSanitizedSmsNumber.
                for(int i = 0; i < addr.length(); i ++)
                {
                   if(Character.isDigit(addr.charAt(i)))
                      address.append(addr.charAt(i));
                }
                smsAddresses.add(address.toString());
            }
        }
        if (smsAddresses.size() < 1) {
            displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
        } else {
            StringBuilder addr = new StringBuilder();
            String message = mScreen.getMessageText().getText().toString();
            if (message.length() > 0) {
                // The account's domain is appended to bare numbers below; when no account is
                // found, the registration check is skipped and the domain stays as initialized.
                String domainFromAccount = "";
                Account acc = mAccountsUICtrl.getAccount(mImSession.getAccountId());
                if(acc != null)
                {
                    domainFromAccount = acc.getStr(EAccSetting.Domain);
                    // Sending requires an SMS-enabled account that is Registered or
                    // RegisteredOutboundOnly; otherwise only a toast is shown and the draft stays
                    // for a retry.
                    if(!acc.getBool(EAccSetting.IsSMS)
                            || (acc.getAccountStatus() != EAccountStatus.Registered && acc.getAccountStatus() != EAccountStatus.RegisteredOutboundOnly)) {
                        CustomToast.makeCustText(getMainActivity(), R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
                        return messageSent;
                    }
                }

                // Fields are cleared only after every check has passed, so a rejected send leaves
                // the draft and recipients in place.
                mScreen.getMessageText().setText("");
                mScreen.getMessageTo().setText("");
                hideSoftKeyboard();
                String subString;
                // One session is started and one message sent per address. mImSession ends up
                // holding the last recipient's session, and setLastIMSession records each one in
                // turn before the conversation screen is shown.
                for(int i=0; i<smsAddresses.size(); i++)
                {
                    subString = smsAddresses.get(i);
                    // Addresses without '@' get the account domain, so 5551234 becomes
                    // 5551234@domain; addresses that already contain '@' are used as they are.
                    // addr is emptied after each send so entries do not run together.
                    if(!subString.contains("@"))
                    {
                        addr.setLength(0);
                        addr.append(smsAddresses.get(i));
                        addr.append("@");
                        addr.append(domainFromAccount);
                    }
                    else
                        addr.append(subString);

                    mImSession = mImUICtrl.startImSession(mImSession.getAccountId(), addr.toString(), ImSession.ESessionType.eSMS);
                    // When FeatureInsertUnicodeEmoticons is on, the text passes through
                    // EmoticonUtils.injectEmoticons before the message is built.
                    if(Controllers.get().settings.getBool(ESetting.FeatureInsertUnicodeEmoticons))
                        message = EmoticonUtils.injectEmoticons(message);
                    mImUICtrl.sendMessage(new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Outgoing, message));
                    mImUICtrl.setLastIMSession(mImSession);
                    addr.setLength(0);
                }
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
                CustomToast.makeCustText(getMainActivity(), R.string.tMessageSent, Toast.LENGTH_SHORT).show();
                messageSent = true;
            }
        }
        return messageSent;
    }


    @Override
    public void OnCallDataUpdated(CallData cd)
    {
    }

    /**
     * Canned messages are offered when there is no session, when the session has no multi-user
     * chat room, or when its room is active; an inactive room shows nothing.
     */
    private void displayCannedIM() {
        if (mImSession == null || mImSession.getMUCRoom() == null || mImSession.getMUCRoomActive()) {
            // API level 10 and below get a dedicated dialog style.
            if(Utils.getApiLevel() <= 10)
                mCannedMsgsDialog = new Dialog(getMainActivity(), com.solmetro.gd.R.style.CustomDialog_v10);
            else
                mCannedMsgsDialog = new Dialog(getMainActivity());
            mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mCannedMsgsDialog.setContentView(com.solmetro.gd.R.layout.canned_im_actions);
            // The fixed new-line entry routes through onClick. List entries are built by
            // ImCannedMessageListAdapter, which receives this screen as its callback.
            mCannedMsgsDialog.findViewById(com.solmetro.gd.R.id.canned_im_actions_llCannedIM_newLine).setOnClickListener(this);

            LinearLayout lvMessages = (LinearLayout) mCannedMsgsDialog.findViewById(com.solmetro.gd.R.id.canned_im_actions_lvMessages);
            mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), lvMessages, this);
            fillCannedIM();

            ViewGroup vg = (ViewGroup) mCannedMsgsDialog.findViewById(android.R.id.content);
            ArrayList<ColoringData> tempColoringData = new ArrayList<ColoringData>();
            tempColoringData.add(new ColoringData(com.solmetro.gd.R.id.canned_im_actions_llCannedIM_newLine, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            ColoringHelper.colorViews(vg, tempColoringData);

            getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mCannedMsgsDialog);
        }
    }

    /**
     * Keeps a single error dialog reference. OK dismisses the dialog, returns focus to the
     * recipient field and nulls the reference, so onPhoneStatusChanged finds nothing to close.
     */
    private void displayErrorDialog(int aTitleId, int aTextId) {
        mErrorDialog = new AlertDialog.Builder(getMainActivity())
        .setTitle(aTitleId)
        .setMessage(aTextId)
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                mScreen.getMessageTo().requestFocus();
                mErrorDialog = null;
            }
        })
        .create();
        mErrorDialog.show();
    }

    /**
     * Reuses the conversation options layout. It hides the contact-info and file-share rows and
     * the call, contact-info and file-share dividers, and shows the canned-message row, whose
     * click reaches onClick through im_msgscr_opt_layoutCannedMsg.
     */
    private void displayMoreOptionsDialog() {
        mMoreOptionsDialog = new Dialog(getMainActivity());
        mMoreOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mMoreOptionsDialog.setContentView(com.solmetro.gd.R.layout.im_message_screen_options);
        ImMessageScreenOptionsWrapper screen = new ImMessageScreenOptionsWrapper(mMoreOptionsDialog);

        screen.getContactInfoLayout().setVisibility(View.GONE);
        screen.getFileShareLayout().setVisibility(View.GONE);
        screen.getCannedMsgLayout().setVisibility(View.VISIBLE);
        screen.getTitleText().setText(R.string.tMore);
        screen.getCannedMsgLayout().setOnClickListener(this);

        List<ColoringData> tempColoringData = new ArrayList<ColoringData>();
        tempColoringData.add(new ColoringData(screen.getTitleLayout().getId(), null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
        tempColoringData.add(new ColoringData(screen.getTitleText().getId(), null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
        tempColoringData.add(new ColoringData(screen.getCannedMsgLayout().getId(), null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        tempColoringData.add(new ColoringData(screen.getCannedMsgImage().getId(), ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
        ColoringHelper.colorViews((ViewGroup)mMoreOptionsDialog.findViewById(android.R.id.content), tempColoringData);

        screen.getCallDivider().setVisibility(View.GONE);
        screen.getContactInfoDivider().setVisibility(View.GONE);
        screen.getFileShareDivider().setVisibility(View.GONE);
        mDialogUICtrl.show(mMoreOptionsDialog);
    }

    private void fillCannedIM() {
        ArrayList<CannedIM> cannedIMList = new ArrayList<CannedIM>();
        // Looks up string resources tCannedIM1 through tCannedIM10 by name and skips any that are
        // empty, so the list holds at most ten messages in resource order.
        for (int i = 1; i < 11; i++) {
            CannedIM canned = new CannedIM();
            String strCannedIM = Utils.getResourceString("tCannedIM" + i);
            if (!TextUtils.isEmpty(strCannedIM)) {
                canned.setMessage(strCannedIM);
                cannedIMList.add(canned);
            }
        }
        mCannedAdapter.assignData(cannedIMList);
    }

    /**
     * Cleans up a potential SMS number (eg. removes letters, extensions, etc)
     *
     * @param address String with potential SMS number
     * @return A "clean" SMS number
     */
    private String getSanitizedSmsNumber(String address) {
        // Keeps digits, every '@', and a '+' only while nothing has been kept yet. For example, +1
        // (555) 123-4567 gives +15551234567; letters are dropped, but the digits of an extension
        // stay.
        int addressLength = address.length();
        StringBuilder buf = new StringBuilder(addressLength);
        for (int i = 0; i < addressLength; i++) {
            char c = address.charAt(i);
            if (c == '+' && buf.length() == 0) {  // Allow '+' as first character
                buf.append(c);
            }
            if (Character.isDigit(c)) {     // Character is a digit
                buf.append(c);
            }
            if(c == '@') {
                buf.append(c); // Keep '@' for numbers in SIP addresses
            }
        }
        return buf.toString();
    }

    /**
     * Returns the text before the first '#' of the stored entry, so 5551234#2 gives 5551234. With
     * no stored entries it logs and returns an empty string; otherwise pos must be a valid index
     * into mContactPhones.
     */
    private String getSelectedPhoneNumber(int pos) {
        if((mContactPhones != null) && (!mContactPhones.isEmpty())) {
            String tmp = mContactPhones.get(pos);
            if(tmp != null) {
                return tmp.substring(0, tmp.indexOf("#"));
            }
        }
        Log.e(LOG_TAG, "Unexpected case, getSelectedPhoneNumber() index="+pos);
        return "";
    }

    /**
     * Parses the text after the first '#', so 1234#-888 gives -888. A missing '#' or a non-numeric
     * suffix, such as one from a number that itself contains '#', is logged and yields -1.
     */
    private int getSelectedPhoneNumberType(int pos) {
        String tmp = "";
        if(mContactPhones != null) {
            tmp = mContactPhones.get(pos);
            if((tmp != null) && tmp.contains("#"))
                try { return Integer.parseInt(tmp.substring(tmp.indexOf("#") + 1, tmp.length())); }
                catch (Exception e){
                }
        }
        Log.e(LOG_TAG, "Unexpected case - getSelectedPhoneNumberType() phone = " + tmp + " index="+pos);
        return -1;
    }

    /**
     * With no contact id, builds a nameless contact whose only data is mSelectedText as a mobile
     * number and opens the edit screen. Otherwise it loads the stored contact, with the id
     * narrowed to int, and opens the contact view.
     */
    private void handleOnShowContactRunnable() {
        IContactsUICtrlEvents eventsBase = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
        if(mContactId == -1L){
            PhoneNumber phoneNumber = new PhoneNumber();
            phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
            phoneNumber.setSubType(Phone.TYPE_MOBILE);
            phoneNumber.setNumber(mSelectedText);
            ContactFullInfo fullInfo = new ContactFullInfo();
            fullInfo.setDisplayName("");
            fullInfo.addPhone(phoneNumber);
            eventsBase.setContactForScreens(fullInfo);
            getMainActivity()
            .getScreenManager()
            .showScreen(EScreenContainer.DetailsScreen,
                    EScreen.ContactEditScreen);
        } else {
            ContactFullInfo fullInfo = eventsBase.getFullContactData((int)mContactId);
            eventsBase.setContactForScreens(fullInfo);
            getMainActivity()
            .getScreenManager()
            .showScreen(EScreenContainer.DetailsScreen,
                    EScreen.ViewContacts);
        }
    }

    /**
     * Called from onCreate. When there are more chips than MaxSmsRecipients, typing is turned off
     * with TYPE_NULL; otherwise the field gets a multi-line, visible-password text variation.
     */
    private void initRecipientList() {
        int maxRecipients = mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
        if(mScreen.getMessageTo().getRecipientsCount() > maxRecipients) {
           mScreen.getMessageTo().setInputType(InputType.TYPE_NULL);
        } else {
            int inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            mScreen.getMessageTo().setInputType(inputType);
        }
    }

    /**
     * Set message limit based on account
     */
    private void setMessageLimit () {
        // Only called when FeatureLimitSMSCompositionLength is on, and it leaves the filters
        // unchanged when there is no session or account. SplitSMS removes all filters; otherwise
        // input is capped at 160 characters, one SMS part.
        if (mImSession != null) {
            Account acc = mAccountsUICtrl.getAccount(mImSession.getAccountId());

            if (acc != null) {
                InputFilter[] filter;
                if (acc.getBool(EAccSetting.SplitSMS)){
                    //no limit
                    filter = new InputFilter[0];
                }
                else {
                    filter = new InputFilter[1];
                    filter[0] = new InputFilter.LengthFilter(160);
                }
                mScreen.getMessageText().setFilters(filter);
            }
        }
    }

    /**
     * A negative length means read it from the field. The count shows characters left in the
     * current 160-character part, plus the part count once there is more than one part.
     */
    private void setSMSCounters(int aLength){
        if(aLength < 0){
            aLength = mScreen.getMessageText().getText().length();
        }
        // Integer division truncates toward zero, so 0 gives (−1/160)+1 = 1 part, 160 gives 1, and
        // 161 gives 2.
        final int smsParts = ((aLength - 1) / 160 + 1);
        // Worked values: length 0 shows 160, 160 shows 0, and 161 shows 159 / 2.
        String aResultString = "" + (160-(aLength-(smsParts-1)*160));
        if (smsParts > 1) {
            aResultString += " / " + smsParts;
        }
        mScreen.getCounter().setText(aResultString);
    }

    /**
     * Opens or closes access to new recipients based on whether or not the maximum number of allowed
     * recipients has been reached
     */
    private void updateAbilityToAddRecipients() {

        // Runs only for user edits while the recipient field has focus. At the limit it installs a
        // filter that rejects new text and moves the keyboard to the message field; below the
        // limit it removes all filters so typing works again.
        if( !mIsScreenStateRestoring && !mIsScreenStateCreating && mScreen.getMessageTo().isFocused() ) {
            int maxRecipients = mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
            boolean canAddRecipients = mScreen.getMessageTo().getRecipientsCount() < maxRecipients;
    
            if( !canAddRecipients ) {
                String errorText = String.format(getMainActivity().getString(R.string.tMaxSmsRecipientsCountReached), maxRecipients);
                final CustomToast toast = CustomToast.makeCustText(getMainActivity(), errorText, Toast.LENGTH_LONG);
                
                InputFilter recipientsFilter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Text is rejected only when it is non-empty and inserted after the start;
                        // deletions have an empty source and always pass, so chips can still be
                        // removed.
                        if( !mIsScreenStateRestoring && !mIsScreenStateCreating && source.length() > 0 && dstart > 0 ) {
                            toast.show();
                            showSoftKeyboard(mScreen.getMessageText());
                            source = "";
                        }
                        return source;
                    }
                };
                showSoftKeyboard(mScreen.getMessageText());
                mScreen.getMessageTo().setFilters(new InputFilter[] { recipientsFilter } );
            } else {
                mScreen.getMessageTo().setFilters(new InputFilter[] {});
            }
        }

    }

    /**
     * The message field is usable when the recipient text is non-blank or the send-from picker is
     * shown. Send needs at least one character, and whitespace counts; with no recipients the
     * voice button is hidden as well.
     */
    private void updateMessageTextState()
    {
        if (!TextUtils.isEmpty(mScreen.getMessageTo().getText().toString().trim()) || mScreen.getBtnSendFrom().getVisibility() != View.GONE)
        {
            mScreen.getMessageText().setEnabled(true);
            setupVoiceInputButton(mScreen.getVoiceInput(), mScreen.getMessageText(), true);
            if (mScreen.getMessageText().getText().toString().length() < 1)
                mScreen.getSendBtn().setEnabled(false);
            else
                mScreen.getSendBtn().setEnabled(true);
        }
        else
        {
            mScreen.getMessageText().setEnabled(false);
            mScreen.getVoiceInput().setVisibility(View.GONE);
            mScreen.getSendBtn().setEnabled(false);
        }
    }


    /**
     * Too many means strictly greater than the limit, so exactly MaxSmsRecipients chips can still
     * be sent, even though updateAbilityToAddRecipients blocks adding more.
     */
    protected void checkForTooManyRecipients() {
        int maxRecipients = mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
        mTooManyRecipients = mScreen.getMessageTo().getRecipientsCount() > maxRecipients;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutResourceId() {
        return com.solmetro.gd.R.layout.im_sms_screen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EScreen getScreen() {
        return EScreen.ImSmsScreen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Im;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void mapColoringViews() {
        // The recipient button and the send button take the brand default color on top of the base
        // mappings.
        super.mapColoringViews();
        addColorViewMapping(com.solmetro.gd.R.id.im_sms_screen_btnMessageTo, null, ESetting.ColorBrandDefault);
        addColorViewMapping(com.solmetro.gd.R.id.im_sms_screen_ibSend, null, ESetting.ColorBrandDefault);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBlueToothStateChanged(boolean enabled) {
    }

    @Override
    public void onCallQualityChanged(int aQuality) {
    }

    @Override
    public void onCannedIMChosen(String aTxt) {
        boolean hasText;
        // A newline separates the canned text from existing non-blank text; whitespace-only text
        // counts as empty, so the canned text is appended to it with no newline.
        hasText = mScreen.getMessageText().getText().toString().trim().length() > 0;

        if (hasText)
            mScreen.getMessageText().append("\n");
        mScreen.getMessageText().append(aTxt);
        dismissDialog(mCannedMsgsDialog);
        showSoftKeyboard(mScreen.getMessageText());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Send-from picker: the labels are copied to an array and the current index is
        // pre-checked. Choosing an entry updates mSelectedItemPosition, which also selects the
        // matching mContactPhones entry that checkMessageAndSend reads.
        if (v.getId() == mScreen.getBtnSendFrom().getId()) {
            CharSequence[] mSpinnerArray = new CharSequence[mContactLabels.size()];

            for(int i=0; i<mContactLabels.size(); i++)
                mSpinnerArray[i] = mContactLabels.get(i);

            AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
            builder.setSingleChoiceItems(mSpinnerArray, mSelectedItemPosition, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int which) {
                    mSelectedItemPosition = which;
                    mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));
                    dismissDialog((Dialog)arg0);
                }
            });
            AlertDialog alert = builder.create();
            mDialogUICtrl.show(alert);
        } else if (v.getId() == mScreen.getSendBtn().getId()) {
            // The result is not used here; checkMessageAndSend gives any feedback itself.
            checkMessageAndSend();
        } else if (v.getId() == mScreen.getMessageToBtn().getId()) {
            // Don't allow opening contacts for selection if we have
            // reached the maximum number of recipients
            int maxRecipients = mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
            // Uses the same limit test as updateAbilityToAddRecipients: at MaxSmsRecipients chips
            // the contact chooser is not opened.
            boolean canAddRecipients = mScreen.getMessageTo().getRecipientsCount() < maxRecipients;
            if( !canAddRecipients ) {
                String errorText = String.format(getMainActivity().getString(R.string.tMaxSmsRecipientsCountReached), maxRecipients);
                CustomToast.makeCustText(getMainActivity(), errorText, Toast.LENGTH_LONG).show();
                showSoftKeyboard(mScreen.getMessageText());
            } else {
                try {
                    int theme = 0;
                    if(Utils.getApiLevel() <= 10) theme = com.solmetro.gd.R.style.CustomDialog_v10;
                    // Only API level 10 and below pass a custom theme; the chooser reports its
                    // pick through onExistingContactSelected.
                    mContAdd2ExistingDlg = new ContactsAddToExisting(getMainActivity(), this, null, theme);
                    mContAdd2ExistingDlg.setTitle(R.string.tChooseBuddyRecipient);
                    getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mContAdd2ExistingDlg, true);
                } catch (Exception e) {
                    // Any failure building or showing the chooser is logged and rethrown
                    // unchecked.
                    Log.e(LOG_TAG, "caught exception #01");
                    throw new RuntimeException(e);
                }
            }
        } else if (v.getId() == com.solmetro.gd.R.id.canned_im_actions_llCannedIM_newLine) {
            // The text view's tag holds the text to insert, and it is appended with no separator,
            // unlike in onCannedIMChosen.
            String selectedCannedIm = ((TextView)mCannedMsgsDialog.findViewById(com.solmetro.gd.R.id.canned_im_actions_tvCannedIM_newLine)).getTag().toString();
            mScreen.getMessageText().append(selectedCannedIm);
            dismissDialog(mCannedMsgsDialog);
            showSoftKeyboard(mScreen.getMessageText());
        } else if (v.getId() == com.solmetro.gd.R.id.im_msgscr_opt_layoutCannedMsg) {
            // A disabled message field means there is no recipient yet, so a toast is shown
            // instead of the canned list; the options dialog closes in either case.
            if (mScreen.getMessageText().isEnabled())
                displayCannedIM();
            else
                CustomToast.makeCustText(getMainActivity(), R.string.tNoRecipientsMessage, Toast.LENGTH_LONG).show();
            dismissDialog(mMoreOptionsDialog);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate() {
        // Set before super.onCreate so that recipient text changes during creation skip the
        // recipient-limit filter; it is cleared at the end of a full setup.
        mIsScreenStateCreating = true;
        super.onCreate();

        // The screen composes into the controller's last IM session, which must be non-null here.
        mImSession = mImUICtrl.getLastIMSession();
        String remoteAddr = mImSession.getRemoteAddress();

        ContactFullInfo contactData = null;
        // A positive contact id loads the local contact. Otherwise, when genbandEnabled() is true
        // and the address has no #SMS_SESSION# marker, that directory is searched by full address
        // and then by the part before '@', and the first match is converted to ContactFullInfo.
        if (mImSession.getContactId() > 0) {
            contactData = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getFullContactData(mImSession.getContactId());
        } else if (mSettingsUICtrl.genbandEnabled()
                && remoteAddr != null
                && !remoteAddr.contains("#SMS_SESSION#")) {
            IGenbandContactUICtrlEvents uiCtrlEvents = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
            List<GenbandContactDataObject> contacts = uiCtrlEvents.getContactByAddress(remoteAddr, mImSession.getAccountId());
            if ((contacts == null || contacts.isEmpty()) && remoteAddr.contains("@")) {
                contacts = uiCtrlEvents.getContactByNumber(remoteAddr.substring(0, remoteAddr.indexOf("@")), mImSession.getAccountId());
            }

            GenbandContactDataObject contactBean = contacts == null || contacts.isEmpty() ? null : contacts.get(0);
            if (contactBean != null) {
                contactData = GenbandContactDataConversion.getFriendsContactFullInfo(contactBean);
            }
        }

        String title = null;
        // Group rooms and unresolved sessions use participant names as the title. A blank title or
        // the no-participants string falls back to the SMS ticker text, the same title the
        // constructor sets.
        if (mImSession.getMUCRoom() != null || contactData == null) {
            title = mImSession.getParticipantNames();
        } else {
            title = contactData.getDisplayName();
        }
        if (title == null || title.trim().isEmpty() || title.equals(getMainActivity().getString(R.string.tNoParticipants))) {
            title = getMainActivity().getString(R.string.tSmsStatusBarTickerText);
        }
        
        ((TextView) mToolbar.findViewById(com.solmetro.gd.R.id.screen_toolbar_title)).setText(title);

        // Watchers are detached while the fields are filled, so programmatic text does not trigger
        // state updates; they are re-attached near the end of onCreate.
        mScreen.getMessageText().removeTextChangedListener(mMessageTextWatcher);
        mScreen.getMessageTo().removeTextChangedListener(mMessageToWatcher);

        // Any limit filter left from an earlier display is removed before recipients are filled
        // in.
        mScreen.getMessageTo().setFilters(new InputFilter[] {});

        // With SMS disabled, the screen removes itself and skips the rest of setup, including
        // registering as a phone observer.
        if(!mSettingsUICtrl.getBool(ESetting.Sms)) {
            getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
            return;
        }

        // Registered here and detached in onDestroy.
        getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);

        Log.d(LOG_TAG, "onCreate() called");
        mSelectedItemPosition = 0;

        // The length cap depends on the account, so it is applied only after the session is known.
        if (mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength))
            setMessageLimit();

        initRecipientList();

        showUriDomain = mSettingsUICtrl.getBool(ESetting.ShowUriDomain);

        // Contact mode: both lists are rebuilt, and realUsername is taken from the remote address
        // so a matching number can be preselected.
        if (contactData != null) {
            mScreen.getMessageTo().setText("");
            mContactPhones.clear();
            mContactLabels.clear();

            String realUsername = null;
            remoteAddr = mImSession.getRemoteAddress();
            // Example: x#SMS_SESSION#5551234@host gives 5551234. A part after the marker that
            // starts with '@' leaves realUsername null, and an address with nothing after the
            // marker keeps the whole address.
            if (mImSession.getRemoteAddress().contains("#SMS_SESSION#")) {
                String[] split = mImSession.getRemoteAddress().split("#SMS_SESSION#");
                if(split.length > 1) {
                    remoteAddr = split[1];
                    if(!remoteAddr.startsWith("@"))
                    {
                        if (remoteAddr.contains("@"))
                            realUsername = remoteAddr.substring(0, remoteAddr.indexOf("@"));
                        else
                            realUsername = remoteAddr;
                    }
                }
                else
                    realUsername = remoteAddr;
            }
            else
                realUsername = remoteAddr;
            

            // The picker is shown first and is switched back to the recipient field below if the
            // contact has no usable numbers.
            mScreen.getMessageToLayout().setVisibility(View.GONE);
            mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);

            // Phones come first, then the SIP address with type -888, then softphones, and entries
            // with empty numbers are skipped, so label indexes follow the same order as the stored
            // numbers.
            if(contactData.getPhones() != null && !contactData.getPhones().isEmpty()){
                for(PhoneNumber ph:contactData.getPhones()){
                    if (TextUtils.isEmpty(ph.getNumber()))
                        continue;
                    addContactPhone(ph);
                    mContactLabels.add(ph.getSubTypeString() + ": " + ph.getNumber());
                }
            }
            // The SIP address is included only when Utils.isCompatible(9) passes and the address
            // is non-empty.
            if(Utils.isCompatible(9) && !TextUtils.isEmpty(contactData.getSipAddress())){
                addContactPhone(contactData.getSipAddress(), -888);
                mContactLabels.add(LocalString.getStr(R.string.ce_contact_sip_address_label) + ": " + contactData.getSipAddress());
            }

            if(contactData.getSoftphones() != null && !contactData.getSoftphones().isEmpty()){
                for(PhoneNumber softphone:contactData.getSoftphones()){
                    if (TextUtils.isEmpty(softphone.getNumber()))
                        continue;
                    addContactPhone(softphone);
                    // Softphone labels use getNumber(showUriDomain), so the displayed text follows
                    // the domain setting just as the stored number does.
                    mContactLabels.add(LocalString.getStr(R.string.tPhoneTypeSoftphone) + ": " + softphone.getNumber(showUriDomain));
                }
            }

            if (mContactLabels.size() > 0) {
                mScreen.getMessageToLayout().setVisibility(View.GONE);
                mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);

                // The first label is the default selection until a match is found below.
                mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));
                // Each label is split at ':', and the part after it, trimmed and cut at '@', is
                // compared with realUsername. For example, Mobile: 5551234 matches 5551234 and
                // selects that index; if two labels are identical, indexOf returns the first.
                if(realUsername != null){
                    if(realUsername.contains("@"))
                        realUsername = realUsername.substring(0, realUsername.indexOf("@"));

                    for (String phone : mContactLabels) {
                        String[] s = phone.split(":");
                        if(s.length > 1){
                            String number = s[1].trim();
                            if(number.contains("@"))
                                number = number.substring(0, number.indexOf("@"));
                            if (realUsername.equals(number)) {
                                mScreen.getBtnSendFrom().setText(phone);
                                mSelectedItemPosition = mContactLabels.indexOf(phone);
                                break;
                            }
                        }
                    }
                } else{
                    // Without a remote user, the first label whose prefix before ':' equals the
                    // localized mobile type is selected.
                    for (String s : mContactLabels) {
                        if (s.split(":")[0].equals(LocalString.getStr(R.string.tPhoneTypeMobile))) {
                            mScreen.getBtnSendFrom().setText(s);
                            mSelectedItemPosition = mContactLabels.indexOf(s);
                            break;
                        }
                    }
                }
            } else {
                // A contact with no usable numbers falls back to the recipient field, filled with
                // the session's remote address.
                mScreen.getBtnSendFrom().setVisibility(View.GONE);
                mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
                //use username in message to
                String finalUsername = mImSession.getRemoteAddress();
                if(!showUriDomain && finalUsername.contains("@"))
                    finalUsername = Utils.getPartBeforeAtSign(finalUsername);
                 
                 mScreen.getMessageTo().setText(finalUsername);
            }
        } else {
            // No contact was resolved, so the recipient field replaces the picker.
            mScreen.getBtnSendFrom().setVisibility(View.GONE);
            mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
            // skip sessions whose user is only the "#SMS_SESSION#" marker
            if((mImSession.getRemoteAddress() != null) && ((mImSession.getUser() != null) && !mImSession.getUser().equals("#SMS_SESSION#"))){
                String finalUsername = mImSession.getRemoteAddress();
                //Strip out domain
                if(!showUriDomain && finalUsername.contains("@"))
                    finalUsername = Utils.getPartBeforeAtSign(finalUsername);
                 
                 mScreen.getMessageTo().setText(finalUsername);
            }
        }

        mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);
        mScreen.getMessageTo().addTextChangedListener(mMessageToWatcher);

        // On a fresh open, the keyboard goes to the message field when any recipient text, chip or
        // picker label exists, and to the recipient field otherwise; on a restore,
        // onRestoreScreenState chooses instead.
        if (!mImUICtrl.isRestoreSmsScreen()) {
            EditText focusedEditText = null;
            if (!TextUtils.isEmpty(mScreen.getMessageTo().getText()) || mScreen.getMessageTo().getRecipientsCount() > 0 || mContactLabels.size() > 0)
                focusedEditText = mScreen.getMessageText();
            else
                focusedEditText = mScreen.getMessageTo();
            showSoftKeyboard(focusedEditText);
        }

        // The recipient button starts enabled only while there are fewer chips than
        // MaxSmsRecipients.
        boolean canAddRecipients = mScreen.getMessageTo().getRecipientsCount() < mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
        mScreen.getMessageToBtn().setEnabled(canAddRecipients);
        mIsScreenStateCreating = false;
    }

    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aConnType) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Pairs with attachObserver in onCreate.
        getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
        super.onDestroy();
    }

    @Override
    public void onExistingContactSelected(ContactFullInfo oContactData, String oKey) {
        // The chooser may pass null. Otherwise the contact's default number becomes a chip, and
        // field states are refreshed because a new recipient can enable the message field.
        if(oContactData != null) {
            addContact(new ContactDataPhoneNumberPair(
                    oContactData,
                    getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getDefaultPhoneNumberForContact(oContactData)));
            updateMessageTextState();
        }
    }

    @Override
    public void onExplanationDialogResult(int aRequestCode, boolean aIsOkButton) {

    }

    @Override
    public void onForceCallUi() {
    }

    @Override
    public void onGoodQualityProven() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.d(LOG_TAG, "onKey code " + keyCode + " event " + event);
        // Only the first down event of back is handled, so key repeats and the up event fall
        // through.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            Log.d(LOG_TAG, "SMS Abandoned - delete session");
            if (mImSession == null) {
                Log.d(LOG_TAG, "mImSession is null");
            }
            // A session with no messages is deleted when the draft is abandoned, so no empty
            // conversation remains.
            boolean isSessionEmpty = (mImSession.getNumberOfTotalMessages() == 0);
            if (isSessionEmpty) {
                mImUICtrl.deleteImSession(mImSession);
            }
            // Composing text, the draft and all recipients are cleared before navigating away.
            mScreen.getMessageText().clearComposingText();
            mScreen.getMessageText().setText("");
            mScreen.getMessageTo().clear();

            // When no screen was removed, go to the IM session screen
            if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null) {
                // The session list opens for this session's type.
                mImUICtrl.setSessionType(mImSession.getSessionType());
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
            }
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // User pressed Back button from the Message field of SMS Screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Go to IM messages screen
            mImUICtrl.setSessionType(mImSession.getSessionType());
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMicrophoneMuteStateChanged() {
    }

    @Override
    public void onMissedCall() {

    }

    @Override
    public void onNativeCallTerminated() {
    }

    @Override
    public void onNewCommLog(ICommLog oCommLog) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        // Works like the canned-message row in onClick: the list opens only when the message field
        // is enabled.
        if (item.getItemId() == com.solmetro.gd.R.id.miCannedMessages) {
            if (mScreen.getMessageText().isEnabled())
                displayCannedIM();
            else
                CustomToast.makeCustText(getMainActivity(), R.string.tNoRecipientsMessage, Toast.LENGTH_LONG).show();
            return true;
        } else if (item.getItemId() == com.solmetro.gd.R.id.miSmsMoreOptions) {
            displayMoreOptionsDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNoAudioFix(CallData cd, INetworkCtrlObserver.EConnType aConnType) {
    }

    @Override
    public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aState, Object[] aParams)
    {
        // Only an incoming VoIP call is handled; every other state is ignored.
        if (aState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall) {
            mScreen.getMessageTo().clearFocus();

            // Dismiss the error dialog on an incoming call
            if(mErrorDialog != null && mErrorDialog.isShowing())
            {
                mErrorDialog.dismiss();
            }
        }
    }

    @Override
    public void onPhoneUIShutdown()
    {
    }

    @Override
    public void onPktLossInfo(int lossRate)
    {
    }

    @Override
    public void onPoorNetworkQuality(boolean poorNetwork)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The canned-messages item always stays in the overflow menu.
        menu.add(0, com.solmetro.gd.R.id.miCannedMessages, 0, R.string.tCannedIM).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }


    @Override
    protected void onRefresh()
    {
        super.onRefresh();
        // Pending voice input is merged into the draft before the counter is recomputed, so the
        // count includes it.
        processVoiceInput();

        // If reading the text fails, the length stays 0 and the counter shows 160.
        int textLength = 0;
        try
        {
            textLength = mScreen.getMessageText().getText().toString().length();
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "Failed to load initial text length");
        }
        setSMSCounters(textLength);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 116:
                // 116 is the request code that run() passes to
                // PermissionHandler.requestPermission. A grant resumes the show-contact action; a
                // denial does nothing.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleOnShowContactRunnable();
                }
                break;
        }
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
        // State is applied only after onSaveScreenState has set the restore flag; the restoring
        // flag keeps recipient-limit handling off while text and chips are put back.
        if (aState != null && mImUICtrl.isRestoreSmsScreen()) {
            mIsScreenStateRestoring = true;
            Object obj = aState.getData("MessageText");
            if (obj instanceof String) {
                String message = (String)obj;
                mScreen.getMessageText().setText(message);
            }
            
            // The recipient field restores its own chips from the same state object it saved into.
            mScreen.getMessageTo().onRestoreScreenState(aState);
            
            obj = aState.getData("ImSmsScreenFocus");
            // A missing focus value casts to null and, like ENone and EMessageText, takes the else
            // branch: the message field gets focus unless there is no recipient text, chip or
            // picker label.
            EImSmsScreenFocus focus = (EImSmsScreenFocus)obj;
            EditText focusedEditText = null;
            
            if (EImSmsScreenFocus.EMessageTo == focus) {
                focusedEditText = mScreen.getMessageTo();
            } else {
                if (TextUtils.isEmpty(mScreen.getMessageTo().getText()) && mScreen.getMessageTo().getRecipientsCount() <= 0 && mContactLabels.size() <= 0) {
                    focusedEditText = mScreen.getMessageTo();
                } else {
                    focusedEditText = mScreen.getMessageText();
                }
            }
            showSoftKeyboard(focusedEditText);
            // Cleared only after focus is set, so chip restoration and focus changes both ran with
            // the filter suppressed.
            mIsScreenStateRestoring = false;
        }
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
        // Focus is stored as ENone when neither field has it.
        EImSmsScreenFocus focus = EImSmsScreenFocus.ENone;
        if (mScreen.getMessageTo().hasFocus()) {
            focus = EImSmsScreenFocus.EMessageTo;
        } else if (mScreen.getMessageText().hasFocus()) {
            focus = EImSmsScreenFocus.EMessageText;
        }
        aState.setData("ImSmsScreenFocus", focus);

        aState.setData("MessageText", mScreen.getMessageText().getText().toString());
        
        // The recipient field writes its chips into the same state object.
        mScreen.getMessageTo().onSaveScreenState(aState);
        
        // Marks that saved state exists, so the next onCreate skips its own keyboard placement and
        // onRestoreScreenState applies the saved values.
        mImUICtrl.setRestoreSmsScreen(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState aState) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetAddCallPhoneNumber(String aNumber) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetPhoneNumber(String aNumber) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The voice button and the field and send states are recomputed from the current text on
        // each start.
        setupVoiceInputButton(mScreen.getVoiceInput(), mScreen.getMessageText(), true);
        updateMessageTextState();

        // Resize mode keeps the input visible above the keyboard, and any orientation is allowed;
        // onStop switches back to an unspecified input mode and portrait.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getMainActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();

        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        getMainActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
        // Pending handler work, chip popups and all three dialogs are dropped so none of them
        // outlive the stopped screen.
        mHandler.removeCallbacksAndMessages(null);

        mScreen.getMessageTo().clearPopups();

        // dismissDialog receives fields that may still be null if those dialogs were never opened.
        dismissDialog (mContAdd2ExistingDlg);
        dismissDialog(mCannedMsgsDialog);
        dismissDialog(mMoreOptionsDialog);
    }

    @Override
    public void onUIEventCallback(int event, Object[] params)
    {
    }

    @Override
    public void onWiredHeadsetStateChanged(boolean aIsHeadsetPluggedIn) {
    }

    public void processVoiceInput() {
        // Voice text is appended after a space when the draft is non-blank and replaces a blank
        // draft; the message field then takes focus.
        String voiceInput = mImUICtrl.getVoiceInputResult(true);
        String text = mScreen.getMessageText().getText().toString();
        if (!TextUtils.isEmpty(voiceInput)) {
            if (text != null && !text.trim().isEmpty()) {
                mScreen.getMessageText().setText(text + " " + voiceInput);
            } else {
                mScreen.getMessageText().setText(voiceInput);
            }
            mScreen.getMessageText().requestFocus();
        }
    }

    @Override
    public void run() {
        // The show-contact action needs WRITE_CONTACTS. Without it, a request goes out with a
        // rationale, and onRequestPermissionsResult resumes the action if it is granted.
        if(PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
            handleOnShowContactRunnable();
        } else {
            String rationale = getMainActivity().getString(R.string.tPermissionContacts);
            PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, 116, rationale, this);
        }
    }

    @Override
    public void run(long contactId, String strippedNumberFromSearch) {
        // The id and number are kept in fields because the permission request may complete later,
        // after this call has returned.
        mContactId = contactId;
        mSelectedText = strippedNumberFromSearch;
        run();
    }

    /**
     * Captures the new text in onTextChanged and uses its length in afterTextChanged. TextWatcher
     * calls onTextChanged first, so mNewText is set before it is read.
     */
    TextWatcher mMessageTextWatcher = new TextWatcher( ) {
        private String mNewText;
        
        @Override
        public void afterTextChanged(Editable s) {
            updateMessageTextState();
            // The counter uses the raw length, so whitespace counts toward the 160-character
            // parts.
            setSMSCounters(mNewText.length());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,  int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mNewText = s.toString();
        }
    };

    /**
     * Each recipient text change refreshes the message field state, then the too-many flag, then
     * the add-recipient filter, so the flag is current before any send.
     */
    TextWatcher mMessageToWatcher = new TextWatcher( ) {

        @Override
        public void afterTextChanged(Editable s) {
            updateMessageTextState();
            // Must run before updateAbilityToAddRecipients, since the send check reads this flag
            // and not the filter state.
            checkForTooManyRecipients();
            updateAbilityToAddRecipients();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
    };
}
