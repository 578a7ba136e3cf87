package com.lanvino.voip.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Sends the application's log by e-mail: the ends of the log files go into the body of a send
 * intent the user completes in a mail app. The outcome is posted as an urgent send-log status
 * message; the screen that gets it shows it through showLogSuccess / createNotificationDialog.
 */
public class BriaSendLog {

	private static final String TAG = "BriaSendLog";
	/** The most text taken from one log file; an intent must stay well below the binder limit. */
	private static final int MAX_CHARS_PER_FILE = 100 * 1024;

	private Context mContext;
	private final IUIController mUiController;
	private final INotificationsUiController mNotifications;
	private final boolean mSendSimplifiedLog;

	private String mResultTitle;
	private String mResultMessage;
	private boolean mResultPending;
	private AlertDialog mDialog;

	public BriaSendLog(Context context, IUIController uiController, INotificationsUiController notifications) {
		this(context, uiController, notifications, false);
	}

	public BriaSendLog(Context context, IUIController uiController, INotificationsUiController notifications, boolean sendSimplifiedLog) {
		mContext = context;
		mUiController = uiController;
		mNotifications = notifications;
		mSendSimplifiedLog = sendSimplifiedLog;
	}

	public void setActivityContext(Activity activity) {
		mContext = activity;
	}

	/**
	 * Hands the log to a mail app and posts the outcome as a send-log status message.
	 */
	public void uploadFile() {
		String message;
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
			intent.putExtra(Intent.EXTRA_TEXT, collectLog());
			Intent chooser = Intent.createChooser(intent, Utils.getApplicationName());
			if (!(mContext instanceof Activity))
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(chooser);
			message = LocalString.getStr(R.string.tSent);
		} catch (Exception e) {
			Log.e(TAG, "Sending the log failed", e);
			message = LocalString.getStr(R.string.msgSendingLogFailure);
		}
		mResultTitle = Utils.getApplicationName();
		mResultMessage = message;
		mResultPending = true;
		mNotifications.setBriaSendLog(this);
		mNotifications.sendNewUrgentMsg(mResultTitle, mResultMessage, StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY);
	}

	/** The application name and, when known, the user and domain of the log's customer. */
	private String getSubject() {
		StringBuilder subject = new StringBuilder(Utils.getApplicationName()).append(" log");
		if (mUiController != null && mUiController.getSettingsUICBase() != null) {
			String user = mUiController.getSettingsUICBase().getUICtrlEvents().getStr(ESetting.LogCustomerUser);
			String domain = mUiController.getSettingsUICBase().getUICtrlEvents().getStr(ESetting.LogCustomerDomain);
			if (user != null && user.length() > 0)
				subject.append(' ').append(user).append(domain != null && domain.length() > 0 ? "@" + domain : "");
		}
		return subject.toString();
	}

	/** The simplified log, or the older and the current log followed by the system log. */
	private String collectLog() {
		StringBuilder text = new StringBuilder();
		if (mSendSimplifiedLog) {
			Log.flushSimplifiedFile();
			appendFile(text, Log.getBackupSimplifiedFilePath());
			appendFile(text, Log.getSimplifiedFilePath());
		} else {
			Log.flushFile();
			Log.saveSystemLog();
			appendFile(text, Log.getBackupFilePath());
			appendFile(text, Log.getFilePath());
			appendFile(text, Log.getSystemFilePath());
		}
		return text.toString();
	}

	/** Appends the end of the file (at most MAX_CHARS_PER_FILE bytes); a missing file adds nothing. */
	private static void appendFile(StringBuilder text, String path) {
		File file = new File(path);
		if (!file.isFile())
			return;
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				long start = Math.max(0, in.length() - MAX_CHARS_PER_FILE);
				byte[] data = new byte[(int) (in.length() - start)];
				in.seek(start);
				in.readFully(data);
				text.append("===== ").append(file.getName()).append(" =====\n").append(new String(data, "UTF-8")).append('\n');
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "Cannot read " + path + ": " + e);
		}
	}

	/** Shows the outcome of the last send if it was not shown yet. */
	public void showLogSuccess() {
		if (mResultPending)
			createNotificationDialog(mResultTitle, mResultMessage);
	}

	/**
	 * Shows the outcome in a dialog on the activity; without a running activity it stays pending
	 * until showLogSuccess is called again.
	 */
	public AlertDialog createNotificationDialog(String title, String message) {
		mResultTitle = title;
		mResultMessage = message;
		mResultPending = true;
		if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing())
			return null;
		dismissDialog();
		mDialog = new AlertDialog.Builder(mContext).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						mDialog = null;
					}
				}).create();
		mDialog.show();
		mResultPending = false;
		return mDialog;
	}

	/** A dialog open when the activity goes away is shown again by the next showLogSuccess. */
	private void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mResultPending = true;
		}
		mDialog = null;
	}

	public void activityPaused() {
		dismissDialog();
	}

	public void activityStopped() {
		dismissDialog();
	}
}
