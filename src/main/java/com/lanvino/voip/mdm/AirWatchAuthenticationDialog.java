/*
 * Builds a non-cancelable dialog with no title bar. It collects either a username and password
 * (type 1) or a single passcode (type 2) and passes them to the AirWatch UI controller when the
 * accept button is pressed; the deny button ends the activity and its service instead. The
 * three-argument constructor inflates the layout, wires both buttons to onClick and hides the
 * username field in passcode mode. The four-argument constructor runs it first, then shows the
 * error text above the fields and sets the content view again.
 */
package com.lanvino.voip.mdm;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiController;
import com.solmetro.gd.R;

/**
 * This class serves as a simple dialog implementation that asks the user for basic authentication information
 * (in most cases, his username and password) and passes it on to the AirWatch UI controller.
 */
public class AirWatchAuthenticationDialog extends Dialog implements View.OnClickListener {
    private static final String LOG_TAG = AirWatchAuthenticationDialog.class.getSimpleName();
    
    private MainActivity mMainActivity;
    private IAirWatchUiController mAirWatchUiController;
    
    private int mAuthenticationType;
    private EditText mPassword;
    private EditText mUsername;
    private final ViewGroup mLayout;
    
    public AirWatchAuthenticationDialog(MainActivity activity, 
            IAirWatchUiController controller, int authenticationType, String errorMessage) {
        // Delegating first is required, since mLayout is only inflated there and the error view is
        // looked up inside it.
        this(activity, controller, authenticationType);
        
        // Set error message on top
        TextView tvErrorMessage = ((TextView) mLayout.findViewById(R.id.airwatch_authentication_dialog_error_message));
        tvErrorMessage.setText(errorMessage);
        tvErrorMessage.setVisibility(View.VISIBLE);
        
        // Re-set content view
        setContentView(mLayout);
    }
    
    public AirWatchAuthenticationDialog(MainActivity activity, 
            IAirWatchUiController controller, int authenticationType) {
        super(activity, R.style.ThemeDialogCustom);
        // Back presses and outside touches cannot close it, so the user has to choose accept or
        // deny.
        setCancelable(false);
        
        mMainActivity = activity;
        mAuthenticationType = authenticationType;
        mAirWatchUiController = controller;
        
        // Initialize layout & layout items
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features have to be requested before setContentView, which is why both calls come
        // before the layout is set.
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        
        mLayout = (ViewGroup) View.inflate(mMainActivity, R.layout.airwatch_authentication_dialog, null);
        mUsername = (EditText) mLayout.findViewById(R.id.airwatch_authentication_dialog_username);
        mPassword = (EditText) mLayout.findViewById(R.id.airwatch_authentication_dialog_password);
        
        TextView header = (TextView) mLayout.findViewById(R.id.airwatch_authentication_dialog_header_text);
        header.setText(com.google.android.gms.R.string.tAirWatchLoginTitle);
        
        // Has to run after both EditText fields are looked up, because it changes their visibility
        // and hint.
        initAppropriateVersion();
        
        mLayout.findViewById(R.id.airwatch_authentication_dialog_button_accept).setOnClickListener(this);
        mLayout.findViewById(R.id.airwatch_authentication_dialog_button_deny).setOnClickListener(this);
        
        setContentView(mLayout);
    }

    /**
     * Type 2 sends only the password field's text, as the passcode. Type 1 sends the username and
     * password. Any other type is only logged, yet the dialog is still dismissed below.
     */
    private void authenticate() {
        switch(mAuthenticationType) {
        // Passcode authentication
        case 2:
            String passcode = mPassword.getText().toString();
            Log.d(LOG_TAG, "Passcode authentication triggered.");
            mAirWatchUiController.authenticate(mAuthenticationType, passcode);
            break;
        // Username and password authentication
        case 1:
            String username = mUsername.getText().toString();
            String password = mPassword.getText().toString();
            
            Log.d(LOG_TAG, "Username and password authentication triggered. Username: " + username);
            mAirWatchUiController.authenticate(mAuthenticationType, username, password);
            break;
        default:
            Log.e(LOG_TAG, "Wrong authentication type supplied");
            break;
        }
        
        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(this);
    }

    private void closeApplication() {
        mMainActivity.killActivityAndService();
    }

    /**
     * Show proper edit text fields, based on the type of authentication we want to use when contacting AirWatch UEM console.
     */
    private void initAppropriateVersion() {
        // For type 1 and for unknown types, both fields stay as the layout defines them.
        if (mAuthenticationType == 2) {
            mUsername.setVisibility(View.GONE);
            mPassword.setHint(com.google.android.gms.R.string.tPasscode);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than the two buttons fall through with no action.
        switch (v.getId()) {
        case R.id.airwatch_authentication_dialog_button_accept:
            authenticate();
            break;
        case R.id.airwatch_authentication_dialog_button_deny:
            closeApplication();
            break;
        }
    }
}
