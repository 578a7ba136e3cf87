package com.lanvino.common.suainterface;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

/**
 * SOPI Address Book Subscription Object
 * 
 * Subscribes to address book updates for each registered account
 */
public class SopiAddrBookSubsClient implements IObservable<ISopiAddrBookCtrlObserver>, IAccountsCtrlObserver
{
    private static final String LOG_TAG = "SopiAddrClient";
    /**
     * Message code for address book changes; the handler logs any other code as unexpected.
     */
    private final static int MSG_ADDR_BOOK_NOTOFY  = 10;
    
    private IAccountsCtrlActions mAccCtrl;
    private static SopiAddrBookSubsClient mInstance = null;
    protected SyncObservableDelegate<ISopiAddrBookCtrlObserver> m_observableAdapter = new SyncObservableDelegate<ISopiAddrBookCtrlObserver>();

    
    static {
        // Loads the native libraries before setGlobalReference or Subscribe can run.
        Utils.loadCPLibraries();        
    }
    
    /**
     * Field initializers, including the handler, run before this body, so the handler exists
     * before setGlobalReference exposes this object to native callbacks. Attaching to the accounts
     * control is what later triggers subscriptions on registration.
     */
    public SopiAddrBookSubsClient(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> aAccountsCtrl) {
        mAccCtrl = aAccountsCtrl.getEvents();
        setGlobalReference();
        aAccountsCtrl.getObservable().attachObserver(this);
    }

    /**
     * @return Singleton instance of <code>SopiAddrBookSubsClient</code>
     */
    public static SopiAddrBookSubsClient getInstance(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accountsCtrl) {
        // The argument is used only on the first call. That call also fixes the thread the handler
        // is bound to.
        Log.i(LOG_TAG,"getInstance");
        if(mInstance == null) {
            mInstance = new SopiAddrBookSubsClient(accountsCtrl);
        }
        return mInstance;
    }

    /**
     * Notifies all the observers on the handler's thread that the Address Book 
     * has changed for a certain account. 
     */
    private Handler mSopiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the Looper of the thread that created this client, so observers are always
            // notified there.
            switch (msg.what){
                case MSG_ADDR_BOOK_NOTOFY: {
                    
                    int acc_id = msg.arg1;
                    String nickname = (String) msg.obj;

                    fireOnAddrBookChangedNotification(acc_id, nickname);
                    
                }
                break;
                default:
                    Log.e(LOG_TAG, "Unexpected message");
                break;
                
            }
        }
    };

    /**
     * Callback method fired when address book for particular account changes
     * @param acc_id - the id of the account whose address book changed
     * @param nickname - nickname of the account whose address book changed
     */
    public void fireOnAddrBookChangedNotification(final int acc_id, final String nickname) {
        notifyObserver(new INotificationAction<ISopiAddrBookCtrlObserver>() {
            @Override
            public void execute(ISopiAddrBookCtrlObserver aObserver) {
               aObserver.onAddressBookChanged(acc_id, nickname);
            }
        });
    } 

    /**
     * Start the subscription to the nickname
     * @param nickname - the nickname that we are subscribing to
     * @return always true
     */
    public boolean startSubscripion(String nickname)
    {
        // The native result is ignored, so true is returned even if Subscribe reports a failure.
        Subscribe(nickname);
        return true;
    }
    
        /**
     * Stop the subscription
     * @return boolean
     */
    public boolean stopSubscription()
    {
        return false;
    }
    
    /**
     * The callback from the SUA when the address book for a particular account changes
     * @param acc_id - the id of account whose address book changed
     * @param nickname - the nickname of the account whose address book changed
     */
    public void OnAddrBookChanged(int acc_id, String nickname)
    {
        Log.d(LOG_TAG, "Notify recived");
        Log.d(LOG_TAG, "OnAddrBookChanged for nickname: " + nickname);
        // Called from the native layer. The change is posted to the handler so observers run on
        // its thread, with the account id in arg1 and the nickname in obj.
        Message msg = mSopiHandler.obtainMessage(MSG_ADDR_BOOK_NOTOFY, acc_id, 0, nickname);
        mSopiHandler.sendMessage(msg);
    }
    
    @Override
    public void onPrimaryAccountChanged(Account aPrimaryAccount)
    {
    }
    
    @Override
    public void onAccountStatusChanged(Account aAccount)
    {
        onAccountStatusChanged(aAccount, aAccount.getAccountStatus(), 0, null);
    }

    public void onAccountStatusChanged(Account aAccount, 
            EAccountStatus aNewAccountStatus, 
            int aStatusCode, 
            String aStatusText)
    {
        // Every move to Registered subscribes again, so each re-registration issues a new
        // subscription. Accounts without a nickname are skipped.
        if(!TextUtils.isEmpty(aAccount.getNickname()) 
                && aNewAccountStatus == EAccountStatus.Registered)
        {
            Log.d(LOG_TAG, "Subscribing for account " + aAccount.getNickname());
            startSubscripion(aAccount.getNickname());
        }
    }
    
    @Override
    public void onAccountsChanged(AccountsChangeInfo aInfo)
    {
    }

    public void onAccountChangedDeletedOrAdded(Account aAccount)
    {
    }
    
    @Override
    public void onAccountVMNumberChanged(VoiceMail mVM)
    {
    }

    
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl)
    {
    }
    

    /**
     * Register an {@link ISopiAddrBookCtrlObserver}.
     * @param a_observer : SopiAddrBook Observer object
     */
    @Override 
    public void attachObserver(ISopiAddrBookCtrlObserver a_observer) {
        m_observableAdapter.attachObserver(a_observer);
    }

    /**
     * Un-register an {@link ISopiAddrBookCtrlObserver}.
     * @param a_observer : SopiAddrBook Observer object
     */
    @Override
    public void detachObserver(ISopiAddrBookCtrlObserver a_observer) {
        m_observableAdapter.detachObserver(a_observer);
    }

    /**
     * Use this method to notify multiple {@link ISopiAddrBookCtrlObserver} objects.
     */
    @Override
    public void notifyObserver(INotificationAction<ISopiAddrBookCtrlObserver> a_action) {
        m_observableAdapter.notifyObserver(a_action);
    }

    /**
     * Set the Global reference of Java object SopiAddrBookSubsClient in the native layer
     * @return true: if Global reference of Java object was successful.
     */
    private native boolean setGlobalReference();

    /**
     * Subscribe to an account to get an address book updates for that account. 
     * @param nickname - the nickname of the account that we are subscribing to get address book updates.
     */
    private native int Subscribe(String nickname);



}
