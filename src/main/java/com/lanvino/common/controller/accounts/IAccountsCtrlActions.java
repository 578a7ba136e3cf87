/*
 * Declares the operations callers use on the accounts. Calls that change accounts, such as
 * createAccount, changeAccount, enableAccount and removeAccount, answer with an EAccountResult.
 * Lookups return Account lists narrowed by account type or by an IAccountsFilter. EAccountResult
 * keeps its details and error message on the shared enum constant, so a caller must read them
 * right after the call that produced the result, before another account operation overwrites them.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.List;
import java.util.Map;

/**
 * What the accounts controller offers: account list and lookups, create/change/remove, enable and
 * disable (registration), primary account, voice mail counts and battery saver.
 */
public interface IAccountsCtrlActions {
	EAccountResult changeAccount(Account changedAccount, boolean inProvisioningMode);
	EAccountResult createAccount(AccTemplate newAccountTemplate);
	void disableAccount(Account account, boolean inProvisioningMode);
	void disableAllAccounts();
	EAccountResult enableAccount(Account account);
	void enableAllAccounts();
	void enterBatterySaver(boolean force);
	void exitBatterySaver();
	Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities(Account account);
	Account getAccount(String nickname);
	List<Account> getAccounts();
	/**
	 * Takes a filter such as IAccountsFilter.ACTIVE, ACTIVE_SIP or ENABLED_SIP.
	 */
	List<Account> getAccounts(IAccountsFilter filter);
	List<Account> getAccounts(EAccountType... accountTypes);
	/**
	 * The provider is a read-only view with observers of its own (IAccountsProviderObserver),
	 * apart from IAccountsCtrlObserver.
	 */
	IAccountsProvider getAccountsProvider();
	int getAccountsSize();
	List<Account> getAccountsWithActivePush(EAccountType... types);
	List<Account> getAccountsWithEnabledPWA();
	List<Account> getActiveAccounts(EAccountType... types);
	List<Account> getActiveAccountsWithEnabledSMS(EAccountType... types);
	List<Account> getActiveImAccounts();
	List<Account> getActiveImAccountsForDomain(String domain);
	List<Account> getActiveSyncableXmppAccounts();
	Account getActiveXMPPAccountForUserAndDomain(String user, String domain);
	List<Account> getEnabledAccounts(EAccountType... types);
	List<Account> getEnabledPushAccounts(EAccountType... types);
	List<Account> getEnabledSyncableXmppAccounts();
	boolean getInBatterySaver();
	int getNumberActiveAccounts(EAccountType... types);
	Account getPrimaryAccount();
	int getUnsolicitedVMCountForAllActiveAccounts();
	int getVMCountForAllMwiSubscribedActiveAccounts();
	boolean isPrimaryAccount(Account account);
	boolean isThereUnsolicitedVMForActiveAccounts();
	boolean isThereVMForActiveAccounts();
	boolean isVideoEnabled(Account account);
	void reInit();
	EAccountResult removeAccount(Account account);
	/**
	 * Every EAccountStatus but Disabled has isEnabled true, and only Registered and
	 * RegisteredOutboundOnly have isRegistered true, which is what the ACTIVE filters test.
	 */
	void setAccountStatus(Account account, EAccountStatus accountStatus);
	void setPrimaryAccount(Account account);
	void unregisterAllAccounts();
	void updateAccountPoints(Account account);
	void updateAccountPushState(Account account, boolean activePush);
	void updateBatterySaverStatus();
}
