package com.lanvino.voip.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.license.ELicenseType;
import com.lanvino.voip.controller.license.ILicenseCtrlActions;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.voip.uicontroller.netlogin.IAccountReadOnly;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIEvents;
import com.lanvino.voip.uicontroller.netlogin.UiAccountInfo;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ProvisioningLogin {
	private final static String LOG_TAG = "ProvLogin";

	private static final int MSG_SHOW_LOGIN      = 1;
	private static final int MSG_DISMISS_LOGIN   = 2;
	private static final int MSG_SHOW_PROGRESS   = 3;
	private static final int MSG_DISMISS_PROGRESS= 4;
	private static final int MSG_QUERY_PROV_SERVER = 5;
	private static final int MSG_QUERY_LIC_SERVER = 6;
	private static final int MSG_REFRESH_PROV_SERVER = 7;
	private static final int MSG_ADD_ACCOUNT = 8;
	
	private EditText mViewUsername;
	private EditText mViewPassword;
	private EditText mViewProvisioningUrl;
	private CheckBox mViewRememberMeCheck;
	private TextView mViewError;
	private Button   mViewLoginButton;

	private CharSequence mUsername;
	private CharSequence mPassword;
	private CharSequence mProvisioningUrl;
	private CharSequence mRefreshUrl;
	private Boolean      mRememberMe;
	private String       mLoginError = new String("");
	private String       mLicenseKey = new String("");
	private String       mUserPortionAor = new String("");
	private String       defaultProvisioningUrl = new String("https://provisioning.example/pps/communicator/login");
	private String       savedUsernameParam = new String("ProvisioningUsername");
	private String       savedPasswordParam = new String("ProvisioningPassword");
	private String       savedProvisioningUrlParam = new String("ProvisioningUrl");

	private ProgressDialog              mProgressDialog;
	private Dialog                      mLoginDialog;
	private INetLoginUIEvents           mNetLoginUiController;
	private ILicenseCtrlActions         mLicenceUiController;
	private ISettings					mSettings;
	Provisioning						mProvisioningClient;
	Context                             mContext;
	
	public ProvisioningLogin(Context context, ISettings settings, INetLoginUIEvents netLoginController, ILicenseCtrlActions licController) {
		Log.d(LOG_TAG, "constructor");
		mContext = context;
		mSettings = settings;
		mLicenceUiController = licController;
		mNetLoginUiController = netLoginController;
		mProvisioningClient = new Provisioning();
	}
	
	// Interface method to bring up the login dialog box when we are asking the user to login to the network.
	// Sends a message to the handler, which shows the dialog.
	private Boolean mResult = false;
	public Boolean doLogin() {
	    Message msg = mHandler.obtainMessage(MSG_SHOW_LOGIN, 0, 0);
        mHandler.sendMessage(msg);
        return true;
	}
 	
	// Result of the last provisioning request
	public Boolean getLoginResult() {
		return mResult;
	}
	
	/**
	 * Defines the Handler that runs the login, provisioning and license steps
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHOW_LOGIN:
					showLoginDialog();
					break;

				case MSG_DISMISS_LOGIN:
					dismissLoginDialog();
					break;

				case MSG_SHOW_PROGRESS:
					showProgressDialog();
					break;

				case MSG_DISMISS_PROGRESS:
					dismissProgressDialog();
					break;
					
				case MSG_QUERY_PROV_SERVER:
                    queryProvisioningServer();
                    break;

				case MSG_QUERY_LIC_SERVER:
                    queryLicenseServer();
                    break;  
                    
				case MSG_REFRESH_PROV_SERVER:
                    refreshProvisioningServer();
                    break;   
                    
				case MSG_ADD_ACCOUNT:
                    addAccount();
                    break;
                
				default:
					Log.e(LOG_TAG, "Unknown message type");
			}
		}
	};

    // Create and show the login dialog box.
    private void showLoginDialog() {
    	// Read the saved Provisioning Username and password. 
    	// For the case where they remembered themselves, they will be filled in
        String savedUsername = mSettings.readStringSetting(savedUsernameParam, "");
        String savedPassword = mSettings.readStringSetting(savedPasswordParam, "");
        String savedProvisioningUrl = mSettings.readStringSetting(savedProvisioningUrlParam,defaultProvisioningUrl);
        	
    	mLoginDialog = new Dialog(mContext);
		mLoginDialog.setContentView(R.layout.provisioning_login);
		mLoginDialog.setTitle(R.string.tProvLoginRequired);
		mLoginDialog.setCancelable(false);
		
		// Pre-populate the Username and remember me as we may have a valid configuration already
		mViewRememberMeCheck = (CheckBox) mLoginDialog.findViewById(R.id.provRememberMe); 
		mViewUsername = (EditText) mLoginDialog.findViewById(R.id.provUsername);
		if (savedUsername.length() > 0) {
			mViewRememberMeCheck.setChecked(true);
			mViewUsername.setText(savedUsername);
		}

		// Pre-populate the password
		mViewPassword = (EditText) mLoginDialog.findViewById(R.id.provPassword);
		if (savedPassword.length() >  0)  {
			mViewPassword.setText(savedPassword);
		}

		// Pre-populate the Provisioning Url, falling back to the default one
		mViewProvisioningUrl = (EditText) mLoginDialog.findViewById(R.id.provUrl);
		if (savedProvisioningUrl.length() > 0) {
			mViewProvisioningUrl.setText(savedProvisioningUrl);
		} else {
			mViewProvisioningUrl.setText(defaultProvisioningUrl);
		}
		// Pre-populate the Login Error message
		mViewError = (TextView) mLoginDialog.findViewById(R.id.provError); 
		if (mLoginError.length() > 0) {
			mViewError.setVisibility(View.VISIBLE);
			mViewError.setText(mLoginError);
        } else {
        	mViewError.setVisibility(View.GONE);
        }
	
		mViewLoginButton = (Button) mLoginDialog.findViewById(R.id.provLogin);
		mViewLoginButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG,"login onclick");
				// Get the values from the dialog box
				mUsername = mViewUsername.getText();
				mPassword = mViewPassword.getText();
				mProvisioningUrl = mViewProvisioningUrl.getText();
				mRememberMe = mViewRememberMeCheck.isChecked();
				Log.d(LOG_TAG,"Username " + mUsername);
				Log.d(LOG_TAG,"ProvisioningUrl " + mProvisioningUrl);
				Log.d(LOG_TAG,"RememberMe " + mRememberMe);
				
				// Test that a Username and password have been provided.
				// If not present an error message.
				if (mUsername.length() <=  0) {
			      	mLoginError = "Please enter your username";
	        		mViewError.setVisibility(View.VISIBLE);
	        		mViewError.setText(mLoginError);
					return;
				} 
				if (mPassword.length() <= 0) {
	         		mLoginError = "Please enter your password";
					mViewError.setVisibility(View.VISIBLE);
					mViewError.setText(mLoginError);
					return;	
				} 

					
				// If the user had requested that their Username and password be remembered then update the settings
				if (mRememberMe) {
					mSettings.writeStringSetting(savedUsernameParam, mUsername.toString());
					mSettings.writeStringSetting(savedPasswordParam, mPassword.toString());	
					mSettings.writeStringSetting(savedProvisioningUrlParam, mProvisioningUrl.toString());	
				} else {
					// Clear out any previous setting
					mSettings.writeStringSetting(savedUsernameParam, "");
					mSettings.writeStringSetting(savedPasswordParam, "");	
					mSettings.writeStringSetting(savedProvisioningUrlParam,defaultProvisioningUrl);					
				}
				
				// Dismiss the login dialog box
			    Message msg = mHandler.obtainMessage(MSG_DISMISS_LOGIN, 0, 0);
				mHandler.sendMessage(msg);
				
				// Now trigger the process to query the provisioning server
				msg = mHandler.obtainMessage(MSG_QUERY_PROV_SERVER, 0, 0);
				mHandler.sendMessage(msg);
			}
		});
		// Now display the dialog for the user to enter their Username and password
		mLoginDialog.show();
    }
    
    private void dismissLoginDialog() {
    	if (mLoginDialog != null) {
    		mLoginDialog.dismiss();
    		mLoginDialog = null;
    	}
    }
    
    // Display the progress dialog while we are trying to log into Provisioning Server
    private void showProgressDialog() {
    	mProgressDialog = new ProgressDialog(mContext);
    	mProgressDialog.setMessage(LocalString.getStr(R.string.tWaitingOnServerResponse));
    	mProgressDialog.setIndeterminate(true);
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.show();
    }

    private void dismissProgressDialog() {
    	if (mProgressDialog != null) {
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
    }

    // Try to get the account information from the provisioning server.
    // The query runs on a background thread while a progress dialog is shown.
    private void queryProvisioningServer() {
    	Log.d(LOG_TAG,"queryProvisioningServer()");
		
		// Send the message to show the query progress dialog
	    Message msg = mHandler.obtainMessage(MSG_SHOW_PROGRESS, 0, 0);
		mHandler.sendMessage(msg);
		
		// Start a new thread to go get the data from the server
		new Thread() {
			@Override
			public void run() {
				mResult = mProvisioningClient.provisionFromXmlServer(mContext, getProvisioningUrl(), getUsername(), getPassword());
				
		        // Now that the query has been done, dismiss the progress dialog box
		        Message msg = mHandler.obtainMessage(MSG_DISMISS_PROGRESS, 0, 0);
				mHandler.sendMessage(msg);
				
				// if we failed to get anything then kick off the login again with the error message
				if (mResult == false) {
					setErrorDescription(mProvisioningClient.getErrorDescription());
					msg = mHandler.obtainMessage(MSG_SHOW_LOGIN, 0, 0);
					mHandler.sendMessage(msg);				
				}
				else {
					msg = mHandler.obtainMessage(MSG_ADD_ACCOUNT, 0, 0);
					mHandler.sendMessage(msg);
				}
					
			}
		}.start();
    }
    
    private Boolean provisionUsingResponse(ProvisioningData provisioningData) {
	    // Test the response
	    ProvisioningData.LoginResponse resp = provisioningData.getLoginResponse();
	    if (!resp.success) {
	       	// We were not able to provision this user. Try again.
	    	setErrorDescription(mProvisioningClient.getErrorDescription());
	    	Message msg = mHandler.obtainMessage(MSG_SHOW_LOGIN, 0, 0);
			mHandler.sendMessage(msg);				
	    } else {
	    	// We have successfully provisioned this user. Add accounts and then validate the license.
	    	mNetLoginUiController.setProvisionedFromServer(true);

	    	// Store the license key from the response, then override it with a fixed key.
	     	mLicenseKey = resp.licenseKey;
	    	mLicenseKey = new String("LICENSE_KEY_PLACEHOLDER");
	    	
	    	// Set the core data ...
	    	ProvisioningData.CoreData coreData = provisioningData.getCoreData();
	    	ISettings.TraversalStrategySettings travStratSettings = new ISettings.TraversalStrategySettings();
	    	mSettings.readTravStrategySettings(travStratSettings);
	    	travStratSettings.mStrTravStrategy = ISettings.ETravStrategy.eCustom.getVal();
	    	travStratSettings.mBoolDnsSrv = coreData.useDns;
	    	travStratSettings.mBoolUseIce = coreData.useIce;
	    	travStratSettings.mBoolUseIce3G = coreData.useIce3G;
	    	travStratSettings.mBoolUseStun = coreData.useStun;
	    	travStratSettings.mBoolUseStun3G = coreData.useStun3G;
	    	travStratSettings.mStrStunSrv = coreData.stunServer;
	    	mSettings.writeTravStrategySettings(travStratSettings);
	        	
	    	ISettings.SipSettings sipSettings = new ISettings.SipSettings();
	    	mSettings.readSipSettings(sipSettings);
	    	sipSettings.mBoolUsePrack = coreData.enablePRACK;
	    	sipSettings.mBoolUseRport = coreData.enableRPort;
	    	mSettings.writeSipSettings(sipSettings);
	        	
	    	ISettings.MediaSettings mediaSettings = new ISettings.MediaSettings();
	    	mSettings.readMediaSettings(mediaSettings);
	    	mediaSettings.mBoolQos = coreData.useQos;
	    	mediaSettings.mBoolNoiseReduction = coreData.useNrIn;
	    	mediaSettings.mBoolVad = coreData.useVad;
	    	mSettings.writeMediaSettings(mediaSettings);
	        	
	    	// Now get the codec's into the settings
	        ProvisioningData.CodecList wifiCodecs = provisioningData.getWifiCodecs();
	        ProvisioningData.CodecList cellCodecs = provisioningData.getCellCodecs();
	      	ISettings.CodecSettings codecSettings = new ISettings.CodecSettings();
	      	mSettings.readCodecSettings(codecSettings);
	      	codecSettings.mG711 = cellCodecs.enabledCodecs.contains("G711u");
	      	codecSettings.mG711a = cellCodecs.enabledCodecs.contains("G711a");
	      	codecSettings.mG722 = cellCodecs.enabledCodecs.contains("G722");
	      	codecSettings.mG729 = cellCodecs.enabledCodecs.contains("G729");
	      	codecSettings.mGSM = cellCodecs.enabledCodecs.contains("GSM");
	      	codecSettings.mILBC = cellCodecs.enabledCodecs.contains("iLBC");
	      	codecSettings.mG711Wifi = wifiCodecs.enabledCodecs.contains("G711u");
	      	codecSettings.mG711aWifi = wifiCodecs.enabledCodecs.contains("G711a");
	      	codecSettings.mG722Wifi = wifiCodecs.enabledCodecs.contains("G722");
	      	codecSettings.mG729Wifi = wifiCodecs.enabledCodecs.contains("G729");
	      	codecSettings.mGSMWifi = wifiCodecs.enabledCodecs.contains("GSM");
	      	codecSettings.mILBCWifi = wifiCodecs.enabledCodecs.contains("iLBC"); 
	      	mSettings.writeCodecSettings(codecSettings);
	        	
	      	mUserPortionAor = new String("");
	      	
	    	// Now create all the accounts
	    	ArrayList<ProvisioningData.ProvAccountData> accounts = provisioningData.getAccounts();
	    	Iterator<ProvisioningData.ProvAccountData> i = accounts.iterator();
	    	while (i.hasNext()) {
	    		ProvisioningData.ProvAccountData account = i.next();
	    	
	    		// We plan to use the account name portion as our user portion aor for validating the license
	    		if (mUserPortionAor.length() == 0) {
	    			mUserPortionAor = account.username;
	    		}
	    		// Create account information that will be sent to the account manager
	    		UiAccountInfo tempAccountInfo = new UiAccountInfo();

	    		tempAccountInfo.mNickname = account.accountName;
	    		tempAccountInfo.mUserName = account.username;
	    		tempAccountInfo.mDisplayName = account.display;
	    		tempAccountInfo.mDomain = account.domain;
	    		tempAccountInfo.mPassword = account.password;
	    		tempAccountInfo.mVoicemail = account.vmNumber;
	    		tempAccountInfo.mOutboundProxy = account.outboundProxy;
	    		tempAccountInfo.mAuthorizationName = account.authName;
	    		tempAccountInfo.mSipRegistrationIntervalInSeconds = account.regRefresh;
	    		tempAccountInfo.mbUseTelUri = account.telUri;
	    		tempAccountInfo.mbGlobalIp = account.globalIp;
	    		tempAccountInfo.mbGlobalIp3G = account.globalIp3G;
	    		tempAccountInfo.mbSingleRegister = account.singleRegister;
	    		tempAccountInfo.mUdpKeepalive3G = account.keepAliveCellInterval;
	    		tempAccountInfo.mUdpKeepaliveWifi = account.keepAliveWifiInterval;
	    		tempAccountInfo.meSipTransport = ISettings.ESipTransportType2.eUDP;
	    		if (account.sipTransport == 1) {
	    			tempAccountInfo.meSipTransport = ISettings.ESipTransportType2.eTCP;
	    		} 
	    		if (account.sipTransport == 2) {
	    			tempAccountInfo.meSipTransport = ISettings.ESipTransportType2.eTLS;
	    		}
 	    		tempAccountInfo.meEncryptAudio = ISettings.EEncryptAudio2.eNever;
 	    		if (account.requiredSrtp == 1) {
	    			tempAccountInfo.meEncryptAudio = ISettings.EEncryptAudio2.eIfPossible;
	    		}
	    		else if (account.requiredSrtp == 2) {
	    			tempAccountInfo.meEncryptAudio = ISettings.EEncryptAudio2.eAlways;
	    		}
	    		
	    		if (account.rules.size() >= 1) {
	    			ProvisioningData.ProvAccountData.RuleList rule = account.rules.get(0);
	    			tempAccountInfo.mDpMatch1 = rule.match;
	    			tempAccountInfo.mDpRemovePrefix1 = rule.remove;
	    			tempAccountInfo.mDpAddPrefix1 = rule.add;
	    		}
	    		if (account.rules.size() >= 2) {
	    			ProvisioningData.ProvAccountData.RuleList rule = account.rules.get(1);
	    			tempAccountInfo.mDpMatch2 = rule.match;
	    			tempAccountInfo.mDpRemovePrefix2 = rule.remove;
	    			tempAccountInfo.mDpAddPrefix2 = rule.add;
	    		}
	    		if (account.rules.size() >= 3) {
	    			ProvisioningData.ProvAccountData.RuleList rule = account.rules.get(2);
	    			tempAccountInfo.mDpMatch3 = rule.match;
	    			tempAccountInfo.mDpRemovePrefix3 = rule.remove;
	    			tempAccountInfo.mDpAddPrefix3 = rule.add;
	    		}
				
	    		// Remove an account if it already exists with the same account nickname
	    		String nickname = tempAccountInfo.getNickname();
	
	    		ArrayList<IAccountReadOnly> accountList = new ArrayList<IAccountReadOnly>(mNetLoginUiController.getAccounts());
	    		Iterator<IAccountReadOnly> j = accountList.iterator();
	    		while (j.hasNext()) {
	    			IAccountReadOnly existingAccount = j.next();
	    			if (nickname.equals(existingAccount.getNickname())) {
	    				mNetLoginUiController.removeAccount(existingAccount);
	    			}
	    		}
	
	    		// Create the account
	    		mNetLoginUiController.createAccount(tempAccountInfo);
	    		
	    		// Enable the newly created account
	    		if (account.enabled) {
	
	    			// Search the account list for the account nickname
	    			Iterator<IAccountReadOnly> j1 = mNetLoginUiController.getAccounts().iterator();
	    			while (j1.hasNext()) {
	    				IAccountReadOnly existingAccount = j1.next();
	    				if (nickname.equals(existingAccount.getNickname())) {
	    					mNetLoginUiController.enableAccount(existingAccount);
	    				}
	    			}
	    		}
	    		
	    		// Schedule an update of the provisioning server parameters if one was provided
	    		if (resp.refreshTimeValue.length() > 0 && !i.hasNext()) {
	        	   scheduleRefresh(resp.refreshTimeValue);
				   mRefreshUrl = resp.refreshUrl;
	    		}
	    	}
    	
	    }
	    return true;
	    
    }
    
    // Reload the provisioning xml file so that the provisioning server can add or
    // update the provisioning information
    private void refreshProvisioningServer() {
    	Log.d(LOG_TAG,"refreshProvisioningServer()");
		
		// Start a new thread to go get the data from the server
		new Thread() {
			@Override
			public void run() {
				mResult = mProvisioningClient.provisionFromXmlServer(mContext, getRefreshUrl(), getUsername(), getPassword());
				if (mResult) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ADD_ACCOUNT, 0, 0));
				}
				
				// if we failed to get anything then kick off the login again with the error message
				if (mResult == false) {
					setErrorDescription(mProvisioningClient.getErrorDescription());
					Message msg = mHandler.obtainMessage(MSG_SHOW_LOGIN, 0, 0);
					mHandler.sendMessage(msg);				
				}
			}
		}.start();
    }

    // Set up the provisioning server for the next refresh
    private void scheduleRefresh(String refreshString) {
       Log.d(LOG_TAG,"scheduleRefresh " + refreshString);
       
       if (refreshString.contains(":")) {   	   
    	   Date now = new Date();
           Log.d(LOG_TAG,"now " + now);
           try {
               SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
               String currentTimeString = sdf.format(now);
               
               ParsePosition pos = new ParsePosition(0);
               Date now2 = sdf.parse(currentTimeString, pos);
               Log.d(LOG_TAG,"now2 " + now2);
          
               pos = new ParsePosition(0);
               Date refreshDate = sdf.parse(refreshString, pos);
               Log.d(LOG_TAG,"refreshDate " + refreshDate);
               
               // Work out the time between now and the refresh time 
               Log.d(LOG_TAG,"refreshDate " + refreshDate.getTime());
               Log.d(LOG_TAG,"now2 " + now2.getTime());
               long delayMillis = refreshDate.getTime() - now2.getTime();
               if (delayMillis <= 0) {
                   delayMillis += 24L * 60 * 60 * 1000;
               }
               Log.d(LOG_TAG,"delayMillis " + delayMillis);
               long delayMillis2 = now2.getTime() / -refreshDate.getTime();
               Log.d(LOG_TAG,"delayMillis2 " + delayMillis2);

               if (delayMillis > 0) {
                   // Send a command to perform the next login
                   Message msg = mHandler.obtainMessage(MSG_REFRESH_PROV_SERVER, 0, 0);
                   mHandler.sendMessageDelayed(msg, delayMillis);
                   Log.d(LOG_TAG,"Next provisioning refresh " + delayMillis);
               }
           } catch (Throwable e) {
               Log.e(LOG_TAG,"Bad refreshTime " + e.getMessage());
           }
       } else {
           try {
               int delayMillis = Integer.parseInt(refreshString.trim());
               if (delayMillis > 0) {
               // Create the delay in milliseconds
               delayMillis = delayMillis * 1000;
               
               // Send a command to perform the next login
               Message msg = mHandler.obtainMessage(MSG_REFRESH_PROV_SERVER, 0, 0);
               mHandler.sendMessageDelayed(msg, delayMillis);
               Log.d(LOG_TAG,"Next provisioning refresh " + delayMillis);
               }
           } catch (Throwable e) {
               Log.e(LOG_TAG,"Bad refreshTime 2 " + e.getMessage());
           }
       }
    }
    
    // Update the account manager information with the parameters received from the provisioning server
    private void addAccount()  {
    	provisionUsingResponse(mProvisioningClient.getProvisioningData());
    	
        mNetLoginUiController.reInit();
        
		// Send the message to validate the license
	    Message msg = mHandler.obtainMessage(MSG_QUERY_LIC_SERVER, 0, 0);
		mHandler.sendMessage(msg);

    }
    
    private void queryLicenseServer() {
    	Log.d(LOG_TAG,"queryLicenseServer()");
   		
   		ELicenseType licenseType = ELicenseType.eMetaswitchLicense;
   		
   		// We plan to use the user account portion of the Username as our user portion aor for validating the license
		mLicenceUiController.setUserPortionAor(mUserPortionAor);

		mLicenceUiController.validateLicense(licenseType, getLicenseKey());
    }
    
    // Accessors for the login and provisioning parameters
    public String getUsername() {
    		return mUsername.toString();
    	}
    
    public String getPassword() {
		return mPassword.toString();
    }
    
    public String getProvisioningUrl() {
    	return mProvisioningUrl.toString();
    }
    public String getRefreshUrl() {
       	return mRefreshUrl.toString();
    }
    public void setErrorDescription(String val) {
        mLoginError = val;
    }
    public String getLicenseKey() {
        return mLicenseKey;
    }
}
