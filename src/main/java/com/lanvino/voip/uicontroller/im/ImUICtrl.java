package com.lanvino.voip.uicontroller.im;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.IUIController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * IM UI controller: hands the screens' actions to the IM controller, keeps the UI state (last
 * session, session type, voice input) and keeps the unread-message notifications and the IM tab's
 * badge up to date.
 */
public class ImUICtrl extends SpecUICtrl<IImUICtrlObserver, IImUICtrlEvents, IImUICtrlEvents.EImUIState>
		implements IImUICtrlEvents, IImCtrlObserver {

	private static final String LOG_TAG = "ImUICtrl";

	private final IUIController mUic;
	private final IController mController;
	private final IImCtrlEvents mImCtrl;
	private ImSession mLastSession;
	private ImSession.ESessionType mSessionType = ImSession.ESessionType.eIM;
	private ArrayList<String> mVoiceInputResult;
	private boolean mRestoreSmsScreen;

	public ImUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		mState = EImUIState.eIdle;
		mUic = uiController;
		mController = (IController) controller;
		mImCtrl = mController.getImCtrl().getEvents();
		mController.getImCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IImUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getImCtrl().getObservable().detachObserver(this);
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver observer) {
				observer.onImUIShutdown();
			}
		});
	}

	// ---------------- actions

	@Override
	public ImSession startImSession(String accountId, String remoteAddress, ImSession.ESessionType type) {
		return mImCtrl.startImSession(accountId, remoteAddress, type);
	}

	@Override
	public ImSession startGroupChatSession(String accountId, String address1, String address2, ImSession.ESessionType type) {
		return mImCtrl.startGroupChatSession(accountId, address1, address2, type);
	}

	@Override
	public List<ImSession> getAllSessions() {
		return mImCtrl.getAllSessions();
	}

	@Override
	public ImSession getLastIMSession() {
		return mLastSession;
	}

	@Override
	public void setLastIMSession(ImSession session) {
		mLastSession = session;
		if (session != null)
			mSessionType = session.getSessionType();
	}

	@Override
	public ImSession.ESessionType getSessionType() {
		return mSessionType;
	}

	@Override
	public void setSessionType(ImSession.ESessionType type) {
		mSessionType = type;
	}

	@Override
	public void getMessages4Session(ImSession session) {
		mImCtrl.getMessages4Session(session);
	}

	@Override
	public void markImSessionAsRead(ImSession session) {
		mImCtrl.markImSessionAsRead(session);
	}

	@Override
	public void deleteImSession(ImSession session) {
		mImCtrl.deleteImSession(session);
	}

	@Override
	public boolean sendMessage(InstantMessage message) {
		return mImCtrl.sendMessage(message);
	}

	@Override
	public void resendFailedMessage(InstantMessage message) {
		mImCtrl.resendFailedMessage(message);
	}

	@Override
	public boolean deleteInstantMessage(InstantMessage message) {
		return mImCtrl.deleteInstantMessage(message);
	}

	@Override
	public void sendTypingNotification(boolean typing) {
		mImCtrl.sendTypingNotification(mLastSession, typing);
	}

	@Override
	public boolean createMUCRoom(ImSession session) {
		return mImCtrl.createMUCRoom(session);
	}

	@Override
	public boolean sendGcInvite(ImSession session, String address) {
		return mImCtrl.sendGcInvite(session, address);
	}

	/**
	 * A content URI is first copied to a file in the cache, because the transfer sends files.
	 */
	@Override
	public void sendFile(Uri contentUri) {
		if (mLastSession == null || contentUri == null)
			return;
		String path = contentUri.getPath();
		if (!"file".equals(contentUri.getScheme())) {
			Context context = mController.getContext();
			File file = new File(context.getCacheDir(), contentUri.getLastPathSegment() != null ? new File(contentUri.getLastPathSegment()).getName() : "file");
			try {
				InputStream in = context.getContentResolver().openInputStream(contentUri);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
				out.close();
				in.close();
			} catch (Exception e) {
				Log.e(LOG_TAG, "sendFile - cannot read " + contentUri + ": " + e);
				return;
			}
			path = file.getAbsolutePath();
		}
		mImCtrl.sendFile(mLastSession, path);
	}

	@Override
	public void acceptFileTransfer(InstantMessage message) {
		mImCtrl.acceptFileTransfer(message);
	}

	@Override
	public void cancelFileTransfer(InstantMessage message) {
		mImCtrl.cancelFileTransfer(message);
	}

	@Override
	public int getNoOfUnreadMsgs(ImSession.ESessionType type) {
		return mImCtrl.getNoOfUnreadMsgs(type);
	}

	@Override
	public int getNoOfUnreadSessions(ImSession.ESessionType type) {
		return mImCtrl.getNoOfUnreadSessions(type);
	}

	private InstantMessage getLastUnreadMessage(ImSession.ESessionType type) {
		InstantMessage last = null;
		for (ImSession s : mImCtrl.getAllSessions()) {
			if (s.getSessionType() != type || s.getNumberOfUnreadMessages() == 0)
				continue;
			mImCtrl.getMessages4Session(s);
			for (InstantMessage m : s.getReadOnlyList())
				if (!m.isRead() && (last == null || !m.getDateCreated().before(last.getDateCreated())))
					last = m;
		}
		return last;
	}

	@Override
	public ImSession getLastUnreadMessageSession(ImSession.ESessionType type) {
		InstantMessage m = getLastUnreadMessage(type);
		return m != null ? m.getImSession() : null;
	}

	@Override
	public String getLastUnreadMessageDisplayName(ImSession.ESessionType type) {
		InstantMessage m = getLastUnreadMessage(type);
		return m != null ? m.getImSession().getNickname() : null;
	}

	@Override
	public String getLastUnreadMessageBodyText(ImSession.ESessionType type) {
		InstantMessage m = getLastUnreadMessage(type);
		return m != null ? m.getMessage() : null;
	}

	@Override
	public void playNotificationSound() {
		Ringtone ringtone = RingtoneManager.getRingtone(mController.getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null)
			ringtone.play();
	}

	@Override
	public void setVoiceInputResult(ArrayList<String> results) {
		mVoiceInputResult = results;
	}

	@Override
	public String getVoiceInputResult(boolean clear) {
		String result = mVoiceInputResult != null && !mVoiceInputResult.isEmpty() ? mVoiceInputResult.get(0) : null;
		if (clear)
			mVoiceInputResult = null;
		return result;
	}

	@Override
	public boolean isRestoreSmsScreen() {
		return mRestoreSmsScreen;
	}

	@Override
	public void setRestoreSmsScreen(boolean restore) {
		mRestoreSmsScreen = restore;
	}

	// ---------------- IM controller events

	private void updateNotifications(boolean newMessage) {
		// The status bar controller is the hub's last one; events before it exists update none.
		if (mUic.getStatusBarUICBase() != null)
			for (ImSession.ESessionType type : ImSession.ESessionType.values())
				mUic.getStatusBarUICBase().getUICtrlEvents().updateUnreadMessagesNotification(getNoOfUnreadMsgs(type),
						getNoOfUnreadSessions(type), type, newMessage);
		final int unread = getNoOfUnreadMsgs(ImSession.ESessionType.eIM) + getNoOfUnreadMsgs(ImSession.ESessionType.eSMS);
		// The IM tab's badge shows the count whichever screen is shown.
		MainActivity main = mUic.getMainActivity();
		if (main != null && main.getScreenManager() != null
				&& main.getScreenManager().getScreen(EScreenContainer.NavigationScreen) instanceof NavigationScreen)
			((NavigationScreen) main.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).updateNotificationInIMTab(unread);
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver observer) {
				observer.onUnreadMessageNumberUpdated(unread);
			}
		});
	}

	@Override
	public void onImSessionListChanged() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver observer) {
				observer.onImSessionListChanged();
			}
		});
		updateNotifications(false);
	}

	@Override
	public void onMessageReceived(InstantMessage message) {
		updateNotifications(true);
	}

	@Override
	public void onMUCRoomActivated(final ImSession session) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver observer) {
				observer.onMUCRoomActivated(session);
			}
		});
	}

	@Override
	public void onUserTyping(final ImSession session) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver observer) {
				observer.onUserTyping(session);
			}
		});
	}

	@Override
	public void onImSyncLoadingComplete() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver observer) {
				observer.onImSyncLoadingComplete();
			}
		});
	}
}
