/*
 * Calls the UI makes into the network-login controller: reading overall login state and connection
 * type, listing, creating, changing and removing accounts, and choosing the primary account.
 * createAccount and changeAccount report their outcome through EResult.
 */
package com.lanvino.voip.uicontroller.netlogin;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.controller.network.INetworkCtrlObserver;

import java.util.ArrayList;

public interface INetLoginUIEvents extends IUICtrlEvents {

    static enum ENetworkLoginUIState implements IUIStateEnum {
        eNotRegistered,
        eRegistering,
        eRegistered,
    }
	
    /**
     * Tells an account editor whether to create or edit. The account to edit is stored on the
     * constant itself, so every user of eEdit shares it, and it stays set until replaced.
     */
    static enum EAccountAction {
    	eCreateNew,
    	eEdit;
    	
    	private IAccountReadOnly mAccountToEdit;

    	public void setAccount(IAccountReadOnly accountToEdit) {
    		mAccountToEdit = accountToEdit;
    	}

    	public IAccountReadOnly getAccount() {
    		return mAccountToEdit;
    	}

    	
    }
    
    ENetworkLoginUIState getNetworkState();
    
    //all accounts
    ArrayList<IAccountReadOnly> getAccounts();
    
    //account
    void disableAccount(IAccountReadOnly account);
    void enableAccount(IAccountReadOnly account);
    void reInit();
    
    EResult changeAccount(IAccountReadOnly account, UiAccountInfo accountInfo);
    EResult createAccount(UiAccountInfo accountInfo);
    void removeAccount(IAccountReadOnly account);
    IAccountReadOnly fixPrimaryAccount();
    void unregisterAllAccounts();

    //primary
    IAccountReadOnly getPrimaryAccount();
    void setPrimaryAccount(IAccountReadOnly account);
    void setProvisionedFromServer(boolean b);
    boolean isProvisionedFromServer();


    INetworkCtrlObserver.EConnType getConnType();
    INetworkCtrlObserver.EConnType getRealConnType();


    void setAccountAction(EAccountAction action);
    EAccountAction getAccountAction();
    
    
    
}
