/*
 * Keeps the app's list of call accounts for the UI, persists it through AccountDb2, and reports
 * account and network-login changes to UI observers. The constructor attaches this object as an
 * observer of the network and login controllers, and then loads the stored accounts. Network
 * callbacks update the cached connection type. Account edits go first to the in-memory list and
 * the Account object, then to the database, and enable and disable changes are also forwarded to
 * the login controller. The primary account is held statically by Account, and its nickname is
 * mirrored into default SharedPreferences so it can be restored on the next load.
 */
package com.lanvino.voip.uicontroller.netlogin;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.voip.controller.login.ILoginCtrlEvents;
import com.lanvino.voip.controller.login.ILoginCtrlObserver;
import com.lanvino.voip.controller.network.INetworkCtrlEvents;
import com.lanvino.voip.controller.network.INetworkCtrlObserver;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.ArrayList;

public class NetLoginUICtrl extends SpecUICtrl<INetLoginUIObserver, INetLoginUIEvents, INetLoginUIEvents.ENetworkLoginUIState> implements
		INetLoginUIEvents, INetworkCtrlObserver, ILoginCtrlObserver, IUIBaseType.NetLogin
{
	private final static String LOG_TAG = "NetLoginUICtrl";
	/**
	 * Created in the constructor before the accounts are read, because _readAccountsFromStorage
	 * depends on it.
	 */
	AccountDb2 mAccountDb;
	/**
	 * The in-memory copy of the stored accounts, in database order; fixPrimaryAccount and
	 * _readAccountsFromStorage treat index 0 as the fallback primary.
	 */
	ArrayList<IAccountReadOnly> mAccounts = new ArrayList<IAccountReadOnly>();
	
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IUIController mUIController;
	private EConnType mConnType;
    private String mStateText;
	/**
	 * Set and returned as-is, with no other use in this class.
	 */
	EAccountAction meAccountAction = null;
    private boolean mProvisionedFromServer;

    /**
     * Throws if the controller, or its network or login sub-controller, is absent, so a
     * constructed instance always has both observer links attached.
     */
    public NetLoginUICtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) throws Exception {
        mCtrl = ctrl;
        mUIController = uiCtrl;
        mState = ENetworkLoginUIState.eNotRegistered;
        mConnType = EConnType.eNone;
        mProvisionedFromServer = false;

        if (mCtrl == null) {
            throw new Exception("Controller is not present");
        }

        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mCtrl.getEvents().getNetworkCtrl();
        if(null == networkCtrl) {
            throw new Exception("Network controller is not present");
        }
		networkCtrl.getObservable().attachObserver(this);

        IRealCtrlBase<ILoginCtrlObserver, ILoginCtrlEvents> loginCtrl = mCtrl.getEvents().getLoginCtrl();
        if(null == loginCtrl) {
            throw new Exception("Login controller is not present");
        }
		loginCtrl.getObservable().attachObserver(this);
		
		// Must run after mUIController is assigned, because it needs the context, and before the
		// read that fills mAccounts.
		mAccountDb = new AccountDb2(mUIController.getContext());
		mAccounts = _readAccountsFromStorage();
    }

    // IRealCtrlObserver

    public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
    }

    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
    }

    // Network Observer
	@Override
	public void onDataConnected(EConnType conType) {
        // Caches the type last reported by the network controller; getRealConnType asks the
        // controller directly instead.
        mConnType = conType;
        Log.d(LOG_TAG, "onDataConnected " + conType.ordinal());
	}

	@Override
	public void onDataDisconnected() {
		// eNone here is the same value getRealConnType falls back to when no controller is
		// present.
		mConnType = EConnType.eNone;
        Log.d(LOG_TAG, "onDataDisconnected");
	}

	@Override
	public void unregisterAllAccounts() {
        ILoginCtrlEvents events = mCtrl.getEvents().getLoginCtrl().getEvents();
        events.unregisterAllAccounts();
	}

    @Override
	public void reInit() {
        ILoginCtrlEvents events = mCtrl.getEvents().getLoginCtrl().getEvents();
        events.reInit();
	}
	
	public EConnType getConnType(){
		return mConnType;
	}

	/**
	 * Queries the network controller on each call rather than using the cached mConnType, and
	 * returns eNone, with an error log, if the controller or its events object is missing.
	 */
	public EConnType getRealConnType() {
        EConnType connectionStatus;
        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mCtrl.getEvents().getNetworkCtrl();
        if(null != networkCtrl) {
            INetworkCtrlEvents networkEvents = networkCtrl.getEvents();
            if (null != networkEvents) {
                connectionStatus = networkEvents.getConnectionStatus();
            } else {
                Log.e(LOG_TAG, "Network controller's INetworkCtrlEvents is not " +
                        "present!");
                connectionStatus = EConnType.eNone;
            }
        } else {
            Log.e(LOG_TAG, "Network controller is not present!");
            connectionStatus = EConnType.eNone;
        }
        return connectionStatus;
	}

	public Object[] getParams() {
		// Wraps the state text in a one-element array.
		Object[] params = {mStateText};
		return params;
	}

    @Override
    public INetLoginUIEvents getUICtrlEvents() { 
    	return this; 
    }

	@Override
	public void onUiCtrlShutDown() {
	}

    /**
     * Notifies observers that the network login state has changed.
     */
    void fireStatusChanged(final String msg) {
        // The anonymous action reads mState when each observer is notified, not when this method
        // is called.
        Log.d(LOG_TAG, "fireStatusChanged - " + msg + String.valueOf(mState));
        notifyObserver(new INotificationAction<INetLoginUIObserver>() {
            public void execute(INetLoginUIObserver a_observer) { a_observer.onNetworkLoginStateChanged(mState, msg); }
        });
    }

    @Override
    public ENetworkLoginUIState getNetworkState() { return mState; }

    
    
    @Override
    public EResult createAccount(UiAccountInfo uiAccountInfo)
    {
    	// The nickname works as a unique key here: a case-sensitive match on an existing account
    	// returns eError with a localized message set on the shared eError constant.
    	for (IAccountReadOnly accountI : mAccounts )
        {
            if (accountI.getNickname().equals(uiAccountInfo.mNickname))
            {
            	EResult.eError.setMessage(LocalString.getStr(R.string.tAccountAlreadyExists));
            	return EResult.eError;
            }
        }
        Account newAccount = new Account(uiAccountInfo);

        mAccounts.add(newAccount);
        mAccountDb.addAccount(newAccount);
        // A size of 1 after the add means the list was empty before, so the first account created
        // becomes primary.
        if(mAccounts.size() == 1)
        {
            setPrimaryAccount(newAccount);//set as primary account if first added to accounts list
        }
        return EResult.eOK;
    }
    
    @Override
    public void removeAccount(IAccountReadOnly accountToRemove)
    {
        boolean bPrimaryAccountShouldBeChanged = false;
        // Disables the account first, so the login controller is told about it and, when other
        // accounts remain, the primary is moved off it.
        if(accountToRemove.getAccountStatus().isEnabled())
        {
            disableAccount(accountToRemove);
        }

        // Records whether the account is primary before removal, because the choice of a new
        // primary has to wait until the account is out of mAccounts.
        if(accountToRemove.isPrimary())
        {
            bPrimaryAccountShouldBeChanged = true;
        }

        mAccounts.remove(accountToRemove);
        mAccountDb.deleteAccount(accountToRemove);
        
        if(bPrimaryAccountShouldBeChanged)
        {
            // fixPrimaryAccount returns null only when mAccounts is now empty;
            // setPrimaryAccount(null) is accepted in that case because its lookup check applies
            // only to a non-empty list.
            if (fixPrimaryAccount() == null)
            {
                setPrimaryAccount(null);
            }
        }
        // Null status and zero error code tell observers the account was removed.
        fireOnAccountStatusChanged(accountToRemove, null, 0, null);
    }
    
    @Override
    public EResult changeAccount(IAccountReadOnly accountReadOnly, UiAccountInfo uiAccountInfo)
    {
    	// Compares by reference to skip the account being edited, so keeping its own nickname is
    	// allowed, while taking another account's nickname returns eError.
    	for(IAccountReadOnly accountI : mAccounts)
    	{
            if(accountReadOnly != accountI)
            {
                if (accountI.getNickname().equals(uiAccountInfo.mNickname))
                {
                	EResult.eError.setMessage(LocalString.getStr(R.string.tAccountAlreadyExists));
                    return EResult.eError;
                }
            }
        }
        // Saved before deepCopyFrom overwrites it, and passed to updateAccount with the edited
        // account.
        String nicknameBeforeChange = accountReadOnly.getNickname();
        
        ((Account)accountReadOnly).deepCopyFrom(uiAccountInfo);
        // Assumes the argument is an Account; any other IAccountReadOnly would fail the cast.
        mAccountDb.updateAccount((Account)accountReadOnly, nicknameBeforeChange);

        if (accountReadOnly.isPrimary())
        {
            // A renamed primary needs its new nickname stored in preferences, or the next load
            // would not match it and would fall back to the first account.
            _savePrimaryAccountNicknameInPreferences();
            fireOnPrimaryAccountChanged(accountReadOnly);
        }

        return EResult.eOK;
    }
    
    @Override
    public void disableAccount(IAccountReadOnly accountReadOnly)
    {
        Log.d(LOG_TAG,"disableAccount() accountNickname==" + accountReadOnly.getNickname());

        ((Account)accountReadOnly).disable();
        // With only one account there is nothing to switch to, so that account stays primary while
        // disabled.
        if (mAccounts.size() > 1)
        {
            if (((Account)accountReadOnly).isPrimary())
            {
                // Runs after disable(), so fixPrimaryAccount sees the account as disabled and
                // picks the first enabled account, or index 0 if none is enabled.
                fixPrimaryAccount();
            }
        }

        mAccountDb.updateAccount((Account)accountReadOnly, accountReadOnly.getNickname());
        
    	ILoginCtrlEvents events = mCtrl.getEvents().getLoginCtrl().getEvents();
        events.accountDisabled(accountReadOnly);
    }
    
    @Override
    public void enableAccount(IAccountReadOnly accountReadOnly)
    {
        Log.d(LOG_TAG,"enableAccount() accountNickname==" + accountReadOnly.getNickname() );

        ((Account)accountReadOnly).enable();

        mAccountDb.updateAccount((Account) accountReadOnly, accountReadOnly.getNickname());

        IAccountReadOnly existingPrimaryAccount =  getPrimaryAccount();
        // An enabled account becomes primary only when there is no primary or the current one is
        // disabled; an enabled primary is kept.
        if(existingPrimaryAccount == null)
        {
            setPrimaryAccount(accountReadOnly);
        }
        else if(existingPrimaryAccount.isEnabled() == false)
        {
            setPrimaryAccount(accountReadOnly);
        }

        Log.d(LOG_TAG,"enableAccount() accountNickname==" + accountReadOnly.getNickname() + "; accountStatus==" + accountReadOnly.getAccountStatus());

        ILoginCtrlEvents events = mCtrl.getEvents().getLoginCtrl().getEvents();
        events.accountEnabled(accountReadOnly);
    }

    @Override
    public ArrayList<IAccountReadOnly> getAccounts()
    {
        // Returns the live list, so changes made by callers affect this controller's state.
        return mAccounts;
    }

    @Override
    public IAccountReadOnly getPrimaryAccount()
    {
    	return Account.getPrimaryAccount();
    }

    @Override
    public void setPrimaryAccount(IAccountReadOnly account)
    {
        boolean bAccountFound = false;

        // Matches by reference, not by nickname.
        for(IAccountReadOnly accountI : mAccounts)
        {
            if(accountI == account)
            {
                bAccountFound = true;
                break;
            }
        }

        // An unknown account is rejected only when the list is non-empty, which allows null to be
        // set when no accounts remain.
        if (!bAccountFound && mAccounts.size() > 0)
        {
            Log.e(LOG_TAG, "setPrimaryAccount() could not find specified account, account.Nickname = " + account.getNickname());
            return;
        }

        Account.setPrimaryAccount(account);
        _savePrimaryAccountNicknameInPreferences();
        fireOnPrimaryAccountChanged(account);
    }

    @Override
    public IAccountReadOnly fixPrimaryAccount()
    {
        Log.d(LOG_TAG, "fixPrimaryAccount()");

        IAccountReadOnly existingPrimaryAccount =  getPrimaryAccount();
        // Keeps an existing primary that is enabled. Otherwise it picks the first enabled account,
        // or index 0 if all are disabled. For example, [A off, B on, C on] gives B, and [A off, B
        // off] gives A.
        if(existingPrimaryAccount == null || !existingPrimaryAccount.isEnabled())
        {
            if (mAccounts.size() > 0)
            {
                IAccountReadOnly newPrimaryAccount = mAccounts.get(0);

                for (IAccountReadOnly accountI : mAccounts)
                {
                    if (accountI.isEnabled())
                    {
                        newPrimaryAccount = accountI;
                        break;
                    }
                }

                setPrimaryAccount(newPrimaryAccount);
                return newPrimaryAccount;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return existingPrimaryAccount;
        }
    }

    @Override
    public void setAccountAction(EAccountAction eAccountAction) 
    {
        meAccountAction = eAccountAction;
    }

    @Override
    public EAccountAction getAccountAction() 
    {
        return meAccountAction;
    }
    
    /**
     * Picks the primary by the nickname saved in preferences. An empty saved value, or a nickname
     * with no match, falls back to the first stored account. No primary is set when the database
     * is empty.
     */
    private ArrayList<IAccountReadOnly> _readAccountsFromStorage()
    {
    	ArrayList<IAccountReadOnly> accounts = mAccountDb.getAllAccounts();
    	if (accounts.size() != 0)
        {
            String primaryAccountNickname = _loadPrimaryAccountNicknameFromPreferences();
            if (!TextUtils.isEmpty(primaryAccountNickname))
            {
                IAccountReadOnly primaryAccount = null;
                for(IAccountReadOnly accountI : accounts)
                {
                    if (accountI.getNickname().equals(primaryAccountNickname))
                    {
                        primaryAccount = accountI;
                        break;
                    }
                }
                if (primaryAccount == null)
                {
                    Log.e(LOG_TAG, "could not find appropriate ");
                    primaryAccount = accounts.get(0);
                }

                // Sets the static primary directly rather than through setPrimaryAccount, because
                // mAccounts is not yet assigned during construction and no observers are notified.
                Account.setPrimaryAccount(primaryAccount);
            }
            else
            {
                Log.e(LOG_TAG, "bad PrimaryAccountNickname written to preferences");
                Account.setPrimaryAccount(accounts.get(0));
            }
        }
        return accounts;
    }
    
    private void _savePrimaryAccountNicknameInPreferences()
    {
        // An empty string is written when there is no primary or it has an empty nickname; on the
        // next load that empty value triggers the first-account fallback.
        String primaryAccountNickName = "";
        if(Account.getPrimaryAccount() != null &&
           (!TextUtils.isEmpty(Account.getPrimaryAccount().getNickname()))
          )
        {
            primaryAccountNickName = Account.getPrimaryAccount().getNickname();
        }
        else
        {
            Log.w(LOG_TAG,"unexpected value of primary account");
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mUIController.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LocalString.getStr(R.string.PrimaryAccountNickname_PrefKey), primaryAccountNickName);
        // commit() writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    private String _loadPrimaryAccountNicknameFromPreferences()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mUIController.getContext());
        // Defaults to an empty string when the key has never been written.
        return sharedPreferences.getString(LocalString.getStr(R.string.PrimaryAccountNickname_PrefKey), "");
    }


	@Override
	public void onAccountStatusChanged(IAccountReadOnly account, EAccountStatus newAccountStatus, int errorCode, String errorMessage)
	{

        Log.d(LOG_TAG,"onAccountStatusChanged() " +
                "-  accountNickname==" + account.getNickname() +
                "; oldAccountStatus==" + account.getAccountStatus() +
                "; newAccountStatus==" + newAccountStatus
        );


        // This path only moves between statuses on the same side of enabled and disabled. A change
        // that would flip enabled state is logged and dropped; those changes must go through
        // enableAccount or disableAccount.
        if(account.getAccountStatus().isEnabled() != newAccountStatus.isEnabled())
        {
            Log.e(LOG_TAG,"onAccountStatusChanged(): this case is not expected, oldAccountStatus==" + account.getAccountStatus() + ", newAccountStatus==" + newAccountStatus +
                          " ;Changing status from Enabled to Disabled (and vice versa) should not be done calling this f-on");
            return;
        }

        Account acc = (Account)account;
        // Updates only the in-memory Account; unlike the enable and disable paths, nothing is
        // written to the database.
        acc.setAccountStatus(newAccountStatus);

        fireOnAccountStatusChanged(account, newAccountStatus, errorCode, errorMessage);
	}

	@Override
	public boolean isProvisionedFromServer() {
		return mProvisionedFromServer;
	}

    @Override
    public void setProvisionedFromServer(boolean value)
    {
        mProvisionedFromServer = value;
    }

    /**
     * The parameters are final so the anonymous action can pass the same values to every observer.
     */
    void fireOnAccountStatusChanged(final IAccountReadOnly account, final EAccountStatus newAccountStatus, final int errorCode, final String errorMessage)
	{
        notifyObserver(new INotificationAction<INetLoginUIObserver>() {
	         public void execute(INetLoginUIObserver a_observer) { a_observer.onAccountStatusChanged(account, newAccountStatus, errorCode, errorMessage); }
	     });
	}

    void fireOnPrimaryAccountChanged(final IAccountReadOnly primaryAccount)
	{
        notifyObserver(new INotificationAction<INetLoginUIObserver>() {
            public void execute(INetLoginUIObserver a_observer) { a_observer.onPrimaryAccountChanged(primaryAccount); }
        });
	}


}
