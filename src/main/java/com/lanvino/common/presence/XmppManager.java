/*
 * Connects the app's account, settings and observer layers to an XMPP messaging and presence stack
 * that is reached through native methods. Outgoing requests (connect, publish presence, subscribe,
 * add, remove, send message, typing) check settings and an availability flag, then call a native
 * method, and treat a result of zero or more as success. Incoming events arrive through the public
 * On* methods, which pack their arguments into a Bundle and post it to mImHandler; that handler
 * unpacks the Bundle and passes it to observers through the fire* methods. A second handler,
 * mXmppStackHandler, runs timed work: a keepalive ping chain started on each connect and a delayed
 * reconnect queued after most disconnects. The enum ordinals used as Message codes, and the Bundle
 * key names, must match between the side that posts and the side that handles.
 */
package com.lanvino.common.presence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.ImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;
import com.lanvino.common.suainterface.BriaTimerWrapper;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance registers with the native side in its constructor. Every public call and every On*
 * callback takes the account nickname, and the native layer and both handlers use that nickname to
 * pick the connection.
 */
public abstract class XmppManager extends ImManager 
{
    private static final String LOG_TAG = "XmppManager";
    
    private static XmppManager mInstance   = null;
    /**
     * These collaborators are supplied by init. connect, the handlers and the fire* methods
     * dereference them, so init must run before any of those are used.
     */
    private ISettingsCtrlActions mSettingsCtrl;    
    private IController mController;
    private IAccountsCtrlActions mAccountsCtrl;
    
    /**
     * Shared by all instances. connect, PublishMyPresence, Subscribe, both Add methods,
     * Unsubscribe, Remove, Cancel and SendTyping return false without reaching native code while
     * it is false. The static block and the constructor set it to true.
     */
    private static boolean    mXmppIsAvailable   = false;

    /**
     * Holds the last disconnect description given to the registration manager, in one field for
     * all accounts. fireOnDisconnect reuses it for the not-connected reason (18) so that the
     * earlier cause stays visible. It is null until the first described disconnect.
     */
    private String oldDescription;
    
    /**
     * Runs once when the class loads, before any native method of this class can be called: it
     * calls Utils.loadCPLibraries and then marks XMPP as available.
     */
    static 
    {
        Utils.loadCPLibraries();
        mXmppIsAvailable = true;
    }

    /**
     * Java runs the field initializers first, so mImHandler and mXmppStackHandler already exist
     * when setGlobalReference and XmppInit run. Both use the no-argument Handler constructor, so
     * the constructing thread must have a Looper.
     */
    protected XmppManager() 
    {
        Log.i("XmppManager", "XmppManager constructor on " + Build.MODEL);
        
        mXmppIsAvailable = true;
        setGlobalReference();
        XmppInit();
    }

//  Connection error codes
    private static final int EXmppConnNoError               = 0; ///< No error has occurred.
    /**
     * These are the reason codes passed to OnDisconnect. fireOnDisconnect maps each one to a
     * resource string and uses it to decide whether to queue a reconnect.
     */
    private static final int EXmppConnStreamError           = 1; ///< An error occurred in the XML stream. 
    private static final int EXmppConnStreamVersionError    = 2; ///< The incoming stream's version is not supported
    private static final int EXmppConnStreamClosed          = 3; ///< The stream has been closed (by the server).
    private static final int EXmppConnProxyAuthRequired     = 4; ///< The HTTP/SOCKS5 proxy requires authentication.
    private static final int EXmppConnProxyAuthFailed       = 5; ///< HTTP/SOCKS5 proxy authentication failed 
    private static final int EXmppConnProxyNoSupportedAuth  = 6; ///< The HTTP/SOCKS5 proxy requires an unsupported authentication mechanism.
    private static final int EXmppConnIoError               = 7; ///< An I/O error occurred.
    private static final int EXmppConnParseError            = 8; ///< An XML parse error occurred.
    private static final int EXmppConnConnectionRefused     = 9; ///< The connection to the server failed.
    private static final int EXmppConnDnsError              = 10; ///< DNS resolution of the server's address failed.
    private static final int EXmppConnOutOfMemory           = 11; ///< Out of memory.
    private static final int EXmppConnNoSupportedAuth       = 12; ///< The authentication methods offered by the server are not supported.
    private static final int EXmppConnTlsFailed             = 13; ///< TLS handshake failed.
    private static final int EXmppConnTlsNotAvailable       = 14; ///< The server does not support TLS encryption.
    private static final int EXmppConnCompressionFailed     = 15; ///< Stream compression failed.
    private static final int EXmppConnAuthenticationFailed  = 16; ///< Authentication failed. Username/password wrong?
    /**
     * fireOnDisconnect treats this code as a user disconnect, which ends the retry loop.
     */
    private static final int EXmppConnUserDisconnected      = 17;
    private static final int EXmppConnNotConnected          = 18; ///< Not connected.   
    
//  Presence types
    private static final int EXmppPresenceTypeNone          = 0;  ///< Undefined.
    /**
     * Presence type codes shared with the native layer. getPresenceStatus maps incoming codes to
     * Presence.EPresenceStatus, and getXmppPresenceType maps outgoing statuses back to codes.
     */
    private static final int EXmppPresenceTypeAvailable     = 1;  ///< Available (the default).
    private static final int EXmppPresenceTypeChat          = 2;  ///< Free for chat.
    private static final int EXmppPresenceTypeAway          = 3;  ///< Away.
    private static final int EXmppPresenceTypeDND           = 4;  ///< Do not disturb.
    private static final int EXmppPresenceTypeXA            = 5;  ///< Extended away.
    private static final int EXmppPresenceTypeUnavailable   = 6;  ///< Signed off.
    private static final int EXmppPresenceTypeOnThePhone    = 7;  ///< On the phone.

//  Subscription states
    private static final int EXmppSubscriptionNone              = 0;
    /**
     * These codes arrive in OnRoster, OnItemAdded and OnItemUpdated. Only the OnRoster handler
     * case interprets them, and it counts 4, 6 and 8 as subscribed.
     */
    private static final int EXmppSubscriptionNonePendingOut    = 1; // Not subscribed to remote party, subscription (check with server) pending.
    private static final int EXmppSubscriptionNonePendingIn     = 2; // Not subscribed to remote party, remote party waiting for our response.
    private static final int EXmppSubscriptionNonePendingInOut  = 3; // Not subscribed to remote party, subscription (check with server) pending and remote party waiting for our response.
    private static final int EXmppSubscriptionTo                = 4; // Subscribed to remote party (=we can see status of remote party)
    private static final int EXmppSubscriptionToPendingIn       = 5; // Subscribed to remote party, remote party waiting for our response (e.g. the other side renewed the subscription)
    private static final int EXmppSubscriptionFrom              = 6; // Remote party subscribed to status change of our account.
    private static final int EXmppSubscriptionFromPendingOut    = 7; // Remote party subscribed to status change of our account (subscription check with server pending).
    private static final int EXmppSubscriptionBoth              = 8; // Duplex subscription.
    
    /**
     * Message codes for mXmppStackHandler. ordinal() serves both as Message.what and as the timer
     * id given to BriaTimerWrapper. handleMessage indexes values() by what, so reordering or
     * inserting constants changes which case a pending message reaches.
     */
    private enum EXmppStackHandler
    {
        Reconnect,
        /**
         * This value has no case in mXmppStackHandler, so a message with this code goes to the
         * default branch and is only logged.
         */
        Disconnect,
        Ping
    }
    
    /**
     * Event codes posted to mImHandler, mapped by ordinal in both directions like the stack codes.
     * OnItemUnsubscribed has no case in the handler and goes to its logging default.
     */
    private enum EImHandler
    {
        OnConnect,
        OnDisconnect,
        OnRoster,
        OnRosterPresence,
        OnItemSubscribed,
        OnItemAdded,
        OnItemUnsubscribed,
        OnItemRemoved,
        OnItemUpdated,
        OnSubscriptionRequest,
        OnMessage,
        OnMessageError,
        OnTyping,
        OnVCard
    }
    
    /**
     * Stores only the three collaborators; calling it again replaces them.
     * RegistrationManager.getInstance later receives these same references.
     */
    public void init(final ISettingsCtrlActions aSettings, final IController aController, final IAccountsCtrlActions aAccounts)
    {
        Log.d(LOG_TAG, "XmppManager.init()");
        mSettingsCtrl = aSettings;
        mController = aController;
        mAccountsCtrl = aAccounts;
    }

    /**
     * Drops only the controller reference. The settings and accounts references, and any timer
     * messages already queued, are left as they are.
     */
    private void shutdown() {
        mController = null;
      
    }

//Connection request
    
    public int loginAllActive()
    {
        // Starts a connection for every XMPP account whose status is not Disabled, in list order.
        // Returns -1 only when the accounts list is null and 0 otherwise. The result says nothing
        // about whether any connection came up, because connect returns before its connection
        // exists.
        Log.d(LOG_TAG, "loginAllActive() ");
        int result = 0;
        List<Account> accountList =  mAccountsCtrl.getAccounts();
        if ( accountList == null ) {
            result = -1;
            Log.e(LOG_TAG, "xmpp initialization error");    
        }else{
            Iterator<Account> iterator = accountList.iterator();
            while (iterator.hasNext()){
                Account acnt = iterator.next();
                // Disabled is the only status excluded, so XMPP accounts in any other status are
                // connected.
                if(acnt.getType() == EAccountType.Xmpp && acnt.getAccountStatus() != EAccountStatus.Disabled) {
                    // 5222 is the standard XMPP client port. It is used only when the SRV lookup
                    // in connect yields no record.
                    connect(acnt.getNickname(), acnt.getStr(EAccSetting.UserName), acnt.getStr(EAccSetting.Password), acnt.getDomain(), 5222);
                }
            }
        }
        return result;
        
    }

    public int logoutAllActive()
    {
        // Uses the same account filter as loginAllActive but calls disconnect. Accounts that were
        // never connected get a synthesized not-connected event instead of a native call.
        Log.d(LOG_TAG, "logoutAllActive() ");
        int result = 0;
        List<Account> accountList =  mAccountsCtrl.getAccounts();
        if ( accountList == null ){
            result = -1;
            Log.e(LOG_TAG, "xmpp initialization error");
        }else{  
            Iterator<Account> iterator = accountList.iterator();
            while (iterator.hasNext()){
                Account acnt = iterator.next();
                if(acnt.getType() == EAccountType.Xmpp && acnt.getAccountStatus() != EAccountStatus.Disabled){
                    disconnect(acnt.getNickname());
                }
            }            
        }
        return result;
        
    }
    
    private boolean login(final String nickname){
        // Used by the Reconnect timer to retry one account. It takes the first account whose
        // nickname matches, whatever its type or status, and returns connect's result. It returns
        // false when the list is null or no nickname matches.
        Log.d(LOG_TAG, "login() " + nickname);
        boolean result = false;
        List<Account> accountList =  mAccountsCtrl.getAccounts();
        if ( accountList == null ){
            Log.e(LOG_TAG, "xmpp initialization error");
        } else{  
            Iterator<Account> iterator = accountList.iterator();
            while (iterator.hasNext()){
                Account acnt = iterator.next();
                if(acnt.getNickname().equals(nickname)){
                    return connect(acnt.getNickname(), acnt.getStr(EAccSetting.UserName), acnt.getStr(EAccSetting.Password), acnt.getDomain(), 5222);
                }
            }
        }  
        return result;
    }
   
    /**
     * Returns true once the connection thread is started, not once the connection is up; the
     * outcome can only come back through the On* callbacks. Returns false without starting
     * anything when the global presence setting is off, XMPP is unavailable, or the device is on
     * cellular data while 3G calls are disallowed.
     */
    public boolean connect(final String nickname, final String aUsername, final String aUserpass, final String aDomain, final int aPort) 
    {
        // if IMPS global setting isn't enabled, return immediately
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
            Log.e(LOG_TAG, "Global IMPS disabled");
            return (false);
        }

        if (!mXmppIsAvailable)
        {
            return false;
        }

        // don't connect over cellular data when 3G calls are not allowed
        IConnectivityCtrlObserver.EDataConType dataConnType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
        // Cellular data blocks the connection only while Allow3gCall is off. Other connection
        // types are not checked.
        boolean bAllow3gCalls  = mController.getSettingsCtrl().getEvents().getBool(ESetting.Allow3gCall);
        if (dataConnType == IConnectivityCtrlObserver.EDataConType.eCell && !bAllow3gCalls)
        {
            Log.e(LOG_TAG, "Allow3g is disabled");
            return false;
        }

    
        // Perform a DNS SRV lookup on the domain in the connection thread
        final String jid = aUsername + "@" + aDomain;
        int port = aPort;
    
        // The DNS lookup and XmppConnect run on a new thread named XmppConnection, so the caller
        // does not wait on DNS. The JID built above keeps aDomain even when the SRV answer points
        // the connection at another host.
        Thread stackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // lowestPriority stays -1 until a record is taken. domain and port start as the
                // caller's values and are used unchanged when no SRV record is found or the lookup
                // name cannot be parsed.
                int lowestPriority = -1;
                String domain = aDomain;
                int port = aPort;
                try {
                    String str = "_xmpp-client._tcp." + aDomain;
                    // 33 is the SRV record type
                    Lookup lookup = new Lookup(str, Type.SRV);
                    // Lookup.run returns null when the query fails or has no answer, which leaves
                    // the fallback domain and port in place.
                    Record[] records = lookup.run();
                    if (records != null) {
                        for (int i = 0; i < records.length; i++) {
                            SRVRecord srv = (SRVRecord)records[i];
                            Log.d(LOG_TAG, "Host " + srv.getTarget() + " port " + srv.getPort() + " priority " + srv.getPriority());
                            // Keeps the record with the smallest priority value; weights are
                            // ignored, and because the comparison is strict the first record wins
                            // a tie. Example: records (priority 10, a.example:5222) and (priority
                            // 5, b.example:5223) end with domain b.example and port 5223.
                            if (lowestPriority == -1 || srv.getPriority() < lowestPriority) {
                                domain = srv.getTarget().toString();
                                port = srv.getPort();
                                lowestPriority = srv.getPriority();
                            }
                        }
                    }          
                } catch (TextParseException e) {
                    // Raised when the built name is not a valid DNS name. The fallback domain and
                    // port are then used.
                    e.printStackTrace();
                }
                Log.d(LOG_TAG, "Using " + domain + " " + port);
                
                // The address is resolved only for the log message. XmppConnect receives the host
                // name, not this address, and a resolution failure does not stop the connect.
                InetAddress ipaddr = null;
                try {
					ipaddr = InetAddress.getByName(domain);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Unknown host " + domain);
				}

                String host = domain;
                if (ipaddr != null) host = ipaddr.toString();
                Log.d(LOG_TAG, "Connecting to " + host);
                
                // This call runs on the connection thread, and the thread finishes when the call
                // returns.
                XmppConnect(nickname, jid, aUserpass, domain, port);
    
                Log.d(LOG_TAG, "Xmpp Connection ended");
            }
        }, "XmppConnection");
        stackThread.start();
        return true;
    }

    /**
     * The not-connected path still reaches fireOnDisconnect through mImHandler, so the
     * registration manager is told even when no session existed.
     */
    public void disconnect(final String nickname) {
        
        // This synthesized OnDisconnect uses 18, which does not schedule a Reconnect.
        if (!isConnected(nickname)) {
            // Disconnect has been requested, but was never connected - failed to connect
            OnDisconnect(nickname, EXmppConnNotConnected);
        } else {
            // It isn't safe to call XmppDisconnect if the connection isn't established
            XmppDisconnect(nickname);
        }
    }

    /**
     * Any native result of zero or more counts as connected, and a negative result as not
     * connected. disconnect and both timer cases use this to decide whether to act.
     */
    public boolean isConnected(final String nickname) {
        boolean result = false;
        if (XmppIsConnected(nickname) >= 0) {
            result = true;
            }
        return result;
    }

    /**
     * Maps a native presence type to the app's status. Codes outside 0..7, such as the -1 the
     * roster-presence case uses when sType is absent, stay eUnknown. Codes 0 and 6 both become
     * eOffline, and codes 3 and 5 both become eAway.
     */
    private Presence.EPresenceStatus getPresenceStatus(int aStatusType)
    {
        Presence.EPresenceStatus lStatus = Presence.EPresenceStatus.eUnknown;
        switch (aStatusType)
        {
            case EXmppPresenceTypeNone:
                lStatus = Presence.EPresenceStatus.eOffline;
                break;
            case EXmppPresenceTypeAvailable:
            case EXmppPresenceTypeChat:
                lStatus = Presence.EPresenceStatus.eAvailable;
                // With the genband setting on, available and chat map to eConnected instead of
                // eAvailable. getXmppPresenceType maps eConnected back to type 1, so publishing
                // still works in that mode.
                if (mController.getSettingsCtrl().getEvents().genbandEnabled()) {// use the CONNECTED status
                    lStatus = Presence.EPresenceStatus.eConnected;
                }
                break;
            case EXmppPresenceTypeAway:
                lStatus = Presence.EPresenceStatus.eAway;
                break;
            case EXmppPresenceTypeUnavailable:
                lStatus = Presence.EPresenceStatus.eOffline;
                break;
            case EXmppPresenceTypeDND:
                lStatus = Presence.EPresenceStatus.eBusy;
                break;
            case EXmppPresenceTypeXA:
                lStatus = Presence.EPresenceStatus.eAway;
                break;
            case EXmppPresenceTypeOnThePhone:
                lStatus = Presence.EPresenceStatus.eOnThePhone;
                break;
        }
        return lStatus;
    }
    
    /**
     * Inverse mapping used when publishing. It loses detail: eBusy and eDoNotDisturb both send 4,
     * eAppearOffline and eOffline both send 6, and types 2 and 5 are never produced. Example:
     * eDoNotDisturb goes out as 4 and comes back through getPresenceStatus as eBusy. A status
     * without a case keeps the initial 0.
     */
    private int getXmppPresenceType(Presence.EPresenceStatus aPresenceStatus)
    {
        int lReturnValue = 0;
        switch(aPresenceStatus)
        {
        case eUnknown:
            lReturnValue = EXmppPresenceTypeNone;
            break;
        case eAvailable:
            lReturnValue = EXmppPresenceTypeAvailable;
            break;
        case eAway:
            lReturnValue = EXmppPresenceTypeAway;
            break;
        case eBusy:
            lReturnValue = EXmppPresenceTypeDND;
            break;
        case eDoNotDisturb:
            lReturnValue = EXmppPresenceTypeDND;
            break;
        case eAppearOffline:
            lReturnValue = EXmppPresenceTypeUnavailable;
            break;
        case eOffline:
            lReturnValue = EXmppPresenceTypeUnavailable;
            break;
        case eConnected:
            lReturnValue = EXmppPresenceTypeAvailable;
            break;
        case eOnThePhone:
            lReturnValue = EXmppPresenceTypeOnThePhone;
            break;
        }
        return lReturnValue;
    }
    
//events
    
    public void OnConnect(final String nickname)
    {
        // Posts the connect event for observers first, then starts the keepalive ping chain for
        // this account.
        Log.i(LOG_TAG, "OnConnect " + nickname);
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnConnect.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
        
        
        // set up ping timer using defaults or setting defined in the branding.
        int keepalive = 300*1000;
        // XmppKeepalive is stored in seconds and converted to milliseconds; a setting of 60 gives
        // 60000 ms. It replaces the 300 s default whenever an account matches the nickname, and
        // the default is kept only when none does.
        Account account = mAccountsCtrl.getAccount(nickname);
        if (account != null) {
            keepalive = account.getInt(EAccSetting.XmppKeepalive)*1000;
        }
        
        Bundle lBundle2 = new Bundle();
        lBundle2.putString("sAccountId", nickname);
        lBundle2.putInt("sTimeout", keepalive);

        Message lMessage2 = mImHandler.obtainMessage(EXmppStackHandler.Ping.ordinal());
        lMessage2.setData(lBundle2);

        // The first ping comes after one keepalive period. The Ping case in mXmppStackHandler then
        // reschedules itself with the same period, carried in sTimeout, until the account is no
        // longer connected.
        BriaTimerWrapper.scheduleADelayedMessage(EXmppStackHandler.Ping.ordinal(), mXmppStackHandler, lMessage2, keepalive);
    }

    public void OnDisconnect(final String nickname, final int reason)
    {
        // Only forwards the reason. The description lookup, the registration update and the
        // reconnect decision happen in fireOnDisconnect on the handler's thread.
        Log.i(LOG_TAG, "OnDisconnect " + nickname + " reason " + reason);
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putInt("sReason", reason);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnDisconnect.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }

    public void OnRoster(String nickname, String jid, String name, String group, String resource, int subscription)
    {
        // Roster entries are dropped while the global presence setting is off. Otherwise the raw
        // fields go to the OnRoster handler case, which builds the XmppBuddy; that case does not
        // read the group or the resource packed here.
        Log.i(LOG_TAG, "OnRoster - jid:" + jid + " n:" + name + " g:" + group + " r:" + resource + " s:" + subscription);
        // if IMPS global setting isn't enabled, return immediately
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
            Log.e(LOG_TAG, "Global IMPS disabled"); 
            return;
        }
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", jid);
        lBundle.putString("sName", name);
        lBundle.putString("sGroup", group);
        lBundle.putString("sResource", resource);
        lBundle.putInt("sSubscription", subscription);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnRoster.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }

    public void OnRosterPresence(String nickname, String jid, String resource, String status, int type)
    {
        // Uses the same gate as OnRoster. The numeric type is carried raw and is converted by
        // getPresenceStatus only in the handler.
        Log.i(LOG_TAG, "OnRosterPresence - nickname: " + nickname + ", jid:" + jid + ", r:" + resource + ", s:" + status + ", t:" + type);
        // if IMPS global setting isn't enabled, return immediately
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
            Log.e(LOG_TAG, "Global IMPS disabled"); 
            return;
        }
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", jid);
        lBundle.putString("sResource", resource);
        lBundle.putString("sStatus", status);
        lBundle.putInt("sType", type);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnRosterPresence.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }

    public void OnVCard(String nickname, String jid, 
            String organization, String encodedPhoto, String photoType,
            String formattedName, String familyName, String givenName, 
            String aTel1Home, String aTel1Work, String aTel1Voice, String aTel1Fax, String aTel1Pager, 
            String aTel1Cell, String aTel1Video, String aTel1Bbs, String aTel1Modem, String aTel1Isdn, 
            String aTel1Pcs, String aTel1Pref)
    {
        // Each string argument must be non-null, because its length is read below. Empty values
        // are left out of the Bundle, so the handler sets VCard fields only for keys that are
        // present.
        Log.d(LOG_TAG, "OnVCard " + jid + " " + aTel1Work);
        Log.d(LOG_TAG, "OnVCard " + formattedName + " " + familyName + " " + givenName);
        Log.i(LOG_TAG, "OnVCard nickname: " + nickname + ", jid: " + jid);
        // if IMPS global setting isn't enabled, return immediately
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
            Log.e(LOG_TAG, "Global IMPS disabled");
            return;
        }    
        Bundle lBundle = new Bundle();
        
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", jid);
        if (organization.length() > 0) lBundle.putString("sOrganization", organization); 
        // The photo is still Base64 text at this point. Decoding it into a Bitmap happens in the
        // handler.
        if (encodedPhoto.length() > 0)  lBundle.putString("sEncodedPhoto", encodedPhoto);
        if (photoType.length() > 0)  lBundle.putString("sPhotoType", photoType);
        if (formattedName.length() > 0)  lBundle.putString("sFormattedName", formattedName);
        if (familyName.length() > 0)  lBundle.putString("sFamilyName", familyName);
        if (givenName.length() > 0)  lBundle.putString("sGivenName", givenName);
        if ( aTel1Home .length() > 0 )  lBundle.putString("sHome",  aTel1Home);
        if ( aTel1Work .length() > 0 )  lBundle.putString("sWork",  aTel1Work);
        if ( aTel1Voice.length() > 0 )  lBundle.putString("sVoice", aTel1Voice);
        if ( aTel1Pager.length() > 0 )  lBundle.putString("sPager", aTel1Pager);
        if ( aTel1Cell.length() > 0 )   lBundle.putString("sCell", aTel1Cell);
        if ( aTel1Video.length() > 0 )  lBundle.putString("sVideo", aTel1Video);
        if ( aTel1Bbs.length() > 0 )    lBundle.putString("sBbs", aTel1Bbs);
        if ( aTel1Modem.length() > 0 )  lBundle.putString("sModem", aTel1Modem);
        if ( aTel1Isdn.length() > 0 )   lBundle.putString("sIsdn", aTel1Isdn);
        if ( aTel1Pcs.length() > 0 )    lBundle.putString("sPcs", aTel1Pcs);
        if ( aTel1Pref.length() > 0 )   lBundle.putString("sPreferred", aTel1Pref);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnVCard.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }

    public boolean PublishMyPresence(final String nickname, Presence.EPresenceStatus aPresenceStatus, final String status)
    {
        // A null status becomes an empty string before the native call. FeatureDisableMyStatusNote
        // then blanks any text, so only the presence type is published. Returns true when
        // XmppPublish returns zero or more.
        if (!mXmppIsAvailable)
        {
            return false;
        }
        
        int lType = getXmppPresenceType(aPresenceStatus);
        Log.i(LOG_TAG, "PublishMyPresence " + lType + " " + status);
        String outStatus = status;
        if (outStatus == null) {
        	outStatus = new String("");
        }

		// This check comes after the null fallback, so the setting overrides any text from the
		// caller.
		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureDisableMyStatusNote)) {
			// do not append custom message
			outStatus = "";
		}
        int result = XmppPublish(nickname, lType, outStatus);
        return (result >= 0);
    }
    
    public boolean Subscribe(final String nickname, final String jid, final String message)
    {
        // Returns true only when XMPP is available and the native subscribe returns zero or more.
        boolean result = false;
        if (mXmppIsAvailable)
        {
            Log.d(LOG_TAG, "Subscribe " + jid + " " + nickname );
            if (XmppSubscribe(nickname, jid, message) >= 0)
            {
                result = true;
            }
        }
        return result;
    }

    //subscription to remote contact approved from remote side
    public void OnItemSubscribed(String nickname, String jid)
    {
        // Posts under the keys accountID and remoteAddress, which the OnItemSubscribed case reads.
        // Unlike most events, the address is passed on without getRemoteAddress.
        Log.d(LOG_TAG, "OnItemSubscribed " + jid + " " + nickname);
        Bundle lBundle = new Bundle();
        lBundle.putString("accountID", nickname);
        lBundle.putString("remoteAddress", jid);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnItemSubscribed.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }
    
    //TODO where is there flag to have subscribe or only add ???
    public boolean Add(final String nickname, final String jid)
    {
        // Returns true whenever XMPP is available. The native result of XmppAdd is not read, so
        // true means only that the request was handed to native code.
        if (!mXmppIsAvailable)
        {
            return false;
        }
        
        Log.d(LOG_TAG, "Add " + jid + " " + nickname);
        XmppAdd(nickname, jid);
        return true;
    }
    //TODO where is there flag to have subscribe or only add ???
    public boolean Add(final String nickname, final String jid, final String name)
    {
        // Same as the two-argument Add but also sends a display name, with the same
        // true-when-available result.
        if (!mXmppIsAvailable)
        {
            return false;
        }
        
        Log.d(LOG_TAG, "Add " + jid + " " + nickname + " " + name);
        XmppAddWithName(nickname, jid, name);
        return true;
    }

    public void OnItemAdded(String nickname, String jid, String name, String group, int subscription)
    {
        // The keys accountID, jid, name, group and subscription must match the OnItemAdded handler
        // case, which reads these names rather than the s-prefixed keys other events use.
        Log.d(LOG_TAG, "OnItemAdded " + jid + " " + nickname + " group " + group + " subscription " + subscription);
        Bundle lBundle = new Bundle();
        lBundle.putString("accountID", nickname);
        lBundle.putString("jid", jid);
        lBundle.putString("name", name);
        lBundle.putString("group", group);  //to send group name
        lBundle.putInt("subscription", subscription);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnItemAdded.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }

    public boolean Unsubscribe(final String nickname, final String jid)
    {
        // Returns true only when XMPP is available and the native call returns zero or more.
        boolean result = false;
        if (mXmppIsAvailable)
        {
            Log.d(LOG_TAG, "Unsubscribe " + jid + " " + nickname);
            if (XmppUnsubscribe(nickname, jid) >= 0)
            {
                result = true;
            }
        }
        return result;
    }

    public void OnItemUnsubscribed(String nickname, String jid)
    {
        // Only logged. No message is posted, so observers never hear of this event.
        Log.d(LOG_TAG, "OnItemUnsubscribed " + jid + " " + nickname);
    }

    public boolean Remove(final String nickname, final String jid)
    {
        // Follows the same rule as Unsubscribe: true only when available and the native result is
        // zero or more.
        boolean result = false;
        if (mXmppIsAvailable)
        {
            Log.d(LOG_TAG, "Remove " + jid + " " + nickname);
            if (XmppRemove(nickname, jid) >= 0)
            {
                result = true;
            }
        }
        return result;
    }

    public void OnItemRemoved(String nickname, String jid)
    {
        // Posts under the s-prefixed keys. The handler case passes the address through
        // getRemoteAddress before calling fireOnItemRemoved.
        Log.d(LOG_TAG, "OnItemRemoved " + jid + " " + nickname);
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", jid);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnItemRemoved.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }

    public void OnItemUpdated(String nickname, String jid, String name, String group, int subscription)
    {
        // Uses the same key names as OnItemAdded. The handler forwards the raw fields to observers
        // without building a buddy.
        Log.d(LOG_TAG, "OnItemUpdated " + "nickname: " + nickname + ", jid: " + jid + ", name: " + name + ", group: " + group + ", subscription: " + subscription);
        Bundle lBundle = new Bundle();
        lBundle.putString("accountID", nickname);
        lBundle.putString("jid", jid);
        lBundle.putString("name", name);
        lBundle.putString("group", group);
        lBundle.putInt("subscription", subscription);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnItemUpdated.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }
    
    public boolean Cancel(final String nickname, final String jid)
    {
        // Same rule as Remove: true only when available and XmppCancel returns zero or more.
        boolean result = false;
        if (mXmppIsAvailable)
        {
            Log.d(LOG_TAG, "Cancel " + jid + " " + nickname);
            if (XmppCancel(nickname, jid) >= 0)
            {
                result = true;
            }
        }
        return result;
    }

    public void OnSubscriptionRequest(String nickname, String jid, String message)
    {
        // The requesting JID travels under sContactNumber. The handler normalizes it with
        // getRemoteAddress, and observers receive it as the contact number. The answer goes back
        // through AcknowledgeSubscriptionRequest.
        Log.d(LOG_TAG, "OnSubscriptionRequest " + jid + " " + nickname);
        Bundle lBundle = new Bundle();

        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sContactNumber", jid);
        lBundle.putString("sMessage", message);

        Message lMessage = mImHandler.obtainMessage(EImHandler.OnSubscriptionRequest.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }

    public void OnUnsubscriptionRequest(String nickname, String jid, String message)
    {
        // Logged only; nothing is posted to the handler.
        Log.d(LOG_TAG, "OnUnsubscriptionRequest " + jid + " " + nickname);
    }

    //ACK the subscription request from remote and at the same time send subscription request to this remote
    public boolean AcknowledgeSubscriptionRequest(final String nickname, final String jid,boolean response) {
        // Always returns true. Native results are not read and the availability flag is not
        // checked. Acceptance sends 1 and rejection sends 0; only after acceptance is the contact
        // added and a subscription sent back with an empty message.
        Log.d(LOG_TAG, "AcknowledgeSubscriptionRequest " + jid  +" "+ response);
        
        int respInt= (response) ? 1 : 0;
        XmppSubscriptionAck(nickname, jid, respInt); // ACK to remote
        
        if ( response )
        {
            XmppAdd(nickname, jid);
            //Send subscription to this number
            XmppSubscribe(nickname, jid, ""); 
        }
        return true;
    }

    public String SendMessage(final String nickname, final String jid, final String message) 
    {
        // The JID passes through getRemoteAddress before sending, just as incoming addresses do in
        // the handlers. Returns whatever id the native send produced.
        Log.i(LOG_TAG, "SendMessage " + jid + " " + message);
        String messageId = XmppSendMessage(nickname, getRemoteAddress(jid), message);
        Log.i(LOG_TAG, "Sent Message " + messageId);
        return messageId;
    }

    public void OnMessage(String nickname, String jid, String message, String timestamp)
    {
        // Dropped while global presence is off. The timestamp stays a string here and is parsed
        // into a Date in the handler.
        Log.i(LOG_TAG, "OnMessage " + nickname  + " j:" + jid + " m:" + message + " t:" + timestamp);
        // if IMPS global setting isn't enabled, return immediately
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
            Log.e(LOG_TAG, "Global IMPS disabled"); 
            return;
        }
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", jid);
        lBundle.putString("sMessage", message);
        lBundle.putString("sDatestamp", timestamp);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnMessage.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }

    public void OnMessageError(String nickname, String jid, String id)
    {
        // Not gated by the presence setting, unlike OnMessage. The id reaches observers as the
        // instant-message id of the failed message.
        Log.i(LOG_TAG, "OnMessageError " + jid + " " + id);
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", jid);
        lBundle.putString("sId", id);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnMessageError.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }

    protected boolean SendTyping(final String nickname, final String jid, boolean typing) {
        // Converts the flag to 1 or 0 for the native call. Returns true only when XMPP is
        // available and the call returns zero or more.
        boolean result = false;
        if (mXmppIsAvailable)
        {
            Log.i(LOG_TAG, "SendTyping " + nickname + " " + jid + " " + typing);
            int xmppTyping = 0;
            if (typing) xmppTyping = XmppSendTyping(nickname, jid, 1);
            else xmppTyping = XmppSendTyping(nickname, jid, 0);
            if (xmppTyping >= 0) result = true;
        }
        return result;
    }


    public void OnTyping(String nickname, String jid, int typing)
    {
        // Not gated by the presence setting. The typing state is passed on as the raw integer.
        Log.i(LOG_TAG, "OnTyping " + jid + " " + typing);
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", jid);
        lBundle.putInt("sTyping", typing);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnTyping.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }


// --- fireOnXX methods to call method XX from ImManagerObserver ---
    
    private void fireOnRemotePartyList(final String aAccountId, final XmppBuddy aBuddy) {
        // Each fire* method wraps one observer callback in an INotificationAction and hands it to
        // notifyObserver. All of them are called from mImHandler, so observers run on that
        // handler's thread.
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onRemotePartyList(aAccountId, aBuddy); 
            }
        });
    }

    
    private void fireOnItemAdded(final String accountId, final XmppBuddy buddy, final String group, final int subscription) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onItemAdded(accountId, buddy, group, subscription); 
            }
        });
    }

    private void fireOnItemUpdated(final String nickname, final String jid, final String name, final String group, final int subscription) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onItemUpdated(nickname, jid, name, group, subscription);
            }
        });
    }

    private void fireOnItemSubscribed(final String aAccountId, final String aDestinationAddress) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onItemSubscribed(aAccountId, aDestinationAddress);
            }
        });
    }
 
    private void fireOnRemotePartyPresenceStatusChanged(final String aAccountId, final String aRemoteAddress, final Presence.EPresenceStatus aPresenceStatus, final String aStatusMessage) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                // Every presence change is reported with EAccountType.Xmpp as its account type.
                aObserver.onRemotePartyPresenceStatusChanged(aAccountId, aRemoteAddress, aPresenceStatus, aStatusMessage, EAccountType.Xmpp);
            }
        });
    }

    private void fireOnVCard(final String aAccountId, final VCard aVCard) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onVCard(aAccountId, aVCard);
            }
        });
    }

    private void fireOnImErrorResponse(final String aAccountId, final int aStatus, final String aDestinationAddress, final String aInstantMessageId){
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onImErrorResponse(aAccountId, aStatus, aDestinationAddress, aInstantMessageId);
            }
        });
    }
    
    private void fireOnImArrived(final String aAccountId, final String aContactNumber, final String aMessage, final Date aTimeStamp)
    {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onImArrived(aAccountId, aContactNumber, aMessage, aTimeStamp);
            }
        });
    }
    
    private void fireOnTypingMessage(final String aAccountId, final String aRemoteAddress, final int aTyping) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onTypingMessage(aAccountId, aRemoteAddress, aTyping);
            }
        });
    }
    
    private void fireOnSubscriptionRequest(final String aAccountId, final String aContactNumber, final String aMessage) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onSubscriptionRequest(aAccountId, aContactNumber, aMessage);
            }
        });
    }
    
    /**
     * Observers are notified before the registration manager. The manager is fetched through
     * getInstance with the collaborators stored by init.
     */
    private void fireOnConnect(final String aAccountId)
    {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onConnect(aAccountId);
            }
        });
        // Notify the registration manager
        RegistrationManager regManager = RegistrationManager.getInstance(mController, mSettingsCtrl, mAccountsCtrl);

        regManager.xmppAccountConnected(aAccountId);
    }
    
    /**
     * Notifies observers, turns the reason code into a description for the registration manager,
     * then decides whether to queue a Reconnect timer. Every case except 18 and the default stores
     * its description in oldDescription, so the last explained failure is remembered across calls
     * and across accounts.
     */
    private void fireOnDisconnect(final String aAccountId, final int aReason) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onDisconnect(aAccountId, aReason);
            }
        });
        //Notify the registration manager
        RegistrationManager regManager = RegistrationManager.getInstance(mController, mSettingsCtrl, mAccountsCtrl);
        
        String msg = new String("");
        String description = new String("");
        switch (aReason) 
        {
            // A clean close gives an empty description. Because it is stored, a later reason 18
            // also reports an empty string.
            case EXmppConnNoError:
                description = "";
                oldDescription=description;
                break;
            case EXmppConnStreamError:
                description = Utils.getResourceString("msgStreamError");
                oldDescription=description;
                break;
            case EXmppConnStreamVersionError:
                description = Utils.getResourceString("msgStreamVersionError");
                oldDescription=description;
                break;
            case EXmppConnStreamClosed:
                description = Utils.getResourceString("msgServerClosedConnection");
                oldDescription=description;
                break;
            case EXmppConnIoError:
                description = Utils.getResourceString("msgIOError");
                oldDescription=description;
                break;
            case EXmppConnParseError:
                description = Utils.getResourceString("msgParseError");
                oldDescription=description;
                break;
            case EXmppConnConnectionRefused:
                description = Utils.getResourceString("msgConnectionRefused");
                oldDescription=description;
                break;
            case EXmppConnDnsError:
                description = Utils.getResourceString("msgDNSError");
                oldDescription=description;
                break;
            case EXmppConnOutOfMemory:
                description = Utils.getResourceString("msgOutOfMemory");
                oldDescription=description;
                break;
            case EXmppConnNoSupportedAuth:
                description = Utils.getResourceString("msgNoSupportedAuth");
                oldDescription=description;
                break;
            case EXmppConnTlsFailed:
                description = Utils.getResourceString("msgTLSFailed");
                oldDescription=description;
                break;
            case EXmppConnTlsNotAvailable:
                description = Utils.getResourceString("msgTLSNotAvailable");
                oldDescription=description;
                break;
            case EXmppConnCompressionFailed:
                description = Utils.getResourceString("msgCompressionFailed");
                oldDescription=description;
                break;
            case EXmppConnAuthenticationFailed:
                description = Utils.getResourceString("msgFailedToAuthenticate");
                oldDescription=description;
                break;
            case EXmppConnNotConnected:
                // keep reporting the last known failure reason instead of "not connected"
                description = Utils.getResourceString("msgNotConnected");
                // Example: an authentication failure (16) stores its text, and a later reason 18
                // then reports that text instead of the not-connected text. With no earlier
                // disconnect, oldDescription is null and takes the not-connected text.
                if(oldDescription==null){
                	oldDescription=description;
                }else if(!oldDescription.equals(description)){
                	description=oldDescription;
                }

                break;
            // Both proxy credential reasons reuse the authentication-failed text, and neither
            // schedules a reconnect below.
            case EXmppConnProxyAuthRequired:
            case EXmppConnProxyAuthFailed:
                description = Utils.getResourceString("msgFailedToAuthenticate");
                oldDescription=description;
                break;
            case EXmppConnProxyNoSupportedAuth:
                description = Utils.getResourceString("msgNoSupportedAuth");
                oldDescription=description;
                break;
            case EXmppConnUserDisconnected:
                description = Utils.getResourceString("msgUserDisconnected");
                oldDescription=description;
                break;
            // Unlisted codes get the login-error text followed by a space and the number; reason
            // 42, for example, ends in " 42". oldDescription is not updated here.
            default:
                description = Utils.getResourceString("tLoginError") + " " + aReason;
                break;
        }
        // The registration manager receives the raw reason as well as the description.
        regManager.xmppAccountDisconnected(aAccountId, aReason, description);

        // Credential failures (16, 4 and 5) and user-initiated disconnects (17 and 18) end the
        // retry loop. Every other reason schedules a Reconnect, including 0.
        if (aReason != EXmppConnAuthenticationFailed && aReason != EXmppConnProxyAuthRequired && aReason != EXmppConnProxyAuthFailed
                && aReason != EXmppConnUserDisconnected && aReason != EXmppConnNotConnected) {
            Bundle lBundle = new Bundle();
            lBundle.putString("sAccountId", aAccountId);

            Message lMessage = mImHandler.obtainMessage(EXmppStackHandler.Reconnect.ordinal());
            lMessage.setData(lBundle);

            // reconnect after 15s, or after 90s when the connection was refused
            int nextTime =15*1000;
            // The timer id is the Reconnect ordinal. The Reconnect case rechecks the connection,
            // the account and the network before calling login, so a queued retry can end without
            // connecting.
            if (aReason == EXmppConnConnectionRefused) {
                nextTime = 90*1000;
            }
            BriaTimerWrapper.scheduleADelayedMessage(EXmppStackHandler.Reconnect.ordinal(), mXmppStackHandler, lMessage, nextTime);
        }
    }

    private void fireOnError(final String nickname, final String jid, final String id, final int error, final BriaError errorString) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            public void execute(IImManagerObserver aObserver) {
                aObserver.onError(nickname, jid, id, error, errorString);
            }
        });
    }

    
    // --- Xmpp command to native layer ---
    private native int      XmppInit();
    /**
     * Native entry points, each keyed by account nickname. The Java wrappers treat an int result
     * of zero or more as success and a negative one as failure; XmppSendMessage returns a message
     * id string instead.
     */
    private native int      XmppConnect(String nickname, String jid, String userpass, String domain, int port);
    private native int      XmppDisconnect(String nickname);
    private native int      XmppIsConnected(String nickname);
    private native int      XmppPublish(String nickname, int aPresenceType, String status);
    private native int      XmppSubscribe(String nickname, String jid, String message);
    private native int      XmppSubscriptionAck(String nickname, String jid, int response);
    private native int      XmppUnsubscribe(String nickname, String jid);
    private native int      XmppRemove(String nickname, String jid);
    private native int      XmppCancel(String nickname, String jid);
    private native int      XmppAdd(String nickname, String jid);
    private native int      XmppAddWithName(String nickname, String jid, String name);
    private native int      XmppPing(String nickname);
    private native String   XmppSendMessage(String nickname, String jid, String message);
    private native int      XmppSendTyping(String nickname, String jid, int typing);
    private native boolean  setGlobalReference();
    
    /**
     * Runs the timed work queued through BriaTimerWrapper: Reconnect retries and the keepalive
     * Ping chain. Like mImHandler, it handles messages on the Looper of the thread that
     * constructed this object.
     */
    private Handler mXmppStackHandler = new Handler()
    {
        @Override
        public void handleMessage(Message aMessage)
        {
            // Message.what is treated as an EXmppStackHandler ordinal. A value outside the enum's
            // range throws ArrayIndexOutOfBoundsException.
            EXmppStackHandler eHandler[] = EXmppStackHandler.values();
            Bundle lBundle = aMessage.getData();
            switch (eHandler[aMessage.what]) {
            case Reconnect:
            {
                // Each check below ends the retry by breaking out without scheduling another. The
                // next retry can only come from a later disconnect passing through
                // fireOnDisconnect.
                String failedAccount = null;
                if (lBundle != null)
                {
                    if (lBundle.containsKey("sAccountId"))
                    {
                        failedAccount = lBundle.getString("sAccountId");
                    }

                    if (failedAccount != null) {
                        // It is possible that this account has connected via a different route.
                        if (isConnected(failedAccount)) {
                            Log.d(LOG_TAG, "Account " + failedAccount + " already connected");
                            break;
                        }
                        
                        // the account settings may have changed, so we have to re-fetch to make sure that the account exists.
                        Account acct = mAccountsCtrl.getAccount(failedAccount);
                        if (acct == null || !acct.isEnabled()) {
                            // For re-trying, the account disappear/disable means we should stop retrying.
                            break;
                        }
                        
                        // Re-try connection only when the network is still alive
                        ConnectivityManager conMgr = (ConnectivityManager) Utils.getContext().getSystemService (Context.CONNECTIVITY_SERVICE);
                        // getActiveNetworkInfo returns null when no network is active. In that
                        // case, or when the network is not connected, no login is tried and no new
                        // timer is set.
                        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
                        if (netInfo != null && netInfo.isConnected()) {
                            Log.d(LOG_TAG, "Re-Trying failed account " + failedAccount);
                            login(failedAccount);
                        }
                    }
                }

            }
            break;
            case Ping:
            {
                String account = null;
                // 30000 ms applies only when the message has no sTimeout. Pings scheduled by
                // OnConnect always carry one.
                int timeout = 30000;
                if (lBundle != null)
                {
                    if (lBundle.containsKey("sAccountId"))
                    {
                        account = lBundle.getString("sAccountId");
                    }
                    
                    if (lBundle.containsKey("sTimeout"))
                    {
                        timeout = lBundle.getInt("sTimeout");
                    }

                    if (account != null) {
                        // Stop pinging once the account is disconnected.
                        if (!isConnected(account)) {
                            Log.d(LOG_TAG, "Account " + account + " disconnected");
                            break;
                        }
                        // send the ping. //TODO check the reponse ?
                        XmppPing(account);
                        // The next ping message carries the same account and timeout, so the
                        // interval set at connect time stays fixed for the whole chain.
                        Bundle lBundle2 = new Bundle();
                        lBundle2.putString("sAccountId", account);
                        lBundle2.putInt("sTimeout", timeout);

                        Message lMessage2 = mImHandler.obtainMessage(EXmppStackHandler.Ping.ordinal());
                        lMessage2.setData(lBundle2);

                        // Schedule the ping again
                        BriaTimerWrapper.scheduleADelayedMessage(EXmppStackHandler.Ping.ordinal(), mXmppStackHandler, lMessage2, timeout); 
                    }
                }
            }
            break;
            default:
                // The Disconnect code reaches this branch because it has no case of its own.
                Log.e(LOG_TAG, "Unknow message XmppStackHandler " + eHandler[aMessage.what] + " a1:" + aMessage.arg1 + " a2:" + aMessage.arg2 + ");");
                break;
            }
        }
    };

    /**
     * Receives the events posted by the On* methods and, on its Looper thread, unpacks each
     * Bundle, normalizes most remote addresses with getRemoteAddress, and calls the matching fire*
     * method. Every key read here must match the key written by the posting method; a key that is
     * absent leaves its variable at the default, such as null or -1.
     */
    private Handler mImHandler = new Handler()
    {
        @Override
        public void handleMessage(Message aMessage)
        {
            // Indexes EImHandler by ordinal, as the stack handler does with its own enum.
            EImHandler eHandler[] = EImHandler.values();
            Bundle lBundle = aMessage.getData();
            switch (eHandler[aMessage.what]) {
            case OnConnect:
            {
                String lAccountId = null;
                if (lBundle != null)
                {
                    if (lBundle.containsKey("sAccountId"))
                    {
                        lAccountId = lBundle.getString("sAccountId");
                    }
                }
                    
                fireOnConnect(lAccountId);
            }
            break;
            case OnDisconnect:
            {
                String lAccountId = null;
                // Defaults to reason 0 when absent. fireOnDisconnect then schedules a reconnect
                // for it.
                int lReason = EXmppConnNoError;
                if (lBundle != null)
                {
                    if (lBundle.containsKey("sAccountId"))
                    {
                        lAccountId = lBundle.getString("sAccountId");
                    }
                    if (lBundle.containsKey("sReason"))
                    {
                        lReason = lBundle.getInt("sReason");
                    }
                }
                fireOnDisconnect(lAccountId, lReason);
            }
            break;
            case OnRoster:
                // Variables declared in this case belong to the whole switch block. Later cases
                // reuse them and only reassign them.
                String lsAccountId = null;
                String lsRemoteAddress = null;
                String lsName = null;
                int liSubscription = -1;
                if (lBundle != null)
                {
                    if (lBundle.containsKey("sAccountId"))
                    {
                        lsAccountId = lBundle.getString("sAccountId");
                    }
                    if (lBundle.containsKey("sRemoteAddress"))
                    {
                        lsRemoteAddress = lBundle.getString("sRemoteAddress");
                    }
                    if (lBundle.containsKey("sName"))
                    {
                        lsName = lBundle.getString("sName");
                    }
                    if (lBundle.containsKey("sSubscription"))
                    {
                        liSubscription = lBundle.getInt("sSubscription");
                    }
                }
                // The address is normalized once, so the buddy and its Presence use the same form.
                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);
                XmppBuddy lXmppBuddy = new XmppBuddy();
                lXmppBuddy.setAccount(lsAccountId);
                lXmppBuddy.setImAddress(lsRemoteAddress);
                lXmppBuddy.setDisplayName(lsName);
                // Entries with subscription 0 are dropped without an event. An absent
                // sSubscription leaves -1, which passes this test and is reported as not
                // subscribed.
                if(liSubscription != EXmppSubscriptionNone){
                    Account lAccount = mAccountsCtrl.getAccount(lsAccountId);
                    Presence lPresence = new Presence(lsRemoteAddress, lAccount);
                    boolean lbSubscribed = false;
                    // Only 8, 6 and 4 count as subscribed. Pending states such as 1 or 3 give
                    // false.
                    if(liSubscription == EXmppSubscriptionBoth || liSubscription == EXmppSubscriptionFrom || liSubscription == EXmppSubscriptionTo){
                        lbSubscribed=true;
                    }
                    lPresence.setSubscription(lbSubscribed);
                    lPresence.setNickname(lsName);
                    lXmppBuddy.setPresence(lPresence);
                    fireOnRemotePartyList(lsAccountId, lXmppBuddy);
                }                
                break;
            case OnRosterPresence:
                lsAccountId = null;
                lsRemoteAddress = null;
                String lsStatus = null;
                // Stays -1 when sType is absent, and getPresenceStatus turns that into eUnknown.
                int liType = -1;
                if (lBundle != null)
                {
                    if (lBundle.containsKey("sAccountId"))
                    {
                        lsAccountId = lBundle.getString("sAccountId");
                    }
                    if (lBundle.containsKey("sRemoteAddress"))
                    {
                        lsRemoteAddress = lBundle.getString("sRemoteAddress");
                    }
                    if (lBundle.containsKey("sStatus"))
                    {
                        lsStatus = lBundle.getString("sStatus");
                    }
                    if (lBundle.containsKey("sType"))
                    {
                        liType = lBundle.getInt("sType");
                    }
                }
                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);
                fireOnRemotePartyPresenceStatusChanged(lsAccountId, lsRemoteAddress, getPresenceStatus(liType), lsStatus);
                break;
            case OnSubscriptionRequest:
                lsAccountId = null;
                String lsContactNumber = null;
                String lsMessage = null;
                if (lBundle != null)
                {
                    if (lBundle.containsKey("sAccountId"))
                    {
                        lsAccountId = lBundle.getString("sAccountId");
                    }
                    if (lBundle.containsKey("sContactNumber"))
                    {
                        lsContactNumber = lBundle.getString("sContactNumber");
                    }
                    if (lBundle.containsKey("sMessage"))
                    {
                        lsMessage = lBundle.getString("sMessage");
                    }
                }
                // The contact address is normalized before observers see it, matching how
                // SendMessage normalizes outgoing JIDs.
                lsContactNumber = getRemoteAddress(lsContactNumber);
                fireOnSubscriptionRequest(lsAccountId, lsContactNumber, lsMessage);
                break;
            case OnMessage:
            {
                lsAccountId = null;
                lsRemoteAddress = null;
                String lsMessage2 = null;
                String lsDateStamp = null;
                if (lBundle != null)
                {
                    if (lBundle.containsKey("sAccountId"))
                    {
                        lsAccountId = lBundle.getString("sAccountId");
                    }
                    if (lBundle.containsKey("sRemoteAddress"))
                    {
                        lsRemoteAddress = lBundle.getString("sRemoteAddress");
                    }
                    if (lBundle.containsKey("sMessage"))
                    {
                        lsMessage2 = lBundle.getString("sMessage");
                    }
                    if (lBundle.containsKey("sDatestamp"))
                    {
                        lsDateStamp = lBundle.getString("sDatestamp");
                    }
                }
                // new Date(String) uses the legacy date parser. A null or unparsable timestamp
                // throws, and the arrival time falls back to the current time.
                Date ldDateStamp = null;
                try
                {
                    ldDateStamp = new Date(lsDateStamp);
                }
                catch (Exception e)
                {
                    ldDateStamp = new Date();
                }
                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);
                fireOnImArrived(lsAccountId, lsRemoteAddress, lsMessage2, ldDateStamp);
            }
            break;
            case OnMessageError:
                lsAccountId = null;
                lsRemoteAddress = null;
                String lsId = null;
                // Stays -1 only when there is no Bundle. Any Bundle that is received sets the
                // status to 0.
                int liStatus = -1;
                if (lBundle != null)
                {
                    if (lBundle.containsKey("sAccountId"))
                    {
                        lsAccountId = lBundle.getString("sAccountId");
                    }
                    if (lBundle.containsKey("sRemoteAddress"))
                    {
                        lsRemoteAddress = lBundle.getString("sRemoteAddress");
                    }
                    if (lBundle.containsKey("sId"))
                    {
                        lsId = lBundle.getString("sId");
                    }
                    liStatus=0;
                }
                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);
                 fireOnImErrorResponse(lsAccountId, liStatus, lsRemoteAddress, lsId);  
                break;
            case OnTyping:
                lsAccountId = null;
                lsRemoteAddress = null;
                int liTyping = 0;
                if (lBundle != null)
                {
                    if (lBundle.containsKey("sAccountId"))
                    {
                        lsAccountId = lBundle.getString("sAccountId");
                    }
                    if (lBundle.containsKey("sRemoteAddress"))
                    {
                        lsRemoteAddress = lBundle.getString("sRemoteAddress");
                    }
                    if (lBundle.containsKey("sTyping"))
                    {
                        liTyping = lBundle.getInt("sTyping");
                    }
                }
                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);
                fireOnTypingMessage(lsAccountId, lsRemoteAddress, liTyping);
                break;
            case OnItemRemoved:
            	// These variables are declared fresh rather than reused. fireOnItemRemoved is
            	// declared outside this class and receives the normalized address.
            	String lsAccountId2 = null;
            	String lsRemoteAddress2 = null;
            	if (lBundle != null)
            	{
            		if (lBundle.containsKey("sAccountId"))
            		{
            			lsAccountId2 = lBundle.getString("sAccountId");
            		}
            		if (lBundle.containsKey("sRemoteAddress"))
            		{
            			lsRemoteAddress2 = lBundle.getString("sRemoteAddress");
            		}
            	}
            	lsRemoteAddress2 = getRemoteAddress(lsRemoteAddress2);
            	fireOnItemRemoved(lsAccountId2,lsRemoteAddress2);
            	break;
            case OnVCard:            
                // Each field is set only when OnVCard packed it, which means the value was
                // non-empty. Phone numbers are inserted with their VCard.EPhoneType.
                VCard  vcard = new VCard();
                
                if ( lBundle.containsKey("sAccountId")) vcard.setAccount( lBundle.getString("sAccountId"));
                if ( lBundle.containsKey("sRemoteAddress")) vcard.setJid( lBundle.getString("sRemoteAddress"));
                if ( lBundle.containsKey("sOrganization")) vcard.setOrganization( lBundle.getString("sOrganization"));
                if ( lBundle.containsKey("sFormattedName")) vcard.setFormattedName( lBundle.getString("sFormattedName"));
                if ( lBundle.containsKey("sFamilyName")) vcard.setFamilyName( lBundle.getString("sFamilyName"));
                if ( lBundle.containsKey("sGivenName")) vcard.setGivenName( lBundle.getString("sGivenName"));
                if ( lBundle.containsKey("sHome"))  vcard.insertPhoneNumber( VCard.EPhoneType.Home,  lBundle.getString("sHome"));
                if ( lBundle.containsKey("sWork"))  vcard.insertPhoneNumber( VCard.EPhoneType.Work,  lBundle.getString("sWork"));
                if ( lBundle.containsKey("sVoice")) vcard.insertPhoneNumber( VCard.EPhoneType.Voice, lBundle.getString("sVoice"));
                if ( lBundle.containsKey("sPager")) vcard.insertPhoneNumber( VCard.EPhoneType.Pager, lBundle.getString("sPager"));
                if ( lBundle.containsKey("sCell")) vcard.insertPhoneNumber( VCard.EPhoneType.Cell, lBundle.getString("sCell"));
                if ( lBundle.containsKey("sVideo")) vcard.insertPhoneNumber( VCard.EPhoneType.Video, lBundle.getString("sVideo"));
                if ( lBundle.containsKey("sBbs")) vcard.insertPhoneNumber( VCard.EPhoneType.Bbs, lBundle.getString("sBbs"));
                if ( lBundle.containsKey("sModem")) vcard.insertPhoneNumber( VCard.EPhoneType.Modem, lBundle.getString("sModem"));
                if ( lBundle.containsKey("sIsdn")) vcard.insertPhoneNumber( VCard.EPhoneType.Isdn, lBundle.getString("sIsdn"));
                if ( lBundle.containsKey("sPcs")) vcard.insertPhoneNumber( VCard.EPhoneType.Pcs, lBundle.getString("sPcs"));
                if ( lBundle.containsKey("sPreferred")) vcard.insertPhoneNumber( VCard.EPhoneType.Preferred, lBundle.getString("sPreferred"));

                // The Base64 text is decoded to bytes and then to a Bitmap. Any exception is
                // logged, and the vCard is still delivered, only without the decoded avatar.
                if ( lBundle.containsKey("sEncodedPhoto")) {
                    try
                    {
                        byte info[];
                        info = Base64.decode(lBundle.getString("sEncodedPhoto"));
                        Bitmap bitmap=null;
                        bitmap = BitmapFactory.decodeByteArray(info, 0, info.length);   
                        vcard.setAvatar(bitmap);
                    }
                    catch(Exception e)
                    {
                        Log.d(LOG_TAG, "Avatar decode problem 2 " + e);
                    }
                 }

                 // The account id is read back from the VCard, so it is null when sAccountId was
                 // absent.
                 fireOnVCard(vcard.getAccount(), vcard);
                 break;
           case OnItemAdded:
                // These variables are declared here and reused by the OnItemUpdated and
                // OnItemSubscribed cases below.
                String accountId = null;
                String remoteAddress = null;
                String name = null;
                String group = null;
                int subscription = -1;
                if (lBundle != null)
                {               
                    if(lBundle.containsKey("accountID"))
                    {
                        accountId = lBundle.getString("accountID");
                    }
                    if (lBundle.containsKey("jid"))
                    {
                        remoteAddress = lBundle.getString("jid");
                    }
                    if (lBundle.containsKey("name"))
                    {
                        name = lBundle.getString("name");
                    }
                    if (lBundle.containsKey("group"))
                    {
                        group = lBundle.getString("group");
                    }
                    if (lBundle.containsKey("subscription"))
                    {
                        subscription = lBundle.getInt("subscription");
                    }
                }
                remoteAddress = getRemoteAddress(remoteAddress);
                XmppBuddy xmppBuddy = new XmppBuddy();
                xmppBuddy.setAccount(accountId);
                xmppBuddy.setImAddress(remoteAddress);
                xmppBuddy.setDisplayName(name);
                Account lAccount = mAccountsCtrl.getAccount(accountId);
                Presence presence = new Presence(remoteAddress, lAccount);
                // The new buddy starts as eOffline. The subscription value goes to observers
                // separately and is not applied to the Presence.
                presence.setStatus(Presence.EPresenceStatus.eOffline);
                presence.setNickname(name);
                xmppBuddy.setPresence(presence);

                fireOnItemAdded(accountId, xmppBuddy, group, subscription);
                break;
            case OnItemUpdated:
                accountId = null;
                remoteAddress = null;
                name = null;
                group = null;
                subscription = -1;
                if (lBundle != null)
                {             
                    if(lBundle.containsKey("accountID"))
                    {
                       accountId = lBundle.getString("accountID");
                    }
                    if (lBundle.containsKey("jid"))
                    {
                        remoteAddress = lBundle.getString("jid");
                    }
                    if (lBundle.containsKey("name"))
                    {
                        name = lBundle.getString("name");
                    }
                    if (lBundle.containsKey("group"))
                    {
                        group = lBundle.getString("group");
                    }
                    if (lBundle.containsKey("subscription"))
                    {
                        subscription = lBundle.getInt("subscription");
                    }
                }
                remoteAddress = getRemoteAddress(remoteAddress);
                // Only the raw fields are passed; no XmppBuddy or Presence is built for updates.
                fireOnItemUpdated(accountId, remoteAddress, name, group, subscription);
                break;
            case OnItemSubscribed:
                accountId = null;
                remoteAddress = null;
                if (lBundle != null)
                {           
                    if(lBundle.containsKey("accountID"))
                    {
                       accountId = lBundle.getString("accountID");
                    }
                    if (lBundle.containsKey("remoteAddress"))
                    {
                        remoteAddress = lBundle.getString("remoteAddress");
                    }
                }    
                // The address is passed on as received, without getRemoteAddress.
                fireOnItemSubscribed(accountId, remoteAddress);
                break;
            default:
                // OnItemUnsubscribed lands here, since no case handles it, but no On* method posts
                // that code.
                Log.i(LOG_TAG, "handleMessage " + eHandler[aMessage.what] + " a1:" + aMessage.arg1 + " a2:" + aMessage.arg2 + ");");
                break;
            }
        }
    };

}
