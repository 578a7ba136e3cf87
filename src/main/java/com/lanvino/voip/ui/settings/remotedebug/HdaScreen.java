/*
 * A settings screen that mirrors the remote debug controller: onCreate finds its two views,
 * registers the screen as an observer of the controller and draws the first state, and onDestroy
 * unregisters it. Every refresh goes through updateViews, which reads the connection status and
 * the connected flag from the controller itself, so a button press and a pushed status change are
 * drawn the same way.
 */
package com.lanvino.voip.ui.settings.remotedebug;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.solmetro.gd.R;

/**
 * Support service (help desk assistant): shows the state of the remote debug connection and lets
 * the user connect to the help desk or disconnect from it.
 */
public class HdaScreen extends BaseScreen implements View.OnClickListener, IRemoteDebugCtrlObserver {

	private TextView mStatus;
	private Button mConnect;

	public HdaScreen(MainActivity activity) {
		super(activity);
	}

	/**
	 * Looked up through the activity on each call, not cached; both the observer list
	 * (getObservable) and the command side (getEvents) come from it.
	 */
	private IRealCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> getRemoteDebugCtrl() {
		return getMainActivity().getController().getRemoteDebugCtrl();
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(LocalString.getStr(R.string.tSupportService));
		// The views must be found before updateViews runs below, since it writes to both of them.
		mStatus = (TextView) getScreenLayout().findViewById(R.id.hda_screen_status);
		mConnect = (Button) getScreenLayout().findViewById(R.id.hda_screen_connect);
		mConnect.setOnClickListener(this);
		// Attached here and detached in onDestroy; the pair keeps the controller from calling back
		// into a destroyed screen.
		getRemoteDebugCtrl().getObservable().attachObserver(this);
		// A null message means the status line is built from the current status.
		updateViews(null);
	}

	@Override
	protected void onDestroy() {
		getRemoteDebugCtrl().getObservable().detachObserver(this);
		super.onDestroy();
	}

	/** The message of the last status change when it has one, else the text of the current status. */
	private void updateViews(String message) {
		IRemoteDebugCtrlActions ctrl = getRemoteDebugCtrl().getEvents();
		mStatus.setText(TextUtils.isEmpty(message) ? getStatusText(ctrl.getCurrentConnectionStatus()) : message);
		// The label follows isConnected, which is also what onClick tests, so it names the action
		// a tap will take.
		mConnect.setText(LocalString.getStr(ctrl.isConnected() ? R.string.tRemoteDebugDisconnect : R.string.tRemoteDebugConnect));
	}

	private String getStatusText(EHdaConnectionStatus status) {
		// CONNECTED and CONNECTED_TO_CONSOLE share one text; any status not listed falls to the
		// disconnected text.
		switch (status) {
		case CONNECTING:
			return LocalString.getStr(R.string.tConnecting);
		case CONNECTED:
		case CONNECTED_TO_CONSOLE:
			return LocalString.getStr(R.string.tRemoteDebugIsConnected);
		case UNAUTHORIZED:
			return LocalString.getStr(R.string.tRemoteDebugUnauthorized);
		default:
			return LocalString.getStr(R.string.tRemoteDebugDisconnected);
		}
	}

	@Override
	public void onClick(View v) {
		IRemoteDebugCtrlActions ctrl = getRemoteDebugCtrl().getEvents();
		if (ctrl.isConnected()) {
			ctrl.disconnect();
		} else {
			ctrl.start();
		}
		// Redrawn at once from what the controller reports right after the call, before any status
		// callback arrives.
		updateViews(null);
	}

	@Override
	public void onStatusChanged(RemoteDebugStatusMessage message, EHdaConnectionStatus status) {
		// The status argument is not used: updateViews re-reads the status from the controller,
		// and shows it only when the message text is empty.
		updateViews(message.getMessage());
	}

	@Override
	public void onAppExit() {
	}

	@Override
	public void onLogSettingsToLog() {
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.hda_screen_layout;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.HdaScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}
}
