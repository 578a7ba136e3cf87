/*
 * Extends the base dialer screen with two optional features, each switched by a setting: a hint
 * balloon pointed at the voicemail button, and an E911 address footer with an edit button. The
 * constructor attaches the screen as an observer of the E911 address controller and onDestroy
 * detaches it. onCreate, onStart and onAccountStatusChanged fill the footer from the controller's
 * formatted address, showing a loading prompt while it is empty, and onE911AddressUpdated replaces
 * the text when the controller reports a new address. The edit button opens a confirmation dialog
 * that leads to the 911 call management web page; that dialog is dismissed on stop and save, and
 * shown again on restore.
 */
package com.lanvino.voip.ui.rogers.phone.dialer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreenWrapper;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.solmetro.gd.R;

public class DialerScreenRogers extends DialerScreen implements IE911AddressManagementUICtrlObserver {
    private static final String LOG_TAG = DialerScreenRogers.class.getSimpleName();

    private DialerScreenWrapper mDialer = new DialerScreenWrapper(getScreenLayout());

    /**
     * Injected views: the overlay container wraps the balloon, and the footer views hold the E911
     * address text and its edit button.
     */
    @Inject(id = R.id.rlOverlayContainer_PhoneIdle, col = false)
    private RelativeLayout mOverlayBubbleContainer;
    @Inject(id = R.id.rlBalloon_PhoneIdle, col = false)
    private RelativeLayout mBubbleView;

    @Inject(id = R.id.phone_dialer_e911_edit, col = false)
    private ImageButton mE911EditBtn;
    @Inject(id = R.id.phone_dialer_e911_current_location, col = false)
    private TextView mE911AddressTv;
    @Inject(id = R.id.phone_dialer_e911_ll_footer, col = false)
    private LinearLayout mE911Layout;

    /**
     * Set only when the E911 feature setting is on, so every use below sits behind the same
     * setting check.
     */
    private IE911AddressManagementUICtrlActions mE911AddressManagementUICtrl;
    /**
     * Last dialog built by showE911EditDialog, kept so onStop and onSaveScreenState can dismiss it
     * while it is showing.
     */
    private AlertDialog mE911EditDialog;
    
    public DialerScreenRogers(MainActivity aActivity) {
        super(aActivity);

        // The controller reference and the observer registration exist only with this setting on;
        // onDestroy detaches under the same check.
        if (Controllers.get().settings.getBool(ESetting.FeatureRogersE911Address)) {
            mE911AddressManagementUICtrl = aActivity.getUIController().getE911AddressManagementUICBase().getUICtrlEvents();
            aActivity.getUIController().getE911AddressManagementUICBase().getObservable().attachObserver(this);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate() {
        super.onCreate();
        // Positioning needs real view sizes, so it waits for a global layout pass instead of
        // measuring here.
        if (Controllers.get().settings.getBool(ESetting.ShowBalloonOnIdlePhoneScreen)) {
            final ViewTreeObserver observer = getScreenLayout().getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Log.i(LOG_TAG, "entered in onGlobalLayout()");
                        // Removing the listener on its first call makes the positioning run once,
                        // not on every later layout pass.
                        getScreenLayout().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        if (getMainActivity() != null) {
                            // position the balloon so that its tip pike points at the voicemail button of the dialer
                            View voicemailBtn = getScreenLayout().findViewById(R.id.dialer_button_vm);

                            int[] coords = new int[]{0, 0};
                            voicemailBtn.getLocationInWindow(coords);
                            // Worked example: a button at window x 100 with width 60 has its
                            // center at 130; with a pike offset dimension of 20 the tip x becomes
                            // 110.
                            int voicemailBtnCenterXCoord = coords[0] + voicemailBtn.getWidth() / 2;
                            int voicemailBtnPikeXCoord = voicemailBtnCenterXCoord - (int) getMainActivity().getResources().getDimension(R.dimen.phoneIdle_BalloonBkgTipPikeHorizOffset);

                            Rect rect = new Rect();
                            getScreenLayout().getWindowVisibleDisplayFrame(rect);
                            // Window y of the button plus the tip dimension, minus the top of the
                            // visible display frame; for example 900 + 10 - 50 gives 860.
                            int voicemailBtnPikeYCoord = coords[1] +
                                    (int) getMainActivity().getResources().getDimension(R.dimen.phoneIdle_BalloonTipPikeBelowBtnUpperEdge) -
                                    rect.top;
                            View balloonView = getScreenLayout().findViewById(R.id.rlBalloon_PhoneIdle);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) balloonView.getLayoutParams();

                            // The sum of left and right margins is captured before leftMargin
                            // changes, and rightMargin then takes the remainder so that sum stays
                            // the same.
                            int marginsSum = layoutParams.leftMargin + layoutParams.rightMargin;
                            int balloonHorizOffset = voicemailBtnPikeXCoord;
                            // Subtracting the balloon height places its bottom edge at the tip y;
                            // with tip y 860 and height 200 the top margin is 660.
                            int balloonVertOffset = voicemailBtnPikeYCoord - balloonView.getHeight();

                            Log.i(LOG_TAG, "baloonHorizOffset=" + balloonHorizOffset + " balloonVertOffset=" + balloonVertOffset);
                            layoutParams.leftMargin = balloonHorizOffset;
                            layoutParams.rightMargin = marginsSum - layoutParams.leftMargin;
                            layoutParams.topMargin = balloonVertOffset;
                            balloonView.setLayoutParams(layoutParams);
                        }
                    }
                });
            }
        }

        if (Controllers.get().settings.getBool(ESetting.ShowBalloonOnIdlePhoneScreen)) {
            // Tapping the balloon clears this setting in onClick, so after that the overlay stays
            // hidden and no positioning listener is added.
            mOverlayBubbleContainer.setVisibility(View.VISIBLE);
        }
        if (Controllers.get().settings.getBool(ESetting.FeatureRogersE911Address)) {
            mE911Layout = (LinearLayout) getScreenLayout().findViewById(R.id.phone_dialer_e911_ll_footer);
            mE911AddressTv = (TextView) getScreenLayout().findViewById(R.id.phone_dialer_e911_current_location);
            mE911Layout.setVisibility(View.VISIBLE);
            // An empty formatted address means none has been received yet, so the loading prompt
            // is shown until onE911AddressUpdated sets the text.
            String CivicAddress = mE911AddressManagementUICtrl.getFormattedE911Address();
            if (CivicAddress.equals("")) {
                mE911AddressTv.setText(com.google.android.gms.R.string.tDialerE911LoadingPrompt);
            } else {
                mE911AddressTv.setText(CivicAddress);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        // Matches the observer attach in the constructor, which runs under the same setting.
        if (Controllers.get().settings.getBool(ESetting.FeatureRogersE911Address)) {
            getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().detachObserver(this);
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.dialer_screen_p_rogers;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Controllers.get().settings.getBool(ESetting.FeatureRogersE911Address)) {
            // Unlike onCreate, an empty address here also asks the controller for one, but only
            // when an active SIP account exists; the prompt is shown either way.
            String CivicAddress = mE911AddressManagementUICtrl.getFormattedE911Address();
            if (CivicAddress.equals("")) {
                if (isThereAnyRegisteredSipAccount()) {
                    mE911AddressManagementUICtrl.requestE911Address();
                }
                mE911AddressTv.setText(com.google.android.gms.R.string.tDialerE911LoadingPrompt);
            } else {
                mE911AddressTv.setText(CivicAddress);
            }
        }
    }
        
    @Override
    protected void onStop() {
        super.onStop();
        // A dialog still open when the screen stops is dismissed through the dialog controller,
        // which also shows it.
        if (mE911EditDialog != null && mE911EditDialog.isShowing()) {
            getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mE911EditDialog);
        }
    }

    /**
     * True when the count of active SIP accounts is above zero; zero active accounts gives false.
     */
    private boolean isThereAnyRegisteredSipAccount() {
        return Controllers.get().accounts.getNumberActiveAccounts(EAccountType.Sip) > 0;
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
    }

    /**
     * After the base class handles the connection change the screen is refreshed.
     */
    @Override
    public void onDataConnectionStatusChanged (INetworkCtrlObserver.EConnType aConnType) {
        super.onDataConnectionStatusChanged(aConnType);
        onRefresh();
    }

    /**
     * Base handling and a refresh come first, then the E911 footer and call management updates,
     * each gated by its own setting.
     */
    @Override
    public void onAccountStatusChanged(Account aAccount) {
        super.onAccountStatusChanged(aAccount);
        onRefresh();
        if (Controllers.get().settings.getBool(ESetting.FeatureRogersE911Address)) {
            // An account event for a disabled or unregistered account replaces the footer with
            // "not available" only when no other SIP account is still active.
            if ((!aAccount.isEnabled() || !aAccount.isRegistered()) && !isThereAnyRegisteredSipAccount()) {
                mE911AddressTv.setText(com.google.android.gms.R.string.tDialerE911NotAvailable);
            }
            // For an enabled, registered account a new address is requested and the footer shows
            // whatever address the controller holds now, or the loading prompt if it holds none.
            if (aAccount.isEnabled() && aAccount.isRegistered()) {
                mE911AddressManagementUICtrl.requestE911Address();
                String CivicAddress = mE911AddressManagementUICtrl.getFormattedE911Address();
                if (CivicAddress.equals("")) {
                    mE911AddressTv.setText(com.google.android.gms.R.string.tDialerE911LoadingPrompt);
                } else {
                    mE911AddressTv.setText(CivicAddress);
                }
            }
        }
        // A registered and enabled account also triggers a request for the active call management
        // rule.
        if (Controllers.get().settings.getBool(ESetting.FeatureRogersCallManagement)) {
            if (aAccount.isEnabled() && aAccount.isRegistered()) {
            	getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents().requestActiveRule();
            }
        }
    }

    /**
     * Observer callback from the E911 controller; the text is replaced only when the footer text
     * view is not null.
     */
    @Override
    public void onE911AddressUpdated() {
        if (mE911AddressTv != null) {
            mE911AddressTv.setText(mE911AddressManagementUICtrl.getFormattedE911Address());
        }
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
        super.onSaveScreenState(aState);
        // The open state is stored before the dialog is dismissed, so onRestoreScreenState can
        // show a fresh dialog.
        if (mE911EditDialog != null && mE911EditDialog.isShowing()) {
            aState.setData("isE911DialogShown", true);
            getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mE911EditDialog);
        }
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aScreenState) {
        super.onRestoreScreenState(aScreenState);
        // The null check on the stored value comes before the cast, since unboxing a missing
        // Boolean would throw.
        if (aScreenState != null && aScreenState.getData("isE911DialogShown") != null) {
            boolean isDialogShown = (Boolean) aScreenState.getData("isE911DialogShown");
            if (isDialogShown) {
                showE911EditDialog();
            }
        }
    }

    @Override
    protected void assignClickListeners() {
        super.assignClickListeners();

        // Both views route taps to this screen's onClick, with their tags cleared and click sounds
        // turned off.
        mBubbleView.setOnClickListener(this);
        mBubbleView.setTag(null);
        mBubbleView.setSoundEffectsEnabled(false);

        mE911EditBtn.setOnClickListener(this);
        mE911EditBtn.setTag(null);
        mE911EditBtn.setSoundEffectsEnabled(false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View aView) {
        // The base dialer click handling runs first; the branches below only handle the edit
        // button and the balloon.
        super.onClick(aView);
        if (aView.getId() == mE911EditBtn.getId()) {
            Log.d(LOG_TAG, "onItemClick() e911 edit button");
            showE911EditDialog();
        } else if (aView.getId() == mBubbleView.getId()) {
            // Hides the overlay now and saves the setting as false, so later onCreate calls
            // neither show nor position the balloon.
            mOverlayBubbleContainer.setVisibility(View.GONE);
            Controllers.get().settings.set(ESetting.ShowBalloonOnIdlePhoneScreen, false);
        }
    }

    private void showE911EditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());

        // The dialog is not cancelable, so only its Yes or No button closes it.
        builder.setTitle(LocalString.getStr(com.google.android.gms.R.string.tDailerE911FooterTitle))
                .setMessage(LocalString.getStr(com.google.android.gms.R.string.tDialerE911AreYouSure))
                .setCancelable(false)
                .setPositiveButton(LocalString.getStr(com.google.android.gms.R.string.tYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes switches to the More tab, makes the "call_management_911" item the
                        // current call management item and opens it in the web view.
                        getMainActivity().setSelectedTab(ENavigation.More);
                        ICallManagementUICtrlActions callMgmtUICtrl = getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents();
                        CallManagementItem callMgmtItem = callMgmtUICtrl.getItem("call_management_911");
                        callMgmtUICtrl.setCallManagementItem(callMgmtItem);
                        getMainActivity().getUIController().getWebViewUICBase().getUICtrlEvents().showWebView(getMainActivity(), callMgmtItem);
                    }
                })
                .setNegativeButton(LocalString.getStr(com.google.android.gms.R.string.tNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Stored before showing so onStop and onSaveScreenState can find it and dismiss it.
        mE911EditDialog = builder.create();
        getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mE911EditDialog);
        Log.d(LOG_TAG, "e911 modal dialog is displayed");
    }
}
