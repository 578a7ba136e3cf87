/*
 * Keeps the IM and SMS sessions in memory, read from the IM database, and changes them through its
 * methods: each change is saved through db() and then told to observers, mostly with
 * onImSessionListChanged. Outgoing text goes through deliver to the account's messaging API. The
 * SDK handle waits in mSending until mImHandler's success or failure callback marks the message
 * delivered or failed. Incoming text reaches receiveMessage through that handler, which
 * onAccountStatusChanged adds to each registered account's API. File transfer callbacks find their
 * message by handle, and remote sync updates are applied locally without being synced back.
 */
package com.lanvino.common.controller.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.filetransfer.FileTransferDataObject;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlActions;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.rendator.sdk.InstantMessageApi;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.handler.InstantMessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the IM and SMS sessions and their messages (in the IM database) and tells observers of
 * changes. A message goes out through the SDK's messaging API of its account: it is failed at once
 * when the account cannot send (it can be resent), and delivered or failed when the SDK reports.
 * Messages from the remote party come in through the handler registered on each registered
 * account, which hands them to receiveMessage, and through the remote sync updates.
 */
public class ImController extends RCtrlBase<IImCtrlObserver, IImCtrlEvents> implements IImCtrlEvents, IFileTransferCtrlObserver,
		IAccountsCtrlObserver {

	private static final String LOG_TAG = "ImController";
	/**
	 * Remote address of an SMS session with no recipient yet; startImSession returns such a
	 * session without looking it up or storing it.
	 */
	private static final String SMS_PLACEHOLDER = "#SMS_SESSION#";

	private IController mController;
	/**
	 * Main-thread handler made in onStartCtrl, null before it; createMUCRoom posts to it, and
	 * onDestroyCtrl drops whatever is still queued.
	 */
	private Handler mHandler;
	/**
	 * The database instance mSessions was read from; db() compares the current instance with it to
	 * know when to reload.
	 */
	private ImDatabaseHelper mLoadedFrom;
	/**
	 * Sessions in memory, deleted ones included (flagged, id 0). Iterated under this object's lock
	 * after a call to db(), so the list matches the current database.
	 */
	private final List<ImSession> mSessions = new ArrayList<ImSession>();
	/**
	 * Null when the controller has no file transfer part; sending a file then fails at once, and
	 * accept and cancel only change the message state.
	 */
	private IFileTransferCtrlActions mFileTransferCtrl;
	/** The account (nickname) of each messaging API the handler is registered on. */
	private final Map<InstantMessageApi, String> mApis = new ConcurrentHashMap<InstantMessageApi, String>();
	/** Messages sent and not yet answered, by SDK handle. */
	private final Map<Integer, InstantMessage> mSending = new ConcurrentHashMap<Integer, InstantMessage>();
	/** The last external id given to a new message. */
	private static long sLastExternalId;

	/**
	 * The same handler object is added to every registered account's API, so only mApis tells
	 * which account a callback came through.
	 */
	private final InstantMessageHandler mImHandler = new InstantMessageHandler() {
		@Override
		public void onIncomingInstantMessage(InstantMessageApi api, String remoteAddress, String text, boolean sms) {
			// A message from an API this controller never registered on has no account and is
			// dropped.
			String account = mApis.get(api);
			if (account != null)
				receiveMessage(account, remoteAddress, sms ? ImSession.ESessionType.eSMS : ImSession.ESessionType.eIM, text);
		}

		@Override
		public void onOutgoingInstantMessageSuccess(InstantMessageApi api, int handle) {
			// remove rather than get, so each handle is answered once; an unknown or already
			// answered handle changes nothing.
			InstantMessage m = mSending.remove(handle);
			if (m != null) {
				// A non-null delivery date is what marks an outgoing message delivered; deliver
				// clears it when it sends.
				m.setDateDelivered(new Date());
				db().saveMessage(m);
				fireOnImSessionListChanged();
			}
		}

		@Override
		public void onOutgoingInstantMessageFailure(InstantMessageApi api, int handle, int sipCode) {
			InstantMessage m = mSending.remove(handle);
			Log.d(LOG_TAG, "message " + handle + " failed: " + sipCode);
			if (m != null) {
				m.setErrorType(ImpsUtils.EImErrorType.eSendFailed);
				db().saveMessage(m);
				fireOnImSessionListChanged();
			}
		}
	};

	public ImController(IController controller) {
		mController = controller;
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		// Must run before anything posts to mHandler. The file transfer part is optional, but the
		// accounts part is used without a null check.
		mController = controller;
		mHandler = new Handler(Looper.getMainLooper());
		IRealCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions> ft = mController.getFileTransferCtrl();
		if (ft != null) {
			mFileTransferCtrl = ft.getEvents();
			ft.getObservable().attachObserver(this);
		}
		mController.getAccountsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		IRealCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions> ft = mController.getFileTransferCtrl();
		if (ft != null)
			ft.getObservable().detachObserver(this);
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		for (InstantMessageApi api : mApis.keySet())
			api.removeHandler(mImHandler);
		// A null token removes every queued callback, so a room from createMUCRoom that has not
		// been made yet is never made.
		mHandler.removeCallbacksAndMessages(null);
	}

	/** The messaging API of the account's SDK account; null when it has none. */
	private static InstantMessageApi messagingApi(Account account) {
		// Xmpp accounts use their XMPP SDK account and every other type the SIP one. The result is
		// null when there is no registration manager, no account or no SDK account.
		RegistrationManager registration = SipStackManager.getInstance().getRegistrationManager();
		if (account == null || registration == null)
			return null;
		if (account.getType() == EAccountType.Xmpp) {
			XmppAccount xmpp = registration.getXmppAccount(account);
			return xmpp == null ? null : InstantMessageApi.get(xmpp);
		}
		SipAccount sip = registration.getSipAccount(account);
		return sip == null ? null : InstantMessageApi.get(sip);
	}

	/** A registered account's messages come in through the handler. */
	@Override
	public void onAccountStatusChanged(Account account) {
		// Only registered accounts get the handler. The nickname is kept because sessions name
		// their account by nickname; putting the same API again replaces it.
		InstantMessageApi api = account.isRegistered() ? messagingApi(account) : null;
		if (api != null) {
			mApis.put(api, account.getStr(EAccSetting.Nickname));
			api.addHandler(mImHandler);
		}
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo info) {
	}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}

	@Override
	public IImCtrlEvents getEvents() {
		return this;
	}

	/** The current IM database; the sessions are read again when it changed (another owner). */
	private synchronized ImDatabaseHelper db() {
		// On the first call mLoadedFrom is null, so the sessions are always loaded once. Later, a
		// different instance discards the session objects in memory and reads them again, so
		// objects held from before are no longer in mSessions.
		ImDatabaseHelper db = ImDatabaseHelper.getInstance(mController);
		if (db != mLoadedFrom) {
			mLoadedFrom = db;
			mSessions.clear();
			mSessions.addAll(db.loadSessions());
		}
		return db;
	}

	private IRemoteSyncCtrlActions remoteSync() {
		// May be null; every caller checks it before each use.
		return Controllers.get().remoteSync;
	}

	private void fireOnImSessionListChanged() {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onImSessionListChanged();
			}
		});
	}

	private void fireOnMessageReceived(final InstantMessage message) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onMessageReceived(message);
			}
		});
	}

	private void fireOnImSyncLoadingComplete() {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onImSyncLoadingComplete();
			}
		});
	}

	/** A bare number or user (as an SMS intent gives it) is the same party as that user at any domain; a number whatever its separators. */
	private static boolean sameAddress(String a, String b) {
		// Addresses are compared whole only when both hold a domain. If either lacks one, both
		// lose their domains first: "ann@a" and "ann" both become "ann" and match, while "ann@a"
		// and "ann@b" do not match. Two valid phone numbers are compared in sanitized form.
		if (a == null || b == null)
			return false;
		a = ImpsUtils.unSipAddress(a);
		b = ImpsUtils.unSipAddress(b);
		if (!a.contains("@") || !b.contains("@")) {
			a = ImpsUtils.removeDomainFromAddress(a);
			b = ImpsUtils.removeDomainFromAddress(b);
			if (Validator.isValidPhoneNumber(a) && Validator.isValidPhoneNumber(b)) {
				a = Validator.getSanitizedPhoneNumber(a);
				b = Validator.getSanitizedPhoneNumber(b);
			}
		}
		// Case is ignored, so "Ann" matches "ann".
		return a.equalsIgnoreCase(b);
	}

	private synchronized ImSession findSession(String accountId, String remoteAddress, String mucRoom, ImSession.ESessionType type) {
		db();
		for (ImSession s : mSessions) {
			// A room name identifies a group chat by room alone; otherwise only one-to-one
			// sessions match, by sameAddress. Deleted sessions match too, so callers can revive
			// them.
			if (s.getSessionType() == type && TextUtils.equals(s.getAccountId(), accountId)
					&& (mucRoom != null ? mucRoom.equals(s.getMUCRoom()) : !s.isGroupChat() && sameAddress(s.getRemoteAddress(), remoteAddress)))
				return s;
		}
		return null;
	}

	private synchronized void addSession(ImSession s) {
		// db() runs before the new session is listed, so a reload it causes cannot drop it, and
		// the session is listed once.
		db().saveSession(s);
		mSessions.add(s);
	}

	@Override
	public ImSession startImSession(String accountId, String remoteAddress, ImSession.ESessionType type) {
		// An SMS session without a recipient yet is not kept and has no name.
		if (SMS_PLACEHOLDER.equals(remoteAddress)) {
			ImSession s = new ImSession(accountId, remoteAddress, type);
			s.setNickname("");
			return s;
		}
		// The raw address is matched through sameAddress, but a new session stores the
		// unSipAddress form.
		ImSession s = findSession(accountId, remoteAddress, null, type);
		if (s == null) {
			s = new ImSession(accountId, ImpsUtils.unSipAddress(remoteAddress), type);
			nameAfterBuddy(s, Controllers.get().buddy.getBuddy(s.getRemoteAddress(), accountId));
			addSession(s);
			fireOnImSessionListChanged();
		} else if (s.isSessionDeleted()) {
			s.setSessionDeleted(false);
			db().saveSession(s);
			fireOnImSessionListChanged();
		}
		return s;
	}

	@Override
	public ImSession getOrCreateImSesion(String accountId, String remoteAddress, String mucRoom, String nickname, Presence presence,
			ImSession.ESessionType type, boolean groupChat, boolean notify, List<String> participants) {
		// The room is used for matching only for a group chat. A found session is returned
		// unchanged except for its presence, which is not saved.
		ImSession s = findSession(accountId, remoteAddress, groupChat ? mucRoom : null, type);
		if (s == null) {
			s = new ImSession(accountId, ImpsUtils.unSipAddress(remoteAddress), type);
			if (groupChat)
				s.setMUCRoom(mucRoom);
			// Without a nickname, the session keeps the user part of the address that its
			// constructor gave it.
			if (!TextUtils.isEmpty(nickname))
				s.setNickname(nickname);
			if (participants != null)
				for (String participant : participants)
					s.addRemoveParticipant(participant, true, false, false);
			addSession(s);
			// With notify false the session is stored but observers hear nothing.
			if (notify)
				fireOnImSessionListChanged();
		}
		if (presence != null)
			s.setPresence(presence);
		return s;
	}

	@Override
	public ImSession startGroupChatSession(String accountId, String address1, String address2, ImSession.ESessionType type) {
		// Always makes a new session without looking for one. The room is "room" plus the current
		// milliseconds, with "@" and the group chat server of address1's domain when one is known.
		ImSession s = new ImSession(accountId, address1, type);
		String server = ImpsUtils.getGroupChatServer(s.getDomain());
		s.setMUCRoom("room" + System.currentTimeMillis() + (server != null ? "@" + server : ""));
		// Marked not yet made; createMUCRoom must follow before messages can reach the room.
		s.setMUCRoomCreatedOnServer(false);
		s.addRemoveParticipant(address1, true, false, false);
		s.addRemoveParticipant(address2, true, false, false);
		s.setNickname(s.getParticipantNames());
		addSession(s);
		fireOnImSessionListChanged();
		return s;
	}

	/** The sessions that are not deleted, with their messages loaded. */
	@Override
	public synchronized List<ImSession> getAllSessions() {
		db();
		List<ImSession> result = new ArrayList<ImSession>();
		for (ImSession s : mSessions) {
			if (!s.isSessionDeleted()) {
				// Loads the messages of each session not loaded yet, so findTransfer, findMessage
				// and the counters can read the database through here.
				getMessages4Session(s);
				result.add(s);
			}
		}
		return result;
	}

	/** Drops the session's messages; the session stays known (deleted) until started again. */
	private void deleteLocally(ImSession s) {
		// Only a stored session has rows to delete. Setting the id to 0 lets store and
		// getMessages4Session treat it as unstored, while the object stays in mSessions for
		// findSession to revive.
		if (s.getId() != 0)
			db().deleteSession(s);
		s.setId(0);
		s.setSessionDeleted(true);
		synchronized (s.getMessages()) {
			s.getMessages().clear();
		}
		s.setNumberOfTotalMessages(0);
		s.setNumberOfUnreadMessages(0);
	}

	@Override
	public void deleteImSession(ImSession session) {
		// An unstored session that is not listed, such as the SMS placeholder, is ignored.
		if (session == null || session.getId() == 0 && !mSessions.contains(session))
			return;
		deleteLocally(session);
		if (remoteSync() != null)
			remoteSync().updateImConversation(session);
		fireOnImSessionListChanged();
	}

	private void markReadLocally(ImSession s) {
		// Messages are loaded first, so every stored unread message is saved as read.
		getMessages4Session(s);
		for (InstantMessage m : s.getReadOnlyList()) {
			if (!m.isRead()) {
				m.setRead(true);
				db().saveMessage(m);
			}
		}
		s.setNumberOfUnreadMessages(0);
		db().saveSession(s);
	}

	@Override
	public void markImSessionAsRead(ImSession session) {
		if (session == null || session.getId() == 0)
			return;
		markReadLocally(session);
		if (remoteSync() != null)
			remoteSync().updateImConversation(session);
		fireOnImSessionListChanged();
	}

	@Override
	public void getMessages4Session(ImSession session) {
		// Does nothing once messages are loaded or while the session is unstored. Otherwise the
		// database list replaces the one in memory, and the total is set to its size.
		if (session == null || session.isMessagesLoaded() || session.getId() == 0)
			return;
		List<InstantMessage> messages = db().loadMessages(session);
		synchronized (session.getMessages()) {
			session.getMessages().clear();
			session.getMessages().addAll(messages);
		}
		session.setNumberOfTotalMessages(messages.size());
		// Once the flag is set, later calls keep the messages that store adds in memory.
		session.setMessagesLoaded(true);
	}

	/** Adds a new message to its session (restoring a deleted session) and stores both. */
	private void store(InstantMessage m) {
		ImSession s = m.getImSession();
		// A new or deleted session (id 0) is revived, saved and listed once before its message is
		// stored.
		if (s.getId() == 0) {
			s.setSessionDeleted(false);
			db().saveSession(s);
			synchronized (this) {
				if (!mSessions.contains(s))
					mSessions.add(s);
			}
		}
		// Stored messages are loaded before the new one is added, so a later load cannot wipe it,
		// and the total starts from the stored count.
		getMessages4Session(s);
		// A message from remote sync keeps its own external id; only a message without one gets a
		// new id.
		if (TextUtils.isEmpty(m.getExternalId()))
			m.setExternalId(newExternalId());
		db().saveMessage(m);
		synchronized (s.getMessages()) {
			List<InstantMessage> list = s.getMessages();
			// Walks back past messages created strictly later. With times 10, 20 and 30 and a new
			// message at 25, i stops at 2 and the message goes before 30; an equal time goes after
			// the existing one.
			int i = list.size();
			while (i > 0 && list.get(i - 1).getDateCreated().after(m.getDateCreated()))
				i--;
			list.add(i, m);
		}
		s.setMessagesLoaded(true);
		s.setNumberOfTotalMessages(s.getNumberOfTotalMessages() + 1);
		if (!m.isRead())
			s.setNumberOfUnreadMessages(s.getNumberOfUnreadMessages() + 1);
		db().saveSession(s);
	}

	/** The current time in milliseconds, or one more than the last id when that is not later. */
	private static synchronized String newExternalId() {
		// With a last id of 1000, a clock of 1000 gives 1001 and a clock of 1500 gives 1500. Two
		// messages in the same millisecond still get different ids within the process.
		sLastExternalId = Math.max(System.currentTimeMillis(), sLastExternalId + 1);
		return String.valueOf(sLastExternalId);
	}

	/**
	 * Hands the message to its account's messaging API (a group chat's to its room); false, and the
	 * message failed, when the account cannot send. The SDK reports delivery later.
	 */
	private boolean deliver(InstantMessage m) {
		ImSession s = m.getImSession();
		InstantMessageApi api = messagingApi(s.getAccount());
		// No API yields -1; any negative handle counts as failed. A group chat sends to its room
		// and a one-to-one session to its remote address.
		int handle = api == null ? -1 : api.sendMessage(s.isGroupChat() ? s.getMUCRoom() : s.getRemoteAddress(), m.getMessage(),
				s.getSessionType() == ImSession.ESessionType.eSMS);
		if (handle >= 0)
			mSending.put(handle, m);
		// Set before the caller saves, so the stored error always matches this send attempt.
		m.setErrorType(handle >= 0 ? ImpsUtils.EImErrorType.eNoError : ImpsUtils.EImErrorType.eSendFailed);
		m.setDateDelivered(null);
		return handle >= 0;
	}

	@Override
	public boolean sendMessage(InstantMessage message) {
		// Only Outgoing messages are delivered; other types are only stored and count as sent. A
		// failed send is stored anyway, with its error, so it can be resent.
		boolean ok = message.getMessageType() != InstantMessage.EInstantMessageType.Outgoing || deliver(message);
		// Storing comes before the sync so the message already has its external id.
		store(message);
		if (message.getMessageType() == InstantMessage.EInstantMessageType.Outgoing && remoteSync() != null)
			remoteSync().syncNewMessage(message);
		fireOnImSessionListChanged();
		return ok;
	}

	@Override
	public void resendFailedMessage(InstantMessage message) {
		// Only a successful resend is saved and synced; after a failure the new error is set only
		// in memory.
		if (deliver(message)) {
			db().saveMessage(message);
			if (remoteSync() != null)
				remoteSync().syncNewMessage(message);
		}
		fireOnImSessionListChanged();
	}

	@Override
	public InstantMessage receiveMessage(String accountId, String remoteAddress, ImSession.ESessionType type, String text) {
		// startImSession finds, revives or creates the session, and it fires its own list event
		// when it does.
		ImSession s = startImSession(accountId, remoteAddress, type);
		InstantMessage m = new InstantMessage(s, InstantMessage.EInstantMessageType.Incoming, text);
		// An incoming message counts as delivered when it arrives.
		m.setDateDelivered(new Date());
		store(m);
		if (remoteSync() != null)
			remoteSync().syncNewMessage(m);
		fireOnMessageReceived(m);
		fireOnImSessionListChanged();
		return m;
	}

	/** Removes the message from its session (the row stays, marked deleted, for remote sync). */
	private void removeLocally(InstantMessage m) {
		ImSession s = m.getImSession();
		boolean removed;
		synchronized (s.getMessages()) {
			removed = s.getMessages().remove(m);
		}
		// Counters change only when the message was in the loaded list. The row is always kept and
		// saved with the deleted flag, for remote sync.
		if (removed) {
			s.setNumberOfTotalMessages(s.getNumberOfTotalMessages() - 1);
			if (!m.isRead())
				s.setNumberOfUnreadMessages(s.getNumberOfUnreadMessages() - 1);
			db().saveSession(s);
		}
		m.setDeleted(true);
		db().saveMessage(m);
	}

	@Override
	public boolean deleteInstantMessage(InstantMessage message) {
		// An unstored message (id 0) cannot be deleted.
		if (message.getId() == 0)
			return false;
		removeLocally(message);
		if (remoteSync() != null)
			remoteSync().updateMessage(message);
		fireOnImSessionListChanged();
		return true;
	}

	@Override
	public void sendTypingNotification(ImSession session, boolean typing) {
		// No messaging API to carry it to the remote party.
		Log.d(LOG_TAG, "typing " + typing + " in " + (session != null ? session.getRemoteAddress() : null));
	}

	/**
	 * Makes the room of a group chat after the current call returns: the queued invitees join,
	 * the pending message is sent and observers get onMUCRoomActivated.
	 */
	@Override
	public boolean createMUCRoom(final ImSession session) {
		// Returns true before the room is made; the work runs on the main thread after the current
		// call returns.
		if (session == null || !session.isGroupChat())
			return false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				session.setMUCRoomActive(true);
				session.setMUCRoomCreatedOnServer(true);
				// Invitees are added before the save, so the stored session lists them.
				for (String invitee : session.takeInvitees())
					session.addRemoveParticipant(invitee, true, false, false);
				db().saveSession(session);
				String pending = session.getPendingMUCMsg();
				// Cleared before sending, so the text is sent once even if this runs again.
				session.setPendingMUCMsg(null);
				if (!TextUtils.isEmpty(pending))
					sendMessage(new InstantMessage(session, InstantMessage.EInstantMessageType.Outgoing, pending));
				notifyObserver(new INotificationAction<IImCtrlObserver>() {
					@Override
					public void execute(IImCtrlObserver observer) {
						observer.onMUCRoomActivated(session);
					}
				});
			}
		});
		return true;
	}

	@Override
	public boolean sendGcInvite(ImSession session, String address) {
		// Only an active room takes invites; the participant is added in memory and not saved
		// here.
		if (session == null || !session.isGroupChat() || !session.getMUCRoomActive() || TextUtils.isEmpty(address))
			return false;
		session.addRemoveParticipant(address, true, false, false);
		fireOnImSessionListChanged();
		return true;
	}

	@Override
	public InstantMessage sendFile(ImSession session, String filePath) {
		File file = new File(filePath);
		InstantMessage m = new InstantMessage(session, InstantMessage.EInstantMessageType.OutgoingFileTransfer, file.getName());
		m.setFilePath(filePath);
		m.setFileSize(file.length());
		m.setFileTransferState(InstantMessage.EFileTransferState.Pending);
		// Stored before the transfer starts, so the message has its session place and external id
		// when the data object is built.
		store(m);
		FileTransferDataObject ft = mFileTransferCtrl != null ? mFileTransferCtrl.sendFile(new FileTransferDataObject(m), session) : null;
		// A missing file transfer part or a handle of -1 cancels the message with a send error;
		// either way it is saved again.
		if (ft != null && ft.handle != -1) {
			m.setFileTransferHandle(ft.handle);
		} else {
			m.setFileTransferState(InstantMessage.EFileTransferState.Canceled);
			m.setErrorType(ImpsUtils.EImErrorType.eSendFailed);
		}
		db().saveMessage(m);
		fireOnImSessionListChanged();
		return m;
	}

	@Override
	public void acceptFileTransfer(InstantMessage message) {
		if (mFileTransferCtrl == null)
			return;
		mFileTransferCtrl.accept(new FileTransferDataObject(message));
		// The transfer shows as in progress at once, keeping the progress it had.
		updateTransfer(message, InstantMessage.EFileTransferState.InProgress, message.getFileProgress());
	}

	@Override
	public void cancelFileTransfer(InstantMessage message) {
		if (mFileTransferCtrl != null) {
			// An incoming transfer still waiting to be accepted is rejected; any other transfer is
			// cancelled.
			if (message.getMessageType() == InstantMessage.EInstantMessageType.IncomingFileTransfer
					&& message.getFileTransferState() == InstantMessage.EFileTransferState.WaitingToAccept)
				mFileTransferCtrl.reject(new FileTransferDataObject(message));
			else
				mFileTransferCtrl.cancelFileTransfer(new FileTransferDataObject(message));
		}
		updateTransfer(message, InstantMessage.EFileTransferState.Canceled, message.getFileProgress());
	}

	private void updateTransfer(InstantMessage m, InstantMessage.EFileTransferState state, int progress) {
		if (m == null)
			return;
		m.setFileTransferState(state);
		m.setFileProgress(progress);
		db().saveMessage(m);
		fireOnImSessionListChanged();
	}

	private InstantMessage findTransfer(FileTransferDataObject ft) {
		// Returns the first file transfer message with the handle. Messages of deleted sessions
		// are not searched, and their transfers then change nothing.
		for (ImSession s : getAllSessions()) {
			getMessages4Session(s);
			for (InstantMessage m : s.getReadOnlyList())
				if (m.isFileTransfer() && m.getFileTransferHandle() == ft.handle)
					return m;
		}
		return null;
	}

	@Override
	public void onFileTransferPending(FileTransferDataObject ft, ImSession session) {
		// The message is made by sendFile, which takes the handle from the result.
		Log.d(LOG_TAG, "file transfer pending: " + ft.filePath);
	}

	@Override
	public void onFileTransferWaitingToAccept(FileTransferDataObject ft) {
		// An incoming transfer always opens or revives an IM session, never an SMS one.
		ImSession s = startImSession(ft.accountId, ImpsUtils.unSipAddress(ft.address), ImSession.ESessionType.eIM);
		InstantMessage m = new InstantMessage(s, InstantMessage.EInstantMessageType.IncomingFileTransfer, new File(ft.filePath).getName());
		m.setFilePath(ft.filePath);
		m.setFileSize(ft.fileSize);
		m.setFileTransferHandle(ft.handle);
		m.setFileTransferState(InstantMessage.EFileTransferState.WaitingToAccept);
		store(m);
		fireOnMessageReceived(m);
		fireOnImSessionListChanged();
	}

	@Override
	public void onFileTransferStarted(FileTransferDataObject ft) {
		updateTransfer(findTransfer(ft), InstantMessage.EFileTransferState.InProgress, ft.progress);
	}

	@Override
	public void onFileTransferProgress(FileTransferDataObject ft) {
		updateTransfer(findTransfer(ft), InstantMessage.EFileTransferState.InProgress, ft.progress);
	}

	@Override
	public void onFileTransferCompleted(FileTransferDataObject ft) {
		// Completion sets the progress to 100 whatever the last report was.
		updateTransfer(findTransfer(ft), InstantMessage.EFileTransferState.Completed, 100);
	}

	@Override
	public void onFileTransferCanceled(FileTransferDataObject ft) {
		InstantMessage m = findTransfer(ft);
		// Cancelling keeps the last progress; with no message found, updateTransfer returns at
		// once.
		updateTransfer(m, InstantMessage.EFileTransferState.Canceled, m != null ? m.getFileProgress() : 0);
	}

	@Override
	public void buddiesUpdated(ArrayList<Buddy> added, ArrayList<Buddy> deleted, ArrayList<Buddy> changed) {
		// The non-short-circuit | runs all three updates. Deletions run last, so a buddy that is
		// both changed and deleted ends up named after its address.
		boolean updated = updateBuddySessions(added, false) | updateBuddySessions(changed, false) | updateBuddySessions(deleted, true);
		if (updated)
			fireOnImSessionListChanged();
	}

	private boolean updateBuddySessions(List<Buddy> buddies, boolean deleted) {
		boolean updated = false;
		if (buddies == null)
			return false;
		for (Buddy buddy : buddies) {
			for (ImSession s : getAllSessions()) {
				// Only one-to-one sessions match, by sameAddress; one buddy can rename several
				// sessions, such as on two accounts.
				if (s.isGroupChat() || !sameAddress(s.getRemoteAddress(), buddy.getImAddress()))
					continue;
				nameAfterBuddy(s, deleted ? null : buddy);
				db().saveSession(s);
				updated = true;
			}
		}
		return updated;
	}

	/** Names the session after the buddy (display name and contact); without one (none or deleted), after the address. */
	private static void nameAfterBuddy(ImSession s, Buddy buddy) {
		// A buddy with an empty display name still gives its contact id, but the name falls back
		// to the address's user part; -1 means no contact.
		s.setNickname(buddy == null || TextUtils.isEmpty(buddy.getDisplayName()) ? s.getUser() : buddy.getDisplayName());
		s.setContactId(buddy == null ? -1 : buddy.getContactId());
	}

	@Override
	public int getNoOfUnreadMsgs(ImSession.ESessionType type) {
		int count = 0;
		// Only sessions that are not deleted are counted, through getAllSessions.
		for (ImSession s : getAllSessions())
			if (s.getSessionType() == type)
				count += s.getNumberOfUnreadMessages();
		return count;
	}

	@Override
	public int getNoOfUnreadSessions(ImSession.ESessionType type) {
		int count = 0;
		for (ImSession s : getAllSessions())
			if (s.getSessionType() == type && s.getNumberOfUnreadMessages() > 0)
				count++;
		return count;
	}

	// ---------------- remote sync: the server's state is applied without syncing it back

	private InstantMessage findMessage(String externalId) {
		// An empty id never matches; otherwise this is a linear search over the loaded messages of
		// every session that is not deleted.
		if (TextUtils.isEmpty(externalId))
			return null;
		for (ImSession s : getAllSessions()) {
			getMessages4Session(s);
			for (InstantMessage m : s.getReadOnlyList())
				if (externalId.equals(m.getExternalId()))
					return m;
		}
		return null;
	}

	/** Stores a message from the server, or applies its flags to the stored copy. */
	private void storeSynced(InstantMessage m) {
		InstantMessage stored = findMessage(m.getExternalId());
		if (stored == null) {
			// A message already deleted on the server that is not stored here is skipped.
			if (m.isDeleted())
				return;
			store(m);
			// Only new unread incoming messages raise onMessageReceived; known ones only take the
			// server's flags.
			if (m.getMessageType() == InstantMessage.EInstantMessageType.Incoming && !m.isRead())
				fireOnMessageReceived(m);
			return;
		}
		stored.setXmppServerId(m.getXmppServerId());
		stored.setXmppSyncRevision(m.getXmppSyncRevision());
		applyFlags(stored, m.isRead(), m.isDeleted());
	}

	private void applyFlags(InstantMessage m, boolean read, boolean deleted) {
		ImSession s = m.getImSession();
		// Read only ever goes from false to true. The unread count is kept from going below 0 when
		// it was already out of step.
		if (read && !m.isRead()) {
			m.setRead(true);
			s.setNumberOfUnreadMessages(Math.max(0, s.getNumberOfUnreadMessages() - 1));
			db().saveSession(s);
		}
		// removeLocally saves the message itself; otherwise the message is saved here with its new
		// flags.
		if (deleted)
			removeLocally(m);
		else
			db().saveMessage(m);
	}

	@Override
	public void updateImSessionData(ImSession session, boolean isRead, boolean isDeleted, long upToTime) {
		// Deletion wins over read when both are set.
		if (isDeleted)
			deleteLocally(session);
		else if (isRead)
			markReadLocally(session);
		fireOnImSessionListChanged();
	}

	@Override
	public void updateImSessionsData(ArrayList<InstantMessage> latestMessages, ArrayList<Integer> unreadCounts, boolean firstFetch) {
		// The lists are parallel: unreadCounts.get(i) belongs to latestMessages.get(i), and it
		// replaces the local unread count of that session.
		for (int i = 0; i < latestMessages.size(); i++) {
			InstantMessage m = latestMessages.get(i);
			storeSynced(m);
			ImSession s = m.getImSession();
			// storeSynced may have deleted or skipped the session's message; a deleted session
			// keeps its zero count.
			if (!s.isSessionDeleted()) {
				s.setNumberOfUnreadMessages(unreadCounts.get(i));
				db().saveSession(s);
			}
		}
		fireOnImSessionListChanged();
		fireOnImSyncLoadingComplete();
	}

	@Override
	public void updateMessageData(InstantMessage message) {
		storeSynced(message);
		fireOnImSessionListChanged();
	}

	@Override
	public void updateMessageData(String externalId, boolean isRead, boolean isDeleted, long timeCreated) {
		InstantMessage m = findMessage(externalId);
		if (m == null)
			return;
		applyFlags(m, isRead, isDeleted);
		fireOnImSessionListChanged();
	}

	@Override
	public void updateMessagesData(ArrayList<InstantMessage> messages) {
		for (InstantMessage m : messages) {
			storeSynced(m);
			// Each session that got older messages in this page stops waiting for them.
			m.getImSession().setQueryingOlderMessages(false);
		}
		fireOnImSessionListChanged();
		fireOnImSyncLoadingComplete();
	}

	@Override
	public void updateMsgServerAndRevIds(String externalId, long serverId, long revision) {
		// Only a stored message is updated; no observer is told, since nothing shown changes.
		InstantMessage m = findMessage(externalId);
		if (m == null)
			return;
		m.setXmppServerId(serverId);
		m.setXmppSyncRevision(revision);
		db().saveMessage(m);
	}
}
