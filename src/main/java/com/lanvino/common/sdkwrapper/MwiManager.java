/*
 * Turns SIP message-waiting notifications into VoiceMail objects for IMwiObservers. start
 * subscribes to RegistrationManager. Each account status report then adds this object as the
 * SipMwiApi handler of that SIP account or removes it, depending on whether the account is
 * registered. When a notification arrives, the account is resolved through the same
 * RegistrationManager, the body is parsed, and the result is stamped with the account id and
 * nickname before observers are told. Notifications only reach this object for accounts registered
 * after start was called.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipMwiApi;
import com.rendator.sdk.handler.SipMwiHandler;

/**
 * Listens for message-waiting indications of every registered SIP account and publishes the
 * voice mail counts they carry as a VoiceMail to its observers.
 */
public class MwiManager implements IObservable<IMwiObserver>, IRegistrationManagerObserver, SipMwiHandler {
	private static final String LOG_TAG = "MwiManager";

	private final SyncObservableDelegate<IMwiObserver> mObservers = new SyncObservableDelegate<IMwiObserver>();
	/**
	 * Source of the account status events and of the mapping between SDK accounts and app
	 * accounts.
	 */
	private final RegistrationManager mRegManager;

	MwiManager(RegistrationManager regManager) {
		mRegManager = regManager;
	}

	void start() {
		mRegManager.attachObserver(this);
	}

	/**
	 * Only stops the status events; handlers already added to a SipMwiApi are left as they are.
	 */
	void stop() {
		mRegManager.detachObserver(this);
	}

	@Override
	public void attachObserver(IMwiObserver observer) {
		mObservers.attachObserver(observer);
	}

	@Override
	public void detachObserver(IMwiObserver observer) {
		mObservers.detachObserver(observer);
	}

	/**
	 * A registered account is listened to; an account that drops its registration is not.
	 */
	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus status, int sdkStatus, int code, String message) {
		SipAccount sipAccount = mRegManager.getSipAccount(account);
		if (sipAccount == null)
			return;
		SipMwiApi api = SipMwiApi.get(sipAccount);
		// Removing first and adding back only when registered keeps the handler attached just
		// while the latest reported status is a registered one.
		api.removeHandler(this);
		if (status.isRegistered())
			api.addHandler(this);
	}

	@Override
	public void onIncomingMwiEvent(SipMwiApi api, String contentType, String body) {
		Log.i(LOG_TAG, "onIncomingMwiEvent " + contentType + " " + body);
		Account account = mRegManager.getAccount(api.getAccount());
		// Notifications for accounts RegistrationManager does not know, or with no body, are
		// dropped.
		if (account == null || body == null)
			return;
		VoiceMail vm = parse(body);
		if (vm == null) {
			Log.w(LOG_TAG, "unknown message summary");
			return;
		}
		// parse knows nothing of accounts, so the owning account is stamped on here.
		vm.setAccountID(account.getId());
		vm.setAccountNickname(account.getStr(EAccSetting.Nickname));
		fireOnMwiChange(vm);
	}

	/**
	 * Reads "Voice-Message: new/saved (...)", or the older "Voicemail: type, new/saved (...)";
	 * a body with only "Messages-Waiting: yes|no" gives counts of -1 and the yes/no text. Null
	 * when the body holds none of these.
	 */
	static VoiceMail parse(String body) {
		VoiceMail vm = new VoiceMail();
		int offset = body.indexOf("Voice-Message:");
		// 14 is the length of "Voice-Message:", so the counts start right after the colon.
		int start = offset + 14;
		if (offset < 0) {
			offset = body.indexOf("Voicemail:");
			// The counts follow the first comma after the label. Without a comma, indexOf gives -1
			// and start becomes 0, which fails the check below, so the Messages-Waiting form is
			// tried instead.
			start = offset < 0 ? -1 : body.indexOf(',', offset) + 1;
		}
		if (offset >= 0 && start > 0) {
			int slash = body.indexOf('/', start);
			int paren = body.indexOf('(', slash + 1);
			int end = body.indexOf('\n', start);
			// The saved count ends at '(' on the same line, else at the end of the line, else at
			// the end of the body. For example "Voice-Message: 2/8 (0/0)" gives 2 new and 8 saved.
			if (paren < 0 || (end >= 0 && paren > end))
				paren = end < 0 ? body.length() : end;
			// Without a '/' after the label, the VoiceMail keeps its default counts but is still
			// returned.
			if (slash > start) {
				vm.setNewMessageCount(toInt(body.substring(start, slash)));
				vm.setSavedMessageCount(toInt(body.substring(slash + 1, paren)));
			}
			return vm;
		}
		offset = body.indexOf("Messages-Waiting:");
		if (offset < 0)
			return null;
		int end = body.indexOf('\n', offset);
		// 17 is the length of "Messages-Waiting:". The value runs to the end of the line or of the
		// body.
		String waiting = body.substring(offset + 17, end < 0 ? body.length() : end).trim();
		vm.setIsNumericValue(false);
		vm.setMwiWaitingMsg(waiting);
		// Any other value keeps the default counts; only the text is set.
		if (waiting.equalsIgnoreCase("yes") || waiting.equalsIgnoreCase("no")) {
			vm.setNewMessageCount(-1);
			vm.setSavedMessageCount(-1);
		}
		return vm;
	}

	private static int toInt(String s) {
		try {
			// Surrounding spaces are trimmed, so " 8 " reads as 8; text that is not a number
			// counts as 0 and is logged.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, "mwi count " + e.getMessage());
			return 0;
		}
	}

	@Override
	public void notifyObserver(INotificationAction<IMwiObserver> action) {
		mObservers.notifyObserver(action);
	}

	void fireOnMwiChange(final VoiceMail voiceMail) {
		notifyObserver(new INotificationAction<IMwiObserver>() {
			@Override
			public void execute(IMwiObserver observer) {
				observer.onMwiChange(voiceMail);
			}
		});
	}
}
