/*
 * An edit-text preference that checks typed values, masks secret values in its summary, and
 * colours its title and summary from XML attributes. The constructors read the optional colour and
 * input-type attributes, and block copy and paste on the dialog field when MdmUtils reports that
 * restriction. showDialog saves the current text as the last good value. onDialogClosed trims the
 * confirmed text and checks it with the method given to setPreferenceValidatonMethod; on error it
 * shows a toast, puts back the last good value and reopens the dialog with the rejected text.
 * setText rebuilds the summary by key, and onBindView draws title and summary from it.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import java.lang.reflect.Field;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

public class CustomEditTextPreference extends EditTextPreference {
	
	private static final String LOG_TAG = "CustEditTxtPref";
	
	/**
	 * Trimmed text from the last confirmed dialog; it is used to refill the field when the dialog
	 * reopens after a rejection.
	 */
	private String mEnteredText;
	/**
	 * Text captured each time the dialog opens; onDialogClosed puts it back when the new entry
	 * fails validation.
	 */
	private String mLastGoodValue; 
	
	/**
	 * Read only by the Password_PrefKey branch of setText: when true, a non-empty password is
	 * shown as plain summary text.
	 */
	private boolean showPassword = false;

	/**
	 * Selects the branch in validateString; ePassword accepts anything, and eTailLenInterval has
	 * no case of its own, so it reaches the default branch, which logs and accepts the value.
	 */
	public enum EPreferenceValidationMethod {eNotDefined, eNickname, eDisplayName, eUserName,
		ePassword, eDomain, eOutboundProxy,	eAuthName, eVoiceMail, eStrRegInterval, eStunServer,
		eRtpPortInterval, eTailLenInterval, eKeepAliveInterval, eXmppPriority, ePublishSubscribeRefresh,
		eQosSipDscpValue, eQosRtpDscpValue, eDnsServer, eChairPIN, eSIPPortInterval};	
	
	/**
	 * Until setPreferenceValidatonMethod is called, every entry is accepted and an error is logged
	 * on each confirm.
	 */
	private EPreferenceValidationMethod mPreferenceValidatonMethod = EPreferenceValidationMethod.eNotDefined; 
	
	/**
	 * -1 means keep the theme colour, so an attribute colour whose int value is -1 (opaque white)
	 * is treated as unset.
	 */
	private int mTitleTextColor 			= -1;
	private int mTitleTextColorDisabled 	= -1;	
	
	private int mSummaryTextColor 			= -1;
	private int mSummaryTextColorDisabled 	= -1;
	
	public CustomEditTextPreference(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		initializeTextColorValues(context, attrs);
		if(MdmUtils.isCopyPasteRestricted()) {
			MdmUtils.blockCopyPasteOnEditText(getEditText());
		}
	}

	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeTextColorValues(context, attrs);		
		if(MdmUtils.isCopyPasteRestricted()) {
			MdmUtils.blockCopyPasteOnEditText(getEditText());
		}
	}

	/**
	 * This constructor has no attribute set, so the colours stay -1 and the field keeps its
	 * default input type.
	 */
	public CustomEditTextPreference(Context context) {
		super(context);
		if(MdmUtils.isCopyPasteRestricted()) {
			MdmUtils.blockCopyPasteOnEditText(getEditText());
		}
	}


	/**
	 * Zeroes the vertical padding of the EditText and of three ancestors at fixed depths. It
	 * relies on the dialog layout being nested that deep; with a shallower layout a getParent call
	 * returns null and throws. It is called only after the dialog is shown, when the views are
	 * attached.
	 */
	private void _makeMoreRoomForEditText() {
		EditText et = getEditText();
		View parent = (View) et.getParent();
		View parent1 = (View) ((View) parent.getParent()).getParent();
		View parent2 = (View) ((View) parent1.getParent()).getParent();
		et.setPadding(et.getPaddingLeft(), 0, et.getPaddingRight(), 0);
		parent.setPadding(parent.getPaddingLeft(), 0, parent.getPaddingRight(), 0);
		parent1.setPadding(parent1.getPaddingLeft(), 0, parent1.getPaddingRight(), 0);
		parent2.setPadding(parent2.getPaddingLeft(), 0, parent2.getPaddingRight(), 0);
		
		// shrink title height
		View title = ((ViewGroup) parent2).getChildAt(0);
		// Takes the first child of the outermost padded view as the title and keeps 3 px of
		// padding above and below it.
		title.setPadding(title.getPaddingLeft(), 3, title.getPaddingRight(), 3);
	}
	
	private void initializeTextColorValues(Context context, AttributeSet attrs) {
		// The TypedArray must be recycled, which happens once all reads are done.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomEditTextPreference);
		
		mTitleTextColor 			= a.getColor(R.styleable.CustomEditTextPreference_titleTextColorEnabled, -1);
		mTitleTextColorDisabled 	= a.getColor(R.styleable.CustomEditTextPreference_titleTextColorDisabled, -1);		

		mSummaryTextColor 			= a.getColor(R.styleable.CustomEditTextPreference_summaryTextColorEnabled, -1);
		mSummaryTextColorDisabled 	= a.getColor(R.styleable.CustomEditTextPreference_summaryTextColorDisabled, -1);

		// Names a constant of android.text.InputType that is resolved by reflection, e.g.
		// "TYPE_CLASS_NUMBER" gives the int 2, which is passed to setInputType.
		String inputType = a.getString(R.styleable.CustomEditTextPreference_inputTypeName);
		
		try {
			if(inputType != null && !"".equals(inputType)) {
				Class<?> inputTypeClass = Class.forName("android.text.InputType");
				Field field = inputTypeClass.getField(inputType);
				// getInt(null) works because the constants are static; a missing or non-int field
				// throws and is swallowed below.
				final int type = field.getInt(null);
				getEditText().setInputType(type);
			}
		} catch (Exception e) {
			// unknown input type name, keep the default
		}

		a.recycle();
	}
	
	/**
	 * Walks the tree depth-first, so every descendant gets the same enabled state as the root.
	 */
	private void setEnabledStateOnViews(View v, boolean enabled) {
		v.setEnabled(enabled);

		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = vg.getChildCount() - 1; i >= 0; i--) {
				setEnabledStateOnViews(vg.getChildAt(i), enabled);
			}
		}		
	}
	
	/**
	 * The text is set after showDialog because showing the dialog fills the field with the stored
	 * value, which would overwrite text set earlier.
	 */
	public void openDialog(String text) {
		showDialog(null);
		getEditText().setText(text);
	}
	
	/**
	 * Returns a localized error message, or null to accept. Several branches accept empty input
	 * even when the validator would reject it.
	 */
	private String validateString(String enteredText) {
		String errorMsg = null;
		switch (mPreferenceValidatonMethod) {
		case eNickname:
			if(Validator.isValidNickname(enteredText) == false)
				errorMsg = LocalString.getStr(R.string.tEnteredNicknameIsNotCorrect);
			break;
		case eDisplayName:
			if(Validator.isValidDisplayName(enteredText) == false) {
				if(!TextUtils.isEmpty(enteredText))
					errorMsg = LocalString.getStr(R.string.tEnteredDisplayNameIsNotCorrect);
			}
			break;
		case eUserName:
			if(Validator.isValidUserName(enteredText) == false) {
				if(!TextUtils.isEmpty(enteredText))
					errorMsg = LocalString.getStr(R.string.tEnteredUserNameIsNotCorrect1);
			}
			break;
		case ePassword:
			break;
		// Accepted if any one of the four forms matches (IP, host, IP:port, host:port); empty
		// input is accepted.
		case eDomain:
		case eStunServer:
			if((Validator.isValidIpAddress(enteredText) == false) &&
				(Validator.isValidHostName(enteredText) == false)&&
				(Validator.isValidIPAddressPortCombination(enteredText) == false) &&
				(Validator.isValidHostPortCombination(enteredText))== false)
			{
				if(!TextUtils.isEmpty(enteredText))
					errorMsg = LocalString.getStr(R.string.tEnteredServerAddressIsNotCorrect1);
			}
			break;
		case eOutboundProxy:
			if((Validator.isValidIpAddress(enteredText) == false) &&
				(Validator.isValidHostName(enteredText) == false) &&
				(Validator.isValidIPAddressPortCombination(enteredText) == false) &&
				(Validator.isValidHostPortCombination(enteredText))== false)
			{
				if(!TextUtils.isEmpty(enteredText))
					errorMsg = LocalString.getStr(R.string.tEnteredServerAddressIsNotCorrect1);
			}
			break;
		case eAuthName:
			if(Validator.isValidAuthName(enteredText) == false) {
				if(!TextUtils.isEmpty(enteredText))
					errorMsg = LocalString.getStr(R.string.tEnteredUserNameIsNotCorrect1);
			}
			break;
		case eVoiceMail:
			if(Validator.isValidPhoneNumber(enteredText) == false) {
				if(!TextUtils.isEmpty(enteredText))
					errorMsg = LocalString.getStr(R.string.tPhoneNumberIncorrect);
			}
			break;
		// No empty-input guard here, so the validator alone decides.
		case eStrRegInterval:
			if(Validator.isValidRegistrationInterval(enteredText) == false)
				errorMsg = LocalString.getStr(R.string.tRegIntervalIncorrect);
			break;
		// Empty input is always rejected here; the message is formatted with the bounds 0 and
		// 65535.
		case eRtpPortInterval:
			if(TextUtils.isEmpty(enteredText) == false && Validator.isValidRtpPort(enteredText))
				break;
			else
				errorMsg = String.format(LocalString.getStr(R.string.tRTPPortStartNumberIncorrect), 0, 65535);
			break;
		case eSIPPortInterval:
			if(TextUtils.isEmpty(enteredText) == false && Validator.isValidSipPort(enteredText))
				break;
			else
				errorMsg = String.format(LocalString.getStr(R.string.tSIPPortStartNumberIncorrect), 0, 65535);
			break;
		case eKeepAliveInterval:
			if(Validator.isValidInteger(enteredText, 0, Integer.MAX_VALUE) == false)
				errorMsg = LocalString.getStr(R.string.tKeepAliveIntervalIncorrect);
			break;
		case eXmppPriority:
			if(Validator.isValidInteger(enteredText, 0, Integer.MAX_VALUE) == false)
				errorMsg = LocalString.getStr(R.string.tNumberIncorrect);
			break;
		case eNotDefined:
			Log.e(LOG_TAG, "Undefined EPreferenceValidationMethod, not initialized");
			break;
		case ePublishSubscribeRefresh:
			// The lower bound is 30, so "29" is rejected and the message is formatted with 30 and
			// Integer.MAX_VALUE.
			if(Validator.isValidInteger(enteredText, 30, Integer.MAX_VALUE) == false)
				errorMsg = String.format(LocalString.getStr(R.string.tPublishSunscribeRefreshNumberIncorrect), 30, Integer.MAX_VALUE);
			break;
		// DSCP values must lie in 0..56 inclusive; the SIP case below uses the same bounds.
		case eQosRtpDscpValue: 
			if(Validator.isValidInteger(enteredText, 0, 56) == false)
				errorMsg = String.format(LocalString.getStr(R.string.tValueIncorrect), 0, 56);
			break;
		case eQosSipDscpValue: 
			if(Validator.isValidInteger(enteredText, 0, 56) == false)
				errorMsg = String.format(LocalString.getStr(R.string.tValueIncorrect), 0, 56);
			break;
		// Only a bare IP address passes; host names are rejected, while empty input is accepted.
		case eDnsServer:
			if(!TextUtils.isEmpty(enteredText) && Validator.isValidIpAddress(enteredText) == false)
				errorMsg = LocalString.getStr(R.string.tDnsServerValueIncorect);
			break;
		case eChairPIN: 
			// Only the length is checked: "" and "12345" pass, while "123" and any 11-character
			// value fail.
			if(!TextUtils.isEmpty(enteredText) && (enteredText.length() < 4 || enteredText.length() > 10)) 
				errorMsg = LocalString.getStr(R.string.tChairmanPinValueIncorect);
			break;
		default:
			Log.e(LOG_TAG ,"Not expected EPreferenceValidationMethod, mPreferenceValidatonMethod = " + mPreferenceValidatonMethod);
			break;
		}
		return errorMsg;
	};	
	
    /**
     * Always creates and binds a new view; the passed convertView is not reused.
     */
    @Override
    public View getView(View convertView, ViewGroup parent) {
        View desiredView = onCreateView(parent);
        onBindView(desiredView);
        return desiredView;
    }
	
	@Override
	protected void onBindView(View view) {
		// If reflection fails these ids stay -1, findViewById returns null for them, and the
		// styling blocks are skipped.
		int titleResId	  = -1;
		int summaryResId  = -1;
		try {
			// Reads the platform's internal title and summary view ids, which the default
			// preference layout uses.
			Class<?> resource = Class.forName("com.android.internal.R$id");
		    Field idField = resource.getField("title");
		    titleResId = (Integer)idField.get(null);

		    idField = resource.getField("summary");
		    summaryResId = (Integer)idField.get(null);
		} catch (Exception e) {
		    e.printStackTrace();
		    summaryResId = -1;
		}

		{
			TextView title = (TextView)view.findViewById(titleResId);

			if(title != null)	{
				title.setText(getTitle());

				// Set Custom Title Text-color
				if(isEnabled()) {
					// Colours apply only when set; otherwise the theme's enabled or disabled
					// colour stays.
					if(mTitleTextColor != -1) title.setTextColor(mTitleTextColor);
				} else {
					if(mTitleTextColorDisabled != -1) title.setTextColor(mTitleTextColorDisabled);
				}
			}
		}

		{
			// Apply custom Summary Text-visibility (hide when empty) & Text-color
			TextView summary = (TextView)view.findViewById(summaryResId);

			if(summary != null)	{
				// An empty summary hides the view entirely, so the row collapses to the title
				// alone.
				if(!TextUtils.isEmpty(getSummary())) {
					if(summary.getVisibility() != View.VISIBLE) summary.setVisibility(View.VISIBLE);
					// Update Summary text
					summary.setText(getSummary());
				} else {
					if(summary.getVisibility() != View.GONE) summary.setVisibility(View.GONE);
				}

				// Set Custom Summary Text-color
				if(isEnabled()) {						
					if(mSummaryTextColor != -1) summary.setTextColor(mSummaryTextColor);
				} else {
					if(mSummaryTextColorDisabled != -1) summary.setTextColor(mSummaryTextColorDisabled);
				}
			}
		}

		// Disable whole View hierarchy (if enabled), rather than just root ViewGroup
		if(getShouldDisableView()) 	setEnabledStateOnViews(view, isEnabled());
	}

	@Override
	public boolean shouldDisableDependents() {
		// Dependents follow only this preference's enabled state; unlike the base class, empty
		// text does not disable them.
		return !this.isEnabled();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
	
		// When the result is positive, the base class has already stored the raw field text; the
		// trimmed copy replaces it below.
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			mEnteredText = getText().toString().trim();
			String errorMsg = validateString(mEnteredText);
			Log.d(LOG_TAG, "OnDialogClosed()");
			// Stores the trimmed text first so the summary updates; on error it is replaced by the
			// last good value on the next step.
			setText(mEnteredText);
			if(errorMsg != null) {
				CustomToast.makeCustText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
				setText(mLastGoodValue);
				// Reopening runs showDialog, which saves mLastGoodValue again; because the restore
				// above ran first, the saved value is the previous good one, not the rejected
				// text.
				openDialog(mEnteredText);
			}
		}
	}	


	@Override
	protected boolean shouldPersist() {
		// Nothing is written to shared preferences, so the owning screen must load and save values
		// itself.
		return false;
	}

	/**
	 * The flag is set before setText because setText reads it while building the summary.
	 */
	public void setPasswordText(String text, boolean showPasswords) {
		this.showPassword = showPasswords;
		setText(text);
	}
	
	public void setPreferenceValidatonMethod(EPreferenceValidationMethod method) {
		mPreferenceValidatonMethod = method; 	
	}
	
	@Override
	public void setText(String text) {
		
		super.setText(text);

		// Keys are compared with string resources, not literal constants.
		String key = getKey(); //not a I18N value

		// These four keys are always masked, whatever showPassword says.
		if (TextUtils.equals(key, LocalString.getStr(R.string.LdapPassword_PrefKey))
			||	TextUtils.equals(key, LocalString.getStr(R.string.ChairmanPin_PrefKey))
			|| 	TextUtils.equals(key, LocalString.getStr(R.string.IMAPSyncPassword_PrefKey))
			|| 	TextUtils.equals(key, LocalString.getStr(R.string.RemoteSyncPassword_PrefKey))) {					
			// The mask has a fixed length, so the summary never shows the secret's length.
			setSummary(TextUtils.isEmpty(text) ? 
					LocalString.getStr(R.string.tEmptyPreference) : 
					"********");
		}
		else if(TextUtils.equals(key, LocalString.getStr(R.string.Password_PrefKey))) {
			// Empty becomes the placeholder; otherwise the password is masked unless showPassword
			// is set.
			if (TextUtils.isEmpty(text))
			{
				text = LocalString.getStr(R.string.tEmptyPreference);
			}
			else if (!showPassword)
			{
				text = "********";
			}
			setSummary(text);
			
		} else if(TextUtils.equals(key, LocalString.getStr(R.string.DisplayName_PrefKey))) {
			setSummary(TextUtils.isEmpty(text) ? 
					LocalString.getStr(R.string.tEmptyDisplayNamePreference) : 
					text);
		} else if(TextUtils.equals(key, LocalString.getStr(R.string.UserName_PrefKey))) {
			setSummary(TextUtils.isEmpty(text) ? 
					LocalString.getStr(R.string.tEmptyUsernamePreference) : 
					text);
		} else {
			// The fallback reads its placeholder through the Context instead of LocalString.
			setSummary(TextUtils.isEmpty(text) ? 
					getContext().getString(R.string.tEmptyPreference) : 
					text);
		}
	}
	   
    @Override
    protected void showDialog(Bundle state)
    {
    	// Captured before the dialog opens, so it holds the value from before any editing.
    	mLastGoodValue = getText();
        super.showDialog(state);
        // Only on one device model at API level 8, and only after the dialog views exist, are the
        // paddings reduced.
        if (Utils.isHTCWildfire() && 8 == Utils.getApiLevel())
        {
            // shrink paddings so the text field fits on screen
            _makeMoreRoomForEditText();
        }
    }	
}
