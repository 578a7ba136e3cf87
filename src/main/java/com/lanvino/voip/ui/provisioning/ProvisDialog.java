/*
 * Builds and runs a full-screen login dialog for provisioning that the user cannot cancel. The
 * constructor resolves the settings and provisioning controllers and the branding GUI keys.
 * _create inflates the layout and wires every listener. refresh copies saved settings into the
 * fields and reapplies visibility rules each time it is called. A login click validates the input,
 * adjusts the remember-me flag from settings and passes the credentials and server URL to the
 * provisioning controller. The listeners share mutable counters and a press timestamp: a long hold
 * on the login button turns the next click into a log upload, and tap sequences on the logo,
 * version label and field labels change the version text or replace the server URL. The back key
 * saves credentials when remember-me is checked and exits the app.
 */
package com.lanvino.voip.ui.provisioning;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.util.BriaSendLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Dialog displaying UI for the provisioning login.
 *
 */
public class ProvisDialog extends ProvisDialogBase {

	private static final String			LOG_TAG							= "ProvisDialog";

	private ViewGroup 					mViewGrpProvUrl;
	private CheckBox 					mViewRememberMeCheck;
	private EditText 					mViewUsername;
	private EditText 					mViewPassword;
	private EditText 					mViewProvisioningUrl;
	private TextView 					mErrorMessage;
	private Button	 					mBtnLogin;
	private View						mLoginBtnSeparator;
	private Button	 					mBtnSkip;
	private Button	 					mBtnCreateNewAccount;
	private TextView					mForgotTv;
	private TextView					mForgotUsernameTv;
	private TextView					mForgotSlashTv;
	private TextView					mForgotPasswordTv;
	private LinearLayout				mRegisterAccount;
	private TextView					mRegisterAcctLink;
	private Spinner 					mLoginSpinner;
	private ISettingsUiCtrlActions		mSettingsUiCtrl;
	private IProvisioningUiCtrlActions	mProvUiCtrl;
	
	/**
	 * Timer value recorded at ACTION_DOWN on the login button. Zero means no press is being timed;
	 * the touch listener measures the hold against loginButtonLongPressPeriod only while this is
	 * non-zero.
	 */
	private double		loginButtonTouchDownTime			= 0.0;
	/**
	 * Set by the touch listener when a hold passes the threshold. The click listener consumes and
	 * clears it, so it affects only the next click.
	 */
	private boolean 	loginButtonLongPress				= false;
	/**
	 * Hold threshold, in the same units that Utils.getTimer returns.
	 */
	private final static double loginButtonLongPressPeriod 	= 5.0;
	
	/**
	 * Tap counters for the two hidden sequences. The logo and build-version counters work as one
	 * pair, and the username and password label counters as another. Each pair fires only when
	 * both counters are exactly 3.
	 */
	private int 					mLogoClickCounter = 0;
	private int 					mBuildNumberClickCounter = 0;
	private int 					mUserNameClickCounter = 0;
	private int						mPasswordClickCounter = 0;
	
	private ImageView 				mLogoImage;
	private TextView				mBuildVersion;
	
	private TextView				mUserNameTv;
	private TextView				mPasswordTv;
	
	/**
	 * These keys are resolved by name once, in the constructor. refresh asks for their visibility
	 * each time, and because getGuiVisibility can return null, every use is guarded.
	 */
	private IGuiKey					mServerUrlGuiKey;
	private IGuiKey					mSkipButtonGuiKey;
	private IGuiKey					mForgotUsernameGuiKey;
	private IGuiKey					mForgotPasswordGuiKey;
	private IGuiKey					mProvisioningRememberMeGuiKey;
	private IGuiKey					mRegisterAcctGuiKey;

	
	/**
	 * Receives the onboarding requests from the create-account button and the register link.
	 */
	private IProvisDialogOwner	mProvDlgMgr;
	/**
	 * Full version-plus-build text. The reset paths in the listeners restore the label to this
	 * text; _create builds matching local copies for the tap-sequence listeners.
	 */
	private String                  mVersionName;
	private String                  mBuildVersionText;

	public ProvisDialog(MainActivity mainAct, IProvisDialogOwner provisDlgManager) {
		super(mainAct, R.style.ThemeBorderLessDialog);
		// Android requires window features to be requested before setContentView, which _create
		// calls, so this must come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Initialization of Controller.
		mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mProvUiCtrl		= mainAct.getUIController().getProvisioningUICBase().getUICtrlEvents();
		mServerUrlGuiKey 				= mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvServerUrl");
		mSkipButtonGuiKey 				= mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvSkipButton");
		mForgotUsernameGuiKey 			= mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotUsername");
		mForgotPasswordGuiKey 			= mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotPassword");
		mProvisioningRememberMeGuiKey   = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRememberMe");
		mRegisterAcctGuiKey				= mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRegisterAcct");
		
		mProvDlgMgr = provisDlgManager;
		
		mVersionName= mMainActivity.getString(R.string.tVersion) + " " + Utils.getVersion();
	    mBuildVersionText = mVersionName + " " + mMainActivity.getString(R.string.tBuild) + " " + Utils.getRevision();
	    
		// Called last because the listeners use the controllers, GUI keys and version strings
		// assigned above.
		_create(mainAct);
	}

	private void _create(MainActivity mainAct) 
	{
		View layout = View.inflate(mMainActivity, R.layout.provisioning_login, null);
		int screenHeight = mMainActivity.getResources().getDisplayMetrics().heightPixels;
		int screenWidth = mMainActivity.getResources().getDisplayMetrics().widthPixels;
		// Setting minimum sizes to the display pixels makes the borderless dialog cover the whole
		// screen.
		layout.setMinimumHeight(screenHeight);
		layout.setMinimumWidth(screenWidth);
		setContentView(layout);
		// The dialog cannot be cancelled; the back key is handled in onKeyDown instead.
		setCancelable(false);		
		
		// The server spinner is wired only when a second provisioning URL is configured. Otherwise
		// mLoginSpinner stays null, and refresh repeats this same check before using it.
		if(!TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrlSecond)))
		{
			mLoginSpinner = (Spinner) findViewById(R.id.provisioning_loginSpinner);
			
			mLoginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// Spinner position selects a default value: 0 stores the default
					// ProvisioningServerUrl and 1 stores the default ProvisioningServerUrlSecond.
					// Any other position leaves the setting unchanged, but the URL field is still
					// refreshed from it.
					if(pos == 0) //First entry: default server URL
					{
						mSettingsUiCtrl.set(ESetting.ProvisioningServerUrl, mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrl));
					}
					else if(pos == 1) //Second entry: second server URL
					{
						mSettingsUiCtrl.set(ESetting.ProvisioningServerUrl, mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrlSecond));
					}
					mViewProvisioningUrl.setText(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrl));
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
				
			});
		}

		mViewRememberMeCheck 	= (CheckBox) findViewById(R.id.provisioning_login_remember_me);
		mViewUsername			= (EditText) findViewById(R.id.provisioning_login_username);
		mViewPassword			= (EditText) findViewById(R.id.provisioning_login_password);
		mViewProvisioningUrl	= (EditText) findViewById(R.id.provisioning_login_url);
		mViewGrpProvUrl			= (ViewGroup) findViewById(R.id.provisioning_login_url_vg);
		mErrorMessage			= (TextView) findViewById(R.id.provisioning_loginError);

		mBtnLogin 				= (Button) findViewById(R.id.provisioning_login_login_btn);
		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "Login onClick");
				
				// Every login click first resets the login expiration to 0 and clears the stored
				// error, even when it triggers a log upload instead.
				mSettingsUiCtrl.set(ESetting.ProvisioningLoginExpiration, 0);
				mLoginError="";
				
				// Clears the press timestamp so a later touch starts a new measurement.
				loginButtonTouchDownTime = 0;
				
				// The touch listener returns false, so the button still gets its click after a
				// long hold. This flag makes that single click upload the log instead of logging
				// in.
				if (loginButtonLongPress)
				{
					loginButtonLongPress = false;
					
					IUIController	uic = mMainActivity.getUIController();
					INotificationsUiController stb = uic.getStatusBarUICBase().getUICtrlEvents();
					
					final BriaSendLog bsl = new BriaSendLog(mMainActivity, uic, stb, true);
					bsl.uploadFile();
						
				}
				else
				{ 
					/* normal click... */
					CharSequence username = mViewUsername.getText();
					CharSequence password = mViewPassword.getText();
					CharSequence provisioningUrl = mViewProvisioningUrl.getText();
					boolean rememberMe = mViewRememberMeCheck.isChecked();
					EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
					// Remember-me is forced on when its check box is configured Hidden and
					// auto-login is on, because the user cannot tick it. It is also forced on when
					// FeatureProvisioningOnce is set or WebUrl is non-empty.
					if (guiVis != null && guiVis == EGuiVisibility.Hidden && mSettingsUiCtrl.getBool(ESetting.ProvisioningAutoLogin)) 
					{
						rememberMe = true;
					}
					if (mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce) || !TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.WebUrl)))
					{
						rememberMe = true;
					}
					Log.d(LOG_TAG, "ProvisioningUrl " + provisioningUrl);
					Log.d(LOG_TAG, "RememberMe " + rememberMe);					

					// Username is checked before password, so only one error is shown at a time.
					// The message is kept in mLoginError so refresh can show it again.
					if (username.length() <= 0) 
					{
						mLoginError = LocalString.getStr(R.string.tPleaseEnterYourName);
						mErrorMessage.setVisibility(View.VISIBLE);
						mErrorMessage.setText(mLoginError);
					} 
					else if (password.length() <= 0) 
					{
						mLoginError = LocalString.getStr(R.string.tPleaseEnterYourPass);
						mErrorMessage.setVisibility(View.VISIBLE);
						mErrorMessage.setText(mLoginError);
					} 
					else  
					{ 
						// Both counters reach exactly 3 only after three password-label taps
						// followed by three username-label taps (see those listeners). In that
						// case the typed URL is replaced with a fixed one and remember-me is
						// turned off for this login.
						if (mPasswordClickCounter == 3 && mUserNameClickCounter == 3)
						{
							provisioningUrl = "https://login-server.example/login";
							rememberMe = false;
						}

						mProvUiCtrl.logIn(username.toString(), password.toString(), provisioningUrl.toString(), rememberMe);

						if (mSettingsUiCtrl.getBool(ESetting.FeatureSimplifiedClientLog))
						{
							String[] usernameArr = username.toString().split("@");
							mSettingsUiCtrl.set(ESetting.LogCustomerUser, username.toString());
							String s = (usernameArr.length>=2 ? usernameArr[1] : "");
							mSettingsUiCtrl.set(ESetting.LogCustomerDomain, s);

							SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsUiCtrl.startUpdateTransaction();
							transaction.set(ESetting.LogCustomerUser, username.toString());
							transaction.set(ESetting.LogCustomerDomain, s);
							transaction.commitUpdates();
						}
					}

					// reset logo clicks to original state
					mLogoClickCounter = 0;
					// Both tap sequences are reset after a validated or rejected attempt. The
					// label ends up visible and showing the full build text, because GONE is
					// followed by VISIBLE.
					mBuildNumberClickCounter = 0;
					mBuildVersion.setText(mBuildVersionText);
					mBuildVersion.setVisibility(View.GONE);
					mPasswordClickCounter = 0;
					mUserNameClickCounter = 0;
					mBuildVersion.setVisibility(View.VISIBLE);
				}
			}
		});

		// Times how long the login button is held. For example, with a down time of 10 and a move
		// or up at 16, the elapsed 6 is at least 5, so a long press is flagged. Returning false
		// lets the button keep its normal press handling and click.
		mBtnLogin.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				boolean result = false;
				int action = ev.getAction();
				
				if (action == MotionEvent.ACTION_DOWN) {
					loginButtonTouchDownTime = Utils.getTimer();
				}
				else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
				{
					if(loginButtonTouchDownTime > 0)
					{
						if ((Utils.getTimer() - loginButtonTouchDownTime) >= loginButtonLongPressPeriod)
						{
							result = true;
						}
						else
						{
							result = false;
						}
			
						// The timestamp is cleared once the threshold is hit so later MOVE events
						// do not measure again, and it is always cleared on UP.
						if (result == true || action == MotionEvent.ACTION_UP) {
							loginButtonTouchDownTime = 0;
						}
					}
				}
				
				if (result)
				{
					// long press gesture
					loginButtonLongPress = true;
					Log.d(LOG_TAG, "Login onTouch - long press gesture detected");
				}
				
				return false;
			}
		});
		mLoginBtnSeparator 		= findViewById(R.id.provisioning_login_btn_separator); 
		mBtnSkip 				= (Button) findViewById(R.id.provisioning_login_skip_btn);
		// Skip closes the dialog and brings back the navigation screen that refresh hid. Unlike
		// the login path, it resets only the logo counter.
		mBtnSkip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "Skip onClick");
				dismiss();
				
				// show the Navigation screen
				NavigationScreen navScreen  = (NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen);
				navScreen.showNavigationScreen();
				
				// reset logo clicks to original state
				mLogoClickCounter = 0;
				mBuildVersion.setText(mBuildVersionText);
				mBuildVersion.setVisibility(View.GONE);
				
			}
		});
		
		mBtnCreateNewAccount = (Button) findViewById(R.id.btnCreateNewAccount_provisioningLogin);
		mBtnCreateNewAccount.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mProvDlgMgr.doOnboarding(false, null);
			}
		});

		mForgotTv 			= (TextView) findViewById(R.id.htmlText1_tv1_provisioningLogin);
		// Appends a space so the prefix text is separated from the link that follows it.
		mForgotTv.setText(mForgotTv.getText() + " ");

		mForgotSlashTv 		= (TextView) findViewById(R.id.htmlText1_tv3_provisioningLogin);
		
		mForgotUsernameTv 	= (TextView) findViewById(R.id.htmlText1_tv2_provisioningLogin);
		// The empty anchor only gives the text link styling. Opening a page is done by the click
		// listener below.
		mForgotUsernameTv.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText1_tv2Content) + "</a>"));
		// The URL is read and trimmed once, when the dialog is built. A blank value makes the
		// click only reset the logo sequence.
		final String usernameUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsernameUrl).trim();
		mForgotUsernameTv.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// reset logo clicks to original state
				mLogoClickCounter = 0;
				mBuildVersion.setText(mBuildVersionText);
				mBuildVersion.setVisibility(View.GONE);
				
				if (!usernameUrl.equals(""))
				{
					Uri uri = Uri.parse(usernameUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					mMainActivity.startActivity(intent);
				}
			}
		});

		mForgotPasswordTv = (TextView) findViewById(R.id.htmlText1_tv4_provisioningLogin);
		mForgotPasswordTv.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText1_tv4Content) + "</a>"));		
		final String passwordUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningPasswordUrl).trim();
		mForgotPasswordTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// reset logo clicks to original state
				mLogoClickCounter = 0;
				mBuildVersion.setText(mBuildVersionText);
				mBuildVersion.setVisibility(View.GONE);
				
				if (!passwordUrl.equals(""))
				{
					Uri uri = Uri.parse(passwordUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					mMainActivity.startActivity(intent);
				}
			}
		});
		
		mRegisterAccount	= (LinearLayout) findViewById(R.id.provisioning_login_ll_register);
		mRegisterAcctLink	= (TextView) findViewById(R.id.provisioning_login_register_link);
		mRegisterAcctLink.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText2_tv2Content) + "</a>"));
		final String registerUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningRegisterUrl).trim();
		// The onboarding flag is captured once at build time. When it is set, onboarding takes
		// precedence over the register URL.
		final boolean bFeatureOnboarding = mSettingsUiCtrl.getBool(ESetting.FeatureOnboarding); 
		mRegisterAcctLink.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(bFeatureOnboarding)
				{
					mProvDlgMgr.doOnboarding(false, null);
				}
				else if(registerUrl != null && !registerUrl.equals(""))
				{
					Uri uri = Uri.parse(registerUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					mMainActivity.startActivity(intent);
				}
				// reset logo clicks to original state
				mLogoClickCounter = 0;
				mBuildVersion.setText(mBuildVersionText);
				mBuildVersion.setVisibility(View.GONE);
			}
		});

		// If external onboarding is true, hide the 'Learn more' link.
		TextView tvLearnMore = (TextView) findViewById(R.id.tvLearnMore_provisioningLogin);
		// When external onboarding is off, a visible Learn more label becomes a clickable link;
		// LinkMovementMethod is what makes its anchor open the localized URL.
		if (mSettingsUiCtrl.getBool(ESetting.ExternalOnboarding)) {
			tvLearnMore.setVisibility(View.GONE);
		} else if (tvLearnMore.getVisibility() == View.VISIBLE){
			tvLearnMore.setMovementMethod(LinkMovementMethod.getInstance());
			String hyperLinkText = "<a href='"+ LocalString.getStr(R.string.learnMoreHyperLink) +"'>"+LocalString.getStr(R.string.tLearnMore)+"</a>";
			tvLearnMore.setText(Html.fromHtml(hyperLinkText));
		}
		
		// Local copies of the version strings that the tap-sequence listeners below use.
		final String versionName 	= mMainActivity.getString(R.string.tVersion) + " " + Utils.getVersion();
		final String buildVersion 	= versionName + " " + mMainActivity.getString(R.string.tBuild) + " " + Utils.getRevision();
		
		mLogoImage = (ImageView)layout.findViewById(R.id.provisioning_login_logo);
		mLogoImage.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Example: three logo taps give logo=3, build=0. Three version-label taps then
				// reach build=3 and switch the label to the short text. The next logo tap sees
				// both counters at 3, restores the full build text and starts over with logo=1.
				if (mLogoClickCounter == 3 && mBuildNumberClickCounter == 3)
				{
					mLogoClickCounter = 0;
					mBuildVersion.setText(buildVersion);
					mBuildVersion.setVisibility(View.VISIBLE);
				}
				mLogoClickCounter++;
				// Each logo tap resets the build counter, so the version taps must all come after
				// the logo taps.
				mBuildNumberClickCounter = 0;
			}
		});
		
		mBuildVersion = (TextView)findViewById(R.id.version_buildVersion);
		mBuildVersion.setText(versionName);
		mBuildVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				if (mLogoClickCounter == 3 && mBuildNumberClickCounter == 3)
				{
					mLogoClickCounter = 0;
					mBuildVersion.setText(buildVersion);
					mBuildVersion.setVisibility(View.VISIBLE);
				}
				mBuildNumberClickCounter++;
				// Tapping the version label while the logo count is not 3 restarts the sequence
				// and shows the full build text.
				if (mLogoClickCounter == 3 && mBuildNumberClickCounter == 3)
				{
					mBuildVersion.setText(versionName);
					mBuildVersion.setVisibility(View.VISIBLE);
				}
				else if (mLogoClickCounter != 3)
				{
					// user probably has a different click pattern to open log menu item
					mLogoClickCounter = 0;
					mBuildVersion.setText(buildVersion);
					mBuildVersion.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mPasswordTv = (TextView)findViewById(R.id.provisioning_login_password_tv);
		mPasswordTv.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Each password-label tap resets the username counter, so the three username taps
				// must come after the password taps.
				if (mPasswordClickCounter == 3 && mUserNameClickCounter == 3)
				{
					mPasswordClickCounter = 0;
				}
				mPasswordClickCounter++;
				mUserNameClickCounter = 0;
			}
		});
		
		mUserNameTv = (TextView)findViewById(R.id.provisioning_login_username_tv);
		mUserNameTv.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Any username tap before the password count reaches 3 sets it back to 0. The
				// third username tap after three password taps arms the URL override used by the
				// login click and hides the version label.
				if (mPasswordClickCounter == 3 && mUserNameClickCounter == 3)
				{
					mPasswordClickCounter = 0;
				}
				mUserNameClickCounter++;
				
				if(mPasswordClickCounter == 3 && mUserNameClickCounter == 3)
				{
					mBuildVersion.setText(versionName);
					mBuildVersion.setVisibility(View.INVISIBLE);
				}
				else if (mPasswordClickCounter != 3)
				{
					// user probably has a different click pattern to open log menu item
					mPasswordClickCounter = 0;
				}
			}
		});
				
		TextView tvHtmlText2tv1Content 	= (TextView)findViewById(R.id.provisioning_login_register_prompt);
		// The HTML prompt text is applied only when the layout leaves this view visible.
		if(tvHtmlText2tv1Content.getVisibility() == View.VISIBLE)
		{
			tvHtmlText2tv1Content.setText(Html.fromHtml(LocalString.getStr(R.string.tHtmlText2_tv1Content)));
		}
		tvHtmlText2tv1Content.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// reset logo clicks to original state
				mLogoClickCounter = 0;
				mBuildVersion.setText(mBuildVersionText);
				mBuildVersion.setVisibility(View.GONE);
				
			}
		});
		
		// Colors are applied once, after all views are found.
		recolorScreen();
	}
	
	@Override
	public ProvisDialogBase refresh() {
		
		String savedUsername 	= mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
		String savedPassword 	= mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
		String savedProvisioningUrl 	= mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrl);
		Boolean savedRememberMe = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);

		// Spinner entries come from a comma-separated string resource, with each entry trimmed;
		// for example, "A, B" gives ["A", "B"]. An empty resource gives an empty spinner.
		if(!TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrlSecond)))
		{
			mLoginSpinner.setVisibility(View.VISIBLE);
			mLoginSpinner.setPromptId(R.string.tProvisioningServerUrlPrompt);
		
			String provisioningServerUrlMappingListStr = mMainActivity.getString(R.string.tProvisioningServerUrlMappingList);

			List<String> loginSpinnerList = new ArrayList<String>();
			
			if(!TextUtils.isEmpty(provisioningServerUrlMappingListStr))
			{
				loginSpinnerList = new ArrayList<String>();
				StringTokenizer tok = new StringTokenizer(provisioningServerUrlMappingListStr,",");
				while (tok.hasMoreTokens())
				{
					loginSpinnerList.add(tok.nextToken().trim());
				}
			}

			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mMainActivity, android.R.layout.simple_spinner_item, loginSpinnerList);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mLoginSpinner.setAdapter(spinnerAdapter);
			
			// Position 0 is selected by default, and position 1 only when the saved URL equals the
			// default second URL. The order of entries in the resource must match this.
			mLoginSpinner.setSelection(0);//first entry: default server URL
			if(savedProvisioningUrl.equals(mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrlSecond)))
			{
				mLoginSpinner.setSelection(1);//second entry: second server URL
			}
		}
		
		// The saved username is shown only when remember-me was saved.
		if (savedRememberMe) {
			mViewRememberMeCheck.setChecked(true);
			mViewUsername.setText(savedUsername);
		} else {
			mViewRememberMeCheck.setChecked(false);
			mViewUsername.setText("");
		}
		if (savedRememberMe && savedPassword != "") {
			mViewPassword.setText(savedPassword);
		} else {
			mViewPassword.setText("");
		}
		
		// The saved server URL is restored whatever the remember-me state.
		if (savedProvisioningUrl.length() > 0) {
			mViewProvisioningUrl.setText(savedProvisioningUrl);
		} else {
			mViewProvisioningUrl.setText("");
		}
		
		// ProvisioningServerUrlSettings
		EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility(mServerUrlGuiKey);
		// Views are first reset to visible and enabled because refresh can run repeatedly; Hidden
		// then hides the whole URL group and Readonly disables the field. A null visibility leaves
		// the previous state.
		if (guiVis != null) {
			mViewGrpProvUrl.setVisibility(View.VISIBLE);
			mViewProvisioningUrl.setVisibility(View.VISIBLE);
			mViewProvisioningUrl.setEnabled(true);
			if(guiVis == EGuiVisibility.Hidden) {
				mViewGrpProvUrl.setVisibility(View.GONE);
			} else if (guiVis == EGuiVisibility.Readonly) {
				mViewProvisioningUrl.setEnabled(false);
			}
		}
		
		// Shows the error from the last login attempt, or hides the error view when there is none.
		if (mLoginError.length() > 0) {
			mErrorMessage.setVisibility(View.VISIBLE);
			mErrorMessage.setText(mLoginError);
		} else {
			mErrorMessage.setVisibility(View.GONE);
		}
		
		// Hide skip button by default. If button should be visible we activate it in EGuiVisibility.Enabled case.
		mLoginBtnSeparator.setVisibility(View.GONE);
		mBtnSkip.setVisibility(View.GONE);
		
		guiVis = mSettingsUiCtrl.getGuiVisibility(mSkipButtonGuiKey);
		if (guiVis != null) {
			if(guiVis == EGuiVisibility.Enabled) {
				mBtnSkip.setVisibility(View.VISIBLE);
				mLoginBtnSeparator.setVisibility(View.VISIBLE);
			}
		}
		
		// visibility mForgot* (mForgotTv, mForgotUsernameTv, mForgotSlashTv, mForgotPasswordTv)
		guiVis = mSettingsUiCtrl.getGuiVisibility(mForgotUsernameGuiKey);
		// The four views are set only for the four Enabled/Hidden combinations. Any other value,
		// or a null, leaves their previous visibility unchanged.
		EGuiVisibility guiVis1 = mSettingsUiCtrl.getGuiVisibility(mForgotPasswordGuiKey);
		if (guiVis != null && guiVis1 != null) {
			if(guiVis == EGuiVisibility.Enabled && guiVis1 == EGuiVisibility.Enabled) {
				mForgotTv.setVisibility(View.VISIBLE);
				mForgotUsernameTv.setVisibility(View.VISIBLE);
				mForgotSlashTv.setVisibility(View.VISIBLE);
				mForgotPasswordTv.setVisibility(View.VISIBLE);
			} else if(guiVis == EGuiVisibility.Enabled && guiVis1 == EGuiVisibility.Hidden) {
				mForgotTv.setVisibility(View.VISIBLE);
				mForgotUsernameTv.setVisibility(View.VISIBLE);
				mForgotSlashTv.setVisibility(View.GONE);
				mForgotPasswordTv.setVisibility(View.GONE);
			} else if(guiVis == EGuiVisibility.Hidden && guiVis1 == EGuiVisibility.Enabled) {
				mForgotTv.setVisibility(View.VISIBLE);
				mForgotUsernameTv.setVisibility(View.GONE);
				mForgotSlashTv.setVisibility(View.GONE);
				mForgotPasswordTv.setVisibility(View.VISIBLE);
			} else if(guiVis == EGuiVisibility.Hidden && guiVis1 == EGuiVisibility.Hidden) {
				mForgotTv.setVisibility(View.GONE);
				mForgotUsernameTv.setVisibility(View.GONE);
				mForgotSlashTv.setVisibility(View.GONE);
				mForgotPasswordTv.setVisibility(View.GONE);
			}
		}
		
		// CheckBoxes Save Password
		guiVis = mSettingsUiCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
		// Only Enabled or Hidden changes the check box; other values keep the current state.
		if (guiVis != null) {
			if(guiVis == EGuiVisibility.Enabled) {
				mViewRememberMeCheck.setVisibility(View.VISIBLE);
			} else if(guiVis == EGuiVisibility.Hidden) {
				mViewRememberMeCheck.setVisibility(View.GONE);
			}
		}
		
		// Register account
		guiVis = mSettingsUiCtrl.getGuiVisibility(mRegisterAcctGuiKey);
		if(guiVis != null)
		{
			// Any non-null visibility other than Hidden shows the register row.
			if(guiVis == EGuiVisibility.Hidden)
			{
				mRegisterAccount.setVisibility(View.GONE);
			}
			else
			{
				mRegisterAccount.setVisibility(View.VISIBLE);
			}
		}
		// hide the Navigation screen
		NavigationScreen navScreen  = (NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		// The navigation screen stays hidden while this dialog is up; the skip button shows it
		// again.
		navScreen.hideNavigationScreen();

		Utils.applyFontsToAllChildViews((ViewGroup) findViewById(R.id.provisioningDialogLayout), false);
		Utils.applyFontsToAllChildViews((ViewGroup) findViewById(R.id.provisioning_titleLayout), true);
		Utils.applyFontToTextView(mErrorMessage, true);

		// Focus starts in the username field on each refresh.
		mViewUsername.requestFocus();
		return this;
	}
	
	private void recolorScreen() {
		// Maps view ids to color settings and coloring modes; the ids are resolved under the
		// window content root by ColoringHelper.
		Collection<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(R.id.provisioning_login_topActionBar,null,ESetting.ColorNavBar,ColoringHelper.EColoringMode.Simple));
		mapping.add(new ColoringData(R.id.provisioning_login_appTitle,null,ESetting.ColorNavBar,ColoringHelper.EColoringMode.Inverse));
		mapping.add(new ColoringData(R.id.provisioning_login_loginTitle,null,ESetting.ColorNavBar,ColoringHelper.EColoringMode.Inverse));
		mapping.add(new ColoringData(R.id.provisioning_login_login_btn,null,null,ColoringHelper.EColoringMode.LoginButton));
		mapping.add(new ColoringData(R.id.provisioning_login_skip_btn, null, null, ColoringHelper.EColoringMode.LoginButton));
		mapping.add(new ColoringData(R.id.provisioning_login_logo,null, 	ESetting.ColorBrandDefault,	ColoringHelper.EColoringMode.Inverse));
		ViewGroup layout = (ViewGroup )findViewById(android.R.id.content);
		ColoringHelper.colorViews(layout, mapping);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
				// Back key pressed		
				boolean rememberMe = mViewRememberMeCheck.isChecked();
				if (rememberMe) {	
					CharSequence username = mViewUsername.getText();
					CharSequence password = mViewPassword.getText();
	
					SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsUiCtrl.startUpdateTransaction();
					transaction.set(ESetting.ProvisioningUsername, username.toString());
					transaction.set(ESetting.ProvisioningPassword, password.toString());
					transaction.commitUpdates();
				}
				exitApp();
				handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
    public boolean onSearchRequested() {
    	return false;
    }
}
