/*
 * Lets the user view and change the hosted telephony services of the account chosen for them:
 * forwarding (always, busy, no answer), do not disturb, remote office, simultaneous ring, the
 * multi-location Anywhere service, plus the account, the server address and click-to-dial.
 * onCreate wires every row and checkbox image to onClick, then init loads each service object
 * through the settings controller into fields. Checkbox images flip a service on or off and send
 * it at once. Rows open dialogs built in onCreateDialog, whose Apply buttons edit the same cached
 * objects and send them back.
 */
package com.lanvino.voip.ui.bw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is its own click listener. The view's type and id pick the action, and each dialog
 * id equals the id of the view that opens it.
 */
public class ServiceMgtActivity extends Activity implements android.view.View.OnClickListener  { 
	private static final String TAG = "BroadWorksServiceMgtActivity";
	/**
	 * Used both to join numbers for display in multi-line fields and to split them again on Apply,
	 * so both directions stay in step.
	 */
	String newLine  = System.getProperty("line.separator");
	/**
	 * Set only when the progress dialog id is created, so it holds the last one shown.
	 */
	private ProgressDialog progressDialog = null;
	
    /**
     * Spinner labels for the no-answer ring count. Index 0 means no ring count ("0" is stored),
     * and index n holds the label n+1, so a stored count c maps to index c-1.
     */
    public final static String numberOfRingsArr[] = {"None", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};	
	
	/**
	 * Labels of the non-disabled accounts in the account dialog. The positions match checkedItem
	 * and the dialog's local activeAccounts list.
	 */
	private CharSequence[] mAccounts = null;
	/**
	 * Position of the selected account in mAccounts, or -1 while none is selected. Apply ignores
	 * it in that case.
	 */
	private int checkedItem = -1;	
	
	/**
	 * The cached service objects start null and are filled by the refresh methods during init. A
	 * null field makes its dialog fall back to the broken-connection alert and makes its checkbox
	 * image ignore clicks.
	 */
	private CallForwardingAlways callForwardingAlways = null;
	private CallForwardingBusy callForwardingBusy = null;
	private CallForwardingNoAnswer callForwardingNoAnswer = null;
	private DoNotDisturb doNotDisturb = null;
	private RemoteOffice remoteOffice = null;
	private SimultaneousRingPersonal simultaneousRingPersonal = null;
	private BroadWorksAnywhere broadWorksAnywhere = null;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "ServiceMgtActivity::onCreate()");
    	
        // The superclass call comes first, and the layout must be set before the findViewById
        // calls below can find any of these views.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bw_service_mgmt);
        
        // register all actions for all elements
		LinearLayout ll_account = (LinearLayout)findViewById(R.id.ll_account);
		// Each row and each checkbox image gets the activity as listener. onClick tells them apart
		// by view class and then by id.
		ll_account.setOnClickListener(this);  
		LinearLayout ll_enterprise_calls = (LinearLayout)findViewById(R.id.ll_enterprise_calls);
		ll_enterprise_calls.setOnClickListener(this);  
		LinearLayout ll_broadworks_anywhere = (LinearLayout)findViewById(R.id.ll_broadworks_anywhere);
		ll_broadworks_anywhere.setOnClickListener(this);  
		ImageView iv_call_forward_always = (ImageView)findViewById(R.id.iv_call_forward_always);
		iv_call_forward_always.setOnClickListener(this);  
		RelativeLayout rl_call_forward_always = (RelativeLayout)findViewById(R.id.rl_call_forward_always);
		rl_call_forward_always.setOnClickListener(this);  
		ImageView iv_call_forward_busy = (ImageView)findViewById(R.id.iv_call_forward_busy);
		iv_call_forward_busy.setOnClickListener(this);  
		RelativeLayout rl_call_forward_busy = (RelativeLayout)findViewById(R.id.rl_call_forward_busy);
		rl_call_forward_busy.setOnClickListener(this);  
		ImageView iv_call_forward_no_answer = (ImageView)findViewById(R.id.iv_call_forward_no_answer);
		iv_call_forward_no_answer.setOnClickListener(this);  
		RelativeLayout rl_call_forward_no_answer = (RelativeLayout)findViewById(R.id.rl_call_forward_no_answer);
		rl_call_forward_no_answer.setOnClickListener(this);  
		ImageView iv_do_not_disturb = (ImageView)findViewById(R.id.iv_do_not_disturb);
		iv_do_not_disturb.setOnClickListener(this);  
		RelativeLayout rl_do_not_disturb = (RelativeLayout)findViewById(R.id.rl_do_not_disturb);
		rl_do_not_disturb.setOnClickListener(this);  
		ImageView iv_remote_office = (ImageView)findViewById(R.id.iv_remote_office);
		iv_remote_office.setOnClickListener(this);  
		RelativeLayout rl_remote_office = (RelativeLayout)findViewById(R.id.rl_remote_office);
		rl_remote_office.setOnClickListener(this);  
		ImageView iv_simultaneous_ring = (ImageView)findViewById(R.id.iv_simultaneous_ring);
		iv_simultaneous_ring.setOnClickListener(this);  
		RelativeLayout rl_simultaneous_ring = (RelativeLayout)findViewById(R.id.rl_simultaneous_ring);
		rl_simultaneous_ring.setOnClickListener(this);  
		
		// Opens the click-to-dial dialog rather than toggling a service.
		TextView tv_call_number = (TextView)findViewById(R.id.tv_call_number);
		tv_call_number.setOnClickListener(this);  
		
		// fill checkbox images, etc
		init();
    }

    /**
     * Whitespace-only text counts as empty, so "  " is treated like a missing number.
     */
    private boolean isEmpty(String s) {
    	return (s == null || s.trim().equals(""));
    }
    
    @Override
	public void onClick(View v) {
    	// ImageViews are the checkbox images. A click flips the cached service, redraws its image
    	// and sends the whole object to the server in one step.
    	if (v instanceof ImageView) {
    		ImageView iv = (ImageView) v;
	    	try {
	    		if (iv.getId() == R.id.iv_call_forward_always) {
	    			if (callForwardingAlways != null) {
	    				// Turning a service off is always allowed. Turning it on needs a
	    				// forward-to number. For example, inactive with number "" shows the
	    				// missing-number toast and changes nothing, while inactive with "1234"
	    				// becomes active and is sent.
	    				if (callForwardingAlways.isActive() || !isEmpty(callForwardingAlways.getForwardToPhoneNumber())) {
	    					callForwardingAlways.setActive(!callForwardingAlways.isActive());
		    				setCheckBoxImageResource(R.id.iv_call_forward_always, callForwardingAlways.isActive());
		    				getSettingsController().setBWCallForwardingAlways(callForwardingAlways);
	    				}
	    				else {
	    					CustomToast.makeText(this, R.string.tBroadWorksPhoneNumberMissing, Toast.LENGTH_SHORT).show();	    					
	    				}
	    			}
	    		}
	    		else if (iv.getId() == R.id.iv_call_forward_busy) {
	    			if (callForwardingBusy != null) {
	    				if (callForwardingBusy.isActive() || !isEmpty(callForwardingBusy.getForwardToPhoneNumber())) {
			    			callForwardingBusy.setActive(!callForwardingBusy.isActive());
		    				setCheckBoxImageResource(R.id.iv_call_forward_busy, callForwardingBusy.isActive());
		    				getSettingsController().setBWCallForwardingBusy(callForwardingBusy);
	    				}
	    				else {
	    					CustomToast.makeText(this, R.string.tBroadWorksPhoneNumberMissing, Toast.LENGTH_SHORT).show();	    					
	    				}
	    			}
	    		}
	    		else if (iv.getId() == R.id.iv_call_forward_no_answer) {
	    			if (callForwardingNoAnswer != null) {
	    				if (callForwardingNoAnswer.isActive() || !isEmpty(callForwardingNoAnswer.getForwardToPhoneNumber())) {
			    			callForwardingNoAnswer.setActive(!callForwardingNoAnswer.isActive());
		    				setCheckBoxImageResource(R.id.iv_call_forward_no_answer, callForwardingNoAnswer.isActive());
		    				getSettingsController().setBWCallForwardingNoAnswer(callForwardingNoAnswer);
	    				}
	    				else {
	    					CustomToast.makeText(this, R.string.tBroadWorksPhoneNumberMissing, Toast.LENGTH_SHORT).show();	    					
	    				}
	    			}
		    	}
	    		else if (iv.getId() == R.id.iv_do_not_disturb) {
	    			if (doNotDisturb != null) {
		    			// Do not disturb needs no number, so it toggles without the check the
		    			// other services make.
		    			doNotDisturb.setActive(!doNotDisturb.isActive());
	    				setCheckBoxImageResource(R.id.iv_do_not_disturb, doNotDisturb.isActive());
	    				getSettingsController().setBWDoNotDisturb(doNotDisturb);
	    			}
		    	}
		    	else if (iv.getId() == R.id.iv_remote_office) {
	    			if (remoteOffice != null) {
	    				// Remote office uses the same rule, checked against its remote office
	    				// number.
	    				if (remoteOffice.isActive() || !isEmpty(remoteOffice.getRemoteOfficeNumber())) {
			    			remoteOffice.setActive(!remoteOffice.isActive());
		    				setCheckBoxImageResource(R.id.iv_remote_office, remoteOffice.isActive());
		    				getSettingsController().setBWRemoteOffice(remoteOffice);
	    				}
	    				else {
	    					CustomToast.makeText(this, R.string.tBroadWorksPhoneNumberMissing, Toast.LENGTH_SHORT).show();	    					
	    				}
	    			}
		    	}
		    	else if (iv.getId() == R.id.iv_simultaneous_ring) {
	    			if (simultaneousRingPersonal != null) {
	    				// Simultaneous ring needs at least one ring location before it may be
	    				// switched on. A null location list counts as zero locations.
	    				if (simultaneousRingPersonal.isActive() || ((simultaneousRingPersonal.getSimRingLocations() != null) 
	    							&& (simultaneousRingPersonal.getSimRingLocations().getSimRingLocationCount() >= 1))) {
			    			simultaneousRingPersonal.setActive(!simultaneousRingPersonal.isActive());
		    				setCheckBoxImageResource(R.id.iv_simultaneous_ring, simultaneousRingPersonal.isActive());
		    				getSettingsController().setBWSimultaneousRing(simultaneousRingPersonal);
	    				}
	    				else {
	    					CustomToast.makeText(this, R.string.tBroadWorksPhoneNumberMissing, Toast.LENGTH_SHORT).show();	    					
	    				}
	    			}
		    	}
	    	}
	    	catch (BroadWorksException e) {
				Log.d(TAG, "Malformed behaviour: " + e.getMessage());
				CustomToast.makeText(this, R.string.tBroadWorksDataAreNotStored, Toast.LENGTH_SHORT).show();    	
			}
    	}
    	else if (v instanceof TextView) {
    		TextView tv = (TextView) v;
		    if (tv.getId() == R.id.tv_call_number) {
	    		// showDialog hands the id to onCreateDialog. Android's managed dialogs create a
	    		// dialog only the first time its id is shown, and later calls reuse it, so its
	    		// fields show the state from that first display.
	    		showDialog(R.id.tv_call_number);	    		
	    	}
    	}
    	else if (v instanceof LinearLayout) {
    		LinearLayout ll = (LinearLayout) v;
	    	// Each layout row opens the dialog whose id is the row's own id.
	    	if (ll.getId() == R.id.ll_enterprise_calls) {
	    		showDialog(R.id.ll_enterprise_calls);	    		
	    	}
	    	else if (ll.getId() == R.id.ll_account) {
	    		showDialog(R.id.ll_account);
	    	}		
	    	else if (ll.getId() == R.id.ll_broadworks_anywhere) {
	    		showDialog(R.id.ll_broadworks_anywhere);
	    	}		
    	}
    	else if (v instanceof RelativeLayout) {
    		RelativeLayout rl = (RelativeLayout) v;
	    	// Each service row opens its settings dialog under the row's id.
	    	if (rl.getId() == R.id.rl_call_forward_always) {
	    		showDialog(R.id.rl_call_forward_always);	    		
	    	}	    		
	    	else if (rl.getId() == R.id.rl_call_forward_busy) {
	    		showDialog(R.id.rl_call_forward_busy);	    		
	    	}
	    	else if (rl.getId() == R.id.rl_call_forward_no_answer) {
	    		showDialog(R.id.rl_call_forward_no_answer);	    		
	    	}
	    	else if (rl.getId() == R.id.rl_do_not_disturb) {
	    		showDialog(R.id.rl_do_not_disturb);	    		
	    	}
	    	else if (rl.getId() == R.id.rl_remote_office) {
	    		showDialog(R.id.rl_remote_office);	    		
	    	}
	    	else if (rl.getId() == R.id.rl_simultaneous_ring) {
	    		showDialog(R.id.rl_simultaneous_ring);	    		
	    	}
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
    	// Fetched once here for the fields read while the dialog is built. The Apply handlers
    	// fetch the controller again when clicked.
    	final ISettingsUiCtrlActions settingsController = getSettingsController();
    	final Dialog dialog;

    	// A string resource id serves as the dialog id here. It is the only branch keyed by
    	// something other than a view id.
    	if (id == R.string.progress_dialog) {
	    	this.progressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving data ...", true);
	    	dialog = this.progressDialog;
    	}
    	else if (id == R.id.ll_account) { // setup SIP account to use with BroadWorks
	    	final IAccountsUiCtrlActions accountsController = getAccountsController();	    	
	    	
	    	// Returning a null dialog lets showDialog show nothing when no accounts controller is
	    	// available.
	    	if (accountsController == null) {
	    		dialog = null;
	    	}
	    	else {    	
				final List<Account> allAccounts = getAccountsController().getAccounts();
				final Account broadWorksAccount;
				
				try {
		    		// Needed to prefill the credential fields. If it fails, a one-button notice
		    		// replaces the account dialog.
		    		broadWorksAccount = getSettingsController().getBroadWorksAccount();
				} catch (BroadWorksException e) {
					return new AlertDialog.Builder(this)
						.setIcon(null)
						.setTitle(R.string.tBroadWorksNoAccount)
						.setPositiveButton(R.string.tOk, new DialogInterface.OnClickListener() {
			
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
							
						})
						.create();
				}
				
				// The first pass only counts non-disabled accounts so the label array can be
				// sized. The second pass fills it in the same order.
				int activeCount = 0;
				
				for (Iterator<Account> i = allAccounts.iterator(); i.hasNext();) {
					
					Account account = i.next();
					
					if (account.getAccountStatus() != EAccountStatus.Disabled) {
						activeCount += 1;
					}
				}
				
				if (activeCount == 0) {
		    		dialog = null;
				}
				else {			
					// Reset on every build so a selection from an earlier dialog cannot carry
					// over.
					checkedItem = -1;
					mAccounts = new CharSequence[activeCount];
					// accounts shown in the list, in the same order as mAccounts
					final List<Account> activeAccounts = new ArrayList<Account>();
		    		int j = 0;
		    		for(Iterator<Account> i = allAccounts.iterator(); i.hasNext();) {
						Account account = i.next();
						if (account.getAccountStatus() != EAccountStatus.Disabled) {				
				    		mAccounts[j] = account.getAccountName();
				    		activeAccounts.add(account);
				    		// Preselects the entry whose nickname equals the stored account id
				    		// setting. If none matches, checkedItem stays -1 and no entry is
				    		// checked.
				    		if (account.getNickname().equals(getSettingsController().getStr(ESetting.BroadWorksAccountId))) {
				    			checkedItem = j;
				    		}		    		
				    		j++;    		
				    	}
					}
		    		
		        	LinearLayout llCredential = new LinearLayout(this);
		        	llCredential.setOrientation(LinearLayout.VERTICAL);
		        	final EditText etBwUserName = new EditText(this);
		        	TextView tvBwUserName = new TextView(this);
		        	final EditText etBwPassword = new EditText(this);
		        	TextView tvBwPassword = new TextView(this);
		    		tvBwUserName.setText(R.string.tEnterUserName);
		    		tvBwPassword.setText(R.string.tEnterPassword);
		    		// The credential fields start with the current account's stored credentials.
		    		// They are replaced when the user picks another entry.
		    		etBwUserName.setText(broadWorksAccount.getStr(EAccSetting.BwUserName));
		    		etBwPassword.setText(broadWorksAccount.getStr(EAccSetting.BwPassword));
		    		// Masks the password field's text on screen.
		    		etBwPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					llCredential.addView(tvBwUserName);
					llCredential.addView(etBwUserName);
					llCredential.addView(tvBwPassword);
					llCredential.addView(etBwPassword);
		    		    		
		    		dialog = new AlertDialog.Builder(this)
						.setIcon(null)
						.setTitle(R.string.tAccounts)
						.setSingleChoiceItems(mAccounts, checkedItem, new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog, int whichButton) {
								checkedItem = whichButton;					
								Account checkedAccount = activeAccounts.get(whichButton);
								// An account with a non-empty dedicated user name shows its own
								// credentials. Otherwise the fields fall back to its login
								// credentials. The rule is only applied when an entry is tapped.
								if ((checkedAccount.getStr(EAccSetting.BwUserName) != null) && !(checkedAccount.getStr(EAccSetting.BwUserName).equals(""))) {								
									// update fields 
									etBwUserName.setText(checkedAccount.getStr(EAccSetting.BwUserName));
									etBwPassword.setText(checkedAccount.getStr(EAccSetting.BwPassword));
								}
								else { // fall back to the SIP credentials
									// update fields 
									etBwUserName.setText(checkedAccount.getStr(EAccSetting.AuthName));
									etBwPassword.setText(checkedAccount.getStr(EAccSetting.Password));
								}
							}
							
						})
						.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog, int whichButton) {
	
								// A range check on the shared index. When nothing was ever
								// selected, Apply does nothing and the dialog simply closes.
								if (checkedItem>-1 && checkedItem < mAccounts.length) {
									// Stores the selected entry's label (the account name) as the
									// chosen account id. The credentials typed into the fields are
									// then copied onto that same account.
									getSettingsController().set (ESetting.BroadWorksAccountId, mAccounts[checkedItem].toString());
									// update & refresh account data
									activeAccounts.get(checkedItem).set(EAccSetting.BwUserName, etBwUserName.getText().toString());
									activeAccounts.get(checkedItem).set(EAccSetting.BwPassword, etBwPassword.getText().toString());
									// The changed account goes through the accounts controller so
									// the new credentials are stored.
									getAccountsController().changeAccount(activeAccounts.get(checkedItem)); // UI controller API call
									
									// A restart runs init again and rebuilds every dialog from the
									// new account.
									reloadActivity(); // refresh UI
								}
							}
							
						})
						.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog, int whichButton) {
								
								/* User clicked cancel */
								
							}
							
						})
						.setView(llCredential)
						.create();
				}
	    	}
    	}
    	else if (id == R.id.ll_enterprise_calls) { // setup BroadWorks XSP address and enable/disable enterprise calls
			LayoutInflater factory = LayoutInflater.from(this);
			final View accountSettingsDialog = factory.inflate(R.layout.bw_account_settings_dialog, null);
			final EditText xspEditOnAccountSettingsDialog = (EditText)accountSettingsDialog.findViewById(R.id.xsp_edit);
			final CheckBox enterpriseCallCheckOnAccountSettingsDialog = (CheckBox)accountSettingsDialog.findViewById(R.id.enterprise_call_check);
			// The checkbox and address field start from the stored settings. Apply writes both
			// back unchecked, even an empty address.
			enterpriseCallCheckOnAccountSettingsDialog.setChecked(settingsController.getBool(ESetting.BroadWorksEnterpriseCall));
			xspEditOnAccountSettingsDialog.setText(settingsController.getStr(ESetting.BroadWorksXsiServer));
			
			dialog = new AlertDialog.Builder(this)
				.setIcon(null)
				.setTitle(R.string.t_enterprise_calls)
				.setView(accountSettingsDialog)
				.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
	
					public void onClick(DialogInterface dialog, int whichButton) {
						
						/* applying settings */
						
						final EditText xspEditOnAccountSettingsDialog = (EditText)accountSettingsDialog.findViewById(R.id.xsp_edit);
						final CheckBox enterpriseCallCheckOnAccountSettingsDialog = (CheckBox)accountSettingsDialog.findViewById(R.id.enterprise_call_check);
						String xspEdit = xspEditOnAccountSettingsDialog.getText().toString();
						boolean enterpriseCallCheck = enterpriseCallCheckOnAccountSettingsDialog.isChecked();
						
						// Both settings are written before the reload, so init sees the new
						// address.
						getSettingsController().set(ESetting.BroadWorksEnterpriseCall, enterpriseCallCheck);
						getSettingsController().set(ESetting.BroadWorksXsiServer, xspEdit);
						reloadActivity(); // refresh UI
					}
					
				})
				.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						
						/* User clicked cancel */
						
					}
					
				})
				.create();
    	}	  	
		else if (id == R.id.ll_broadworks_anywhere) {
			// A null object means init did not load it, for example because the account is not
			// registered or a load failed.
			if (broadWorksAnywhere == null) {
				dialog = getDialogBrokenConnection();
			}
			else {
				LayoutInflater factory = LayoutInflater.from(this);
				final View broadWorksAnywhereDialog = factory.inflate(R.layout.bw_anywhere_dialog, null);
				final CheckBox alertForClickToDialCheckOnBroadWorksAnywhereDialog = (CheckBox)broadWorksAnywhereDialog.findViewById(R.id.alert_for_click_to_dial_check);
				alertForClickToDialCheckOnBroadWorksAnywhereDialog.setChecked(broadWorksAnywhere.isAlertAllLocationsForClickToDialCalls());
				EditText numbersMultiLineOnBroadWorksAnywhereDialog = (EditText)broadWorksAnywhereDialog.findViewById(R.id.numbers_multiLine);
				
				StringBuffer broadWorksAnywherePhonesBuff = new StringBuffer();
		    	// Lists the phone number of each current location, one per line, with no separator
		    	// before the first line. Apply later reads the lines back by splitting on the same
		    	// separator.
		    	for (Iterator<Location> iterator = broadWorksAnywhere.getLocations().iterateLocation(); iterator.hasNext(); ) {
		    		if (broadWorksAnywherePhonesBuff.length() > 0) {
		    			broadWorksAnywherePhonesBuff.append(newLine);
		    		}
		    		String number = iterator.next().getPhoneNumber();
				 	broadWorksAnywherePhonesBuff.append(number);
				}
		    	numbersMultiLineOnBroadWorksAnywhereDialog.setText(broadWorksAnywherePhonesBuff.toString());
		    	
	    		dialog = new AlertDialog.Builder(this)
					.setIcon(null)
					.setTitle(R.string.t_broadworks_anywhere)
					.setView(broadWorksAnywhereDialog)			
					.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
			
							/* applying settings */							
							
							CheckBox alertForClickToDialCheckOnBroadWorksAnywhereDialog = (CheckBox)broadWorksAnywhereDialog.findViewById(R.id.alert_for_click_to_dial_check);
							broadWorksAnywhere.setAlertAllLocationsForClickToDialCalls(alertForClickToDialCheckOnBroadWorksAnywhereDialog.isChecked());
							
							EditText numbersMultiLineOnBroadWorksAnywhereDialog = (EditText)broadWorksAnywhereDialog.findViewById(R.id.numbers_multiLine);
							// One entry per line. Blank lines become empty strings, and both
							// passes below skip them.
							String phoneAddresses[] = numbersMultiLineOnBroadWorksAnywhereDialog.getText().toString().split(newLine);
							// sync the entered numbers with the BroadWorks Anywhere locations
							try {
								// The sync runs in two passes against the cached location list:
								// first create each new number, then delete each cached location
								// whose number is no longer listed. For example, cached {A, B} and
								// entered {B, C} creates C and deletes A.
								boolean found = false;
								// not blank numbers
								for (int i=0; i < phoneAddresses.length; i++) {
									if ((phoneAddresses[i] != null) && !(phoneAddresses[i].equals(""))) {								
										found = false;
										// The loop stops at the first match, so duplicate lines
										// are matched against the same location and never create a
										// second one.
										for(Iterator<Location> iterator = broadWorksAnywhere.getLocations().iterateLocation(); (iterator.hasNext() && !found); ) {
								        	Location findLocation = iterator.next();
										   	if (findLocation.getPhoneNumber().equals(phoneAddresses[i])) {
									    		found = true;
									    	}
								       	}
										// create new location
										if (!found) {
											// New locations start active, with all three call
											// options off and a fixed description.
											BroadWorksAnywhereLocation newBroadWorksAnywhereLocation = new BroadWorksAnywhereLocation();
											newBroadWorksAnywhereLocation.setActive(true);
											newBroadWorksAnywhereLocation.setPhoneNumber(phoneAddresses[i]);
											newBroadWorksAnywhereLocation.setDescription("BroadWorks anywhere location created from Bria Android for BroadWorks.");
											newBroadWorksAnywhereLocation.setUseDiversionInhibitor(false);
											newBroadWorksAnywhereLocation.setAnswerConfirmationRequired(false);
											newBroadWorksAnywhereLocation.setBroadworksCallControl(false);
											
											// Created on the server right away. The cached list is
											// not updated, so the removal pass below never sees
											// this number.
											getSettingsController().createBWBroadWorksAnywhereLocation(newBroadWorksAnywhereLocation); 
										}							
									}
								} 
								// remove locations that are no longer listed
								for(Iterator<Location> iterator = broadWorksAnywhere.getLocations().iterateLocation(); iterator.hasNext(); ) {
									Location currentSipContact = iterator.next();
									found = false;
									// Blank lines are skipped here too, so they never keep a
									// location alive.
									for (int i=0; (i < phoneAddresses.length) && (!found); i++) {
										if ((phoneAddresses[i] != null) && !(phoneAddresses[i].equals(""))) {											
									    	if (currentSipContact.getPhoneNumber().equals(phoneAddresses[i])) {
									    		found = true;
									    	}
								    	}
									}
									// delete location
									if (!found) {								
										// Locations are deleted by phone number, not by object
										// identity.
										getSettingsController().deleteBWBroadWorksAnywhereLocation(currentSipContact.getPhoneNumber());										
									}
								}								
								
								// Sends the alert-all-locations flag along with the rest of the
								// object. Any failure in the passes above skips this call and goes
								// straight to the toast.
								getSettingsController().setBWBroadWorksAnywhere(broadWorksAnywhere); // this really changes settings
								// Reloads from the server, so later dialogs and toggles start from
								// the server's state rather than the edited copy.
								broadWorksAnywhere = getSettingsController().loadBWBroadWorksAnywhere(); // reload to get the actual state									
							} catch (BroadWorksException e) {				
				    			CustomToast.makeText(ServiceMgtActivity.this, R.string.tBroadWorksDataAreNotStored, Toast.LENGTH_SHORT).show();		    			
							}
						}
					})
					.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* User clicked cancel */
							
						}
						
					})
					.create();				
			}
		}
	    else if (id == R.id.rl_call_forward_always) {
	    	if (callForwardingAlways == null) {
	    		dialog = getDialogBrokenConnection();
	    	}
	    	else {
				LayoutInflater factory = LayoutInflater.from(this);
				final View callForwardAlwaysDialog = factory.inflate(R.layout.bw_call_forward_always_dialog, null);
				final EditText phoneNumberEditOnCallForwardAlwaysDialog = (EditText)callForwardAlwaysDialog.findViewById(R.id.phone_number_edit);
				final CheckBox ringSplashCheckOnCallForwardAlwaysDialog = (CheckBox)callForwardAlwaysDialog.findViewById(R.id.ring_splash_check);
				// Prefilled from the cached object, which Apply mutates before sending. After a
				// failed send, the cache still holds the edited values.
				phoneNumberEditOnCallForwardAlwaysDialog.setText(callForwardingAlways.getForwardToPhoneNumber());
				ringSplashCheckOnCallForwardAlwaysDialog.setChecked(callForwardingAlways.isRingSplash());
				dialog = new AlertDialog.Builder(this)
					.setIcon(null)
					.setTitle(R.string.t_call_forward_always)
					.setView(callForwardAlwaysDialog)
					.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* applying settings */							
							
							EditText phoneNumberEditOnCallForwardAlwaysDialog = (EditText)callForwardAlwaysDialog.findViewById(R.id.phone_number_edit);
							CheckBox ringSplashCheckOnCallForwardAlwaysDialog = (CheckBox)callForwardAlwaysDialog.findViewById(R.id.ring_splash_check);
							
							// The number is stored as typed, even when empty. The checkbox image
							// rule then blocks switching the service on until a number is set.
							callForwardingAlways.setForwardToPhoneNumber(phoneNumberEditOnCallForwardAlwaysDialog.getText().toString());
							callForwardingAlways.setRingSplash(ringSplashCheckOnCallForwardAlwaysDialog.isChecked());
							
							try {
								getSettingsController().setBWCallForwardingAlways(callForwardingAlways);
							} catch (BroadWorksException e) {				
				    			CustomToast.makeText(ServiceMgtActivity.this, R.string.tBroadWorksDataAreNotStored, Toast.LENGTH_SHORT).show();		    			
							}
						}
						
					})
					.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* User clicked cancel */
							
						}
						
					})
					.create();
	    	}
	    }
    	else if (id == R.id.rl_call_forward_busy) {
    		if (callForwardingBusy == null) {
    			dialog = getDialogBrokenConnection();
    		}
    		else {
				LayoutInflater factory = LayoutInflater.from(this);
				final View callForwardBusyDialog = factory.inflate(R.layout.bw_call_forward_busy_dialog, null);
				EditText phoneNumberEditOnCallForwardBusyDialog = (EditText)callForwardBusyDialog.findViewById(R.id.phone_number_edit);
				// Only the number can be edited here. The active state is changed only through the
				// checkbox image.
				phoneNumberEditOnCallForwardBusyDialog.setText(callForwardingBusy.getForwardToPhoneNumber());
				dialog = new AlertDialog.Builder(this)
					.setIcon(null)
					.setTitle(R.string.t_call_forward_busy)
					.setView(callForwardBusyDialog)
					.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* applying settings */							
							
							EditText phoneNumberEditOnCallForwardBusyDialog = (EditText)callForwardBusyDialog.findViewById(R.id.phone_number_edit);						
							callForwardingBusy.setForwardToPhoneNumber(phoneNumberEditOnCallForwardBusyDialog.getText().toString());
														
							try {
								getSettingsController().setBWCallForwardingBusy(callForwardingBusy);
							} catch (BroadWorksException e) {				
				    			CustomToast.makeText(ServiceMgtActivity.this, R.string.tBroadWorksDataAreNotStored, Toast.LENGTH_SHORT).show();		    			
							}
						}
						
					})
					.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* User clicked cancel */
							
						}
						
					})
					.create();
    		}
    	}
    	else if (id == R.id.rl_call_forward_no_answer) {
    		if (callForwardingNoAnswer == null) {
    			dialog = getDialogBrokenConnection();
    		}
    		else {
				LayoutInflater factory = LayoutInflater.from(this);
				final View callForwardNoAnswerDialog = factory.inflate(R.layout.bw_call_forward_no_answer_dialog, null);
				EditText phoneNumberEditOnCallForwardNoAnswerDialog = (EditText)callForwardNoAnswerDialog.findViewById(R.id.phone_number_edit);
				phoneNumberEditOnCallForwardNoAnswerDialog.setText(callForwardingNoAnswer.getForwardToPhoneNumber());
				Spinner numberOfRingsSpinner = (Spinner)callForwardNoAnswerDialog.findViewById(R.id.number_of_rings_spinner);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, numberOfRingsArr);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				numberOfRingsSpinner.setAdapter(adapter);
				// Maps the stored ring count to a spinner index. "0" maps to index 0 and "3" maps
				// to index 2, whose label is "3". The count is parsed as an integer, so any other
				// non-numeric text throws here.
				numberOfRingsSpinner.setSelection(callForwardingNoAnswer.getNumberOfRings().equalsIgnoreCase("0") ? 0 : ((new Integer(callForwardingNoAnswer.getNumberOfRings()))-1));
				// Selecting an entry changes the cached object at once. Cancel does not undo it,
				// and the next Apply or checkbox toggle sends it.
				numberOfRingsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						// Index 0 ("None") is stored as "0", and every other index stores its
						// label. For example, position 5 stores "6".
						callForwardingNoAnswer.setNumberOfRings(pos == 0 ? "0" : numberOfRingsArr[pos]);
					}

					public void onNothingSelected(AdapterView<?> adapterView) {
						return;
					}
				});
				
				dialog = new AlertDialog.Builder(this)
					.setIcon(null)
					.setTitle(R.string.t_call_forward_no_answer)
					.setView(callForwardNoAnswerDialog)
					.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* applying settings */							
							
							EditText phoneNumberEditOnCallForwardNoAnswerDialog = (EditText)callForwardNoAnswerDialog.findViewById(R.id.phone_number_edit);
							// Sends the ring count chosen in the spinner together with the typed
							// number.
							callForwardingNoAnswer.setForwardToPhoneNumber(phoneNumberEditOnCallForwardNoAnswerDialog.getText().toString());
							
							try {
								getSettingsController().setBWCallForwardingNoAnswer(callForwardingNoAnswer);
							} catch (BroadWorksException e) {				
				    			CustomToast.makeText(ServiceMgtActivity.this, R.string.tBroadWorksDataAreNotStored, Toast.LENGTH_SHORT).show();		    			
							}
						}
						
					})
					.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* User clicked cancel */
							
						}
						
					})
					.create();
    		}
    	}
    	else if (id == R.id.rl_do_not_disturb) {
    		if (doNotDisturb == null) {
    			dialog = getDialogBrokenConnection();
    		}
    		else {
				LayoutInflater factory = LayoutInflater.from(this);
				final View doNotDisturbDialog = factory.inflate(R.layout.bw_do_not_disturb_dialog, null);
				final CheckBox ringSplashCheckOnDoNotDisturbDialog = (CheckBox)doNotDisturbDialog.findViewById(R.id.ring_splash_check);
				// Only the ring-splash flag can be changed here. On/off stays with the checkbox
				// image.
				ringSplashCheckOnDoNotDisturbDialog.setChecked(doNotDisturb.isRingSplash());
				dialog = new AlertDialog.Builder(this)
					.setIcon(null)
					.setTitle(R.string.t_do_not_disturb)
					.setView(doNotDisturbDialog)
					.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* applying settings */							
							
							CheckBox ringSplashCheckOnDoNotDisturbDialog = (CheckBox)doNotDisturbDialog.findViewById(R.id.ring_splash_check);
							doNotDisturb.setRingSplash(ringSplashCheckOnDoNotDisturbDialog.isChecked());
							
							try {
								getSettingsController().setBWDoNotDisturb(doNotDisturb);
							} catch (BroadWorksException e) {				
				    			CustomToast.makeText(ServiceMgtActivity.this, R.string.tBroadWorksDataAreNotStored, Toast.LENGTH_SHORT).show();		    			
							}
						}
						
					})
					.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* User clicked cancel */
							
						}
						
					})
					.create();
    		}	
    	}
    	else if (id == R.id.rl_remote_office) {
    		if (remoteOffice == null) {
    			dialog = getDialogBrokenConnection();
    		}
    		else {
				LayoutInflater factory = LayoutInflater.from(this);
				final View remoteOfficeDialog = factory.inflate(R.layout.bw_remote_office_dialog, null);
				EditText phoneNumberEditOnRemoteOfficeDialog = (EditText)remoteOfficeDialog.findViewById(R.id.phone_number_edit);
				// Remote office keeps a single number, edited the same way as the forwarding
				// numbers.
				phoneNumberEditOnRemoteOfficeDialog.setText(remoteOffice.getRemoteOfficeNumber());
				dialog = new AlertDialog.Builder(this)
					.setIcon(null)
					.setTitle(R.string.t_remote_office)
					.setView(remoteOfficeDialog)
					.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* applying settings */							
							
							EditText phoneNumberEditOnRemoteOfficeDialog = (EditText)remoteOfficeDialog.findViewById(R.id.phone_number_edit);						
							remoteOffice.setRemoteOfficeNumber(phoneNumberEditOnRemoteOfficeDialog.getText().toString());
														
							try {
								getSettingsController().setBWRemoteOffice(remoteOffice);
							} catch (BroadWorksException e) {				
				    			CustomToast.makeText(ServiceMgtActivity.this, R.string.tBroadWorksDataAreNotStored, Toast.LENGTH_SHORT).show();		    			
							}
						}
						
					})
					.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* User clicked cancel */
							
						}
						
					})
					.create();
    		}	
    	}
    	else if (id == R.id.rl_simultaneous_ring) {
    		if (simultaneousRingPersonal == null) {
    			dialog = getDialogBrokenConnection();
    		}
    		else {
				LayoutInflater factory = LayoutInflater.from(this);
				final View simultaneousRingPersonalDialog = factory.inflate(R.layout.bw_simultaneous_ring_dialog, null);
				EditText numbersMultiLineOnSimultaneousRingPersonalDialog = (EditText)simultaneousRingPersonalDialog.findViewById(R.id.numbers_multiLine);
				RadioButton doNotRingOnSimultaneousRingPersonalDialog = (RadioButton)simultaneousRingPersonalDialog.findViewById(R.id.do_not_ring_if_i_am_already_on_call_radio);
				RadioButton ringForAllOnSimultaneousRingPersonalDialog = (RadioButton)simultaneousRingPersonalDialog.findViewById(R.id.ring_for_all_incoming_calls_radio);
				
				StringBuffer phonesBuff = new StringBuffer();
		    	// With no location list, the field starts empty.
		    	if (simultaneousRingPersonal.getSimRingLocations() != null)
		    	for (Iterator<SimRingLocation> iterator = simultaneousRingPersonal.getSimRingLocations().iterateSimRingLocation(); iterator.hasNext(); ) {
		    		if (phonesBuff.length() > 0) {
		    			phonesBuff.append(newLine);
		    		}
		    		String number = iterator.next().getAddress();
				 	phonesBuff.append(number);
				}
		    	numbersMultiLineOnSimultaneousRingPersonalDialog.setText(phonesBuff.toString());
		    	// The incoming-calls setting is compared, ignoring case, against the localized
		    	// label of the ring-for-all radio. Any other value selects the do-not-ring option.
		    	if (simultaneousRingPersonal.getIncomingCalls().equalsIgnoreCase(this.getResources().getString(R.string.t_ring_for_all_incoming_calls))) {
		    		doNotRingOnSimultaneousRingPersonalDialog.setChecked(false);
		    		ringForAllOnSimultaneousRingPersonalDialog.setChecked(true);
		    	}
		    	else {
		    		doNotRingOnSimultaneousRingPersonalDialog.setChecked(true);
		    		ringForAllOnSimultaneousRingPersonalDialog.setChecked(false);
		    	}
		    	// Stores the radio's label text as the incoming-calls value. This only changes the
		    	// cached object, and the value reaches the server on the next Apply or toggle.
		    	doNotRingOnSimultaneousRingPersonalDialog.setOnClickListener(new View.OnClickListener() { // this just change internals, changes will not be propagated to server
					public void onClick(View v) {
						RadioButton rb = (RadioButton) v;
						simultaneousRingPersonal.setIncomingCalls(rb.getText().toString());
					}			
				});
		    	ringForAllOnSimultaneousRingPersonalDialog.setOnClickListener(new View.OnClickListener() { // this just change internals, changes will not be propagated to server
					public void onClick(View v) {
						RadioButton rb = (RadioButton) v;
						simultaneousRingPersonal.setIncomingCalls(rb.getText().toString());
					}			
				});	
		    	
	    		dialog = new AlertDialog.Builder(this)
					.setIcon(null)
					.setTitle(R.string.t_simultaneous_ring)
					.setView(simultaneousRingPersonalDialog)			
					.setPositiveButton(R.string.t_apply, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
			
							/* applying settings */							
							
							EditText numbersMultiLineOnSimultaneousRingPersonalDialog = (EditText)simultaneousRingPersonalDialog.findViewById(R.id.numbers_multiLine);
							// Apply replaces the whole location list with a new one built from the
							// text, so lines that were deleted drop out without any per-item
							// delete.
							SimRingLocations simRingLocations = new SimRingLocations();
							simultaneousRingPersonal.setSimRingLocations(simRingLocations);	
							//eliminate all SIP URI and add those new
						   	String phoneAddresses[] = numbersMultiLineOnSimultaneousRingPersonalDialog.getText().toString().split(newLine);
						   	// not blank SIP URIs
						   	for (int i=0; i < phoneAddresses.length; i++) {
						   		// Each non-blank line becomes a location that requires answer
						   		// confirmation. An all-blank text leaves an empty list.
						   		if ((phoneAddresses[i] != null) && !(phoneAddresses[i].equals(""))) {
						   			SimRingLocation simRingLocation = new SimRingLocation();
						   			simRingLocations.addSimRingLocation(simRingLocation);
						   			simRingLocation.setAddress(phoneAddresses[i]);
						   			simRingLocation.setAnswerConfirmationRequired(true);
						   		}
						   	} 
						   	// this really changes settings						   	
						   	try {
						   		// Sends locations, incoming-calls choice and active flag together.
						   		// On failure the cache keeps the new list anyway.
						   		getSettingsController().setBWSimultaneousRing(simultaneousRingPersonal);
							} catch (BroadWorksException e) {				
				    			CustomToast.makeText(ServiceMgtActivity.this, R.string.tBroadWorksDataAreNotStored, Toast.LENGTH_SHORT).show();		    			
							}
						}
					})
					.setNegativeButton(R.string.t_cancel, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int whichButton) {
							
							/* User clicked cancel */
							
						}
						
					})
					.create();				
			}
    	}
    	else if (id == R.id.tv_call_number) {
    		
			LayoutInflater factory = LayoutInflater.from(this);
			// This dialog has no Cancel button, so it is dismissed with the back action or by
			// dialing.
			final View callNumberDialog = factory.inflate(R.layout.bw_call_number_dialog, null);
			
			dialog = new AlertDialog.Builder(this)
				.setIcon(null)
				.setTitle(R.string.t_call_number)
				.setView(callNumberDialog)
				.setPositiveButton(R.string.t_dial, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						
						/* dialing */							
						
						EditText phoneNumberEditOnCallNumberDialog = (EditText)callNumberDialog.findViewById(R.id.phone_number_edit);						
													
						try {
							// The typed text goes to the controller as is, with no emptiness check
							// here.
							getSettingsController().callEnterpriseNumber(phoneNumberEditOnCallNumberDialog.getText().toString());
						} catch (BroadWorksException e) {				
			    			CustomToast.makeText(ServiceMgtActivity.this, R.string.tBroadWorksDataAreNotStored, Toast.LENGTH_SHORT).show();		    			
						}
					}
					
				})
				.create();
    	}
    	else {
    		// Any unknown dialog id falls back to the broken-connection alert rather than
    		// returning null.
    		dialog = getDialogBrokenConnection();
    	}

		return dialog;    
    }
    
    /**
     * Unlike the other refresh methods, this one has no checkbox image to update, because Anywhere
     * is edited only through its dialog.
     */
    public void refreshBroadWorksAnywhere() throws BroadWorksException {	
		this.broadWorksAnywhere = getSettingsController().loadBWBroadWorksAnywhere();
	}

	/**
	 * Each refresh replaces the cached object with a fresh load and then redraws its checkbox
	 * image. A load that throws leaves the previous field unchanged and skips the redraw.
	 */
	public void refreshCallForwardingAlways() throws BroadWorksException {	
		this.callForwardingAlways = getSettingsController().loadBWCallForwardingAlways();
		setCheckBoxImageResource(R.id.iv_call_forward_always, callForwardingAlways.isActive());
	}

	public void refreshCallForwardingBusy() throws BroadWorksException {	
		this.callForwardingBusy = getSettingsController().loadBWCallForwardingBusy();
		setCheckBoxImageResource(R.id.iv_call_forward_busy, callForwardingBusy.isActive());
	}

	public void refreshCallForwardingNoAnswer() throws BroadWorksException {	
		this.callForwardingNoAnswer = getSettingsController().loadBWCallForwardingNoAnswer();
		setCheckBoxImageResource(R.id.iv_call_forward_no_answer, callForwardingNoAnswer.isActive());
	}

	public void refreshDoNotDisturb() throws BroadWorksException {	
		this.doNotDisturb = getSettingsController().loadBWDoNotDisturb();
		setCheckBoxImageResource(R.id.iv_do_not_disturb, doNotDisturb.isActive());
	}

	public void refreshRemoteOffice() throws BroadWorksException {	
		this.remoteOffice = getSettingsController().loadBWRemoteOffice();
		setCheckBoxImageResource(R.id.iv_remote_office, remoteOffice.isActive());
	}

	public void refreshSimultaneousRingPersonal() throws BroadWorksException {	
		this.simultaneousRingPersonal = getSettingsController().loadBWSimultaneousRing();
		setCheckBoxImageResource(R.id.iv_simultaneous_ring, simultaneousRingPersonal.isActive());
	}
    
	/**
	 * Sets up the screen in a fixed order: resolve the account, show the server address and
	 * account name, then load every service only when the account is registered.
	 */
	public void init() {
		// make UI according to enable/disable behavior, etc.
		Account broadWorksAccount = null;
		LinearLayout ll_net_bw_settings = (LinearLayout)findViewById(R.id.ll_net_bw_settings);
		
		try {
			broadWorksAccount = getSettingsController().getBroadWorksAccount();
		} catch (BroadWorksException e) {
			// The toast uses the service's application context, not the activity. The account then
			// stays null, which hides the panel below.
			CustomToast.makeText(BriaVoipService.Instance().getApplicationContext(), R.string.tBroadWorksNoAccount, Toast.LENGTH_SHORT).show();	
		}
		if (broadWorksAccount == null) {
			// With no account, only the account and server rows stay visible and the service panel
			// is hidden.
			ll_net_bw_settings.setVisibility(View.GONE);
		}
		else {
			String xspServer = getSettingsController().getStr(ESetting.BroadWorksXsiServer);
			// An empty or missing address leaves the layout's own text in place.
			if ((xspServer != null) && !(xspServer.equals(""))) {
				TextView tv_enterprise_calls_bottom = (TextView)findViewById(R.id.tv_enterprise_calls_bottom);
				tv_enterprise_calls_bottom.setText(xspServer);
			}
			TextView tv_account_bottom = (TextView)findViewById(R.id.tv_account_bottom);
			tv_account_bottom.setText(broadWorksAccount.getAccountName());
			
			// The services are loaded only for a registered account. Otherwise the panel is hidden
			// without contacting the server.
			if (broadWorksAccount.getAccountStatus() == EAccountStatus.Registered) {
				try {
					refreshBroadWorksAnywhere();
					refreshCallForwardingAlways();
					refreshCallForwardingBusy();
					refreshCallForwardingNoAnswer();
					refreshDoNotDisturb();
					refreshRemoteOffice();
					refreshSimultaneousRingPersonal();				
					// The panel is shown only after all seven loads succeed.
					ll_net_bw_settings.setVisibility(View.VISIBLE);
				} catch (BroadWorksException e) {
					// The first failing load stops the rest, so later fields keep their old values
					// (null on first start) and their dialogs show the broken-connection alert.
					ll_net_bw_settings.setVisibility(View.GONE);
					CustomToast.makeText(BriaVoipService.Instance().getApplicationContext(), R.string.tBroadWorksServerIsBroken, Toast.LENGTH_SHORT).show();		
				}
			}
			else {
				ll_net_bw_settings.setVisibility(View.GONE);
			}
		}
	}
	  
	/**
	 * Draws the selected or unselected checkbox image for the given view id, and is used by both
	 * the toggles and the refresh methods.
	 */
	private void setCheckBoxImageResource(int imageViewId, boolean value) {
		ImageView imageView = (ImageView)findViewById(imageViewId);
		imageView.setImageResource(value ? R.drawable.check_box_selected : R.drawable.check_box_unselected);
	}

	private ISettingsUiCtrlActions getSettingsController() {
		// Walks from the service singleton to the settings controller. It returns null if the
		// service, its UI controller or the settings part is missing.
		if (BriaVoipService.Instance() != null) {
			IUIController controller = BriaVoipService.Instance().GetUIController();
			if(controller == null ||  controller.getSettingsUICBase()== null)
				return null;
			return controller.getSettingsUICBase().getUICtrlEvents();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Same walk as getSettingsController, ending at the accounts part instead.
	 */
	private IAccountsUiCtrlActions getAccountsController() {
		if (BriaVoipService.Instance() != null) {
			IUIController controller = BriaVoipService.Instance().GetUIController();
			if(controller == null ||  controller.getAccountsUICBase()== null)
				return null;
			return controller.getAccountsUICBase().getUICtrlEvents();
		}
		else {
			return null;
		}
	}

	/**
	 * A one-button notice with a no-op OK handler. It stands in for every service dialog whose
	 * data was not loaded and for unknown ids.
	 */
	private android.app.AlertDialog getDialogBrokenConnection() {
		return new AlertDialog.Builder(this)
			.setIcon(null)
			.setTitle(R.string.tBroadWorksServerIsBroken)
			.setPositiveButton(R.string.tOk, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int whichButton) {
					
				}
				
			})
			.create();
	}
	
	private void reloadActivity() {
		// Finishing and starting the same intent gives a new instance, which runs onCreate and
		// init again and discards the managed dialogs created from the old state.
		finish(); // finish current
		startActivity(getIntent()); // reload	
	}	
}
