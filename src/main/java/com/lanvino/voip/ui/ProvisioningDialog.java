/*
 * Runs the provisioning login screen: it builds one full-screen login dialog, collects
 * credentials, and reacts to login results reported by the provisioning controller. The
 * constructor resolves the settings and provisioning controllers and the GUI keys by name, builds
 * the dialog, and then registers this object as a provisioning observer. getLoginDialog refills
 * the fields and per-key visibility from settings each time it is called, and getProgressDialog
 * builds a new wait dialog. A login click swaps the login dialog for the progress dialog and calls
 * logIn. The observer callbacks then remove the progress dialog and either reveal the tab host or
 * show the login dialog again, with the error held in mLoginError. A touch listener times each
 * press, so a hold of at least loginButtonLongPressPeriod makes the next click upload the log
 * instead of logging in.
 */
package com.lanvino.voip.ui;
import com.lanvino.voip.controller.service.BriaVoipService;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.util.BriaSendLog;

import java.util.Collection;
import java.util.List;

/**
 * Acts as the provisioning observer, and it also owns the login and progress dialogs that the host
 * activity shows by id.
 */
public class ProvisioningDialog implements IProvisioningUiCtrlObserver {
    private final static String LOG_TAG = "ProvisioningDialog";
    private ProgressDialog mProgressDialog;
    private Dialog mLoginDialog;
    private MainAct mMainAct;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IGuiKey mServerUrlGuiKey;
    private IGuiKey mForgotUsernameGuiKey;
    private IGuiKey mForgotPasswordGuiKey;
    private IGuiKey mProvisioningRememberMeGuiKey;
    private IGuiKey mSkipButtonGuiKey;
    private IGuiKey mRegisterAcctGuiKey;
    /**
     * Error text that getLoginDialog shows on its next call. Each login click clears it, a
     * validation failure sets it, and onProvisioningError sets it from the server's message.
     */
    String mLoginError = "";
    private CheckBox mViewRememberMeCheck;
    private EditText mViewUsername;
    private EditText mViewPassword;
    private EditText mViewProvisioningUrl;
    private TextView mViewError;
    private Button mBtnLogin;
    private View mLoginBtnDivider;
    private View mLoginBtnSeparator;
    private View mFlSkipButtonWrapper;
    private Button mBtnSkip;
    private TextView mForgotTv;
    private TextView mForgotUsernameTv;
    private TextView mForgotSlashTv;
    private TextView mForgotPasswordTv;
    private TextView mVersionBuild;
    private LinearLayout mRegisterAccount;
    private TextView mRegisterAcctLink;
    private IProvisioningUiCtrlActions mProvUiCtrl;
    /**
     * Holds the Utils.getTimer value taken on ACTION_DOWN. Zero means no press is being timed.
     */
    private double loginButtonTouchDownTime = 0;
    /**
     * Set by the touch listener when a press lasts long enough. The next click reads it and resets
     * it to false.
     */
    private boolean loginButtonLongPress = false;
	/**
	 * Press length threshold, in the same units Utils.getTimer returns. It is compared against the
	 * difference of two timer readings.
	 */
	private static final double loginButtonLongPressPeriod = 5.0;

    /**
     * GUI keys are looked up once here, so a changed key map is only seen by a new instance. The
     * views are built before the observer is attached, so getLoginDialog and the callbacks always
     * find populated fields.
     */
    public ProvisioningDialog(final MainAct mainAct) {
        mMainAct = mainAct;
        mSettingsUiCtrl = mainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
        mProvUiCtrl = mainAct.getUIController().getProvisioningUICBase().getUICtrlEvents();
        mServerUrlGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvServerUrl");
        mSkipButtonGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvSkipButton");
        mForgotUsernameGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotUsername");
        mForgotPasswordGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotPassword");
        mProvisioningRememberMeGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRememberMe");
        mRegisterAcctGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRegisterAcct");

        createLoginDialog();

        // Registration comes last. A callback arriving earlier would have found mLoginDialog and
        // its views unset.
        mMainAct.getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
    }

    /**
     * Removes both dialogs, then detaches the observer. Because mMainAct becomes null, this
     * instance must not be used after destroy.
     */
    public void destroy() {
        mMainAct.removeDialog2(R.id.dlgProvisionLogin);
        mMainAct.removeDialog2(R.id.dlgProvisionProgress);
        mMainAct.getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
        mMainAct = null;
    }

    /**
     * Builds the dialog once and wires every listener. Settings URLs are captured here, while
     * visibility and field values are applied later in getLoginDialog.
     */
    private void createLoginDialog() {
        mLoginDialog = new Dialog(mMainAct, R.style.ThemeBorderLessDialog) {
            @Override
            public boolean onSearchRequested() {
                // Returning false keeps the search key from opening search over the login screen.
                return false;
            }

            @Override
            public boolean onCreateOptionsMenu(Menu menu) {
                super.onCreateOptionsMenu(menu);
                // Clearing first leaves Exit as the only item, whatever the base class added.
                menu.clear();
                menu.add( 0, R.id.miExit, 0, LocalString.getStr( R.string.tExitMenuItem ) ).setIcon( R.drawable.menu_close_clear_cancel );
                menu.findItem( R.id.miExit ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick( MenuItem item ) {
                        ExitApp();
                        return false;
                    }
                } );
                return true;
            }
            
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean handled = false;
                // A repeat count of 0 makes a held back key act only once. Back exits the whole
                // service, because the dialog is not cancelable and there is nothing behind it to
                // return to.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
                    boolean rememberMe = mViewRememberMeCheck.isChecked();
                    // With Remember me checked, the typed username and password are saved in one
                    // transaction before exit. Unchecked leaves the stored values as they were.
                    if(rememberMe){
                        CharSequence username  = mViewUsername.getText();
                        CharSequence password  = mViewPassword.getText();
                        SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsUiCtrl.startUpdateTransaction();
                        transaction.set(ESetting.ProvisioningUsername, username.toString());
                        transaction.set(ESetting.ProvisioningPassword, password.toString());
                        transaction.commitUpdates(); 
                    }
                    ExitApp();
                    handled = true;
                }else{
                    handled = super.onKeyDown(keyCode, event);
                }
                return handled;
            }

            private void ExitApp() {
                Log.e(LOG_TAG, "Exiting");
                BriaVoipService.Instance().killService();
            }
        };
        // Inflate the screen and set it's minimum dimensions.
        final View layout = View.inflate( mMainAct, R.layout.provisioning_login, null);
        // The minimum size equals the screen's pixel size, so the borderless layout covers the
        // whole display.
        final int screenHeight = mMainAct.getResources().getDisplayMetrics().heightPixels; 
        final int screenWidth = mMainAct.getResources().getDisplayMetrics().widthPixels;
        layout.setMinimumHeight( screenHeight );
        layout.setMinimumWidth( screenWidth );

        mLoginDialog.setContentView( layout );
        // Not cancelable, so back and outside touches don't dismiss it by default. Back is handled
        // in onKeyDown above.
        mLoginDialog.setCancelable( false );
        mViewRememberMeCheck = (CheckBox) mLoginDialog.findViewById( R.id.provisioning_login_remember_me );
        mViewUsername = (EditText) mLoginDialog.findViewById( R.id.provisioning_login_username );
        mViewPassword = (EditText) mLoginDialog.findViewById( R.id.provisioning_login_password );
        mViewProvisioningUrl = (EditText) mLoginDialog.findViewById( R.id.provisioning_login_url );
        mViewError = (TextView) mLoginDialog.findViewById( R.id.provisioning_login_error );
        mLoginBtnDivider = mLoginDialog.findViewById( R.id.provisioning_login_btn_divider );
        mBtnLogin = (Button) mLoginDialog.findViewById( R.id.provisioning_login_login_btn );
        mBtnLogin.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Log.d(LOG_TAG, "Login onClick");
                // Clears the old error first, so a successful path never shows a stale message the
                // next time the dialog appears.
                mLoginError = "";
                // With provisioning-once enabled, any click, including a long press or a failed
                // validation, turns off FeatureProvisioning for later launches.
                if(mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioningOnce)){
                    mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().set(ESetting.FeatureProvisioning, false);
                }

                // The touch listener has already reset this on ACTION_UP. Zeroing it again ensures
                // no press stays timed after a click.
                loginButtonTouchDownTime = 0;
                // A long press is consumed here. It uploads the log and skips validation and login
                // altogether.
                if (loginButtonLongPress) {
                	loginButtonLongPress = false;
                	// A long press on the login button uploads the log file instead of logging in.
                	
                	IUIController uic = mMainAct.getUIController();
                	INotificationsUiController stb = uic.getStatusBarUICBase().getUICtrlEvents();
    				BriaSendLog bsl = new BriaSendLog(mMainAct, uic, stb, true);
    				bsl.uploadFile();           	
                	
                } else {	
	                CharSequence username  = mViewUsername.getText();
	                CharSequence password  = mViewPassword.getText();
	                CharSequence provisioningUrl  = mViewProvisioningUrl.getText();
	                boolean rememberMe = mViewRememberMeCheck.isChecked();
	                // rememberMe is forced to true in two cases: when the checkbox is hidden and
	                // auto-login is on, or whenever provisioning-once is on. For example, with the
	                // box hidden and unchecked and auto-login true, it becomes true.
	                EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility( mProvisioningRememberMeGuiKey);
	                if((guiVis != null)  && (guiVis == EGuiVisibility.Hidden)){
	                    if(mSettingsUiCtrl.getBool(ESetting.ProvisioningAutoLogin)){
	                        rememberMe = true;
	                    }     
	                }
	                if(mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce)){
	                    rememberMe = true;                  
	                }
	                Log.d(LOG_TAG, "ProvisioningUrl "+provisioningUrl);    
	                Log.d(LOG_TAG, "RememberMe "+rememberMe);   
	                
	                // Only the username and password are checked. An empty username shows the name
	                // error even if the password is also empty, and the URL may be empty.
	                if ( username.length()  > 0) {
	                    if(password.length() > 0){
	                        // The login dialog is removed and the progress dialog shown before
	                        // logIn, so the result callbacks have a progress dialog to remove.
	                        mMainAct.removeDialog2( R.id.dlgProvisionLogin );
	                        mMainAct.showDialog( R.id.dlgProvisionProgress );
	                        
	                        mProvUiCtrl.logIn(username.toString(), password.toString(), provisioningUrl.toString(), rememberMe);
	        
	                        if (mSettingsUiCtrl.getBool(ESetting.FeatureSimplifiedClientLog)) {
	                            // The domain is whatever follows the first '@'. "user@host" splits
	                            // into ["user", "host"] and gives "host", "a@b@c" gives "b", and a
	                            // name without '@' gives an empty domain.
	                            String[] usernameArr= username.toString().split("@");
	                            mSettingsUiCtrl.set(ESetting.LogCustomerUser, username.toString());
	                            String s = usernameArr.length >= 2 ? usernameArr[1] : "";
	                            mSettingsUiCtrl.set(ESetting.LogCustomerDomain, s);
	
	                            SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsUiCtrl.startUpdateTransaction();
	                            transaction.set(ESetting.LogCustomerUser, username.toString());
	                            transaction.set(ESetting.LogCustomerDomain, s);
	                            transaction.commitUpdates();
	                        }
	        
	                    }else{
	                        mLoginError = LocalString.getStr(R.string.tPleaseEnterYourPass);
	                        mViewError.setVisibility( View.VISIBLE );
	                        mViewError.setText( mLoginError );
	                    }        
	                }else{
	                    mLoginError = LocalString.getStr(R.string.tPleaseEnterYourName);
	                    mViewError.setVisibility( View.VISIBLE );
	                    mViewError.setText( mLoginError );
	                }
                }
            }
        });
        // On ACTION_DOWN it records the time. On MOVE or UP it measures the elapsed time; reaching
        // the period sets the long-press flag and stops timing, so each press is detected at most
        // once. Example with a period of 5: down at 10 and up at 16 gives 6, which flags a long
        // press, while up at 13 gives 3, which just clears the timer.
        mBtnLogin.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View v, android.view.MotionEvent ev) {
					boolean isLongPress = false;
					int action = ev.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						loginButtonTouchDownTime = Utils.getTimer();
					} else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
						
						// A zero start means timing already ended. A MOVE that detected the long
						// press leaves the later UP with nothing to do, and the flag stays set for
						// the click.
						if (loginButtonTouchDownTime > 0) {
							double loginButtonPressTime = Utils.getTimer() - loginButtonTouchDownTime;
							if (loginButtonPressTime >= loginButtonLongPressPeriod) {
								isLongPress = true;
							} else {
								isLongPress = false;
							}
							if (isLongPress || action == MotionEvent.ACTION_UP) {
								loginButtonTouchDownTime = 0;
							}
						}
					}
					if (isLongPress) {
						loginButtonLongPress = true;
						Log.d(LOG_TAG, "Login onTouch - long press gesture detected");
					}
					
					// Returning false lets the button process the event normally, so the click
					// listener still fires after ACTION_UP.
					return false;
				};
        	});
        
        mLoginBtnSeparator = mLoginDialog.findViewById( R.id.provisioning_login_btn_separator );

        mFlSkipButtonWrapper = mLoginDialog.findViewById( R.id.flLoginBtnWrapper_provisDlg );

        mBtnSkip = (Button) mLoginDialog.findViewById( R.id.provisioning_login_skip_btn);
        mBtnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "Skip onClick");
                // Skip closes the login dialog without logging in and restores the tab host that
                // getLoginDialog hid.
                mMainAct.removeDialog2( R.id.dlgProvisionLogin );
                mMainAct.getTabHost().setVisibility(View.VISIBLE);
            }
        });
        mForgotTv = (TextView) mLoginDialog.findViewById( R.id.tForgot);
        // The trailing space separates "Forgot" from the link text that follows it.
        mForgotTv.setText( mForgotTv.getText() + " ");

        mForgotSlashTv = (TextView) mLoginDialog.findViewById( R.id.tForgotSlash );

        mForgotUsernameTv = (TextView) mLoginDialog.findViewById( R.id.tForgotUsername );
        // An empty-href anchor only styles the label as a link. The click is handled by the
        // listener below.
        mForgotUsernameTv.setText( Html.fromHtml("<a href=\"\">" + mMainAct.getString(R.string.tProvUsername) + "</a>") );
        // The URL is read and trimmed once, when the dialog is built. If it is empty, the click
        // does nothing, and a later settings change is not seen by this dialog.
        String usernameUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsernameUrl).trim();
        mForgotUsernameTv.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick( View v ) {
                if(!usernameUrl.equals("")){
                    Uri uri = Uri.parse( usernameUrl );
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mMainAct.startActivity(intent);
                }
            }
        } );
        
        mForgotPasswordTv = (TextView) mLoginDialog.findViewById( R.id.tForgotPassword );
        mForgotPasswordTv.setText( Html.fromHtml("<a href=\"\">" + mMainAct.getString(R.string.tProvPassword) + "</a>") );
        // Same pattern as the username link: the trimmed URL is captured at build time, and an
        // empty value makes the click a no-op.
        String passwordUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningPasswordUrl).trim();
        mForgotPasswordTv.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick( View v ) {
                if(!passwordUrl.equals("")){
                    Uri uri = Uri.parse( passwordUrl );
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mMainAct.startActivity(intent);
                }
            }
        } );
        
        mRegisterAccount = (LinearLayout)mLoginDialog.findViewById(R.id.provisioning_login_ll_register);
        mRegisterAcctLink = (TextView)mLoginDialog.findViewById(R.id.provisioning_login_register_link);
        mRegisterAcctLink.setText( Html.fromHtml("<a href=\"\">" + mMainAct.getString(R.string.tProvRegisterNow) + "</a>") );
        // The registration URL is captured once, as above, and opened in a browser only when it is
        // non-empty.
        String registerUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningRegisterUrl).trim();
        mRegisterAcctLink.setOnClickListener( new View.OnClickListener() {         
            @Override
            public void onClick( View v ) {
                if(registerUrl != null && !registerUrl.equals("")){
                    Uri uri = Uri.parse( registerUrl );
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mMainAct.startActivity(intent);
                }
            }
        } );
        
        mVersionBuild = (TextView) mLoginDialog.findViewById(R.id.version_build_id);
        // Shows the version and revision from Utils, separated by the localized labels, centered
        // under the form.
        mVersionBuild.setText(mMainAct.getString( R.string.tVersion ) + " "+Utils.getVersion() + " "+
                mMainAct.getString( R.string.tBuild ) + " "+Utils.getRevision());
        mVersionBuild.setGravity(Gravity.CENTER_HORIZONTAL);
        _applyColors();
    }
    
    /**
     * Tints the three edit-field backgrounds and the divider with the primary colour. SRC_ATOP
     * keeps each drawable's shape and paints colour only over its opaque pixels. The buttons
     * instead get the themed btn_bkg drawable from ColorHelper.
     */
    private void _applyColors() {
        final int primaryColor = ColorHelper.getPrimaryColor();
        mViewUsername.getBackground().setColorFilter( primaryColor, PorterDuff.Mode.SRC_ATOP );
        mViewPassword.getBackground().setColorFilter( primaryColor, PorterDuff.Mode.SRC_ATOP );
        mViewProvisioningUrl.getBackground().setColorFilter( primaryColor, PorterDuff.Mode.SRC_ATOP );
        
        final Drawable dr1 = ColorHelper.getDrawable( R.drawable.btn_bkg );
        mBtnLogin.setBackgroundDrawable( dr1 );  
        
        final Drawable dr2 = ColorHelper.getDrawable( R.drawable.btn_bkg );
        mBtnSkip.setBackgroundDrawable( dr2 ); 
         
        mLoginBtnDivider.getBackground().setColorFilter( primaryColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Refreshes the dialog from settings on each call. Username and password are filled only when
     * the remember-password setting is true, and the URL is always loaded. A null visibility for a
     * key leaves that view as it was.
     */
    public Dialog getLoginDialog() {
        String savedUsername = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
        String savedPassword = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
        String savedProvisioningUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrl);
        Boolean savedRememberMe = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);
        
        if(savedRememberMe){
            mViewRememberMeCheck.setChecked( true );        
            mViewUsername.setText( savedUsername );
        }else{
            mViewRememberMeCheck.setChecked( false );        
            mViewUsername.setText("");
        }
        
        if(savedRememberMe){
            mViewPassword.setText( savedPassword );
        }else{
            mViewPassword.setText("");
        }
       
        if(savedProvisioningUrl.length() > 0){
            mViewProvisioningUrl.setText(savedProvisioningUrl);
        }else{
            mViewProvisioningUrl.setText("");
        }

        EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility( mServerUrlGuiKey );
        // The field is reset to visible and enabled first, so a key changed from Hidden or
        // Readonly back to another value takes effect. Hidden removes the field, and Readonly
        // shows it disabled.
        if( guiVis != null ){
            mViewProvisioningUrl.setVisibility( View.VISIBLE );
            mViewProvisioningUrl.setEnabled( true );
            if( guiVis == EGuiVisibility.Hidden )
                mViewProvisioningUrl.setVisibility( View.GONE );
            else if( guiVis == EGuiVisibility.Readonly )
                mViewProvisioningUrl.setEnabled( false );
        }
        if ( mLoginError.length() >0 ) {
            mViewError.setVisibility( View.VISIBLE );
            mViewError.setText( mLoginError );
        } else  {
            mViewError.setVisibility( View.GONE);
        }
        
        // The skip group (separator, wrapper, divider) is hidden by default and shown only when
        // its key is exactly Enabled.
        mLoginBtnSeparator.setVisibility(View.GONE);
        mFlSkipButtonWrapper.setVisibility( View.GONE );
        mLoginBtnDivider.setVisibility( View.GONE );
        
        guiVis = mSettingsUiCtrl.getGuiVisibility( mSkipButtonGuiKey);
        if(guiVis != null){
            if(guiVis == EGuiVisibility.Enabled){
                mFlSkipButtonWrapper.setVisibility(View.VISIBLE);
                mLoginBtnSeparator.setVisibility(View.VISIBLE);
                mLoginBtnDivider.setVisibility( View.VISIBLE );
            }
        }
        
        guiVis = mSettingsUiCtrl.getGuiVisibility(  mForgotUsernameGuiKey);
        EGuiVisibility guiVis1 = mSettingsUiCtrl.getGuiVisibility( mForgotPasswordGuiKey);
        // Covers the four Enabled/Hidden pairs for the two forgot links. The slash shows only when
        // both are enabled. Any other pair, such as one Readonly, leaves the previous visibility
        // untouched.
        if(guiVis != null && guiVis1 != null){
            if(guiVis == EGuiVisibility.Enabled && guiVis1 == EGuiVisibility.Enabled){
                mForgotTv.setVisibility(View.VISIBLE);
                mForgotUsernameTv.setVisibility(View.VISIBLE);
                mForgotSlashTv.setVisibility(View.VISIBLE);
                mForgotPasswordTv.setVisibility(View.VISIBLE);
            }else if(guiVis == EGuiVisibility.Enabled && guiVis1 == EGuiVisibility.Hidden){
                mForgotTv.setVisibility(View.VISIBLE);
                mForgotUsernameTv.setVisibility(View.VISIBLE);
                mForgotSlashTv.setVisibility(View.GONE);
                mForgotPasswordTv.setVisibility(View.GONE);
            }else if(guiVis == EGuiVisibility.Hidden && guiVis1== EGuiVisibility.Enabled){
                mForgotTv.setVisibility(View.VISIBLE);
                mForgotUsernameTv.setVisibility(View.GONE);
                mForgotSlashTv.setVisibility(View.GONE);
                mForgotPasswordTv.setVisibility(View.VISIBLE);
            }else if(guiVis == EGuiVisibility.Hidden && guiVis1== EGuiVisibility.Hidden){
                mForgotTv.setVisibility(View.GONE);
                mForgotUsernameTv.setVisibility(View.GONE);
                mForgotSlashTv.setVisibility(View.GONE);
                mForgotPasswordTv.setVisibility(View.GONE);
            }
        }
        
        guiVis = mSettingsUiCtrl.getGuiVisibility( mProvisioningRememberMeGuiKey);
        if(guiVis != null){
            if(guiVis == EGuiVisibility.Enabled){
                mViewRememberMeCheck.setVisibility(View.VISIBLE);
            }else if(guiVis == EGuiVisibility.Hidden){
                mViewRememberMeCheck.setVisibility(View.GONE);
            }
        }
        
        // Here only Hidden hides the registration row. Every other non-null value, including
        // Readonly, shows it.
        guiVis=mSettingsUiCtrl.getGuiVisibility(mRegisterAcctGuiKey);
        if(guiVis!=null){
            if(guiVis==EGuiVisibility.Hidden){
                mRegisterAccount.setVisibility(View.GONE);
            }else{
                mRegisterAccount.setVisibility(View.VISIBLE);
            }
        }
        // The tabs stay invisible while the login dialog is up. They return on skip, on a
        // successful login, or on the skip re-login failure path.
        mMainAct.getTabHost().setVisibility(View.INVISIBLE);       
        return mLoginDialog;
    }
    
    /**
     * Builds a new indeterminate, non-cancelable dialog on each call. It closes only when a
     * provisioning callback removes it by id.
     */
    public Dialog getProgressDialog() {
        mProgressDialog = new ProgressDialog( mMainAct );
        mProgressDialog.setMessage( LocalString.getStr( R.string.tWaitingOnServerResponse ) );
        mProgressDialog.setIndeterminate( true );
        mProgressDialog.setCancelable( false );
        return mProgressDialog;
    }
    
    private void removeProgressDialog2() { mMainAct.removeDialog2( R.id.dlgProvisionProgress ); }
    
    /**
     * LoggedIn optionally shows the emergency pop-up, closes the progress dialog, reveals the tabs
     * and prunes IM sessions. LoggedOut shows the login dialog again, and other states are
     * ignored.
     */
    @Override
    public void onProvisioningLoginStateChanged( EProvisioningLoginState loginState ) {
        if (loginState == EProvisioningLoginState.LoggedIn) {
            if(mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureEmergencyPopUp)){
                mMainAct.showEmergencyPopUp();
            }
            removeProgressDialog2();
            mMainAct.getTabHost().setVisibility( View.VISIBLE );
            validateImSessions();
        } else if(loginState == EProvisioningLoginState.LoggedOut ){
            mMainAct.showDialog( R.id.dlgProvisionLogin );
        }
    }

    @Override
    public void onProvisioningError(final ProvisioningError error) {
        removeProgressDialog2();
        if( error.getError() == EProvisioningError.SikpReLoginError && 
                mSettingsUiCtrl.getStr( ESetting.StoredProvisioningUsername ).equals( mSettingsUiCtrl.getStr( ESetting.ProvisioningUsername ) ) && 
                mSettingsUiCtrl.getStr(ESetting.StoredProvisioningPassword).equals( mSettingsUiCtrl.getStr( ESetting.ProvisioningPassword ) ) ) {
            Utils.alert( mMainAct, mMainAct.getString( R.string.tSkipProvisionReloginFailureMsg ) );
            mMainAct.getTabHost().setVisibility( View.VISIBLE );  
            // Re-login failed after the provisioning login was skipped: enable all accounts
            IAccountsUiCtrlActions mAccountsUiCtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
            List<Account> accList = mAccountsUiCtrl.getAccounts();
        
            for ( int i = 0 ; i < accList.size() ; i++){
                mAccountsUiCtrl.enableAccount( accList.get( i ) );
            }
        }else{
            // Any other error stores the server message, which getLoginDialog displays when the
            // login dialog is shown again.
            mLoginError = error.getErrorMsg();
            mMainAct.showDialog( R.id.dlgProvisionLogin );  
        }        
    }
    
    /**
     * A session survives if it has no account while at least one account exists, or if its account
     * equals one in the current list. Example: accounts {A, B}, sessions on A, on C, and on none;
     * only the session on C is deleted.
     */
    private void validateImSessions(){
        // Removes IM sessions whose account is not in the current account list.
        Collection<ImSession> lSessions = mMainAct.getUIController().getImUICBase().getUICtrlEvents().getAllSessions();
        
        List<Account> lAccounts = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getAccounts();
        
        for ( ImSession tImSession : lSessions  ) {
            boolean validImSession = false;
            for( Account tAccount : lAccounts  ) {
                if( tImSession.getAccount() != null ) {
                    if( tImSession.getAccount().equals(tAccount) )
                        validImSession = true;
                }
                else
                    validImSession = true;   
            }
            // Also reached for every session when there are no accounts at all
            if( !validImSession ) {
                mMainAct.getUIController().getImUICBase().getUICtrlEvents().deleteImSession(tImSession);
            }
        }    
    }

	/** The account was logged on elsewhere; the user is told so. */
	@Override
	public void showRegEventDialog() {
		// A positive button with a null listener simply closes the alert. Because it is
		// non-cancelable, OK is the only way to close it.
		new android.app.AlertDialog.Builder(mMainAct)
			.setTitle(mMainAct.getString(R.string.tLoggedOnElsewhere))
			.setMessage(R.string.tLoggedOnElsewhereMessage)
			.setCancelable(false)
			.setPositiveButton(mMainAct.getString(R.string.tOk), null)
			.show();
	}
}
