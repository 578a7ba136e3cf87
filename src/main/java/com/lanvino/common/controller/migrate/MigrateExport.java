/*
 * Answers data requests that another app sends through intents, replying over the Messenger
 * carried in each intent. A request_discover call opens a session: it stores the caller's session
 * id, derives a session key and returns it along with version details. Every later request must
 * carry that key or it gets a denied reply; valid ones return settings, call log, IM or contact
 * data read through helper classes. The session id and key are the only state kept between calls,
 * and request_end_session disables all accounts before clearing them.
 */
package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper;
import com.lanvino.common.controller.contact.local.data.ContactDbMigrationHelper;
import com.lanvino.common.controller.im.db.ImDbMigrationHelper;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;

public class MigrateExport {
    private static final String  TAG = MigrateExport.class.getSimpleName();
    
    private Context mContext;
    /**
     * Set by a discover request and cleared when a session ends or the discover reply fails to
     * send; while either is empty, every data request is denied.
     */
    private String mExportSessionId;
    private String mExportSessionKey;
    
    public MigrateExport(Context context) {
        mContext = context;
    }
    
    /**
     * Sends a reply with code 1 carrying the session id and the discover data. If delivery fails,
     * the session is dropped, so later data requests are denied until a new discover succeeds.
     */
    private void sendDiscoverResponse(Messenger replyMessenger, MigrateUtil.DiscoverResponse response) {
        Message replyMsg = Message.obtain();
        replyMsg.what = 1;
        
        Bundle bundle = new Bundle(2);
        bundle.putString("response_session_id", mExportSessionId);
        bundle.putParcelable("response_data", response);
        replyMsg.setData(bundle);
        
        try {
            replyMessenger.send(replyMsg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendDiscoverResponse - Exception while sending response: " + e);
            mExportSessionId = null;
            mExportSessionKey = null;
        } finally {
            // The message goes back to the pool whether or not the send succeeded, so it must not
            // be used afterwards.
            replyMsg.recycle();
        }
    }

    /**
     * Each response type has its own code: 2 for settings, 3 for call log, 4 for IM, 5 for
     * contacts and 6 for a denial, and each carries the session id under the same key. Unlike the
     * discover reply, a failed send here is only logged and the session is kept.
     */
    private void sendGetSettingsResponse(Messenger replyMessenger, ArrayList<MigrateUtil.GetSettingsResponse> responseList) {
        Message replyMsg = Message.obtain();
        replyMsg.what = 2;
        
        Bundle bundle = new Bundle(2);
        bundle.putString("response_session_id", mExportSessionId);
        bundle.putParcelableArrayList("response_data", responseList);
        replyMsg.setData(bundle);
        
        try {
            replyMessenger.send(replyMsg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetSettingsResponse - Exception while sending response: " + e);
        } finally {
            replyMsg.recycle();
        }
    }
    
    private void sendGetCalllogResponse(Messenger replyMessenger, ArrayList<CallLogDbMigrationHelper.CallLogParcel> responseList) {
        Message replyMsg = Message.obtain();
        replyMsg.what = 3;
        
        Bundle bundle = new Bundle(2);
        bundle.putString("response_session_id", mExportSessionId);
        bundle.putParcelableArrayList("response_data", responseList);
        replyMsg.setData(bundle);
        
        try {
            replyMessenger.send(replyMsg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetCalllogResponse - Exception while sending response: " + e);
        } finally {
            replyMsg.recycle();
        }
    }

    private void sendGetImResponse(Messenger replyMessenger, ArrayList<ImDbMigrationHelper.ImDbParcel> responseList) {
        Message replyMsg = Message.obtain();
        replyMsg.what = 4;
        
        Bundle bundle = new Bundle(2);
        bundle.putString("response_session_id", mExportSessionId);
        bundle.putParcelableArrayList("response_data", responseList);
        replyMsg.setData(bundle);
        
        try {
            replyMessenger.send(replyMsg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetImResponse - Exception while sending response: " + e);
        } finally {
            replyMsg.recycle();
        }
    }
    
    /**
     * Contacts are sent as a single parcel rather than as a list.
     */
    private void sendGetContactsResponse(Messenger replyMessenger, ContactDbMigrationHelper.ContactDbParcel responseList) {
        Message replyMsg = Message.obtain();
        replyMsg.what = 5;
        
        Bundle bundle = new Bundle(2);
        bundle.putString("response_session_id", mExportSessionId);
        bundle.putParcelable("response_data", responseList);
        replyMsg.setData(bundle);
        
        try {
            replyMessenger.send(replyMsg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetContactsResponse - Exception while sending response: " + e);
        } finally {
            replyMsg.recycle();
        }
    }

    /**
     * Carries only the current session id, which is null when no session is open.
     */
    private void sendRequestDeniedResponse(Messenger replyMessenger) {
        Message replyMsg = Message.obtain();
        replyMsg.what = 6;

        Bundle bundle = new Bundle(1);
        bundle.putString("response_session_id", mExportSessionId);
        replyMsg.setData(bundle);
        
        try {
            replyMessenger.send(replyMsg);
        } catch (RemoteException e) {
            Log.e(TAG, "handleRequest - Exception while sending response: " + e);
        } finally {
            replyMsg.recycle();
        }
    }
    
    /**
     * With no messenger in the intent nothing can be answered, so the request is only logged. A
     * missing or unrecognised request name falls through to the final branch and is also only
     * logged.
     */
    public void handleRequest(ISettings<ESetting> settings, Intent requestIntent, IController control) {
        String request = requestIntent.getStringExtra("request");
        Messenger replyMessenger = requestIntent.getParcelableExtra("migrate_messenger");
        
        if (replyMessenger == null) {
            Log.e(TAG, "handleRequest - Messenger not sent in request: " + request);
        } else if ("request_discover".equals(request)) {
            // A new discover overwrites any open session, so keys handed out earlier stop
            // matching.
            mExportSessionId = requestIntent.getStringExtra("migrate_session_id");
            if (TextUtils.isEmpty(mExportSessionId)) {
                Log.e(TAG, "handleRequest - Session ID not found");
            } else {
                // The key is derived from the session id by MigrateUtil and kept for comparison
                // with the key sent in later requests.
                mExportSessionKey = MigrateUtil.generateSessionKey(mExportSessionId);
                
                MigrateUtil.DiscoverResponse response = new MigrateUtil.DiscoverResponse();
                response.sessionKey = mExportSessionKey;
                response.appRevision = Utils.getRevision();
                response.settingsVersion = ESetting.getSettingsVersion();
                response.accountsVersion = EAccSetting.getAccSettingsVersion();
                
                sendDiscoverResponse(replyMessenger, response);
            }
        } else if ("request_get_settngs".equals(request)) {
            String sessionKey = requestIntent.getStringExtra("migrate_session_key");
            // A request is served only when a session exists and the supplied key equals the
            // stored one; a null or different key gets a denied reply. The same check guards every
            // data request and the end of the session.
            if (TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) || !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(replyMessenger);
                return;
            }

            ArrayList<MigrateUtil.GetSettingsResponse> responseList = new ArrayList<MigrateUtil.GetSettingsResponse>();
            
            // One response is added per requested name, in order. An unknown name still yields an
            // entry, with null type and value, so a request for two names where the second is
            // unknown returns two entries. With no names at all, an empty list is sent.
            String[] settingsNames = requestIntent.getStringArrayExtra("migrate_settings");
            if (settingsNames != null) {
                for (String settingName : settingsNames) {
                    MigrateUtil.GetSettingsResponse response = new MigrateUtil.GetSettingsResponse();
                    
                    ESetting eSetting;
                    try {
                        eSetting = ESetting.valueOf(settingName);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "handleRequest - Setting not found: " + settingName);
                        eSetting = null;
                    }
                    
                    response.setting = settingName;
                    response.type = eSetting == null ? null : eSetting.getType().getTypeId();
                    // A known setting is sent as its type id plus its current value in serialized
                    // form.
                    response.value = eSetting == null ? null : settings.getSettingValue(eSetting).serialize();
                
                    responseList.add(response);
                }
            }
            
            sendGetSettingsResponse(replyMessenger, responseList);
        } else if ("request_get_calllog".equals(request)) {
            String sessionKey = requestIntent.getStringExtra("migrate_session_key");
            if (TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) || !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(replyMessenger);
                return;
            }
            
            // The call log, like the IM and contact data below, is read when the request arrives,
            // not cached.
            sendGetCalllogResponse(replyMessenger, CallLogDbMigrationHelper.migrateCallLogRead());
        } else if ("request_get_im".equals(request)) {
            String sessionKey = requestIntent.getStringExtra("migrate_session_key");
            if (TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) || !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(replyMessenger);
                return;
            }
            
            sendGetImResponse(replyMessenger, ImDbMigrationHelper.migrateImRead(mContext));
        } else if ("request_get_contacts".equals(request)) {
            String sessionKey = requestIntent.getStringExtra("migrate_session_key");
            if (TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) || !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(replyMessenger);
                return;
            }
            
            sendGetContactsResponse(replyMessenger, ContactDbMigrationHelper.migrateContactsRead());
        } else if ("request_end_session".equals(request)) {
            String sessionKey = requestIntent.getStringExtra("migrate_session_key");
            if (TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) || !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(replyMessenger);
                return;
            }

            // Ending a session disables all accounts and then clears the session, so any later
            // data request is denied; no reply is sent for this request.
            control.getAccountsCtrl().getEvents().disableAllAccounts();
            mExportSessionId = null;
            mExportSessionKey = null;
        } else {
            // Reached for any request name not handled above, including a null one.
            Log.e(TAG, "handleRequest - Invalid request: " + request);
        }
    }
}
