/*
 * Holds the state of one message in an IM or SMS session. The constructors fix the session, type,
 * text and creation time, and mark only incoming messages as unread. The other fields start empty
 * and are filled through setters, either while the message is sent or received or by
 * ImDatabaseHelper.loadMessages, which reads them back from the columns that saveMessage writes.
 * The file path drives the derived file name, the picture check and the transfer fields that
 * isFileTransfer gates.
 */
package com.lanvino.common.controller.im;

import android.text.format.Formatter;

import com.lanvino.common.util.Utils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One message of an IM or SMS session: text, a local note, a time stamp or a file transfer.
 * The id is the row id in the IM database, 0 until stored.
 */
public class InstantMessage {

	/**
	 * ImDatabaseHelper stores this by ordinal and reads it back through values(), so reordering or
	 * inserting constants changes how stored rows load; new constants belong at the end.
	 */
	public enum EInstantMessageType {
		Incoming,
		Outgoing,
		Local,
		TimeStamp,
		IncomingFileTransfer,
		OutgoingFileTransfer
	}

	/**
	 * Also stored by ordinal; a null state is stored as -1 and loads back as null.
	 */
	public enum EFileTransferState {
		Pending,
		WaitingToAccept,
		InProgress,
		Completed,
		Canceled
	}

	private long mId;
	private ImSession mImSession;
	private EInstantMessageType mType;
	private String mMessage;
	private Date mDateCreated;
	private Date mDateDelivered;
	private String mRemoteAddress;
	private boolean mRead;
	private boolean mDeleted;
	/**
	 * This is ImpsUtils.EImErrorType, not the enum of the same name in IImManager; it is stored by
	 * ordinal, and a null value is saved as eNoError.
	 */
	private ImpsUtils.EImErrorType mErrorType = ImpsUtils.EImErrorType.eNoError;
	private String mExternalId;
	private String mXmppThreadId;
	private long mXmppServerId;
	private long mXmppSyncRevision;
	private String mFilePath;
	private long mFileSize;
	private EFileTransferState mFileTransferState;
	private int mFileTransferHandle = -1;
	private int mFileProgress;

	public InstantMessage(ImSession session, EInstantMessageType type, String message) {
		// Stamps the message with the current wall-clock time in milliseconds.
		this(session, type, message, System.currentTimeMillis());
	}

	/**
	 * @param timeCreated milliseconds since the epoch
	 */
	public InstantMessage(ImSession session, EInstantMessageType type, String message, long timeCreated) {
		mImSession = session;
		mType = type;
		mMessage = message;
		// loadMessages passes the stored "created" column here, so a reloaded message keeps its
		// first time stamp rather than the load time.
		mDateCreated = new Date(timeCreated);
		// Only incoming messages wait to be read.
		mRead = type != EInstantMessageType.Incoming && type != EInstantMessageType.IncomingFileTransfer;
	}

	/**
	 * saveMessage sets this to the new row id after its first insert, and later saves update that
	 * row.
	 */
	public long getId() { return mId; }
	public void setId(long id) { mId = id; }

	public ImSession getImSession() { return mImSession; }
	public EInstantMessageType getMessageType() { return mType; }
	public String getMessage() { return mMessage; }
	public Date getDateCreated() { return mDateCreated; }

	public Date getDateDelivered() { return mDateDelivered; }
	public void setDateDelivered(Date date) { mDateDelivered = date; }

	/** Time of delivery (or of creation while not delivered), as shown next to the message. */
	public String getDeliveredDateString() {
		// mDateCreated is always set by the constructor, so the fallback never formats null.
		Date date = mDateDelivered != null ? mDateDelivered : mDateCreated;
		// Short date and short time in the device's default locale, built afresh on each call, so
		// a locale change shows on the next call.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);
	}

	/** Sender of an incoming group chat message; null otherwise. */
	public String getRemoteAddress() { return mRemoteAddress; }
	public void setRemoteAddress(String address) { mRemoteAddress = address; }

	public boolean isRead() { return mRead; }
	public void setRead(boolean read) { mRead = read; }

	public boolean isDeleted() { return mDeleted; }
	public void setDeleted(boolean deleted) { mDeleted = deleted; }

	public ImpsUtils.EImErrorType getErrorType() { return mErrorType; }
	public void setErrorType(ImpsUtils.EImErrorType errorType) { mErrorType = errorType; }

	/** Client id of the message, shared with the remote sync server. */
	public String getExternalId() { return mExternalId; }
	public void setExternalId(String id) { mExternalId = id; }

	public String getXmppThreadId() { return mXmppThreadId; }
	public void setXmppThreadId(String id) { mXmppThreadId = id; }

	public long getXmppServerId() { return mXmppServerId; }
	public void setXmppServerId(long id) { mXmppServerId = id; }

	public long getXmppSyncRevision() { return mXmppSyncRevision; }
	public void setXmppSyncRevision(long revision) { mXmppSyncRevision = revision; }

	public boolean isFileTransfer() {
		// Only these two types count; a text message that has a file path set is still not a file
		// transfer.
		return mType == EInstantMessageType.IncomingFileTransfer || mType == EInstantMessageType.OutgoingFileTransfer;
	}

	public String getFilePath() { return mFilePath; }
	public void setFilePath(String path) { mFilePath = path; }

	public String getFileName() {
		// For example, "/sdcard/Download/Photo.JPG" gives "Photo.JPG". With no path the result is
		// "", so the picture check returns false.
		return mFilePath == null ? "" : new File(mFilePath).getName();
	}

	public boolean isFileTransferPicture() {
		// Locale.US keeps lowercasing independent of the device locale, so "Photo.JPG" becomes
		// "photo.jpg" and matches ".jpg".
		String name = getFileName().toLowerCase(Locale.US);
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".bmp");
	}

	public long getFileSize() { return mFileSize; }
	public void setFileSize(long size) { mFileSize = size; }

	public String getFileSizeText() {
		// Uses the application context from Utils, so the unit text follows the app's current
		// locale and resources.
		return Formatter.formatShortFileSize(Utils.getContext(), mFileSize);
	}

	public EFileTransferState getFileTransferState() { return mFileTransferState; }
	public void setFileTransferState(EFileTransferState state) { mFileTransferState = state; }

	/** SDK handle of the transfer, -1 while there is none. */
	public int getFileTransferHandle() { return mFileTransferHandle; }
	public void setFileTransferHandle(int handle) { mFileTransferHandle = handle; }

	/** Percent done. */
	public int getFileProgress() { return mFileProgress; }
	public void setFileProgress(int progress) { mFileProgress = progress; }
}
