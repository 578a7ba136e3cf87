/*
 * Declares what the accounts UI controller lets screens do with accounts: query lists and counts,
 * create, change, enable, disable and remove accounts, manage the primary account, and read
 * voicemail state. Many of the queries take a varargs list of account types as a filter. The
 * create-or-edit choice is passed between screens through setAccountAction and getAccountAction as
 * an EAccountAction constant, and that constant carries the account and template itself.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.network.NetworkController.NetworkInterfaceInfo;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.List;
import java.util.Map;

/**
 * What the accounts UI controller offers to screens: the accounts controller's actions plus the
 * account action (create or edit) handed to the account details screen.
 */
public interface IAccountsUiCtrlActions {

	/**
	 * The controller declares a single state, eIdle.
	 */
	enum EAccountsUiCtrlState implements IUIStateEnum {
		eIdle
	}

	boolean accountCanMakeCall(Account account);
	/**
	 * This overload adds a flag for whether the account is activated as part of the change, and
	 * both overloads report the outcome as an EAccountResult.
	 */
	EAccountResult changeAccount(Account account, boolean activate);
	/** Saves the changes of an account edited by the user. */
	EAccountResult changeAccount(Account account);
	/**
	 * The new account is built from an AccTemplate, such as the one stored on
	 * EAccountAction.eCreateNew.
	 */
	EAccountResult createAccount(AccTemplate template);
	void disableAccount(Account account);
	EAccountResult enableAccount(Account account);
	Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities(Account account);
	Account getAccount(String name);
	/**
	 * EAccountAction values are enum constants, so an account or template set on one is shared by
	 * every holder of that constant until it is set again.
	 */
	EAccountAction getAccountAction();
	List<Account> getAccounts();
	/**
	 * The varargs parameters on this and the following queries take the account types to select,
	 * and a call with no types passes an empty array.
	 */
	List<Account> getAccounts(EAccountType... accountTypes);
	IAccountsProvider getAccountsProvider();
	int getAccountsSize();
	List<Account> getAccountsWithActivePush(EAccountType... accountTypes);
	List<Account> getActiveAccounts(EAccountType... accountTypes);
	List<Account> getActiveAccountsWithEnabledSMS(EAccountType... accountTypes);
	List<Account> getActiveImAccounts();
	List<Account> getActiveImAccountsForDomain(String domain);
	NetworkInterfaceInfo getDirectConnNetworkInterface(boolean connectIfDisconnected);
	List<Account> getEnabledAccounts(EAccountType... accountTypes);
	int getNumberActiveAccounts(EAccountType... accountTypes);
	Account getPrimaryAccount();
	int getVMCountForAllMwiSubscribedActiveAccounts();
	NetworkInterfaceInfo getVpnNetworkInterface(boolean connectIfDisconnected);
	boolean isPrimaryAccount(Account account);
	boolean isThereVMForActiveAccounts();
	boolean isVideoEnabled(Account account);
	void reInit();
	EAccountResult removeAccount(Account account);
	void setAccountAction(EAccountAction accountAction);
	void setPrimaryAccount(Account account);
	void unregisterAllAccounts();
	void updateAccountPoints(Account account);
}
