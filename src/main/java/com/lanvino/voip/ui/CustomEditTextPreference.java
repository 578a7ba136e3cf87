/*
 * Extends the platform text-input preference so that a confirmed entry is trimmed and checked
 * against a rule chosen with setPreferenceValidatonMethod. A failing entry is reported in a toast,
 * the value held before the dialog opened is put back, and the dialog reopens with the rejected
 * text so it can be corrected. The summary line mirrors the stored text, is masked for
 * password-like keys and shows a placeholder when empty. Layout attributes can supply title and
 * summary colours for the enabled and disabled states, and an input type given by constant name;
 * the colours are applied each time the row is bound. The preference never writes its value to
 * shared preferences itself.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

public class CustomEditTextPreference extends EditTextPreference
{
 	private static final String LOG_TAG = "CustEditTxtPref";
 	
 	// types
 	public enum EPreferenceValidationMethod
 	{
 		/**
 		 * The default method: validateString accepts any text for it and only logs an error, so a
 		 * caller must pick a method before the dialog is used.
 		 */
 		eNotDefined, 
 		eNickname,
 		eDisplayName,
 		eUserName, 
 		/**
 		 * Passwords have no rule, so any text, including empty, is accepted.
 		 */
 		ePassword, 
 		eDomain, 
 		eOutboundProxy,
 		eAuthName,
 		eVoiceMail,
 		eStrRegInterval,
 		eStunServer,
 		ePortInterval,
 		eKeepAliveInterval, 
 		eXmppPriority;		
 	}
 	
 	// members
 	private EPreferenceValidationMethod mPreferenceValidatonMethod = EPreferenceValidationMethod.eNotDefined;
    /**
     * Colours read from layout attributes; -1 means none was given, and onBindView then leaves
     * that view's colour untouched.
     */
    private int mTitleTextColor = -1;
    private int mTitleTextColorDisabled = -1;
    private int mSummaryTextColor = -1;
    private int mSummaryTextColorDisabled = -1;
	private String mLastGoodValue;         // shall be returned to this value if given value is incorrect
	/**
	 * The trimmed text from the last confirmed dialog, kept so a rejected entry can be shown again
	 * in the reopened dialog.
	 */
	private String mEnteredText;
	
	// ctor
    public CustomEditTextPreference(Context context)
    {
        // This constructor reads no attributes, so all colours stay -1 and no input type is
        // applied.
        super(context);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _initializeTextColorValues(context, attrs);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        _initializeTextColorValues(context, attrs);
    }

    @Override
    public void setText( String strValue )
	{
    	// The base call stores the value first and the summary below follows it; onDialogClosed
    	// relies on this to show a rejected entry and then revert it.
    	super.setText(strValue);
    	String prefKey = this.getKey();
    	// Password-like keys show a fixed eight-asterisk mask, so "abc" and a twenty-character PIN
    	// look the same and the length is not revealed; an empty value shows the generic empty
    	// placeholder instead.
    	if (TextUtils.equals(prefKey,   LocalString.getStr(R.string.Password_PrefKey))
    		||TextUtils.equals(prefKey, LocalString.getStr(R.string.LdapPassword_PrefKey))
    		||TextUtils.equals(prefKey, LocalString.getStr(R.string.ChairmanPin_PrefKey)))
    	{
    		setSummary(TextUtils.isEmpty(strValue) ? LocalString.getStr(R.string.tEmptyPreference): "********");	
    	}
    	else
    	{
    		// Display name and user name keys have their own empty placeholders; every other key
    		// shows the text itself or the generic placeholder.
    		if (TextUtils.equals(prefKey, LocalString.getStr(R.string.DisplayName_PrefKey)))
    		{
    		    setSummary(TextUtils.isEmpty(strValue) ? LocalString.getStr(R.string.tEmptyDisplayNamePreference) : strValue);
    		}
    		else 
    		{
    			if (TextUtils.equals(prefKey, LocalString.getStr(R.string.UserName_PrefKey)))
        		{
    			    setSummary(TextUtils.isEmpty(strValue) ? LocalString.getStr(R.string.tEmptyUsernamePreference) : strValue);
        		}
    			else
    			{
    	    		setSummary(TextUtils.isEmpty(strValue) ? this.getContext().getString(R.string.tEmptyPreference) : strValue );        		
    			}
    		}	
    	}
	}
    
    
    private void _initializeTextColorValues(Context context, AttributeSet attrs) 
    {
        // Attributes come from the app's own styleable set; each colour is taken as given or falls
        // back to the -1 sentinel.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomEditTextPreference);

    	mTitleTextColor = a.getColor(R.styleable.CustomEditTextPreference_titleTextColorEnabled, -1);
        mTitleTextColorDisabled = a.getColor(R.styleable.CustomEditTextPreference_titleTextColorDisabled, -1);

        mSummaryTextColor = a.getColor(R.styleable.CustomEditTextPreference_summaryTextColorEnabled, -1);
        mSummaryTextColorDisabled = a.getColor(R.styleable.CustomEditTextPreference_summaryTextColorDisabled, -1);

        // The input type is named in XML by its constant name, e.g. "TYPE_CLASS_NUMBER", and
        // looked up by reflection as a static int field of InputType; an unknown name throws
        // inside the try and leaves the EditText's input type as it was.
        final String inputType = a.getString(R.styleable.CustomEditTextPreference_inputTypeName);
        if (inputType != null && !"".equals(inputType))
        {
        	int inputTypeValue = 0;
        	
			try {
				// Resolve the InputType constant by its name
				Class<?> inputTypeClass = Class.forName("android.text.InputType");
				inputTypeValue = inputTypeClass.getField(inputType).getInt(null);

	        	this.getEditText().setInputType(inputTypeValue);
			} catch ( Exception ex ) {
			}
        }
        
        // Recycling returns the TypedArray to the framework's pool, so it must come after the last
        // read.
        a.recycle();
    }

    /* Shows the dialog again with the given text in the EditText */
    public void openDialog( String enteredString )
    {
    	// showDialog runs first because binding the dialog loads the stored text into the
    	// EditText; setting the given string afterwards keeps it from being overwritten.
    	showDialog(null);
    	this.getEditText().setText(enteredString);
    }

    @Override
    protected void showDialog( Bundle state )
    {
    	// Snapshot taken before the dialog appears; this is the value onDialogClosed restores when
    	// the next entry fails validation.
    	mLastGoodValue = getText();
    	super.showDialog(state);

    	// A layout tweak for one device model on API level 8, done after the base call because the
    	// dialog's view tree exists only once it is shown.
    	if ( Utils.isHTCWildfire() && 8 == Utils.getApiLevel()) 
    	{
    		_makeMoreRoomForEditText();
    	}
    }
    
	@Override
	protected void onDialogClosed( boolean positiveResult )
	{
		// On confirm the base class has already stored the raw EditText text, so getText() returns
		// it here.
		super.onDialogClosed(positiveResult);
		if( positiveResult )
		{
		    // Trimming means "  host  " is both checked and stored as "host".
		    mEnteredText = getText().toString().trim();
		    String warningMess = validateString(mEnteredText);

		    Log.d(LOG_TAG, "OnDialogClosed()");
		    // The trimmed text is stored even when invalid and then replaced by mLastGoodValue
		    // below; that restore must precede openDialog, because showDialog snapshots getText()
		    // again and would otherwise keep the rejected value as the last good one.
		    setText(mEnteredText);
		    if( warningMess != null )
		    {
		    	// A null warning means the text passed; any message is shown centred for the long
		    	// duration.
		    	CustomToast toast = CustomToast.makeText(getContext(), warningMess, CustomToast.LENGTH_LONG);
		    	toast.setGravity(Gravity.CENTER, 0, 0);
		    	toast.show();
		    	setText(mLastGoodValue);
		    	openDialog(mEnteredText);
		    }
		}
	}

	private String validateString( String stringToValidate )
	{
		// Returns null when the text passes the chosen rule, otherwise the localised warning to
		// show.
		String retValue = null;

		switch( mPreferenceValidatonMethod )
		{
		// Most cases treat empty as valid through a trailing isEmpty test, so clearing such a
		// field is accepted; eNickname, eStrRegInterval, eKeepAliveInterval and eXmppPriority
		// leave empty to the Validator, and ePortInterval rejects it outright.
		case eNickname:
		    if( !Validator.isValidNickname(stringToValidate) ) // warning message
		    {
		    	retValue = LocalString.getStr(R.string.tEnteredNicknameIsNotCorrect);
		    }
		    break;
		case eDisplayName:
		    // Display Name may be empty
		    if( !Validator.isValidDisplayName(stringToValidate) && !TextUtils.isEmpty(stringToValidate) ) // warning message
		    {
		    	retValue = LocalString.getStr(R.string.tEnteredDisplayNameIsNotCorrect);
		    }
		    break;
		case eUserName:
			// Username may be empty
			if( !Validator.isValidUserName(stringToValidate) && !TextUtils.isEmpty(stringToValidate) ) // warning message
			{
				retValue = LocalString.getStr(R.string.tEnteredUserNameIsNotCorrect1);
			}
			break;
		// Auth name uses the same user-name rule and message as eUserName.
		case eAuthName:
			if( !Validator.isValidUserName(stringToValidate) && !TextUtils.isEmpty(stringToValidate) ) // warning message
			{
				retValue = LocalString.getStr(R.string.tEnteredUserNameIsNotCorrect1);
			}
			break;
		case ePassword:
		    break;
		case eDomain:
			// A server address passes if any one of four forms matches: plain IP, host name, IP
			// with port, or host with port; the same test serves eOutboundProxy and eStunServer.
			if (  !Validator.isValidIpAddress(stringToValidate) && !Validator.isValidHostName(stringToValidate) 
					&& !Validator.isValidIPAddressPortCombination(stringToValidate) 
					&& !Validator.isValidHostPortCombination(stringToValidate) 
					&& !TextUtils.isEmpty(stringToValidate))
			{
				retValue = LocalString.getStr(R.string.tEnteredServerAddressIsNotCorrect1);
			}
			break;
		case eOutboundProxy:
			if (  !Validator.isValidIpAddress(stringToValidate) && !Validator.isValidHostName(stringToValidate) 
					&& !Validator.isValidIPAddressPortCombination(stringToValidate) 
					&& !Validator.isValidHostPortCombination(stringToValidate) 
					&& !TextUtils.isEmpty(stringToValidate) ) 
			{
				retValue = LocalString.getStr(R.string.tEnteredServerAddressIsNotCorrect1);
			}
			break;
		case eVoiceMail:
			if( !Validator.isValidPhoneNumber(stringToValidate) && !TextUtils.isEmpty(stringToValidate) ) // warning message
			{
				retValue = LocalString.getStr(R.string.tPhoneNumberIncorrect);
			}
			break;
		case eStrRegInterval:
			if( !Validator.isValidRegistrationInterval(stringToValidate) ) // warning message
			{
				retValue = LocalString.getStr(R.string.tRegIntervalIncorrect);
			}
			break;
		case eStunServer:
			if ( !Validator.isValidIpAddress(stringToValidate) && !Validator.isValidHostName(stringToValidate) 
					&& !Validator.isValidIPAddressPortCombination(stringToValidate) 
					&& !Validator.isValidHostPortCombination(stringToValidate) && !TextUtils.isEmpty(stringToValidate) ) 
			{
				retValue = LocalString.getStr(R.string.tEnteredServerAddressIsNotCorrect1);
			}
			break;
		case ePortInterval:
			// Empty text fails before the range test, and the message is filled with the range
			// start and end so it states the allowed bounds.
			if (TextUtils.isEmpty(stringToValidate) || !Validator.isValidInteger(stringToValidate, GlobalConstants.RTP_PORT_RANGE_START, GlobalConstants.RTP_PORT_RANGE_END))
			{
				retValue = String.format(LocalString.getStr(R.string.tRTPPortStartNumberIncorrect), GlobalConstants.RTP_PORT_RANGE_START, GlobalConstants.RTP_PORT_RANGE_END);
			}
			break;
		case eKeepAliveInterval:
		    // The bounds 0 and Integer.MAX_VALUE are passed, the same as for eXmppPriority, each
		    // case with its own message.
		    if (!Validator.isValidInteger(stringToValidate, 0, Integer.MAX_VALUE))
		    {
		    	retValue = LocalString.getStr(R.string.tKeepAliveIntervalIncorrect);
		    }
			break;
		case eXmppPriority:
		    if (!Validator.isValidInteger(stringToValidate, 0, Integer.MAX_VALUE))
		    {
		    	retValue = LocalString.getStr(R.string.tNumberIncorrect);
		    }
			break;
		// No warning is returned, so an uninitialised preference accepts any text.
		case eNotDefined:
			Log.e(LOG_TAG, "Undefined EPreferenceValidationMethod, not initialized");
			break;
		default:		
			Log.e(LOG_TAG, "Not expected EPreferenceValidationMethod, mPreferenceValidatonMethod = " + mPreferenceValidatonMethod);
		}

		return retValue;
	}
	
	public void setPreferenceValidatonMethod( EPreferenceValidationMethod ePreferenceValidationMethod )
	{
		// Must be set before the user confirms a dialog; the method stays in force until set
		// again.
		mPreferenceValidatonMethod = ePreferenceValidationMethod;
	}

	//---------------------------------------------------------------------------------------//

    @Override
    public boolean shouldDisableDependents()
    {
        // Unlike the base class, empty text does not count here, so dependents follow only this
        // preference's enabled state.
        return !isEnabled();
    }

    @Override
    public View getView( View convertView, ViewGroup parent )
    {
        // convertView is ignored and a new row is built and bound on each call, so no state
        // carries over from a recycled view.
        View view = onCreateView(parent);
        onBindView(view);
        return view;
    }

    @Override
    protected void onBindView(View view)
    {
    	// -1 equals View.NO_ID; if the reflective lookup fails the ids stay -1, findViewById then
    	// finds nothing and the null checks below skip the title and summary.
    	int titleTextViewId = -1;
    	int summaryTextViewId = -1;
    	
    	try
    	{
    		// The title and summary ids of the framework's own preference layout are not public,
    		// so they are read by reflection from the internal R.id class.
    		titleTextViewId = (Integer) Class.forName("com.android.internal.R$id").getField("title").get(null);
    		summaryTextViewId = (Integer) Class.forName("com.android.internal.R$id").getField("summary").get(null);
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}

        // Title
        TextView textView = (TextView) view.findViewById(titleTextViewId);
        if (textView != null) 
        {
            textView.setText(getTitle());
            
            // A colour is applied only when its attribute was set; otherwise the layout's default
            // colour stays.
            if (isEnabled()) 
            {
                if (mTitleTextColor != -1)
                	textView.setTextColor(mTitleTextColor);
            }
            else 
            {   
                if (mTitleTextColorDisabled != -1)
                	textView.setTextColor(mTitleTextColorDisabled);
            }
        }

        // Summary
        textView = (TextView) view.findViewById(summaryTextViewId);
        if (textView != null) 
        {
            CharSequence summary = getSummary();
            
            // An empty summary hides the view as GONE, freeing its space, and a later non-empty
            // summary makes it visible again.
            if (!TextUtils.isEmpty(summary)) 
            {
                if (textView.getVisibility() != View.VISIBLE) 
                {
                    textView.setVisibility(View.VISIBLE);
                }
                textView.setText(getSummary());
            }
            else 
            {
                if (textView.getVisibility() != View.GONE)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            
            if (isEnabled()) 
            {
                if (mSummaryTextColor != -1)
                	textView.setTextColor(mSummaryTextColor);
            }
            else 
            {   
                if (mSummaryTextColorDisabled != -1)
                	textView.setTextColor(mSummaryTextColorDisabled);
            }
        }
        
        // When the view should mirror the preference's state, the enabled flag is pushed down to
        // every descendant of the row.
        if (getShouldDisableView())
        {
            setEnabledStateOnViews(view, isEnabled());
        }
    }

    /**
     * Recursive: sets the flag on v, then on each child of a ViewGroup, last child first.
     */
    private void setEnabledStateOnViews(View v, boolean enabled) 
    {
        v.setEnabled(enabled);

        if (v instanceof ViewGroup)
        {
            final ViewGroup vg = (ViewGroup) v;

            for (int i = vg.getChildCount() - 1; i >= 0; i--)
            {
                setEnabledStateOnViews(vg.getChildAt(i), enabled);
            }
        }
    }

    @Override
    protected boolean shouldPersist()
    {
        // The framework will not write this value to shared preferences; setText still updates the
        // in-memory value and the summary.
        return false;
    }
	
    /**
     * This is a workaround, for now for HTC Wildfire devices, where we would like to show as much of the
     * EditText as possible. 
     */
    private void _makeMoreRoomForEditText()
    {
    	// Walks five parents up from the EditText, so the dialog tree must have at least that many
    	// ancestors and the fifth must be a ViewGroup. Top and bottom padding then go to zero on
    	// the EditText and on the first, third and fifth ancestors, while left and right padding
    	// are kept.
    	final EditText editText = this.getEditText();

    	View v = (View) editText.getParent();
    	View v2 = (View) v.getParent();
    	View v3 = (View) v2.getParent();
    	View v4 = (View) v3.getParent();
    	View v5 = (View) v4.getParent();

    	// We would like to reduce the paddings, Top and Bottom 
    	editText.setPadding(editText.getPaddingLeft(),	0, editText.getPaddingRight(),	0);
    	v.setPadding(v.getPaddingLeft(),				0, v.getPaddingRight(),			0);
    	v3.setPadding(v3.getPaddingLeft(),				0, v3.getPaddingRight(),			0);
    	v5.setPadding(v5.getPaddingLeft(),				0, v5.getPaddingRight(),		0);

    	// The fifth ancestor's first child gets 3 pixels of top and bottom padding instead of
    	// zero; setPadding takes pixels, not density-independent units.
    	ViewGroup v6 = (ViewGroup)v5;
    	View v7 = v6.getChildAt(0);
    	v7.setPadding(v7.getPaddingLeft(),              3, v7.getPaddingRight(),       3);
    }
}
