package com.lanvino.common.controller.im;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A conversation with one remote party, or a group chat (multi-user chat room), on one account.
 * The id is the row id in the IM database, 0 until stored. The remote address "#SMS_SESSION#"
 * marks an SMS session whose recipient is not chosen yet.
 */
public class ImSession {

	public enum ESessionType {
		eIM,
		eSMS
	}

	private long mId;
	private final String mAccountId;
	private String mRemoteAddress;
	private final ESessionType mSessionType;
	private String mNickname;
	private int mContactId = -1;
	private Bitmap mContactPhoto;
	private Presence mPresence;

	private final List<InstantMessage> mMessages = new ArrayList<InstantMessage>();
	private boolean mMessagesLoaded;
	private int mUnreadMessages;
	private int mTotalMessages;
	private String mLastUnsentMessage;
	private boolean mSessionDeleted;
	private boolean mUserTyping;

	// remote sync paging
	private int mOffset;
	private boolean mOlderMessagesAvailable;
	private boolean mQueryingOlderMessages;

	// group chat
	private String mMUCRoom;
	private boolean mMUCRoomActive;
	private boolean mMUCRoomCreatedOnServer = true;
	private String mPendingMUCMsg;
	private final Map<String, Boolean> mParticipants = new LinkedHashMap<String, Boolean>();
	private final Set<String> mInvitees = new LinkedHashSet<String>();

	public ImSession(String accountId, String remoteAddress, ESessionType sessionType) {
		mAccountId = accountId;
		mRemoteAddress = remoteAddress;
		mSessionType = sessionType;
		mNickname = ImpsUtils.removeDomainFromAddress(remoteAddress);
	}

	public long getId() { return mId; }
	public void setId(long id) { mId = id; }

	/** Nickname of the account. */
	public String getAccountId() { return mAccountId; }

	public Account getAccount() {
		return Controllers.get().accounts.getAccount(mAccountId);
	}

	public EAccountType getAccountType() {
		Account account = getAccount();
		return account != null ? account.getType() : null;
	}

	public String getRemoteAddress() { return mRemoteAddress; }
	public void setRemoteAddress(String address) { mRemoteAddress = address; }

	/** Sets the remote party of a session made without one; its name is its address. */
	public void setRemoteName(String name) { mRemoteAddress = name; }

	/** User part of the remote address. */
	public String getUser() {
		return ImpsUtils.removeDomainFromAddress(mRemoteAddress);
	}

	/** Domain of the remote address, else that of the account. */
	public String getDomain() {
		if (mRemoteAddress != null && mRemoteAddress.contains("@"))
			return mRemoteAddress.substring(mRemoteAddress.indexOf('@') + 1);
		Account account = getAccount();
		return account != null ? account.getStr(EAccSetting.Domain) : null;
	}

	public ESessionType getSessionType() { return mSessionType; }

	public String getNickname() { return mNickname; }
	public void setNickname(String nickname) { mNickname = nickname; }

	/** Local contact of the remote party, -1 for none. */
	public int getContactId() { return mContactId; }
	public void setContactId(int contactId) { mContactId = contactId; }

	/** Photo of the remote contact as last shown by a screen, null until one is set. */
	public Bitmap getContactPhoto() { return mContactPhoto; }
	public void setContactPhoto(Bitmap contactPhoto) { mContactPhoto = contactPhoto; }

	public Presence getPresence() { return mPresence; }
	public void setPresence(Presence presence) { mPresence = presence; }

	/** The messages loaded so far, oldest first. */
	public List<InstantMessage> getReadOnlyList() {
		synchronized (mMessages) {
			return Collections.unmodifiableList(new ArrayList<InstantMessage>(mMessages));
		}
	}

	public List<InstantMessage> getMessages() { return mMessages; }

	public boolean isMessagesLoaded() { return mMessagesLoaded; }
	public void setMessagesLoaded(boolean loaded) { mMessagesLoaded = loaded; }

	public InstantMessage getLastMessage() {
		synchronized (mMessages) {
			return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
		}
	}

	/** Delivery (or, while not delivered, creation) time of the last message; null without messages. */
	public Date getLastMessageDate() {
		InstantMessage last = getLastMessage();
		if (last == null)
			return null;
		return last.getDateDelivered() != null ? last.getDateDelivered() : last.getDateCreated();
	}

	public int getNumberOfTotalMessages() { return mTotalMessages; }
	public void setNumberOfTotalMessages(int count) { mTotalMessages = count; }

	public int getNumberOfUnreadMessages() { return mUnreadMessages; }
	public void setNumberOfUnreadMessages(int count) { mUnreadMessages = count; }

	public String getLastUnsentMessage() { return mLastUnsentMessage; }
	public void setLastUnsentMessage(String text) { mLastUnsentMessage = text; }

	public boolean isSessionDeleted() { return mSessionDeleted; }
	public void setSessionDeleted(boolean deleted) { mSessionDeleted = deleted; }

	public boolean isUserTyping() { return mUserTyping; }
	public void setUserTyping(boolean typing) { mUserTyping = typing; }

	public int getOffset() { return mOffset; }
	public void setOffset(int offset) { mOffset = offset; }

	public boolean isOlderMessagesAvailable() { return mOlderMessagesAvailable; }
	public void setOlderMessagesAvailable(boolean available) { mOlderMessagesAvailable = available; }

	public boolean isQueryingOlderMessages() { return mQueryingOlderMessages; }
	public void setQueryingOlderMessages(boolean querying) { mQueryingOlderMessages = querying; }

	public boolean isGroupChat() { return mMUCRoom != null; }

	/** Address of the group chat room, null for a one-to-one session. */
	public String getMUCRoom() { return mMUCRoom; }
	public void setMUCRoom(String room) { mMUCRoom = room; }

	public boolean getMUCRoomActive() { return mMUCRoomActive; }
	public void setMUCRoomActive(boolean active) { mMUCRoomActive = active; }

	/** False for a group chat whose room is still to be made; always true for other sessions. */
	public boolean getMUCRoomCreatedOnServer() { return mMUCRoomCreatedOnServer; }
	public void setMUCRoomCreatedOnServer(boolean created) { mMUCRoomCreatedOnServer = created; }

	/** Text to send once the room exists. */
	public String getPendingMUCMsg() { return mPendingMUCMsg; }
	public void setPendingMUCMsg(String text) { mPendingMUCMsg = text; }

	/** Queues an address to invite once the room exists. */
	public void addInviteesBeforeCreation(String address) {
		mInvitees.add(address);
	}

	public Set<String> takeInvitees() {
		Set<String> invitees = new LinkedHashSet<String>(mInvitees);
		mInvitees.clear();
		return invitees;
	}

	/**
	 * @param add add (as active) or remove the participant
	 * @param keepAsInactive on removal, keep the participant listed as inactive
	 * @param qualify add the session's domain to an address that has none
	 */
	public void addRemoveParticipant(String address, boolean add, boolean keepAsInactive, boolean qualify) {
		if (TextUtils.isEmpty(address))
			return;
		if (qualify && !address.contains("@") && getDomain() != null)
			address = address + "@" + getDomain();
		if (add)
			mParticipants.put(address, true);
		else if (keepAsInactive)
			mParticipants.put(address, false);
		else
			mParticipants.remove(address);
	}

	public int getNumParticipants() { return mParticipants.size(); }

	public boolean isInParticipants(String address) {
		for (String participant : mParticipants.keySet())
			if (participant.equalsIgnoreCase(ImpsUtils.unSipAddress(address)))
				return true;
		return false;
	}

	/** Participants with whether each is active. */
	public List<Pair<String, Boolean>> getParticipantList() {
		List<Pair<String, Boolean>> list = new ArrayList<Pair<String, Boolean>>();
		for (Map.Entry<String, Boolean> entry : mParticipants.entrySet())
			list.add(new Pair<String, Boolean>(entry.getKey(), entry.getValue()));
		return list;
	}

	/** Participant addresses that hold a domain. */
	public Set<String> getFullyQualifiedParticipants() {
		Set<String> result = new LinkedHashSet<String>();
		for (String address : mParticipants.keySet())
			if (address.contains("@"))
				result.add(address);
		return result;
	}

	/** All participants' user names, or the nickname of a one-to-one session. */
	public String getParticipantNames() {
		if (mParticipants.isEmpty())
			return mNickname;
		return TextUtils.join(", ", participantUsers());
	}

	/** The first two participants' user names and how many more there are: "ann, bob +2". */
	public String getContractedParticipantNamesString() {
		List<String> users = participantUsers();
		if (users.size() <= 2)
			return TextUtils.join(", ", users);
		return TextUtils.join(", ", users.subList(0, 2)) + " +" + (users.size() - 2);
	}

	private List<String> participantUsers() {
		List<String> users = new ArrayList<String>();
		for (String address : mParticipants.keySet())
			users.add(ImpsUtils.removeDomainFromAddress(address));
		return users;
	}
}
