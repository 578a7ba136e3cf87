/*
 * Turns events from the AirWatch UI controller into dialogs on the main activity: an indeterminate
 * progress dialog while the console is contacted, the authentication dialog once the type is known
 * or when credentials are rejected, and the error dialog for reported error codes. onStart stores
 * the activity and registers this object as an observer. onDestroy unregisters it and clears the
 * activity, and onPause dismisses the dialogs it keeps. Each result callback first dismisses the
 * progress dialog, then builds its next step through getMainActivity; each one catches and logs
 * that method's NullPointerException, so a missing activity only skips the step.
 */
package com.lanvino.voip.mdm;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiController;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiControllerObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.google.android.gms.R;

/**
 * A helper class to hold the state of AirWatch UI flow - mainly by using proper dialogs and showing proper feedback.
 */
public class AirWatchUiFlowHelper implements IAirWatchUiControllerObserver {
    private static final String LOG_TAG = AirWatchUiFlowHelper.class.getSimpleName();

    private ProgressDialog mProgressDialog;
    private AirWatchErrorDialog mAirWatchErrorDialog;
    private MainActivity mMainActivity;
    private IDialogUiCtrlActions mDialogController;
    private IAirWatchUiController mAirWatchUiController;
    private AirWatchAuthenticationDialog mAirWatchAuthenticationDialog;
    
    /**
     * Kept from the constructor so that attach and detach act on the same observable.
     */
    private final IObservable<IAirWatchUiControllerObserver> mAirWatchUiControllerObservable;

    public AirWatchUiFlowHelper(MainActivity activity, IUIController controller) {
        mMainActivity = activity;
        mDialogController = controller.getDialogUICBase().getUICtrlEvents();
        mAirWatchUiController = controller.getAirWatchUICBase().getUICtrlEvents();
        mAirWatchUiControllerObservable = controller.getAirWatchUICBase().getObservable();
    }
    
    private void attachObserver() {
        mAirWatchUiControllerObservable.attachObserver(this);
    }
    
    private void detachObserver() {
        mAirWatchUiControllerObservable.detachObserver(this);
    }
    
    /**
     * The null check is needed because onPause and the callbacks can run before the matching
     * dialog was ever created.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            mDialogController.dismiss(dialog);
        }
    }
    
    /**
     * Throws instead of returning null, so callers can treat a cleared activity, as after
     * onDestroy or setMainActivity(null), as one caught case.
     */
    public MainActivity getMainActivity() throws NullPointerException {
        if (mMainActivity == null) {
            throw new NullPointerException("Cannot use the AirWatch UI Flow Helper without a valid MainActivity! Investigate.");
        } else {
            return mMainActivity;
        }
    }
    
    public void onActivityResult(int requestCode, int resultCode) {
        mAirWatchUiController.checkActivityResult(requestCode, resultCode);
    }

    @Override
    public void onAuthenticateResult(boolean success, int authenticationType) {
        dismissDialog(mProgressDialog);
        
        // On success nothing is shown here. On failure the dialog is rebuilt with the same type
        // and the invalid-credentials message on top, so the user can try again.
        if (!success) {
            try {
                if (!getMainActivity().isFinishing()) {
                    final String errorMessage = getMainActivity().getResources().getString(R.string.tAirWatchInvalidCredentials);
                    mAirWatchAuthenticationDialog = new AirWatchAuthenticationDialog(getMainActivity(), mAirWatchUiController, authenticationType, errorMessage);
                    mDialogController.show(mAirWatchAuthenticationDialog);
                }
            } catch (NullPointerException e) {
                Log.d(LOG_TAG, e.getMessage(), e);
            }
        }
    }
    
    @Override
    public void onAuthenticationTypeRetrieved(int authenticationType, boolean validateSso) {
        Log.d(LOG_TAG, "onAuthenticationTypeRetrieved() called. Authentication type: " + authenticationType);
        
        dismissDialog(mProgressDialog);
        
        try {
            // With validateSso the controller validates SSO itself and no dialog appears here.
            // Otherwise the dialog is built before the finishing check, so the field refers to it
            // even when it is never shown.
            if (validateSso) {
                mAirWatchUiController.validateSsoAuthentication(getMainActivity(), authenticationType);
            } else {
                mAirWatchAuthenticationDialog = new AirWatchAuthenticationDialog(getMainActivity(), mAirWatchUiController, authenticationType);
                
                if (!getMainActivity().isFinishing()) {
                    mDialogController.show(mAirWatchAuthenticationDialog);
                }
            }
        } catch (NullPointerException npe) {
            Log.e(LOG_TAG, npe.getMessage(), npe);
        }
    }

    public void onDestroy() {
        detachObserver();
        setMainActivity(null);
    }

    @Override
    public void onDeviceNotRooted() {
        dismissDialog(mProgressDialog);
        
        try {
            // A non-rooted device moves the flow on to checking for an SSO session.
            mAirWatchUiController.validateSsoSession(getMainActivity());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onErrorMessage(int errorMessageCode, String errorMessage) {
        dismissDialog(mProgressDialog);
        
        try {
            // A null errorMessage is allowed, because the error dialog then picks a text for the
            // code.
            mAirWatchErrorDialog = new AirWatchErrorDialog(getMainActivity(), errorMessageCode, errorMessage);
            
            if (!getMainActivity().isFinishing()) {
                mDialogController.show(mAirWatchErrorDialog);
            }
        } catch (NullPointerException npe) {
            Log.e(LOG_TAG, npe.getMessage(), npe);
        }
    }

    /**
     * References are kept after dismissal, so a later call asks the controller to dismiss the same
     * dialogs again.
     */
    public void onPause() {
        dismissDialog(mProgressDialog);
        dismissDialog(mAirWatchAuthenticationDialog);
        dismissDialog(mAirWatchErrorDialog);
    }

    @Override
    public void onProgressDialogRequest(int requestCode) {
        try {
            // Each request replaces the stored progress dialog, so later callbacks and onPause
            // dismiss only the newest one.
            mProgressDialog = new ProgressDialog(getMainActivity());
            mProgressDialog.setIndeterminate(true);
            final String dialogText = getMainActivity().getResources().getString(R.string.tAirWatchContactingConsole);
            mProgressDialog.setMessage(dialogText);
            mProgressDialog.setCancelable(false);
            
            if (!getMainActivity().isFinishing()) {
                mDialogController.show(mProgressDialog);
            }
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * The activity is stored before registering, so callbacks that arrive right after attaching
     * already find it.
     */
    public void onStart(MainActivity activity) {
        setMainActivity(activity);
        attachObserver();
    }
    
    public void setMainActivity(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }
}
