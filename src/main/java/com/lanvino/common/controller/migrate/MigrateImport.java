/*
 * Runs one import session at a time on the main thread. sendRequest resets all session state and
 * asks for discovery. The Messenger's handler checks each answer against the session id, cancels
 * the pending timeout, applies the answer and then requests the next pending block. Settings go
 * into the caller's transaction, and call log rows go into the local content provider. Progress
 * reaches one observer as EMigrateImportState changes, and a final state makes any later answer be
 * ignored.
 */
package com.lanvino.common.controller.migrate;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper;
import com.lanvino.common.controller.commlog.local.CommLogColumns;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Imports settings and the call log from a sibling application. It talks to that application's
 * service (MigrateExport) with "migrate" intents and gets the answers through a Messenger: first
 * "request_discover" for a session key, then one request per block, then "request_end_session".
 * Every answer must arrive within REQUEST_TIMEOUT_MS.
 */
public class MigrateImport {
	public static final String TAG = MigrateImport.class.getSimpleName();

	/**
	 * The longest a request may go unanswered: send posts mTimeout with this delay, and a matching
	 * answer removes it.
	 */
	private static final long REQUEST_TIMEOUT_MS = 30000;

	/**
	 * Values of Message.what in answers from the exporting service; onResponse switches on them,
	 * and MSG_IM and MSG_CONTACTS are only logged.
	 */
	private static final int MSG_DISCOVER = 1;
	private static final int MSG_SETTINGS = 2;
	private static final int MSG_CALLLOG = 3;
	private static final int MSG_IM = 4;
	private static final int MSG_CONTACTS = 5;
	private static final int MSG_DENIED = 6;

	/** Settings that belong to this installation, or feed licence checks, and are never taken over. */
	private static final EnumSet<ESetting> NOT_IMPORTED = EnumSet.of(ESetting.ImportDecision,
			ESetting.SettingsImportEnabled, ESetting.SettingsExportEnabled);

	static {
		// Runs once at class load, after the field initializer, so getImportedSettingNames and
		// applySettings both treat the licence settings as excluded.
		NOT_IMPORTED.addAll(LicenseUtil.LICENCE_SETTINGS);
	}

	public static enum EImportBlock {
		Settings,
		Im,
		Contacts,
		CallLog
	}

	/**
	 * A final state ends the session: setState then removes the timeout, and onResponse drops
	 * every later answer.
	 */
	public static enum EMigrateImportState {
		Idle(false),
		Discovering(false),
		ImportingSettings(false),
		ImportingCallLog(false),
		ImportSuccess(true),
		ImportFailed(true),
		RequestDenied(true),
		RequestTimeout(true);

		private final boolean mFinal;

		EMigrateImportState(boolean isFinal) {
			mFinal = isFinal;
		}

		public boolean isFinalState() {
			return mFinal;
		}
	}

	public interface IMigrateImportStateObserver {
		void onImportStateChanged(EMigrateImportState importState);
	}

	private final Context mContext;
	private final Handler mHandler;
	private final Messenger mMessenger;

	private IMigrateCtrlActions.EMigrateApp mFromApp;
	private SettingsCtrl.SettingsUpdateTransaction mTransaction;
	private IMigrateImportStateObserver mObserver;
	/**
	 * Blocks still to request, taken from the front in the order the caller passed them.
	 */
	private final LinkedList<EImportBlock> mPendingBlocks = new LinkedList<EImportBlock>();
	/**
	 * A random value for each session; an answer whose response_session_id differs is ignored, so
	 * late answers from an earlier session cannot act on this one.
	 */
	private String mSessionId;
	/**
	 * Null until the discover answer supplies it; after that, newRequest adds it to every request.
	 */
	private String mSessionKey;
	private EMigrateImportState mState = EMigrateImportState.Idle;

	/**
	 * Posted after each successful send; it runs only if no matching answer removed it first.
	 */
	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "no answer from " + mFromApp + " in state " + mState);
			setState(EMigrateImportState.RequestTimeout);
		}
	};

	public MigrateImport(Context context) {
		mContext = context;
		// A handler on the main looper, so answers and timeouts are both handled on the main
		// thread.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onResponse(msg);
			}
		};
		// Goes with every request so the other application can reply to this handler.
		mMessenger = new Messenger(mHandler);
	}

	public void sendRequest(IMigrateCtrlActions.EMigrateApp fromApp, SettingsCtrl.SettingsUpdateTransaction transaction,
			IMigrateImportStateObserver observer, EImportBlock... requestBlocks) {
		// Removes the timeout of an earlier session before the state is reset, so that timeout
		// cannot end the new session.
		mHandler.removeCallbacks(mTimeout);
		mFromApp = fromApp;
		mTransaction = transaction;
		mObserver = observer;
		mPendingBlocks.clear();
		mPendingBlocks.addAll(Arrays.asList(requestBlocks));
		mSessionId = UUID.randomUUID().toString();
		// Cleared so the discover request goes out without a key from an earlier session.
		mSessionKey = null;

		Intent intent = newRequest("request_discover");
		intent.putExtra("migrate_session_id", mSessionId);
		// The state is set before sending because a failed send replaces it with ImportFailed;
		// setting it afterwards would hide the failure.
		setState(EMigrateImportState.Discovering);
		send(intent);
	}

	private Intent newRequest(String request) {
		Intent intent = new Intent("migrate");
		intent.setClassName(mFromApp.getPackageName(), mFromApp.getServicePath());
		intent.putExtra("request", request);
		intent.putExtra("migrate_messenger", mMessenger);
		if (mSessionKey != null) {
			intent.putExtra("migrate_session_key", mSessionKey);
		}
		return intent;
	}

	private void send(Intent intent) {
		try {
			// startService returns null when no matching service exists; the timeout is armed only
			// after the intent was delivered.
			if (mContext.startService(intent) == null) {
				Log.w(TAG, "service of " + mFromApp + " not found");
				setState(EMigrateImportState.ImportFailed);
				return;
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot reach " + mFromApp, e);
			setState(EMigrateImportState.ImportFailed);
			return;
		}
		mHandler.postDelayed(mTimeout, REQUEST_TIMEOUT_MS);
	}

	private void onResponse(Message msg) {
		// Ignores answers after the session has ended, and answers that arrive before any session
		// started.
		if (mState.isFinalState() || mState == EMigrateImportState.Idle) {
			return;
		}
		Bundle data = msg.getData();
		// This class loader is needed so the MigrateUtil parcelables can be unmarshalled from the
		// bundle.
		data.setClassLoader(MigrateUtil.class.getClassLoader());
		if (!mSessionId.equals(data.getString("response_session_id"))) {
			Log.w(TAG, "answer of another session ignored");
			return;
		}
		// Any answer of this session stops the wait, even an unexpected one.
		mHandler.removeCallbacks(mTimeout);

		switch (msg.what) {
		case MSG_DISCOVER:
			MigrateUtil.DiscoverResponse discover = data.getParcelable("response_data");
			// A discover answer without a session key ends the session as failed, and no block is
			// requested.
			if (discover == null || discover.sessionKey == null) {
				setState(EMigrateImportState.ImportFailed);
				return;
			}
			Log.d(TAG, "discovered " + mFromApp + " revision " + discover.appRevision + ", settings version "
					+ discover.settingsVersion);
			mSessionKey = discover.sessionKey;
			break;
		case MSG_SETTINGS:
			ArrayList<MigrateUtil.GetSettingsResponse> settings = data.getParcelableArrayList("response_data");
			applySettings(settings);
			break;
		case MSG_CALLLOG:
			ArrayList<CallLogDbMigrationHelper.CallLogParcel> calls = data.getParcelableArrayList("response_data");
			importCallLog(calls);
			break;
		// A refusal ends the session at once: no further block is requested and no end-of-session
		// request is sent.
		case MSG_DENIED:
			setState(EMigrateImportState.RequestDenied);
			return;
		case MSG_IM:
		case MSG_CONTACTS:
		default:
			Log.w(TAG, "unexpected answer " + msg.what);
			break;
		}
		// Every handled answer, including an unknown one, moves on to the next pending block.
		requestNextBlock();
	}

	/**
	 * Removes pending blocks from the front until one can be requested; blocks that cannot be
	 * imported are dropped inside the same call. For example, blocks Settings, Im, CallLog give a
	 * settings request first; after its answer, Im is logged and skipped and the call log is
	 * requested in one pass. When no block is left, the session ends and the state becomes
	 * ImportSuccess.
	 */
	private void requestNextBlock() {
		while (!mPendingBlocks.isEmpty()) {
			EImportBlock block = mPendingBlocks.removeFirst();
			switch (block) {
			case Settings:
				// Sends the names of the wanted settings so that the answer can be limited to
				// them.
				Intent intent = newRequest("request_get_settngs");
				intent.putExtra("migrate_settings", getImportedSettingNames());
				setState(EMigrateImportState.ImportingSettings);
				send(intent);
				return;
			case CallLog:
				setState(EMigrateImportState.ImportingCallLog);
				send(newRequest("request_get_calllog"));
				return;
			default:
				// the contacts and IM databases of this build take no imported rows
				Log.w(TAG, "block " + block + " is not imported");
				break;
			}
		}
		// the other application lets its accounts go once the session ends
		try {
			// A failure here is only logged; the data already imported stays, and the state still
			// becomes ImportSuccess.
			mContext.startService(newRequest("request_end_session"));
		} catch (RuntimeException e) {
			Log.w(TAG, "end of session not sent", e);
		}
		setState(EMigrateImportState.ImportSuccess);
	}

	/**
	 * Every ESetting name that is not in NOT_IMPORTED, in declaration order.
	 */
	private String[] getImportedSettingNames() {
		List<String> names = new ArrayList<String>();
		for (ESetting setting : ESetting.values()) {
			if (!NOT_IMPORTED.contains(setting)) {
				names.add(setting.name());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private void applySettings(List<MigrateUtil.GetSettingsResponse> responses) {
		if (responses == null) {
			return;
		}
		for (MigrateUtil.GetSettingsResponse response : responses) {
			// A setting the other side does not know arrives with a null value and is skipped.
			if (response.value == null) {
				continue;
			}
			try {
				// A name this build lacks makes valueOf throw IllegalArgumentException; the catch
				// below skips only that one setting.
				ESetting setting = ESetting.valueOf(response.setting);
				// Checked again on the answer, because the names in an answer are not limited to
				// the ones requested.
				if (NOT_IMPORTED.contains(setting)) {
					continue;
				}
				// A new value of the setting's own type is filled from the received strings and
				// added to the caller's transaction.
				SettingValue value = setting.getType().getInstance();
				value.deserialize(response.value);
				mTransaction.set(setting, value);
			} catch (RuntimeException e) {
				Log.w(TAG, "setting " + response.setting + " not imported: " + e);
			}
		}
	}

	private void importCallLog(List<CallLogDbMigrationHelper.CallLogParcel> calls) {
		if (calls == null) {
			return;
		}
		for (CallLogDbMigrationHelper.CallLogParcel call : calls) {
			// Copies the received row and drops its _id, so the other application's row ids are
			// not carried into the local table.
			ContentValues values = new ContentValues(call.values);
			values.remove("_id");
			try {
				// Each row is inserted on its own; a row that fails is logged, and the remaining
				// rows are still inserted.
				mContext.getContentResolver().insert(CommLogColumns.getContentUri(), values);
			} catch (RuntimeException e) {
				Log.w(TAG, "call log entry not imported: " + e);
			}
		}
	}

	/**
	 * Stores the state before telling the observer, so the observer reads the new state; a final
	 * state also removes the timeout so RequestTimeout cannot follow it.
	 */
	private void setState(EMigrateImportState state) {
		mState = state;
		if (state.isFinalState()) {
			mHandler.removeCallbacks(mTimeout);
		}
		if (mObserver != null) {
			mObserver.onImportStateChanged(state);
		}
	}
}
