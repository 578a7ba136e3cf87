package com.lanvino.voip.mdm;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.dialogs.AbstractBasicDialog;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.google.android.gms.R;

/**
 * 
 * Simple implementation of a base dialog to show the error messages
 * received from AirWatch integration source code.
 * 
 */
public class AirWatchErrorDialog extends AbstractBasicDialog {
    private static final String LOG_TAG = AirWatchErrorDialog.class.getSimpleName();
    
    private int mErrorMessageCode;
    private MainActivity mMainActivity;
    private IDialogUiCtrlActions mDialogUiController;

    /**
     * Construct Error dialog
     * @param context An instance of MainActivity
     * @param errorMessageCode Error message code representation
     * @param errorMessage Error message if applicable. Can be null, since it is handled.
     */
    public AirWatchErrorDialog(Context context, int errorMessageCode, String errorMessage) {
        super(context);
        
        // If the context is not a MainActivity, the constructor returns before any field, title,
        // button, message or content view is set.
        try {
            mMainActivity = (MainActivity) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "You must supply MainActivity as a context for this dialog.");
            return;
        }
        
        mErrorMessageCode = errorMessageCode;
        mDialogUiController = mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents();
        
        // Back press cannot close the dialog, so a button must be chosen.
        setCancelable(false);
        
        String errorDialogTitle = mMainActivity.getResources().getString(R.string.tAirWatchErrorTitle);
        
        getTitle().setText(errorDialogTitle);
        getTitle().setSingleLine(false);
        
        // The title, buttons and message view are set up before setContentView, so the laid-out
        // content already holds them.
        adaptButtonsToErrorMessage();
        adaptErrorMessageView(parseErrorMessage(errorMessage));
        
        setContentView(getLayout());
    }

    /**
     * Set up the dialog buttons according to the error code.
     */
    private void adaptButtonsToErrorMessage() {
        
        // 501, 502 and 506 get both buttons: the first restarts the flow, the second exits. 500,
        // 505 and 507 show only the second button, labelled OK. Other codes keep the base labels,
        // and their first button gets no listener here.
        switch (mErrorMessageCode) {
        // Buttons for restartable errors
        case 501:
        case 502:
        case 506:
            getFirstButton().setOnClickListener(this);
            getFirstButton().setText(getProperFirstButtonString(mErrorMessageCode));
            getSecondButton().setText(getContext().getResources().getString(R.string.tExitMenuItem));
            break;
        // Buttons for non-interactive non-restartable errors
        case 500:
        case 505:
        case 507:
            getSecondButton().setText(getContext().getResources().getString(R.string.tOk));
            getFirstButton().setVisibility(View.GONE);
            break;
        default:
            break;
        }
        
        // The second button is wired for every code, so every error dialog can close the app.
        getSecondButton().setOnClickListener(this);
    }
    
    /**
     * Add text (error message) to the error dialog's view
     * @param errorMessage Error message received (as a parameter) by the constructor
     */
    private void adaptErrorMessageView(CharSequence errorMessage) {
        TextView textview = new TextView(getContext());
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        textview.setLayoutParams(params);
        
        textview.setEllipsize(TextUtils.TruncateAt.END);
        textview.setGravity(Gravity.CENTER);
        textview.setText(errorMessage);
        textview.setTextColor(getContext().getResources().getColor(com.solmetro.gd.R.color.primaryDarkColor));
        
        getContent().addView(textview);
    }
    

    /**
     * Get the text of the first button for the given error code.
     * @param errorCode Error code received by the constructor
     * @return text for the first button
     */
    private String getProperFirstButtonString(int errorCode) {
        // Only 506 offers going on without SSO; every other code gets "try again".
        return (errorCode != 506 ? 
                getContext().getResources().getString(R.string.tTryAgain) : 
                getContext().getResources().getString(R.string.tAirWatchTryWithoutSso));
    }

    /**
     * Get descriptive error message for error - according to the initial error code received.
     * @param errorMessage Error message. Can be null, will be handled
     * @return errorMessage or a new error message if the errorMessage was null.
     */
    private String parseErrorMessage(String errorMessage) {
        // A non-null message is shown as given, even for an unknown code. 506 has no default text,
        // so a null message with 506 logs a warning and shows the unknown-error text.
        if (errorMessage == null) {
            switch (mErrorMessageCode) {
            case 500:
                errorMessage = mMainActivity.getResources().getString(R.string.tAirWatchErrorMessage);
                break;
            case 505:
                errorMessage = mMainActivity.getResources().getString(R.string.tAirWatchDeviceIsRootedError);
                break;
            case 507:
                errorMessage = mMainActivity.getResources().getString(R.string.tAirWatchBrokerAppNotEnrolled);
                break;
            case 501:
                errorMessage = mMainActivity.getResources().getString(R.string.tAirWatchAuthenticationRetrievalError);
                break;
            case 502:
                errorMessage = mMainActivity.getResources().getString(R.string.tAirWatchAuthenticationFailedError);
                break;
            default:
                Log.w(LOG_TAG, "Wrong error code sent to this constructor. Investigate! Error code: " + mErrorMessageCode);
                errorMessage = mMainActivity.getResources().getString(R.string.tUnknownError);
                break;
            }
        }
        
        return errorMessage;
    }
    
    @Override
    protected void onFirstButtonClick() {
        // The dialog is dismissed for every code. Only 501, 502 and 506 then query the
        // authentication type again.
        mDialogUiController.dismiss(this);
        
        switch (mErrorMessageCode) {
        case 501:
        case 502:
        case 506:
            mMainActivity.getUIController().getAirWatchUICBase().getUICtrlEvents().queryAuthenticationType(false);
            break;
        }
    }

    @Override
    protected void onSecondButtonClick() {
        mDialogUiController.dismiss(this);
        // Whatever its label ("Exit" or "OK"), the second button ends both the activity and the
        // service.
        mMainActivity.killActivityAndService();
    }
}
