/*
 * Keeps IM sessions and messages in two SQLite tables and maps them to ImSession and
 * InstantMessage objects. saveSession and saveMessage insert when the object's id is 0 and write
 * the new row id back to it; otherwise they update that row. loadSessions rebuilds the sessions
 * with their counts of undeleted messages, and loadMessages rebuilds the messages of one saved
 * session. Enum fields are stored as ordinals, so their order must match between save and load. A
 * single static instance is shared, and the owner-taking getInstance swaps it when the owner
 * changes.
 */
package com.lanvino.common.controller.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * IM sessions and messages kept on the device. There is one database per provisioned user
 * (owner), and a default one without provisioning; getInstance hands out the current one.
 */
public class ImDatabaseHelper extends SQLiteOpenHelper {

	private static final String LOG_TAG = "ImDatabaseHelper";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers on the next
	 * open.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Package-private, so ImDbMigrationHelper can join the two tables by these names.
	 */
	static final String SESSIONS = "im_sessions";
	static final String MESSAGES = "im_messages";

	/**
	 * Guarded by the class lock that both synchronized getInstance methods take.
	 */
	private static ImDatabaseHelper sInstance;
	private final String mOwner;

	private ImDatabaseHelper(Context context, String owner) {
		// The owner is put into the file name as it is: owner "u1" gives "im_u1.db", and a null or
		// empty owner gives "im.db".
		super(context, TextUtils.isEmpty(owner) ? "im.db" : "im_" + owner + ".db", null, DATABASE_VERSION);
		mOwner = owner;
	}

	/** The current database: that of the last owner, else the default one. */
	public static synchronized ImDatabaseHelper getInstance(IController controller) {
		// Creates the default database only when no instance exists; an owner's database that is
		// already open is returned unchanged.
		if (sInstance == null)
			sInstance = new ImDatabaseHelper(controller.getContext(), null);
		return sInstance;
	}

	/** Switches to the database of the given owner (provisioning user). */
	public static synchronized ImDatabaseHelper getInstance(IController controller, String owner) {
		// TextUtils.equals treats two nulls as equal, but null and "" are not equal, although both
		// name "im.db"; switching between them closes and reopens the same file.
		if (sInstance == null || !TextUtils.equals(sInstance.mOwner, owner)) {
			// The old owner's database is closed before the static reference moves to the new
			// helper.
			if (sInstance != null)
				sInstance.close();
			sInstance = new ImDatabaseHelper(controller.getContext(), owner);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Sessions table: type holds the ESessionType ordinal, deleted holds 0 or 1, and unread
		// and sync_offset mirror the session's counters.
		db.execSQL("CREATE TABLE " + SESSIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, remote TEXT, type INTEGER,"
				+ " nickname TEXT, contact_id INTEGER, muc_room TEXT, unread INTEGER, deleted INTEGER, last_unsent TEXT, sync_offset INTEGER)");
		// Messages point to their session through session_id only; the schema has no foreign key
		// or cascade, so deleteSession removes both sets of rows itself.
		db.execSQL("CREATE TABLE " + MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, type INTEGER, body TEXT,"
				+ " remote TEXT, created INTEGER, delivered INTEGER, read INTEGER, deleted INTEGER, error INTEGER, external_id TEXT,"
				+ " thread_id TEXT, server_id INTEGER, revision INTEGER, file_path TEXT, file_size INTEGER, ft_state INTEGER,"
				+ " ft_handle INTEGER, ft_progress INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** All stored sessions, with their message counts; messages are loaded by loadMessages. */
	public List<ImSession> loadSessions() {
		List<ImSession> sessions = new ArrayList<ImSession>();
		// Ordered by _id, that is, by insertion order.
		Cursor c = getReadableDatabase().query(SESSIONS, null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				ImSession s = new ImSession(c.getString(c.getColumnIndex("account")), c.getString(c.getColumnIndex("remote")),
						ImSession.ESessionType.values()[c.getInt(c.getColumnIndex("type"))]);
				s.setId(c.getLong(c.getColumnIndex("_id")));
				s.setNickname(c.getString(c.getColumnIndex("nickname")));
				s.setContactId(c.getInt(c.getColumnIndex("contact_id")));
				s.setMUCRoom(c.getString(c.getColumnIndex("muc_room")));
				s.setNumberOfUnreadMessages(c.getInt(c.getColumnIndex("unread")));
				s.setSessionDeleted(c.getInt(c.getColumnIndex("deleted")) != 0);
				s.setLastUnsentMessage(c.getString(c.getColumnIndex("last_unsent")));
				s.setOffset(c.getInt(c.getColumnIndex("sync_offset")));
				// Runs one extra COUNT query per session. It comes after setId because
				// countMessages filters on the session id.
				s.setNumberOfTotalMessages(countMessages(s));
				sessions.add(s);
			}
		} finally {
			c.close();
		}
		return sessions;
	}

	private int countMessages(ImSession session) {
		// Counts only rows with deleted=0, the same rows that loadMessages returns.
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + MESSAGES + " WHERE session_id=? AND deleted=0",
				new String[]{String.valueOf(session.getId())});
		try {
			// COUNT(*) always yields one row, so the 0 branch only guards an empty cursor.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private ContentValues sessionValues(ImSession s) {
		ContentValues cv = new ContentValues();
		cv.put("account", s.getAccountId());
		cv.put("remote", s.getRemoteAddress());
		cv.put("type", s.getSessionType().ordinal());
		cv.put("nickname", s.getNickname());
		cv.put("contact_id", s.getContactId());
		cv.put("muc_room", s.getMUCRoom());
		cv.put("unread", s.getNumberOfUnreadMessages());
		cv.put("deleted", s.isSessionDeleted() ? 1 : 0);
		cv.put("last_unsent", s.getLastUnsentMessage());
		cv.put("sync_offset", s.getOffset());
		return cv;
	}

	/** Stores a new session or updates a stored one. */
	public void saveSession(ImSession s) {
		// An id of 0 marks an unsaved session. insert returns the new row id, or -1 on error, and
		// that value becomes the session's id.
		if (s.getId() == 0)
			s.setId(getWritableDatabase().insert(SESSIONS, null, sessionValues(s)));
		else
			getWritableDatabase().update(SESSIONS, sessionValues(s), "_id=?", new String[]{String.valueOf(s.getId())});
	}

	/** Removes a session and its messages. */
	public void deleteSession(ImSession s) {
		String[] args = {String.valueOf(s.getId())};
		// Messages go first because nothing in the schema removes them when their session row is
		// deleted.
		getWritableDatabase().delete(MESSAGES, "session_id=?", args);
		getWritableDatabase().delete(SESSIONS, "_id=?", args);
	}

	/** The session's messages that are not deleted, oldest first. */
	public List<InstantMessage> loadMessages(ImSession session) {
		List<InstantMessage> messages = new ArrayList<InstantMessage>();
		Cursor c = getReadableDatabase().query(MESSAGES, null, "session_id=? AND deleted=0",
				new String[]{String.valueOf(session.getId())}, null, null, "created, _id");
		try {
			while (c.moveToNext()) {
				// The constructor's default read flag comes from the type, but setRead below
				// replaces it with the stored value.
				InstantMessage m = new InstantMessage(session, InstantMessage.EInstantMessageType.values()[c.getInt(c.getColumnIndex("type"))],
						c.getString(c.getColumnIndex("body")), c.getLong(c.getColumnIndex("created")));
				m.setId(c.getLong(c.getColumnIndex("_id")));
				m.setRemoteAddress(c.getString(c.getColumnIndex("remote")));
				long delivered = c.getLong(c.getColumnIndex("delivered"));
				// A stored 0 means the message was never delivered and loads back as null, which
				// mirrors saveMessage.
				m.setDateDelivered(delivered > 0 ? new Date(delivered) : null);
				m.setRead(c.getInt(c.getColumnIndex("read")) != 0);
				m.setErrorType(ImpsUtils.EImErrorType.values()[c.getInt(c.getColumnIndex("error"))]);
				m.setExternalId(c.getString(c.getColumnIndex("external_id")));
				m.setXmppThreadId(c.getString(c.getColumnIndex("thread_id")));
				m.setXmppServerId(c.getLong(c.getColumnIndex("server_id")));
				m.setXmppSyncRevision(c.getLong(c.getColumnIndex("revision")));
				m.setFilePath(c.getString(c.getColumnIndex("file_path")));
				m.setFileSize(c.getLong(c.getColumnIndex("file_size")));
				int state = c.getInt(c.getColumnIndex("ft_state"));
				// -1 is how saveMessage stores a null state.
				m.setFileTransferState(state < 0 ? null : InstantMessage.EFileTransferState.values()[state]);
				m.setFileTransferHandle(c.getInt(c.getColumnIndex("ft_handle")));
				m.setFileProgress(c.getInt(c.getColumnIndex("ft_progress")));
				messages.add(m);
			}
		} finally {
			c.close();
		}
		return messages;
	}

	/** Stores a new message or updates a stored one. */
	public void saveMessage(InstantMessage m) {
		ContentValues cv = new ContentValues();
		// The session must already be saved; an unsaved session has id 0, and its messages would
		// be stored with session_id 0.
		cv.put("session_id", m.getImSession().getId());
		cv.put("type", m.getMessageType().ordinal());
		cv.put("body", m.getMessage());
		cv.put("remote", m.getRemoteAddress());
		cv.put("created", m.getDateCreated().getTime());
		// A null delivery date is stored as 0.
		cv.put("delivered", m.getDateDelivered() != null ? m.getDateDelivered().getTime() : 0);
		cv.put("read", m.isRead() ? 1 : 0);
		cv.put("deleted", m.isDeleted() ? 1 : 0);
		// A null error is stored as 0, the ordinal of eNoError, so it loads back as eNoError.
		cv.put("error", m.getErrorType() != null ? m.getErrorType().ordinal() : 0);
		cv.put("external_id", m.getExternalId());
		cv.put("thread_id", m.getXmppThreadId());
		cv.put("server_id", m.getXmppServerId());
		cv.put("revision", m.getXmppSyncRevision());
		cv.put("file_path", m.getFilePath());
		cv.put("file_size", m.getFileSize());
		cv.put("ft_state", m.getFileTransferState() != null ? m.getFileTransferState().ordinal() : -1);
		cv.put("ft_handle", m.getFileTransferHandle());
		cv.put("ft_progress", m.getFileProgress());
		// Same rule as saveSession: id 0 inserts and records the new row id, any other id updates
		// that row.
		if (m.getId() == 0)
			m.setId(getWritableDatabase().insert(MESSAGES, null, cv));
		else
			getWritableDatabase().update(MESSAGES, cv, "_id=?", new String[]{String.valueOf(m.getId())});
	}

	/** @return the id of the stored message with that client id, 0 when there is none. */
	public long findMessageId(String externalId) {
		// A null or empty client id returns 0 without running a query.
		if (TextUtils.isEmpty(externalId))
			return 0;
		// No order is given, so if several rows share the client id, whichever the cursor returns
		// first wins.
		Cursor c = getReadableDatabase().query(MESSAGES, new String[]{"_id"}, "external_id=?", new String[]{externalId}, null, null, null);
		try {
			// AUTOINCREMENT ids start at 1, so 0 cannot be mistaken for a real row.
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * The highest and lowest remote sync revisions stored for the session's messages, {hi, lo};
	 * both 0 when none was synced. Also marks whether older messages may wait on the server.
	 */
	public long[] getHiAndLoRevisions(ImSession session) {
		// revision>0 limits the query to messages that carry a sync revision.
		Cursor c = getReadableDatabase().rawQuery("SELECT MAX(revision), MIN(revision) FROM " + MESSAGES
				+ " WHERE session_id=? AND revision>0", new String[]{String.valueOf(session.getId())});
		try {
			// An aggregate query always returns one row; when no message matches, MAX and MIN are
			// NULL and getLong reads them as 0.
			long[] result = c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : new long[]{0, 0};
			// The flag is true only when the lowest revision is above 1: lo 5 gives true, while lo
			// 1, or 0 when no revisions are stored, gives false.
			session.setOlderMessagesAvailable(result[1] > 1);
			Log.d(LOG_TAG, "getHiAndLoRevisions hi:" + result[0] + " lo:" + result[1]);
			return result;
		} finally {
			c.close();
		}
	}
}
