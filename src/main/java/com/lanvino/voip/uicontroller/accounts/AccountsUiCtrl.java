/*
 * Sits between the account screens and the accounts controller. Most queries are passed straight
 * to IAccountsCtrlActions, and each EAccountResult they return gets a localized error message.
 * Enabling an account or placing a call is checked against the cellular-data settings first. The
 * constructor attaches this object as an observer of the accounts controller, and onUiCtrlShutDown
 * detaches it. Each account event is re-broadcast to UI observers and, in the background, can
 * raise registration-failure or recovery alerts. Those alerts share mFailedBefore and
 * failureCounter across successive onAccountStatusChanged calls.
 */
package com.lanvino.voip.uicontroller.accounts;

import android.text.format.DateUtils;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EDataConType;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.network.NetworkController.NetworkInterfaceInfo;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgType;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.google.android.gms.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountsUiCtrl extends SpecUICtrl<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, IAccountsUiCtrlActions.EAccountsUiCtrlState>
												  implements IAccountsCtrlObserver, IAccountsUiCtrlActions, IUIBaseType.Accounts
{

	private IUIController						mUiCtrl;
	private ISettingsUiCtrlActions				mSettingsUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private IAccountsCtrlActions				mAccountsCtrl;
	/**
	 * Holds whatever setAccountAction last stored; it stays null until that is called, and nothing
	 * in this class reads it except getAccountAction.
	 */
	private EAccountAction 						mAccountAction;
	
	/**
	 * Maps an account id to true once a background registration-failure alert has been shown for
	 * it. The entry is set back to false when the account is disabled or registers again. The map
	 * is created lazily, so it is null until the first relevant status change.
	 */
	private HashMap<Integer, Boolean> 			mFailedBefore;
	/**
	 * Counts registration failures toward the alert threshold of 1 in onAccountStatusChanged, so
	 * the first counted failure triggers the alert; every other status path resets it to 0.
	 */
	private int 								failureCounter = 0;
	
	
	// ----------   LIFE   -------------------------------------------------------------------------------------------
	
	public AccountsUiCtrl(IUIController parent, IRealCtrlBase<IControllerObserver, IController> controller)
	{
		mUiCtrl = parent;
		mController = controller;
		// Caches the accounts controller's action interface; nearly every public method below
		// delegates to it.
		mAccountsCtrl = mController.getEvents().getAccountsCtrl().getEvents();
		mSettingsUiCtrl = parent.getSettingsUICBase().getUICtrlEvents();
		// Registration here is undone only by onUiCtrlShutDown; until then every
		// accounts-controller event reaches this object.
		mController.getEvents().getAccountsCtrl().getObservable().attachObserver(this);
	}
	
	
	// ----------   PRIVATE   ----------------------------------------------------------------------------------------
	
	
	private void fireOnAccountStatusChanged(final Account account)
	{
		// Wraps the callback in an INotificationAction so notifyObserver from SpecUICtrl can apply
		// it to each attached IAccountsUiCtrlObserver.
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>(){
			@Override
			public void execute(IAccountsUiCtrlObserver event) {
				event.onAccountStatusChanged(account);
			}});
	}
	

	/**
	 * Relays a voicemail number change to UI observers through the same notifyObserver pattern.
	 */
	private void fireOnAccountVMNumberChanged(final VoiceMail vm)
	{
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>(){
			@Override
			public void execute(IAccountsUiCtrlObserver event) {
				event.onAccountVMNumberChanged(vm);
			}});
	}
	
	
	/**
	 * Relays an account list change, carrying the controller's AccountsChangeInfo unchanged.
	 */
	private void fireOnAccountsChanged(final AccountsChangeInfo accountChangeInfo)
	{
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>(){
			@Override
			public void execute(IAccountsUiCtrlObserver event) {
				event.onAccountsChanged(accountChangeInfo);
			}});
	}
	
	
	/**
	 * Relays a change of primary account to UI observers.
	 */
	private void fireOnPrimaryAccountChanged(final Account account)
	{
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>(){
			@Override
			public void execute(IAccountsUiCtrlObserver event) {
				event.onPrimaryAccountChanged(account);
			}});
	}
	
	
	/**
	 * Gives the user-visible label for the setting named in an EmptyMandatoryField result.
	 * Nickname and AccountName share the tNickname label, and any other setting yields null.
	 */
	private String getTitleOfMandatoryField(EAccSetting setting)
	{
		String result = null;	
		
		if (setting == EAccSetting.Nickname)
		{
			result = LocalString.getStr(R.string.tNickname);
		}
		else if (setting == EAccSetting.AccountName)
		{
			result = LocalString.getStr(R.string.tNickname);
		}
		else if (setting == EAccSetting.UserName)
		{
			result = LocalString.getStr(R.string.tUserName);
		}
		else if (setting == EAccSetting.Domain)
		{
			result = LocalString.getStr(R.string.tSipDomain);
		}
		else if (setting == EAccSetting.Password)
		{
			result = LocalString.getStr(R.string.tPassword);
		}
		
		return result;
	}

	
	/**
	 * Writes the message onto the enum constant itself and returns that same constant. The text
	 * therefore stays attached to the constant for every later holder until another call
	 * overwrites it.
	 */
	private EAccountResult updatetErrorMessageForAccountResult(EAccountResult accRslt)
	{
		String error;
		
		switch (accRslt)
		{
			case Success:
				accRslt.setErrorMessage("");
				break;
				
			case DuplicateNickname:
				error = LocalString.getStr(R.string.tAccountAlreadyExists);
				accRslt.setErrorMessage(error);
				break;
				
			case MaxAccountsReached:
				error = "";
				accRslt.setErrorMessage(error);
				break;
			
			case EmptyMandatoryField:
				// getResultDetails must hold the EAccSetting that was empty; the cast throws if it
				// holds anything else. The field's label is substituted into the
				// tMandatoryFieldMissing format string.
				error = String.format(LocalString.getStr(R.string.tMandatoryFieldMissing), getTitleOfMandatoryField((EAccSetting) accRslt.getResultDetails()));
				accRslt.setErrorMessage(error);
				break;

			case NotUniqueUserDomain:
				error = LocalString.getStr(R.string.tAccountWithTheUsernameAndDomainAlreadyExists);
				accRslt.setErrorMessage(error);
				break;
				
			case NotFound:
				error = "";
				accRslt.setErrorMessage(error);
				break;
			// Results not listed keep whatever message the constant already carried.
			default:	
				break;
		}
		return accRslt;
	}
	
	
	
	// ----------   PUBLIC   -----------------------------------------------------------------------------------------

	@Override
	public boolean accountCanMakeCall(Account account)
	{
		// The account must be both enabled and registered, otherwise false is returned. When off
		// cellular (including a null connection type) calling is allowed; on cellular both app
		// settings and both account flags must be true. Example: eCell with Allow3gCall true but
		// AllowVoipCalls false gives false.
		boolean allow = false;
		if (account != null)
		{
			if (account.isEnabled() && account.isRegistered())
			{
				INetworkCtrlEvents netCtrl = mController.getEvents().getNetworkCtrl().getEvents();
				EDataConType connType = netCtrl.getConnectivityCtrl().getConnectionType();
				boolean isAppCallAllowed = mSettingsUiCtrl.getBool(ESetting.Allow3gCall) && mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls);
				boolean isAccountCallAllowed = account.getAllow3gCallAcc() && account.getAllowVoipCallAcc();

				allow = connType != EDataConType.eCell || (isAppCallAllowed && isAccountCallAllowed);
			}
		}
		
		return allow;
	}
	

	
	@Override
	public EAccountResult changeAccount(Account account, boolean activate)
	{
		// Delegates the change and then localizes the returned result's error message.
		EAccountResult accResult = mAccountsCtrl.changeAccount(account, activate);
		return updatetErrorMessageForAccountResult(accResult);
	}

	@Override
	public EAccountResult changeAccount(Account account)
	{
		// Same as the two-argument form with activate set to false.
		return changeAccount(account, false);
	}


	@Override
	public EAccountResult createAccount(AccTemplate template)
	{
		// Creation goes through the controller with the template, then the result is localized
		// like every other mutating call.
		EAccountResult accResult = mAccountsCtrl.createAccount(template);
		return updatetErrorMessageForAccountResult(accResult);
	}


	@Override
	public void disableAccount(Account account)
	{
		mAccountsCtrl.disableAccount(account, true);
	}


	@Override
	public EAccountResult enableAccount(Account account)
	{
		EAccountResult result;
		
		// Unlike accountCanMakeCall, only the 3G settings are checked here, not AllowVoipCalls.
		INetworkCtrlEvents netCtrl = mController.getEvents().getNetworkCtrl().getEvents();
		EDataConType connType = netCtrl.getConnectivityCtrl().getConnectionType();
		boolean isCellAllowed = mSettingsUiCtrl.getBool(ESetting.Allow3gCall);
		boolean isAccountCellAllowed = account.getAllow3gCallAcc();
		
		// Blocks enabling when there is no connection type at all, or when on cellular without
		// both the app-level and account-level 3G permission.
		if ((connType == EDataConType.eCell && !(isCellAllowed && isAccountCellAllowed)) || connType == null)
		{
			String message;
			// The message is chosen in order: the genband text first, then the cell-data text if
			// the VoipOverCellCateg category is Enabled, else a no-network or no-Wi-Fi text
			// depending on whether a connection type exists.
			if (mSettingsUiCtrl.genbandEnabled())
			{
				message = LocalString.getStr(R.string.tRegistrationFailed, account.getStr(EAccSetting.AccountName)) + "\n\n" + LocalString.getStr(R.string.tCellDataConnectionIsNotEnabledGenband);
			}
			else
			{
				EGuiVisibility vpnSetting = ClientConfig.get().getGuiVisibility("VoipOverCellCateg");
				if(vpnSetting != null && vpnSetting == EGuiVisibility.Enabled)
				{
					message = (LocalString.getStr(R.string.tRegistrationFailed, account.getStr(EAccSetting.AccountName)) + "\n\n" + LocalString.getStr(R.string.tCellDataConnectionIsNotEnabled));
				}
				else
				{
					if(connType == null)
					{
						message = (LocalString.getStr(R.string.tRegistrationFailed, account.getStr(EAccSetting.AccountName)) + "\n\n" + LocalString.getStr(R.string.tNoDataNetworkAvailable));
					}
					else
					{
						message = (LocalString.getStr(R.string.tRegistrationFailed, account.getStr(EAccSetting.AccountName)) + "\n\n" + LocalString.getStr(R.string.tNoWifiConnection));
					}
				}
			}
			SimpleNotification notification = new SimpleNotification(message, SimpleNotification.DEF_TITLE, -1);
			// The controller is never asked to enable the account on this path. CellDataNotEnabled
			// is returned without passing through updatetErrorMessageForAccountResult, so its
			// message is left as last set.
			mUiCtrl.showNotification(com.solmetro.gd.R.id.dlgIdCellConnectionNotEnabled, notification);
			result = EAccountResult.CellDataNotEnabled;
		}
		else
		{
			result = mAccountsCtrl.enableAccount(account);
			// A failed license check adds an urgent status-bar message, and its wording depends on
			// whether the network controller reports no connection at all. If the status bar
			// controller is null, no message is posted.
			if (result == EAccountResult.LicenseCheckFailed)
			{
				INotificationsUiController statusBuiCtrl = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
				INetworkCtrlEvents netCtl = mController.getEvents().getNetworkCtrl().getEvents();
				if (statusBuiCtrl != null)
				{
					StatusMessage lic = new StatusMessage();
					lic.Type = EStatusMsgType.MSG_TYPE_URGENT;
					lic.Title = LocalString.getStr(R.string.tLicenseErrorTitle);
					
					if (netCtl.getConnectionStatus() == EConnType.None)
					{
						lic.Message = LocalString.getStr(R.string.tLicenseVerificationDidNotPassNoNetwork);
					}
					else
					{
						lic.Message = LocalString.getStr(R.string.tLicenseVerificationDidNotPass);
					}
					statusBuiCtrl.sendNewMsg(lic);
				}
			}
			
			// Applies the localized error text to whatever the controller returned, including
			// LicenseCheckFailed.
			result = updatetErrorMessageForAccountResult(result);
		}
		
		return result;
	}

	@Override
	public Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities(Account account)
	{
		return mAccountsCtrl.getAccGuiVisibilities(account);
	}


	@Override
	public Account getAccount(String name)
	{
		return mAccountsCtrl.getAccount(name);
	}


	@Override
	public EAccountAction getAccountAction()
	{
		return mAccountAction;
	}


	@Override
	public List<Account> getAccounts()
	{
		return mAccountsCtrl.getAccounts();
	}


	@Override
	public List<Account> getAccounts(EAccountType... accountTypes)
	{
		return mAccountsCtrl.getAccounts(accountTypes);
	}


	@Override
	public IAccountsProvider getAccountsProvider()
	{
		return mAccountsCtrl.getAccountsProvider();
	}


	@Override
	public int getAccountsSize()
	{
		return mAccountsCtrl.getAccountsSize();
	}
	
	
	@Override
	public List<Account> getAccountsWithActivePush(EAccountType... accountTypes)
	{
		return mAccountsCtrl.getAccountsWithActivePush(accountTypes);
	}


	@Override
	public List<Account> getActiveAccounts(EAccountType... accountTypes)
	{
		return mAccountsCtrl.getActiveAccounts( accountTypes);
	}
	

	@Override
	public List<Account> getActiveAccountsWithEnabledSMS(EAccountType... accountTypes)
	{
		return mAccountsCtrl.getActiveAccountsWithEnabledSMS(accountTypes);
	}
	
	
	@Override
	public List<Account> getActiveImAccounts()
	{
		return mAccountsCtrl.getActiveImAccounts();
	}


	@Override
	public List<Account> getActiveImAccountsForDomain(String domain)
	{
		return mAccountsCtrl.getActiveImAccountsForDomain(domain);
	}
	
	
	@Override
	public NetworkInterfaceInfo getDirectConnNetworkInterface(boolean connectIfDisconnected)
	{
		// Network interface lookups bypass the accounts controller and go straight to the network
		// controller.
		return mController.getEvents().getNetworkCtrl().getEvents().getDirectConnNetworkInterface(connectIfDisconnected);
	}

	
	@Override
	public List<Account> getEnabledAccounts(EAccountType... accountTypes)
	{
		return mAccountsCtrl.getEnabledAccounts(accountTypes);
	}


	@Override
	public int getNumberActiveAccounts(EAccountType... accountTypes)
	{
		return mAccountsCtrl.getNumberActiveAccounts(accountTypes);
	}
	

	@Override
	public Account getPrimaryAccount()
	{
		return mAccountsCtrl.getPrimaryAccount();
	}


	@Override
	public IAccountsUiCtrlActions getUICtrlEvents()
	{
		// Returns this object because it implements IAccountsUiCtrlActions itself.
		return this;
	}


	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts()
	{
		return mAccountsCtrl.getVMCountForAllMwiSubscribedActiveAccounts();
	}
	
	
	@Override
	public NetworkInterfaceInfo getVpnNetworkInterface(boolean connectIfDisconnected)
	{
		// Same direct route to the network controller as getDirectConnNetworkInterface, for the
		// VPN interface.
		return mController.getEvents().getNetworkCtrl().getEvents().getVpnNetworkInterface(connectIfDisconnected);
	}

	
	@Override
	public boolean isPrimaryAccount(Account account)
	{
		return mAccountsCtrl.isPrimaryAccount(account);
	}


	@Override
	public boolean isThereVMForActiveAccounts()
	{
		return mAccountsCtrl.isThereVMForActiveAccounts();
	}
	

	@Override
	public boolean isVideoEnabled(Account account)
	{
		return mAccountsCtrl.isVideoEnabled(account);
	}


	@Override
	public void onAccountStatusChanged(Account account)
	{
		// UI observers are notified before any alert logic runs, so they see every status change
		// whatever branch follows.
		fireOnAccountStatusChanged(account);	
		
		// A TLS registration failure with a tag raises a certificate-error dialog showing the tag
		// text. This branch does not depend on the app being in the background or on
		// ShowRegIssueAlert.
		if (account.getAccountStatus() == EAccountStatus.RegistrationFailed
				&& account.getAccountStatus().getTag() != null && account.getEnum(EAccSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS)
		{					
			StringBuffer message = new StringBuffer(500);
			
			message.append(LocalString.getStr(R.string.tTlsCertError))
			.append("\n\n")
			.append(account.getAccountStatus().getTag());
				
			SimpleNotification notification = new SimpleNotification(message.toString(), LocalString.getStr(R.string.tTlsRegistrationError), -1);
			mUiCtrl.showNotification(com.solmetro.gd.R.id.dlgIdTlsCertError, notification);
			
			failureCounter = 0;
		}
		else
		{
			// Background alerts need the app to be in the background and ShowRegIssueAlert to be
			// on; otherwise the counter is only reset.
			if (ApplicationState.get().isBackground() && mSettingsUiCtrl.getBool(ESetting.ShowRegIssueAlert))
			{
				// Disabling marks the account as not yet alerted, so a later failure can alert
				// again.
				if (account.getAccountStatus() == EAccountStatus.Disabled)
				{
					failureCounter = 0;
					
					if (mFailedBefore == null)
					{
						mFailedBefore = new HashMap<Integer, Boolean>();
					}
					mFailedBefore.remove(account.getId());
					mFailedBefore.put(account.getId() , false);
				}
				else if (account.getAccountStatus() == EAccountStatus.RegistrationFailed)
				{
					if (mFailedBefore == null)
					{
						mFailedBefore = new HashMap<Integer, Boolean>();
					}
					
					// Alerts at most once per account until it is disabled or registers again; a
					// missing entry counts as not alerted.
					if (mFailedBefore.get(account.getId()) == null || mFailedBefore.get(account.getId()) == false )
					{
						// The counter rises by 1, or by 2 when no connection type exists; both
						// reach the threshold. Example: 0 becomes 1, the alert fires, and the
						// counter returns to 0.
						++failureCounter;
						INetworkCtrlEvents netCtrl = mController.getEvents().getNetworkCtrl().getEvents();
						EDataConType conType =  netCtrl.getConnectivityCtrl().getConnectionType();
						
						if (conType == null)
						{
							++failureCounter;
						}
						
						if (failureCounter >= 1)
						{
							failureCounter = 0;// revert back to 0
							mFailedBefore.remove(account.getId());
							// Marking true suppresses further failure alerts for this account and
							// arms the recovery alert in the Registered branch.
							mFailedBefore.put(account.getId() , true);
							
							StringBuffer message = new StringBuffer(128);
							long timeLong = System.currentTimeMillis();
							String sDate = "";
							// Formats the current moment as a single-instant range showing time,
							// weekday, date and year, which is appended in parentheses to the
							// alert text.
							sDate =  DateUtils.formatDateRange(Utils.getContext(), timeLong, timeLong, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE);		
							
							StringBuffer titleSB = message.append(LocalString.getStr(R.string.tRegistrationFailed, account.getStr(EAccSetting.DisplayName)));
							SimpleNotification notification = new SimpleNotification(titleSB.toString() + " (" + sDate + ")", LocalString.getStr(R.string.tRegistrationError), -1);
							mUiCtrl.showNotification(com.solmetro.gd.R.id.dlgIdRegisterStateChange, notification);
							// Besides the dialog, the main activity is brought to the foreground
							// so the user sees the alert.
							mUiCtrl.bringMainActivityToForeground(null);
						}
					}
					else
					{
						// The account was already alerted, so this repeat failure only resets the
						// counter.
						failureCounter = 0;
					}
				}
				else if (account.getAccountStatus() == EAccountStatus.Registered)
				{
					failureCounter = 0;
					
					// A recovery alert is shown only when an earlier failure alert was shown for
					// this account.
					if (mFailedBefore != null && mFailedBefore.get(account.getId()) != null && mFailedBefore.get(account.getId()) == true)
					{
						StringBuffer message = new StringBuffer(128);
						long timeLong = System.currentTimeMillis();				
						String sDate =  DateUtils.formatDateRange(Utils.getContext(), timeLong, timeLong, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE);										
							
						StringBuffer titleSB = message.append(LocalString.getStr(R.string.tRegistrationSucceeded, account.getStr(EAccSetting.DisplayName)));
						SimpleNotification notification = new SimpleNotification(titleSB.toString() + " (" + sDate + ")", LocalString.getStr(R.string.tReRegister), -1);
						mUiCtrl.showNotification(com.solmetro.gd.R.id.dlgIdRegisterStateChange, notification);
						mUiCtrl.bringMainActivityToForeground(null);
					}
					
					if (mFailedBefore == null)
					{
						mFailedBefore = new HashMap<Integer, Boolean>();
					}
					mFailedBefore.remove(account.getId());
					// Clears the alerted flag so the next failure alerts again.
					mFailedBefore.put(account.getId() , false);
				}
				else
				{
					// Any other status, such as registering, just resets the counter.
					failureCounter = 0;
				}
				
			}
			else
			{
				failureCounter = 0;
			}
		}
		
		
	}


	@Override
	public void onAccountVMNumberChanged(VoiceMail vm)
	{
		fireOnAccountVMNumberChanged(vm);
	}


	@Override
	public void onAccountsChanged(AccountsChangeInfo accountChangeInfo)
	{
		fireOnAccountsChanged(accountChangeInfo);
	}


	@Override
	public void onPrimaryAccountChanged(Account account)
	{
		fireOnPrimaryAccountChanged(account);
	}
	

	@Override
	public void onUiCtrlShutDown()
	{
		// After this detach no further account events reach this object or its UI observers.
		mController.getEvents().getAccountsCtrl().getObservable().detachObserver(this);
	}
	

	@Override
	public void reInit()
	{
		mAccountsCtrl.reInit();
	}


	@Override
	public EAccountResult removeAccount(Account account)
	{
		// Removal results are localized the same way as change and create results.
		return updatetErrorMessageForAccountResult(
						 mAccountsCtrl.removeAccount(account));
	}


	@Override
	public void setAccountAction(EAccountAction accountAction)
	{
		// Only stored here; the accounts controller is not told.
		mAccountAction = accountAction;
	}
	

	@Override
	public void setPrimaryAccount(Account account)
	{
		mAccountsCtrl.setPrimaryAccount(account);
	}


	@Override
	public void unregisterAllAccounts()
	{
		mAccountsCtrl.unregisterAllAccounts();
	}
	
	@Override
	public void updateAccountPoints(Account account)
	{
		// Passed straight to the accounts controller; this class adds no checks.
		mAccountsCtrl.updateAccountPoints(account);
	}

}
