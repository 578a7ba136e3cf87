/*
 * Connects the device to a remote help-desk debug console and carries commands and phone events
 * over that link. start() posts the provisioning user, SPID and Android ID to an authentication
 * URL on a worker thread, and a 200 reply carrying a JSESSIONID cookie opens a WebSocket that
 * sends that cookie. Incoming text messages are matched against the registered command objects,
 * and each one runs on a fresh thread. Connection state is reported to observers through
 * fireOnStatusChanged on the main thread. Phone-state, network and log-sending callbacks send
 * short text responses back over the same socket while it is connected to the console.
 */
package com.lanvino.common.controller.remotedebug;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.remotedebug.command.AppCommand;
import com.lanvino.common.controller.remotedebug.command.CallCommand;
import com.lanvino.common.controller.remotedebug.command.ConfigCommand;
import com.lanvino.common.controller.remotedebug.command.InitCommand;
import com.lanvino.common.controller.remotedebug.command.LogCommand;
import com.lanvino.common.controller.remotedebug.command.PingCommand;
import com.lanvino.common.controller.remotedebug.command.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.command.SnapshotCommand;
import com.lanvino.common.controller.remotedebug.command.SystemCommand;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.codebutler.android_websockets.WebSocketClient;

import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RemoteDebugController
		extends
		RCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions>
		implements IPhoneCtrlObserver,
				IRemoteDebugCtrlActions, ISettingsObserver, WebSocketClient.Listener {

	/**
	 * Log tag shared by every log call in this controller, including those from the inner
	 * NetworkObserver.
	 */
	private static final String	TAG								= RemoteDebugController.class	.getSimpleName();

	private IController			mController;
	private Context				mContext;
	/**
	 * Set by onConnect and cleared by onDisconnect and onError, so it follows the WebSocket's own
	 * callbacks rather than the authentication step.
	 */
	private boolean				mConnected;
	/**
	 * Changed only through statusChanged: set for CONNECTED_TO_CONSOLE and cleared for every
	 * status except UNDEFINED. Phone and network-quality notices are sent only while both this
	 * flag and mConnected are true.
	 */
	private boolean				mConnectedToConsole;
	/**
	 * Written by fireOnStatusChanged on the calling thread before observers are notified, and also
	 * set to CONNECTING directly by start().
	 */
	private EHdaConnectionStatus mCurrentConnectionStatus		= EHdaConnectionStatus.DISCONNECTED;
	private WebSocketClient		mSocket;
	/**
	 * Session cookie value taken from the authentication reply and sent back as a Cookie header
	 * when the WebSocket opens.
	 */
	private String				mJsessionId;
	private Timer				mConnectionTimer;
	private boolean				mPoorNetworkQualityShown;
	/**
	 * Guards start() so that only one authentication thread runs at a time. httpAuthentication
	 * clears it when it finishes, whether it succeeded or failed.
	 */
	private boolean				mOngoingHttpAuthentication;
	
	private ISettingsCtrlActions mSettingsController;

	/**
	 * Checked in insertion order by getCommand, so the first command whose check accepts a message
	 * handles it.
	 */
	private final List<RemoteDebugCommand>	mCommands						= new ArrayList<RemoteDebugCommand>();
	private NetworkObserver		mNetworkObserver				= new NetworkObserver();

	/**
	 * Cleared to an empty string on every socket disconnect.
	 */
	private String				mLastReferenceId				= "";

	/**
	 * Apache HttpClient parameter key for the socket read timeout, given in milliseconds.
	 */
	private static final String	HTTP_SOCKET_TIMEOUT				= "http.socket.timeout";

	private static final String	BASIC_USER						= "user";
	private static final String	BASIC_SPID						= "spid";
	private static final String	BASIC_DEVICE					= "device";

	/**
	 * Prefix of the text sent by onPoorNetworkQuality, followed by a space and "true" or "false".
	 */
	private static final String	POOR_NETWORK_QUALITY 			= "poor-network-quality";

	@Override
	public synchronized void start() {
		// A second call while authentication is still running does nothing, so repeated taps
		// cannot start parallel logins.
		if((!mOngoingHttpAuthentication))
		{
			mCurrentConnectionStatus = EHdaConnectionStatus.CONNECTING;
			mOngoingHttpAuthentication = true;
			Thread httpAuthenticationThread = new Thread(new Runnable() {
				@Override
				public void run() {
					httpAuthentication();
				}
			});
			httpAuthenticationThread.start();
		}
	}

	/**
	 * Drops the socket reference after disconnecting. sendMessageNewThread then sends nothing
	 * until a new socket is created.
	 */
	public void stop() {
		if (mSocket != null) {
			mSocket.disconnect();
			mSocket = null;
		}
	}

	@Override
	public void statusChanged(final RemoteDebugStatusMessage message, final EHdaConnectionStatus type)
	{
		// UNDEFINED leaves the console flag as it was. Every other status except
		// CONNECTED_TO_CONSOLE marks the console as gone before observers hear of the change.
		switch(type)
		{
		case CONNECTED_TO_CONSOLE:
			setConnectedToConsole(true);
			break;
			
		case UNDEFINED:
			break;
			
		default:
			setConnectedToConsole(false);
		}
		fireOnStatusChanged(message, type);
	}

	@Override
	public synchronized void disconnect() {
		stop();
		purgeConnectionTimer();
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnectedToConsole() {
		return mConnectedToConsole;
	}

	public void setConnectedToConsole(boolean connectedToConsole) {
		mConnectedToConsole = connectedToConsole;
	}

	/**
	 * The timeout is given in seconds. For example, 30 schedules the task after 30000 ms. Any
	 * earlier timer is cancelled first, so only the latest call's deadline applies.
	 */
	@Override
	public void startConnectionTimer(int timeout) {
		purgeConnectionTimer();
		mConnectionTimer = new Timer();
		mConnectionTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// When the timer fires, it closes the socket and reports DISCONNECTED. It calls
				// fireOnStatusChanged directly, so the console flag is left unchanged.
				stop();
				purgeConnectionTimer();
				fireOnStatusChanged(new RemoteDebugStatusMessage(Utils
						.getResourceString("tRemoteDebugDisconnected"), false),
						EHdaConnectionStatus.DISCONNECTED);
			}

		}, timeout * 1000);
	}

	@Override
	public EHdaConnectionStatus getCurrentConnectionStatus() {
		return mCurrentConnectionStatus;
	}

	private void purgeConnectionTimer() {
		// cancel stops the pending task and purge frees the Timer's queue. Nulling the field lets
		// later calls skip this step.
		if (mConnectionTimer != null) {
			mConnectionTimer.cancel();
			mConnectionTimer.purge();
			mConnectionTimer = null;
		}
	}

	@Override
	public String getLastReferenceId() {
		return mLastReferenceId;
	}

	@Override
	public void setLastReferenceId(String lastReferenceId) {
		mLastReferenceId = lastReferenceId;
	}

	/**
	 * Runs on the thread made by start(). Every outcome other than a 200 reply with a JSESSIONID
	 * cookie is reported to observers as UNAUTHORIZED or ERROR, and the busy flag is cleared at
	 * the end.
	 */
	private void httpAuthentication() {
		try {
			Log.d(TAG, "Attempting HTTP authentication");
			ISettingsCtrlActions settings = mController
					.getSettingsCtrl().getEvents();

			// get params from settings
			String url = settings.getStr(ESetting.RemoteDebugAuthUrl);
			// Basic-auth credentials for the authentication endpoint. They are separate from the
			// provisioning user and SPID that are sent in the form body.
			String username = settings.getStr(ESetting.RemoteDebugAuthUser);
			String password = settings
					.getStr(ESetting.RemoteDebugAuthPassword);
			String user = settings.getStr(ESetting.ProvisioningUsername);
			String spid = settings.getStr(ESetting.ProvisioningSPID);
			// Read in seconds and multiplied by 1000 below to give the socket timeout in
			// milliseconds.
			int timeout = settings.getInt(ESetting.RemoteDebugAuthTimeout);

			// get device UID
			String deviceUid = Settings.Secure.getString(
					mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

			// build HTTP POST request
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(BASIC_USER, user));
			params.add(new BasicNameValuePair(BASIC_SPID, spid));
			params.add(new BasicNameValuePair(BASIC_DEVICE, deviceUid));

			URI uri = new URI(url);
			HttpPost post = new HttpPost(uri);
			// The form body is encoded as ISO-8859-1, so the field values are encoded with that
			// charset.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"ISO-8859-1");
			post.setEntity(entity);

			// The client from the factory is cast to DefaultHttpClient below. If it is another
			// type, the cast throws, and the catch block reports that as ERROR.
			HttpClient httpClient = Factories.getHttpClientFactory()
					.newHttpClient();

			// set timeout
			httpClient.getParams().setParameter(HTTP_SOCKET_TIMEOUT,
					timeout * 1000);
			// set credentials
			((DefaultHttpClient) httpClient).getCredentialsProvider()
					.setCredentials(new AuthScope(AuthScope.ANY_HOST, -1),
							new UsernamePasswordCredentials(username, password));

			// process response
			HttpResponse response = httpClient.execute(post);
			// A 401 reply is reported as UNAUTHORIZED, and so is any other code apart from 200. In
			// that case the message carries the code and reason phrase, for example "403
			// Forbidden".
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_UNAUTHORIZED:
				Log.i(TAG, "Received response code Unauthorized");
				fireOnStatusChanged(new RemoteDebugStatusMessage(Utils
						.getResourceString("tRemoteDebugUnauthorized"), false),
						EHdaConnectionStatus.UNAUTHORIZED);
				break;

			case HttpStatus.SC_OK:
				Log.i(TAG, "Received response code OK");

				boolean isSessionReceived = false;
				List<Cookie> list = ((DefaultHttpClient) httpClient)
						.getCookieStore().getCookies();
				if (list != null && list.size() > 0) {
					// Stops at the first cookie named JSESSIONID. If the cookie store is empty or
					// null, the reply is treated as having no session.
					for (int i = 0; i < list.size()
							&& isSessionReceived == false; i++) {
						Cookie cookie = list.get(i);
						if (cookie.getName().equals("JSESSIONID")) {
							isSessionReceived = true;
							mJsessionId = cookie.getValue();
						}
					}
				}

				if (isSessionReceived) {
					startWebSocket();
				}
				else {
					Log.w(TAG, "JSESSIONID not found.");

					fireOnStatusChanged(new RemoteDebugStatusMessage(Utils
							.getResourceString("tRemoteDebugUnauthorized"),
							false), EHdaConnectionStatus.UNAUTHORIZED);
				}
				break;

			default:
				Log.i(TAG, "Received response code "
						+ response.getStatusLine().getStatusCode());
				fireOnStatusChanged(
						new RemoteDebugStatusMessage(response.getStatusLine()
								.getStatusCode()
								+ " "
								+ response.getStatusLine().getReasonPhrase(),
								false),
						EHdaConnectionStatus.UNAUTHORIZED);
				break;
			}

		}
		catch (Exception e) {
			// Any exception, such as a malformed URL, a network failure or a failed cast, ends up
			// here and is reported as ERROR with the exception's message.
			Log.e(TAG,
					"An error has occurred during Help Desk Assistant HTTP authentication. "
							+ Utils.getFormattedStackTraceString(e), e);
			fireOnStatusChanged(
					new RemoteDebugStatusMessage(e.getMessage(), false),
					EHdaConnectionStatus.ERROR);
		}
		// Cleared outside the try block so that start() can run again after either success or an
		// exception.
		mOngoingHttpAuthentication = false;
	}

	/**
	 * Start Web Socket with authentication cookies.
	 */
	private void startWebSocket() {
		Log.d(TAG, "Starting Web Socket");
		// Connects to RemoteDebugUrl, which is a separate setting from the authentication URL. The
		// session cookie is passed as a header pair, and this controller is the socket's listener.
		disconnect();

		ISettingsCtrlActions settings = mController.getSettingsCtrl().getEvents();
		String url = settings.getStr(ESetting.RemoteDebugUrl);

		List<NameValuePair> cookies = new ArrayList<NameValuePair>();
		cookies.add(new BasicNameValuePair("Cookie", "JSESSIONID="
				+ mJsessionId));

		mSocket = new WebSocketClient(URI.create(url), this, cookies);
		mSocket.connect();
	}

	private void initialize() {
		// Does nothing while the FeatureRemoteDebug setting is off. When it is on, it attaches the
		// network and phone observers and registers the eight command handlers in the order
		// getCommand checks them.
		if (mSettingsController.getBool(ESetting.FeatureRemoteDebug)) {
			mController.getNetworkCtrl().getObservable()
					.attachObserver(mNetworkObserver);
			mController.getPhoneCtrl().getObservable().attachObserver(this);

			mCommands.add(new InitCommand(mController, mContext, this));
			mCommands.add(new PingCommand(mController, mContext, this));
			mCommands.add(new SnapshotCommand(mController, mContext, this));
			mCommands.add(new SystemCommand(mController, mContext, this));
			mCommands.add(new CallCommand(mController, mContext, this));
			mCommands.add(new AppCommand(mController, mContext, this));
			mCommands.add(new LogCommand(mController, mContext, this));
			mCommands.add(new ConfigCommand(mController, mContext, this));
		}
	}

	/********************** CONNECTIVITY ********************** */

	@Override
	public void onConnect() {
		Log.d(TAG, "Connected!");
		// Resets the poor-quality flag so the first poor-quality report on this connection is
		// sent.
		mConnected = true;
		mPoorNetworkQualityShown = false;
		try {
			ISettingsCtrlActions settings = mController
					.getSettingsCtrl().getEvents();
			String user = settings.getStr(ESetting.ProvisioningUsername);
			// The first message after connecting is an "init" request carrying the provisioning
			// username. A send failure is only logged.
			sendMessage(RemoteDebugMessage.Type.REQUEST, "init",
					RemoteDebugMessage.Source.MOBILE_CLIENT, null, user, null);
		}
		catch (Exception e) {
			Log.wtf(TAG, "", e);
		}
	}

	@Override
	public void onMessage(String message) {
		// Each incoming message is handled on its own new thread. A command's work, and any reply
		// it sends, therefore runs off the socket's callback thread.
		Thread thread;
		try {
			final RemoteDebugMessage messageReceived = RemoteDebugMessage
					.deserialize(message);
			RemoteDebugCommand command = getCommand(messageReceived);
			if (command != null) {
				thread = new Thread(command);
			}
			else {
				// If no command accepts the message, the reply repeats the message content after
				// "No such command:".
				thread = new Thread(new Runnable() {
					public void run() {
						try {
							sendResponse("No such command: "
									+ messageReceived.getContent() + "\n");
						}
						catch (RemoteDebugException e) {
							Log.w(TAG, "", e);
						}
					}
				});
				Log.w(TAG,
						String.format("Unrecognized message received %s",
								message));
			}
		}
		catch (final RemoteDebugException e) {
			// A message that cannot be deserialized is answered with an ERROR message that carries
			// the exception text.
			thread = new Thread(new Runnable() {
				public void run() {
					try {
						sendError(e.getMessage());
					}
					catch (RemoteDebugException e) {
						Log.w(TAG, "", e);
					}
				}
			});
			Log.w(TAG, "", e);
		}
		thread.start();
	}

	@Override
	public void onMessage(byte[] data) {
		// Binary frames are only logged, as the hexadecimal form of the bytes read as a signed
		// number.
		Log.d(TAG, String.format("Got binary message! %s",
				new BigInteger(data).toString(16)));
	}

	@Override
	public void onDisconnect(int code, String reason) {
		Log.d(TAG,
				String.format("Disconnected! Code: %d Reason: %s", code, reason));
		setLastReferenceId("");
		// Only a socket that had connected reports a disconnect, so a close during a failed
		// connect does not notify observers. The reason "remote_disconnect" is reported as
		// DISCONNECTED_REMOTELY. Going through statusChanged also clears the console flag.
		if (mConnected) {
			mConnected = false;
			EHdaConnectionStatus status = "remote_disconnect".equals(reason)
					? EHdaConnectionStatus.DISCONNECTED_REMOTELY
					: EHdaConnectionStatus.DISCONNECTED;
			statusChanged(
					new RemoteDebugStatusMessage(Utils
							.getResourceString("tRemoteDebugDisconnected"),
							false), status);
		}
		mPoorNetworkQualityShown = false;
	}

	@Override
	public void onError(Exception error) {
		Log.w(TAG, "", error);
		// Observers hear ERROR before the socket and connection timer are torn down and the
		// connection flags are reset.
		fireOnStatusChanged(
				new RemoteDebugStatusMessage(error.getMessage(), false),
				EHdaConnectionStatus.ERROR);
		disconnect();
		mConnected = false;
		mPoorNetworkQualityShown = false;
	}

	/**
	 * Synchronized so that messages from the many command threads are serialized one at a time.
	 * Any failure is rethrown as RemoteDebugException with the original message, including the
	 * case where there is no socket.
	 */
	public synchronized void sendMessage(RemoteDebugMessage.Type type, String content,
			RemoteDebugMessage.Source source, String reference, String username,
			String command)
			throws RemoteDebugException {
		RemoteDebugMessage message = new RemoteDebugMessage(type, content,
				source, reference, username, command);
		try {
			mSocket.send2(message.serialize());
		}
		catch (Exception e) {
			throw new RemoteDebugException(e.getMessage());
		}
	}

	@Override
	public void sendResponse(String content) throws RemoteDebugException {
		sendMessage(RemoteDebugMessage.Type.RESPONSE, content,
				RemoteDebugMessage.Source.MOBILE_CLIENT, null, null, null);
	}

	@Override
	public void sendResponseNewThread(String content)
			throws RemoteDebugException {
		sendMessageNewThread(RemoteDebugMessage.Type.RESPONSE, content, RemoteDebugMessage.Source.MOBILE_CLIENT, null, null, null);
	}
	
	/**
	 * Unlike sendMessage, this sends with send rather than send2 and silently skips sending when
	 * no socket exists. Callbacks from phone and log events use it, so they can fire safely while
	 * disconnected.
	 */
	public synchronized void sendMessageNewThread(final RemoteDebugMessage.Type type, final String content, final RemoteDebugMessage.Source source,
			final String reference, final String username, final String command)
			throws RemoteDebugException {
		RemoteDebugMessage message = new RemoteDebugMessage(type, content, source, reference, username, command);
		try {
			if (mSocket != null) {
				mSocket.send(message.serialize());
			}
		} catch (Exception e) {
			throw new RemoteDebugException(e.getMessage());
		}
	}

	@Override
	public void sendError(String content) throws RemoteDebugException {
		sendMessage(RemoteDebugMessage.Type.ERROR, content,
				RemoteDebugMessage.Source.MOBILE_CLIENT, null, null, null);
	}

	@Override
	public void sendPing() throws RemoteDebugException {
		sendResponse("ping");
	}

	private RemoteDebugCommand getCommand(RemoteDebugMessage message) {
		// Messages with empty or null content never match a command, so onMessage answers them
		// with "No such command".
		if (!TextUtils.isEmpty(message.getContent())) {
			for (RemoteDebugCommand command : mCommands) {
				if (command.check(message)) {
					Log.d(TAG, String.format("Received command."));
					return command;
				}
			}
		}
		return null;
	}

	/********************** NOTIFICATIONS ********************** */

	private void fireOnStatusChanged(
			final RemoteDebugStatusMessage remoteDebugStatusMessage,
			final EHdaConnectionStatus status) {
		// The status is stored at once on the caller's thread, while observer callbacks are posted
		// to the main thread. A read of the status right after this call sees the new value before
		// observers run.
		mCurrentConnectionStatus = status;
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
					@Override
					public void execute(IRemoteDebugCtrlObserver observer) {
						observer.onStatusChanged(remoteDebugStatusMessage,
								status);
					}
				});
			}
		});
	}

	@Override
	public void appExit() {
		fireOnAppExit();
	}

	@Override
	public void logSettingsToLog() {
		fireOnLogSettingsToLog();
	}

	private void fireOnAppExit() {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
					@Override
					public void execute(IRemoteDebugCtrlObserver observer) {
						observer.onAppExit();
					}
				});
			}
		});
	}

	/**
	 * Unlike the other notifiers, this one calls observers directly on the calling thread.
	 */
	private void fireOnLogSettingsToLog() {
		notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
			@Override
			public void execute(IRemoteDebugCtrlObserver observer) {
				observer.onLogSettingsToLog();
			}
		});
	}

	/*************************************************************************
	 * PhoneCtrl Observer
	 ************************************************************************/

	IPhoneCtrlEvents.EPhoneState mPrevPhoneState;
	/**
	 * Remote-hold flag from the last eInCall update with call data. Comparing against it detects
	 * when the far end puts the call on hold or releases it.
	 */
	boolean mOnRemoteHold;

	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState phoneState) {
		String notifyText = null;

		boolean phoneStateIsChanged = false;

		// Returns early while disconnected, so mPrevPhoneState and mOnRemoteHold are not updated
		// in that period.
		if (!isConnected() || !isConnectedToConsole()) {
			return;
		}

		if (mPrevPhoneState != phoneState) {
			phoneStateIsChanged = true;
		}

		if (phoneState == IPhoneCtrlEvents.EPhoneState.eCallEnded) {
			notifyText = "Call Finished" + "\n";
		}
		else if (phoneState == IPhoneCtrlEvents.EPhoneState.eInCall) {

			CallData cdata = mController.getPhoneCtrl()
					.getEvents().getActiveCall();

			boolean isVideoStarted = false;
			boolean holdToggled = false;
			boolean mOnRemoteHoldChanged = false;
			boolean callStatusChanged = false;
			boolean callOnHold = false;

			if (cdata != null) {
				isVideoStarted = cdata.isVideoLocalInited();

				// returns true if the call state toggled from on-hold to
				// confirmed or confirmed to on-hold.
				holdToggled = cdata.getPrevCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED
						&& cdata.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD ||
						cdata.getPrevCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD
								&& cdata.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED;

				// Check if hold flag changed
				mOnRemoteHoldChanged = mOnRemoteHold != cdata.getRemoteHold();
				// Updated on every eInCall event with call data, even when a call-status change
				// below takes priority over the remote-hold message.
				mOnRemoteHold = cdata.getRemoteHold();

				// Is call currently on hold
				callOnHold = cdata.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD;

				// check if call status was changed
				callStatusChanged = cdata.getPrevCallState() != cdata.getCallState();
			}

			// A call-state change takes priority over a remote-hold change. Within a state change,
			// a hold toggle comes first, then video start, then plain "Call started".
			if (callStatusChanged) {
				if (holdToggled) {
					notifyText = callOnHold ? "on local hold" + "\n" : "Call taken off hold" + "\n";
				}
				else if (isVideoStarted) {
					notifyText = "Video call started" + "\n";
				}
				else {
					notifyText = "Call started" + "\n";
				}
			}
			else if (mOnRemoteHoldChanged) {
				if (mOnRemoteHold) {
					notifyText = "on remote hold" + "\n";
				}
				else {
					notifyText = "Call taken off hold" + "\n";
				}
			}

		}
		else if (phoneState == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall) {
			// Sent on every eIncomingVoipCall event, even if the state is the same as before.
			notifyText = "Incoming call" + "\n";
		}
		else if (phoneStateIsChanged && phoneState == IPhoneCtrlEvents.EPhoneState.eRinging) {
			notifyText = "Call status Dialing" + "\n";
		}

		// Stored after the comparison above, so the next call compares against this state.
		mPrevPhoneState = phoneState;

		if (notifyText != null) {
			try {
				sendResponseNewThread(notifyText);
			}
			catch (RemoteDebugException e) {
				Log.w(TAG, "", e);
			}
		}
	}

	@Override
	public void OnKeyguardEnable() {

	}

	@Override
	public void OnKeyguardDisable() {

	}

	@Override
	public void OnUIEventCallback(int eventType, Object[] params) {

	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean headsetConnected) {

	}

	@Override
	public void OnBluetoothStateChanged(boolean bluetoothConnected) {

	}

	@Override
	public void OnManualHandoff(boolean handoffPossible) {

	}

	@Override
	public void OnCallDataUpdated(CallData _callData) {
	}

	@Override
	public void OnDisplayMessage(String message) {

	}

	@Override
	public void OnMissedCall() {

	}

	@Override
	public void OnNewCommLog(ICommLog commLog) {
	}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception exception) {
		// do nothing
	}

	@Override
	public void OnPowerManagerActivate() {
	}

	@Override
	public void OnPowerManagerDeactivate() {
	}

	@Override
	public void OnNativeCallTerminated() {
	}

	@Override
	public void OnPktLossInfo(int pktLossPcnt) {

	}

	@Override
	public void OnGoodQualityProven() {
		
	}
	/********************** CONTROLLER ********************** */

	@Override
	public IRemoteDebugCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		mContext = context;
		mSettingsController = mController.getSettingsCtrl().getEvents();
		mSettingsController.attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
		initialize();
	}

	@Override
	public void onDestroyCtrl() {
		// Detaches all three observers whether or not initialize attached the network and phone
		// ones.
		mSettingsController.detachObserver(this);
		mController.getNetworkCtrl().getObservable().detachObserver(mNetworkObserver);
		mController.getPhoneCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changed) {
		// Runs initialize again whenever FeatureRemoteDebug appears in the changed set.
		if (changed.contains(ESetting.FeatureRemoteDebug)) {
			initialize();
		}
	}

	/********************** NETWORK ********************** */

	class NetworkObserver implements INetworkCtrlObserver {

		@Override
		public void onDataConnected(EConnType connectionType) {
			Log.d(TAG, "Network [" + connectionType.getName() + "]  connected");
		}

		/**
		 * Reports DISCONNECTED through statusChanged, which clears the console flag. The socket
		 * and timer are torn down only if the socket had connected.
		 */
		@Override
		public void onDataDisconnected() {
			Log.d(TAG, "Network disconnected");
			statusChanged(new RemoteDebugStatusMessage("", false), EHdaConnectionStatus.DISCONNECTED);
			if (isConnected()) {
				disconnect();
			}
		}

		@Override
		public void onConnectionLost(String apn) {
			Log.d(TAG, "Network [" + apn + "] connection lost");
		}
	}

	@Override
	public void onSendLogSuccess(String referenceId) {
		try {
			sendResponseNewThread("Log received with refId: " + referenceId);
		}
		catch (RemoteDebugException e) {
			Log.w(TAG, "", e);
		}
	}

	@Override
	public void onSendLogFailed() {
		onSendLogFailed(null);
	}

	/**
	 * Null or empty error text is replaced by the msgSendingLogFailure resource string. The
	 * no-argument overload always takes this path.
	 */
	@Override
	public void onSendLogFailed(final String error) {
		String messageBody = TextUtils.isEmpty(error)
				? Utils.getResourceString("msgSendingLogFailure")
				: error;
		try {
			sendResponseNewThread(messageBody);
		}
		catch (RemoteDebugException e) {
			Log.w(TAG, "", e);
		}
	}

	@Override
	public void onSendLogCanceled() {
		Log.d(TAG, "Send log cancelled");
		try {
			sendResponseNewThread(Utils.getResourceString("msgSendingLogCancelled"));
		}
		catch (RemoteDebugException e) {
			Log.w(TAG, "", e);
		}

	}

	@Override
	public void onSendLogArchiveCreated() {
	}

	@Override
	public void onSendLogArchiveCreationFailed() {
	}

	/**
	 * Sends a message only when the quality state changes: "poor-network-quality true" the first
	 * time it turns poor and "poor-network-quality false" when it recovers. Repeated reports of
	 * the same state send nothing. The flag is reset on connect, disconnect and error.
	 */
	@Override
	public void onPoorNetworkQuality(boolean poor)
	{
		if (!isConnected() || !isConnectedToConsole()) {
			return;
		}

		try
		{
			if (!mPoorNetworkQualityShown && poor)
			{
				// The flag is set only after the send succeeds. If sending throws, the next poor
				// report tries again.
				sendResponse(POOR_NETWORK_QUALITY + " " + String.valueOf(true));
				mPoorNetworkQualityShown = true;
			} else if (mPoorNetworkQualityShown && !poor)
			{
				sendResponse(POOR_NETWORK_QUALITY + " " + String.valueOf(false));
				mPoorNetworkQualityShown = false;
			}
		} catch (RemoteDebugException e)
		{
			Log.w(TAG, "", e);
		}
	}
	
	@Override
	public void onIncomingCallUiNeeded() {
		
	}

	@Override
	public void onForceCallUi() {
		
	}

	@Override
	public void onMicrophoneMuteChanged() {
		
	}

	@Override
	public void onCallQualityChanged(int quality)
	{
	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType)
	{
	}
}
