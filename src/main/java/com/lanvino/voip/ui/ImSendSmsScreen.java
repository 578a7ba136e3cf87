/*
 * Shows a screen for composing a text message in an IM session and sends it. showScreen takes the
 * session from the eImSessionScreen parameter, falling back to the last session, and fills the
 * recipient choices. For a contact, the choices come from the remote address, the contact's phone
 * numbers, SIP addresses and softphones, kept in two parallel lists behind a spinner. Otherwise a
 * free text field is used. Enter, or a newline typed into the message, leads to
 * checkMessageAndSend, which builds a user@domain address, sends the message and returns to the
 * previous screen. Back with no messages in the session deletes the session.
 */
package com.lanvino.voip.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

import java.util.ArrayList;
import java.util.List;

class ImSendSmsScreen extends BaseImScreen implements View.OnKeyListener, IKeyPressed {

    /**
     * Inflated once in the constructor and attached to the tab's frame layout on every showScreen
     * call.
     */
    private ViewGroup mInflatedView;
    private ImSession mImSession;
    private ImSmsScreenWrapper mScreen;
    /**
     * mContactPhones and mContactLabels stay in step: entry i of the labels is shown in the
     * spinner, and entry i of the phones is what gets sent to. Every add to one list is paired
     * with an add to the other.
     */
    private List<String> mContactPhones = new ArrayList<String>();
    private List<String> mContactLabels = new ArrayList<String>();
    
    /**
     * Builds the view once and wires both send triggers: the key listener and the text watcher
     * that reacts to a newline.
     */
    public ImSendSmsScreen(ImTab aImTab) {
        super(aImTab);
        
        mInflatedView = (ViewGroup)View.inflate(mImTab.getMainAct(), R.layout.im_sms_screen, null);
        mScreen = new ImSmsScreenWrapper(mInflatedView);
        mScreen.getMessageText().setOnKeyListener(this);
        mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);

        setupPageScreen();
    }
    
    /**
     * Clears both fields, caps the message at 160 characters and shows the default avatar until a
     * contact photo is found.
     */
    private void setupPageScreen(){
        mScreen.getMessageTo().setText("");
        mScreen.getMessageText().setText("");
        InputFilter[] loFilters = {new InputFilter.LengthFilter(160)};
        mScreen.getMessageText().setFilters(loFilters);
        mScreen.getContactPhoto().setImageBitmap(((BitmapDrawable)mImTab.getMainAct().getResources()
                .getDrawable(R.drawable.default_avatar)).getBitmap());
    }

    @Override
    protected void showScreen() {

        Log.d("ImScreen", "showScreen() called");

        //  try to get session
        Object lObject = EImScreen.eImSessionScreen.getParam();
        // A missing or wrong-typed parameter falls back to the last session. If there is no last
        // session either, mImSession keeps whatever it held before.
        if(!(lObject instanceof ImSession)) {

            Log.e("ImScreen", "specified imSession == " + lObject);

            if(mImUICont.getLastIMSession() != null) {
                mImSession = mImUICont.getLastIMSession();
            }
        }
        else {
            lObject = (ImSession)lObject;
            mImSession = (ImSession)lObject;

            // save last session
            mImUICont.setLastIMSession(mImSession);
        }

        // clear last session param
        EImScreen.eImSessionScreen.setParam(null);

        // add view on tab
        mImTab.getFrameLayout().addView(mInflatedView);

        //==========  setup screen ==========
        
        //  setup message to control
        if (mImSession.getContactId() > 0) {
            // This branch runs only for a contact id above zero. The lists are cleared first so
            // that repeated showScreen calls do not add duplicate entries.
            mScreen.getMessageTo().setText("");
            mContactPhones.clear();
            mContactLabels.clear();
            // A remote address holding the marker "#SMS_SESSION#" is not offered. Otherwise it is
            // added first, so it becomes the spinner's default choice.
            if (!mImSession.getRemoteAddress().contains("#SMS_SESSION#")) {
                mContactPhones.add(mImSession.getRemoteAddress());
                mContactLabels.add(mImSession.getRemoteAddress());
            }
            
            mScreen.getMessageTo().setVisibility(View.GONE);
            mScreen.getMessageToSpinner().setVisibility(View.VISIBLE);
            mScreen.getContactLayout().setVisibility(View.VISIBLE);
            
            //  setup contact name
            {
                String loColumns[] = { 
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_ID
                };
                Cursor lCursor = null;
                try {
                    // Selects the single contact row by _ID and reads its display name and photo
                    // id.
                    lCursor =
                            mImTab.getMainAct().getContentResolver().query(android.provider.ContactsContract.Contacts.CONTENT_URI,
                                    loColumns, android.provider.ContactsContract.Contacts._ID + " = " + mImSession.getContactId(), null,
                                    null);

                    if (lCursor.moveToNext()) {
                        String lName = lCursor.getString(lCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        mScreen.getContactName().setText(lName);
    
                        long lPhotoId = lCursor.getLong(lCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
    
                        // The photo id is used as a Data row id. The decoded bitmap is both shown
                        // here and cached on the session, where the message list adapter reads it
                        // for incoming rows.
                        if (lPhotoId != -1L) {
                            Uri lUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, lPhotoId);
                            Cursor lCursor2 = null;
                            try {
    
                                lCursor2 =
                                        mImTab.getMainAct().getContentResolver().query(lUri,
                                                new String[] {
                                                        android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO
                                                }, null, null, null);
                                if (lCursor2.moveToFirst()) {
                                    byte[] lPhotoBuffer =
                                            lCursor2.getBlob(lCursor2.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO));
                                    Bitmap lPhotoBitmap = BitmapFactory.decodeByteArray(lPhotoBuffer, 0, lPhotoBuffer.length, null);
                                    BitmapDrawable lIcon = new BitmapDrawable(mImTab.getMainAct().getResources(),
                                            lPhotoBitmap);
                                    mScreen.getContactPhoto().setImageDrawable(lIcon);
                                    mImSession.setContactPhoto(lPhotoBitmap);
                                }
                            }
                            catch (Exception e) {
                                Log.e("ImScreen", "caught exception #25");
                                // Any failure while loading the photo is logged and rethrown
                                // unchecked, and the finally block still closes the cursor.
                                throw new RuntimeException(e);
                            }
                            finally {
                                if (lCursor2 != null) {
                                    lCursor2.close();
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // The same applies to the contact query, so a failed lookup ends showScreen
                    // with an exception.
                    Log.e("ImScreen", "caught exception #26");
                    throw new RuntimeException(e);
                }
                finally {
                    if (lCursor != null) {
                        lCursor.close();
                    }
                }
            }
            
            //  fill phones combo box
            {
                String loColumns[] = { 
                        Phone.TYPE, 
                        Phone.NUMBER, 
                        Phone.LABEL,
                };
                Cursor lCursor = null;
                boolean lbSucces = false;
                try {
                    // Numbers are ordered by phone type, which sets their order in the spinner.
                    lCursor =
                            mImTab.getMainAct().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, loColumns,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + mImSession.getContactId(), null, ContactsContract.CommonDataKinds.Phone.TYPE);
                    lbSucces = true;
                }
                catch (Exception e) {
                    if(lbSucces){
                        lCursor.close();
                        lbSucces = false;
                    }
                    lbSucces = false;
                }
                // retry with all columns if the projected query failed
                if(lCursor == null){
                    lCursor =
                            mImTab.getMainAct().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + mImSession.getContactId(), null, ContactsContract.CommonDataKinds.Phone.TYPE);                    
                }
                String lsPhoneNumber;
                String lsPhoneType;
                String lsPhoneLabel;
                // Empty numbers are skipped. Each remaining number is labelled with its localised
                // type, or with the stored label for a custom type. For example, a mobile entry
                // "555" becomes the mobile string followed by ": 555".
                while(lCursor.moveToNext()) {
                    
                    int liPhoneType = lCursor.getInt(lCursor.getColumnIndex(Phone.TYPE));
                    lsPhoneNumber = lCursor.getString(lCursor.getColumnIndex(Phone.NUMBER));
                    if (lsPhoneNumber.length() > 0) {

                        mContactPhones.add(lsPhoneNumber);

                        switch (liPhoneType) {
                            case Phone.TYPE_HOME:
                                lsPhoneType = LocalString.getStr(R.string.tPhoneTypeHome);
                                lsPhoneLabel = lsPhoneType + ": " + lsPhoneNumber;
                                break;
                            case Phone.TYPE_MOBILE:
                                lsPhoneType = LocalString.getStr(R.string.tPhoneTypeMobile);
                                lsPhoneLabel = lsPhoneType + ": " + lsPhoneNumber;
                                break;
                            case Phone.TYPE_WORK:
                                lsPhoneType = LocalString.getStr(R.string.tPhoneTypeWork);
                                lsPhoneLabel = lsPhoneType + ": " + lsPhoneNumber;
                                break;
                            case Phone.TYPE_MAIN:
                                lsPhoneType = LocalString.getStr(R.string.tPhoneTypeMain);
                                lsPhoneLabel = lsPhoneType + ": " + lsPhoneNumber;
                                break;
                            case Phone.TYPE_CUSTOM:
                                lsPhoneLabel = lCursor.getString(lCursor.getColumnIndex(Phone.LABEL)) + ": " + lsPhoneNumber;
                                break;
                            default:
                                lsPhoneType = LocalString.getStr(R.string.tPhoneTypeOther);
                                lsPhoneLabel = lsPhoneType + ": " + lsPhoneNumber;
                                break;
                        }

                        mContactLabels.add(lsPhoneLabel);
                    }
                }
                lCursor.close();
            }
            // SIP addresses are read only when Utils.isCompatible(9) holds. A failed query is
            // ignored and leaves the cursor null, so this part is skipped.
            if( Utils.isCompatible(9) )
            {       
                String sipAddrColumn[] = 
                {                 
                        ContactsContract.Data.DATA1,
                };     
                Cursor sipCursor = null;    

                try 
                {                
                    sipCursor = mImTab.getMainAct().getContentResolver().query(                        
                            ContactsContract.Data.CONTENT_URI, sipAddrColumn,         
                            ContactsContract.Data.CONTACT_ID + " = " + mImSession.getContactId() + " AND mimetype = " + 
                                    PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType(), null, ContactsContract.CommonDataKinds.Phone.TYPE);        
                }         
                catch( Exception ex )         
                {
                }  
                if( sipCursor != null )         
                { 
                    String sipAddress = ""; 
                    String sipLabel = "";
                    while(sipCursor.moveToNext()) 
                    {             
                        sipAddress = sipCursor.getString(sipCursor.getColumnIndex(ContactsContract.Data.DATA1));
                        
                        // Empty SIP addresses are skipped, and the others are labelled "SIP: "
                        // plus the address.
                        if (sipAddress.length() > 0) { 
                            mContactPhones.add(sipAddress);
                            sipLabel = "SIP: " + sipAddress;
                            mContactLabels.add(sipLabel);
                        }
                    }
                    sipCursor.close();
                }  
            }
            //  add softphones
            List<String> loSoftphones = new ArrayList<String>();
            // A contact the controller cannot find contributes no softphones.
            ContactFullInfo loContact = Controllers.get().contacts.getFullContactData(mImSession.getContactId());
            if (loContact != null)
                for (PhoneNumber loSoftphone : loContact.getSoftphones())
                    loSoftphones.add(loSoftphone.getNumber());

            for (String tSoftphone : loSoftphones) {
                mContactPhones.add(tSoftphone);
                String lsSoftphoneLabel = "Softphone: "
                        + tSoftphone;
                mContactLabels.add(lsSoftphoneLabel);
            }

        //  fill controls by imSession data
            if(mContactLabels.size() > 0) {
                mScreen.getMessageTo().setVisibility(View.GONE);
                mScreen.getMessageToSpinner().setVisibility(View.VISIBLE);
                Spinner loSpinner = mScreen.getMessageToSpinner();
                ArrayAdapter<String> loSpinnerAdapter = new ArrayAdapter<String>(mImTab.getMainAct(),
                    android.R.layout.simple_spinner_item, mContactLabels);
                loSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                loSpinner.setAdapter(loSpinnerAdapter);
            } else {
                mScreen.getMessageToSpinner().setVisibility(View.GONE);
                mScreen.getMessageTo().setVisibility(View.VISIBLE);
                mScreen.getMessageTo().setText(mImSession.getRemoteAddress());
            }
        } else {
            // A session without a contact gets only the free text field, with the contact name and
            // photo area hidden.
            mScreen.getMessageToSpinner().setVisibility(View.GONE);
            mScreen.getMessageTo().setVisibility(View.VISIBLE);
            mScreen.getContactLayout().setVisibility(View.GONE);
        }
        mScreen.getMessageTo().clearFocus();
        mScreen.getMessageText().clearFocus();
    }

    @Override
    protected EImScreen getScreenType() {
        return EImScreen.eImConversationScreen;
    }

    @Override
    public void onDestroyUI() {
        Log.d("ImScreen", "onDestroyUI() - ImConversationScreen");
    }

    /**
     * Forwards to onKey with no view and always reports the key as handled, whatever onKey
     * returns.
     */
    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        onKey(null, aKeyCode, aEvent);        
        return true;
    }

    @Override
    public boolean onKey(View aView, int aKeyCode, KeyEvent aEvent) {
        Log.d("ImScreen", "onKey code " + aKeyCode + " event " + aEvent);

        // Only key-down events act, so each press is handled once.
        if(aEvent.getAction() == KeyEvent.ACTION_DOWN){
            switch (aKeyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    return checkMessageAndSend();

                case KeyEvent.KEYCODE_BACK:
                    // Acts only on the first event of a held key. A session that never got a
                    // message is deleted before going back.
                    if (aEvent.getRepeatCount() == 0) {
                        Log.d("ImScreen", "SMS Abandoned - delete session");
                        if (mImSession == null) {
                            Log.d("ImScreen", "mImSession is null");
                        } else if (mImSession.getMessages() == null) {
                            Log.d("ImScreen", "mImSession.getMessages() is null");
                        }

                        if (mImSession.getMessages().size() == 0) {
                            mImUICont.deleteImSession(mImSession);
                        }
                        mImTab.backToPreviousScreen();
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
    
    /**
     * Returns false when the free text recipient is blank or the message is blank, and true once a
     * message is sent. The spinner path reads its recipient from mContactPhones at the selected
     * position.
     */
    private boolean checkMessageAndSend(){

        String lTo = "";
        if(mScreen.getMessageTo().getVisibility() == View.VISIBLE) {
            lTo = mScreen.getMessageTo().getText().toString().trim();
            if(TextUtils.isEmpty(lTo)){
                return false;
            }
        } else {
            //  keep only the digits of a selected number
            String tmp = mContactPhones.get(mScreen.getMessageToSpinner().getSelectedItemPosition());
            // Only the digit characters of a number are kept, so "+1 (555) 010-2000" becomes
            // "15550102000". A SIP, softphone or remote address (one with a letter or an '@') is
            // kept as it is.
            for (int i = 0; i < tmp.length(); i++){
                char[] tmpCh = {tmp.charAt(i)};
                String ch = new String(tmpCh);
                if (TextUtils.isDigitsOnly(ch)){
                    lTo += ch;
                }
            }
            // The whole entry is kept unchanged when it holds a letter or an '@', so the
            // digit-only copy built above is discarded for it.
            if (tmp.matches(".*[\\p{L}@].*"))
                lTo = tmp;
        }
        String lMessage = mScreen.getMessageText().getText().toString().trim();
        if(!TextUtils.isEmpty(lMessage)) {

            // Both fields are cleared and the soft keyboard is hidden before sending, so the
            // screen is empty when it is shown again.
            mScreen.getMessageText().setText("");
            mScreen.getMessageTo().setText("");

            InputMethodManager inputManager =
                    (InputMethodManager)mImTab.getMainAct().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(mInflatedView.getWindowToken(), 0);

            String lDomain = "";
            // With no account the domain stays empty, so a bare number becomes "5551234@".
            Account lAccount = mAccountsCtrl.getAccount(mImSession.getAccountId());
            if (lAccount != null) {
                lDomain = lAccount.getDomain();
            }
            // With recipient "5551234" and domain "host", the address is "5551234@host"; a
            // recipient that has its own domain is used as it is. It overwrites the session's
            // remote address before the message is built.
            String lSipAddress = lTo.contains("@") ? lTo : String.format("%s@%s", lTo, lDomain);
            mImSession.setRemoteAddress(lSipAddress);

            //  send message
            InstantMessage lInstantMessage =
                    new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Outgoing, lMessage);
            // The message is sent before going back, and the confirmation toast appears after the
            // previous screen is shown.
            mImUICont.sendMessage(lInstantMessage);
            mImTab.backToPreviousScreen();
            CustomToast.makeText(mImTab.getMainAct(), R.string.tMessageSent, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onKeyEnterPressed() {
        Log.d("ImScreen", "Enter was pressed");
        checkMessageAndSend();
    }
    
    /**
     * Treats a typed or pasted newline as a send request. onTextChanged records the full new text
     * and afterTextChanged checks it. Clearing the field after a send fires the watcher again with
     * empty text, which holds no newline, so it does not loop.
     */
    TextWatcher mMessageTextWatcher = new TextWatcher() {
        private String mNewText;
        @Override
        public void onTextChanged( CharSequence aText, int start, int before, int count ) {
           mNewText = aText.toString();
        }
        @Override
        public void beforeTextChanged( CharSequence aText, int start, int count, int after ) {
        }
        @Override
        public void afterTextChanged( Editable aText ) {  
           if( mNewText.contains( "\n" ) )
           {
              mKeyListener.onKeyEnterPressed();
           }
        
        }
     };
    
    /**
     * Initialised before the constructor body runs. The watcher reads it only inside callbacks, so
     * it is already set by the time any text changes.
     */
    private IKeyPressed mKeyListener = this;
}
