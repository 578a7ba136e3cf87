/*
 * Connects a native messaging and presence layer to the app's IM observers, in both directions.
 * Outgoing calls (sending messages, typing, presence publishing, buddy subscription) normalise the
 * URI to carry "sip:" and go to native methods. Incoming callbacks check the account and global
 * settings, copy their arguments into a Bundle and post it to mSimpleHandler. The handler turns
 * each message into an observer notification through the fireOn helpers and notifyObserver. init
 * must run before any method that reaches mController. A per-account flag makes accountConnected
 * subscribe buddies only once until accountDisConnected clears it.
 */
package com.lanvino.common.suainterface;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.ImManager;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public abstract class SimpleManager extends ImManager
{
	private static final String LOG_TAG = "SimpleManager";

	public SimpleManager()
	{
		// Every construction calls the native setGlobalReference, and its boolean result is not
		// checked.
		Log.i(LOG_TAG, "SimpleManager Constructor");
		setGlobalReference();
	}

	// the JNI methods
	private native boolean setGlobalReference();

	private native int SimpleSubscribe(String uri, int contact_id);

	private native int SimpleUnSubscribe(int subscribe_id);

	private native String SimpleSendMessage(String nickname, String uri, String message);

	private native int SimpleSendTyping(String nickname, String uri, int typing);

	private native int SimplePublishMyPresence(String nickname, int isOnline, int rpidActivity, int rpidUserInput, String statusNote);

	static
	{
		// Runs once when the class is initialized, so the native libraries are loaded before the
		// constructor makes its first native call.
		Utils.loadCPLibraries();
	}

	// buddy status values
	private static final int PJSUA_BUDDY_STATUS_UNKNOWN = 0;
	/**
	 * ONLINE and OFFLINE are matched against buddyState in getPresenceStatus. ONLINE is also the
	 * isOnline value that PublishMyPresence sends, and that method uses the literal 0 for the
	 * not-online case.
	 */
	private static final int PJSUA_BUDDY_STATUS_ONLINE = 1;
	private static final int PJSUA_BUDDY_STATUS_OFFLINE = 2;

	/**
	 * Both fields are set only by init and stay null until it runs, so the callbacks and publish
	 * methods that dereference them need init first.
	 */
	private ISettingsCtrlActions mSettings;
	private IController mController;
	/** Accounts (by nickname) whose buddies are subscribed. */
	private final Hashtable<String, Boolean> mAccountBuddySubscribed = new Hashtable<String, Boolean>();

	private boolean getAccountBuddySubscribed(String accountId)
	{
		// A missing key and a stored false both read as not subscribed, because
		// Boolean.TRUE.equals accepts the null from a failed lookup. A null accountId throws
		// NullPointerException, since Hashtable rejects null keys.
		return Boolean.TRUE.equals(mAccountBuddySubscribed.get(accountId));
	}

	private void setAccountBuddySubscribed(String accountId, boolean subscribed)
	{
		mAccountBuddySubscribed.put(accountId, subscribed);
	}

	public void init(ISettingsCtrlActions settings, IController controller)
	{
		mSettings = settings;
		mController = controller;
	}

	public String SendMessage(String account, String remoteAddress, String message)
	{
		Log.i(LOG_TAG, "SendMessage " + remoteAddress + " " + message);

		// The native return value is dropped and the method always returns an empty string, so a
		// caller cannot learn a message id or a failure from it.
		String outUri = fixOutgoingUri(remoteAddress);
		SimpleSendMessage(account, outUri, message);
		return "";
	}

	protected boolean SendTyping(final String nickname, final String uri, final int typing)
	{
		Log.d(LOG_TAG, "SendTyping(" + nickname + ", " + uri + ", " + typing);

		// Returns true only when the account exists, is enabled and has IM presence on, and the
		// native call returns zero or more. Every other case returns false without sending.
		boolean lbReturnValue = false;

		final IAccountsCtrlActions accountsCtrl = mController.getAccountsCtrl().getEvents();
		final Account account = accountsCtrl.getAccount(nickname);

		if (account == null)
		{
			Log.e(LOG_TAG, "Bad account info " + nickname);
		}
		else if ((account.isEnabled()) && (account.getIsIMPresence()))
		{
			// Send typing
			int result = SimpleSendTyping(nickname, fixOutgoingUri(uri), typing);

			if (result >= 0)
			{
				lbReturnValue = true;
			}
		}

		return lbReturnValue;
	}

	public void OnPager2(int accountId, String nickname, int call_id, String from, String to, String contact, String mime_type, String body)
	{
		// Account and settings checks run on the caller's thread. The message is delivered to
		// observers later on the handler's thread, and accountId is only logged.
		Log.i(LOG_TAG, "OnPager2 " + accountId);

		final IAccountsCtrlActions accountsCtrl = mController.getAccountsCtrl().getEvents();
		final Account account = accountsCtrl.getAccount(nickname);

		if (account == null)
		{
			Log.e(LOG_TAG, "Bad account info " + nickname);
		}
		else if (account.isEnabled() && (account.getIsSms() || account.getIsIMPresence()))
		{
			// The page is dropped only when global ImPresence and Sms are both off. This mirrors
			// the per-account test above, which accepts either Sms or IM presence.
			if (mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence) == false
					&& mController.getSettingsCtrl().getEvents().getBool(ESetting.Sms) == false)
			{
				Log.e(LOG_TAG, "Global IMPS and SMS disabled");
			}
			else
			{
				Bundle bdl = new Bundle();
				bdl.putString("nickname", nickname);
				bdl.putInt("callId", call_id);
				// from is stripped of its "sip:" prefix and trailing ">" here, while to is stored
				// raw, because the handler later splits to on "@" to choose the account.
				bdl.putString("from", cleanupIncomingUri(from));
				bdl.putString("to", to);
				bdl.putString("contact", contact);
				bdl.putString("mimeType", mime_type);
				bdl.putString("body", body);
				Message msg = mSimpleHandler.obtainMessage(MSG_PAGER2, 0, 0, null);
				msg.setData(bdl);
				mSimpleHandler.sendMessage(msg);
			}

		}
		else
		{
			Log.e(LOG_TAG, "Acount is disabled or SMS and IM not active " + nickname);
		}
	}

	public void OnPagerStatus2(int accountId, String nickname, int call_id, String to, int status, String reason)
	{
		Log.i(LOG_TAG, "OnPagerStatus2 " + accountId + " status " + status);
		// Posted with no account or settings check. The handler reports only non-2xx statuses and
		// never reads reason.
		Bundle bdl = new Bundle();
		bdl.putString("nickname", nickname);
		bdl.putInt("callId", call_id);
		bdl.putString("to", to);
		bdl.putInt("status", status);
		bdl.putString("reason", reason);
		Message msg = mSimpleHandler.obtainMessage(MSG_PAGER_STATUS2, 0, 0, null);
		msg.setData(bdl);
		mSimpleHandler.sendMessage(msg);
	}

	public void OnTyping2(int accountId, String nickname, int call_id, String from, String to, int is_typing)
	{
		Log.i(LOG_TAG, "OnTyping2 " + accountId);
		// Also posted with no checks. The handler forwards nickname, the cleaned from and isTyping
		// unchanged.
		Bundle bdl = new Bundle();
		bdl.putString("nickname", nickname);
		bdl.putInt("callId", call_id);
		bdl.putString("from", cleanupIncomingUri(from));
		bdl.putString("to", to);
		bdl.putInt("isTyping", is_typing);
		Message msg = mSimpleHandler.obtainMessage(MSG_ON_TYPING2, 0, 0, null);
		msg.setData(bdl);
		mSimpleHandler.sendMessage(msg);
	}

	public void OnBuddyState(String uri, int buddyState, int rpidActivity, String note, int userInput)
	{
		Log.i(LOG_TAG, "OnBuddyState " + uri + " buddyState:" + buddyState + " rpidActivity:" + rpidActivity + " note:" + note + " userInput: " + userInput);

		// Build message for handler
		Bundle bdl = new Bundle();
		bdl.putString("uri", cleanupIncomingUri(uri));
		bdl.putInt("buddyState", buddyState);
		bdl.putInt("rpidActivity", rpidActivity);
		bdl.putString("note", note);
		bdl.putInt("userInput", userInput);

		Account account = null;
		final IAccountsCtrlActions accountsCtrl = mController.getAccountsCtrl().getEvents();
		// The cast requires getAccounts to return an ArrayList.
		final ArrayList<Account> sipAccounts = (ArrayList<Account>) accountsCtrl.getAccounts(EAccountType.Sip);
		if (sipAccounts != null && sipAccounts.size() > 0)
		{
			for (Account acct : sipAccounts)
			{
				if (uri.contains(acct.getDomain()))
				{
					account = acct;
					// nickname goes into the Bundle only on a match. With no match the method logs
					// and posts nothing.
					bdl.putString("nickname", acct.getNickname());
					break;
				}
			}
		}

		if (account == null)
		{
			Log.e(LOG_TAG, "Bad account info");
		}
		else if (account.isEnabled() && (account.getIsSms() || account.getIsIMPresence()))
		{
			if (mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence) == false)
			{
				Log.e(LOG_TAG, "Global IMPS disabled");
			}
			else
			{
				int msgType = MSG_BUDDY_STATE;

				// With passive presence on, a uri containing this account's user name is taken as
				// the account's own state and routed to MSG_SELF_PRESENCE_CHANGED. This pairs with
				// the self-subscription made in accountConnected.
				if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeaturePassivePresence)
						&& uri.contains(account.getStr(EAccSetting.UserName)))
				{
					Log.d(LOG_TAG, "Self Presence");
					msgType = MSG_SELF_PRESENCE_CHANGED;
				}

				Message msg = mSimpleHandler.obtainMessage(msgType, 0, 0, null);
				msg.setData(bdl);
				mSimpleHandler.sendMessage(msg);
			}
		}
		else
		{
			Log.e(LOG_TAG, "Acount is disabled or SMS and IM not active ");
		}
	}

	public void OnBuddyEvsubState(int buddy_id)
	{
		// Only logs, and buddy_id is unused.
		Log.i(LOG_TAG, "OnBuddyEvsubState");
	}

	public void OnIncomingSubscribe(int accountId, String nickname, int buddy_id, String from, int code, String reason)
	{
		Log.i(LOG_TAG, "OnIncomingSubscribe " + accountId);

		// Build message for handler

		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence) == false)
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
		}
		else
		{
			Bundle bdl = new Bundle();
			bdl.putString("nickname", nickname);
			bdl.putInt("buddyId", buddy_id);
			bdl.putString("from", cleanupIncomingUri(from));
			bdl.putInt("code", code);
			bdl.putString("reason", reason);
			Message msg = mSimpleHandler.obtainMessage(MSG_INCOMING_SUBSCRIBE, 0, 0, null);
			msg.setData(bdl);
			mSimpleHandler.sendMessage(msg);
		}
	}

	public boolean PublishMyPresence(final String nickname, final EPresenceStatus aPresenceStatus, String status)
	{
		Log.i(LOG_TAG, "PublishMyPresence " + nickname + " " + status);

		// Returns true only when global and account IM presence are on, the account is enabled and
		// the native publish returns zero or more.
		boolean lbReturnValue = false;

		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence) == false)
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
		}
		else
		{
			final Account lAccount = mController.getAccountsCtrl().getEvents().getAccount(nickname);

			if (lAccount == null)
			{
				Log.e(LOG_TAG, "Bad account info " + nickname);
			}
			else if (lAccount.getIsIMPresence() == false)
			{
				Log.e(LOG_TAG, "IMPS disabled for account");
			}
			else if (lAccount.isEnabled() == false)
			{
				Log.e(LOG_TAG, "account is disabled");
			}
			else
			{
				int isOnline = 0;
				int rpidAcivity = PJRPID_ACTIVITY_UNKNOWN;
				// rpidUserInput stays IDLE for every status, so only the activity and the online
				// flag vary.
				int rpidUserInput = PJRPID_USERINPUT_IDLE;

				if (null == status)
				{
					// A null note becomes empty so that the replaceAll calls below have a string
					// to work on.
					status = new String("");
				}
				// Ampersands must be escaped first, or the entities added next would be escaped
				// again. For example, "a<b" becomes "a&lt;b", but with this step last it would
				// become "a&amp;lt;b".
				status = status.replaceAll("&", "&amp;");
				status = status.replaceAll(">", "&gt;");
				status = status.replaceAll("<", "&lt;");
				status = status.replaceAll("\"", "&quot;");
				status = status.replaceAll("'", "&apos;");

				// Disable status note in Self Presence
				if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureDisableMyStatusNote))
				{
					// Blanking runs after escaping, so this setting overrides any caller text.
					status = "";
				}

				// For example, eAway sends activity 1 with isOnline 1, and eOffline sends activity
				// 0 with isOnline 0. A status with no case keeps activity UNKNOWN and isOnline 0,
				// so it publishes as not online. A null status throws NullPointerException here.
				switch (aPresenceStatus)
				{
					case eAvailable:
					{
						rpidAcivity = PJRPID_ACTIVITY_UNKNOWN;
						isOnline = PJSUA_BUDDY_STATUS_ONLINE;
						break;
					}
					case eAway:
					{
						rpidAcivity = PJRPID_ACTIVITY_AWAY;
						isOnline = PJSUA_BUDDY_STATUS_ONLINE;
						break;
					}
					case eBusy:
					{
						rpidAcivity = PJRPID_ACTIVITY_BUSY;
						isOnline = PJSUA_BUDDY_STATUS_ONLINE;
						break;
					}
					case eOnThePhone:
					{
						rpidAcivity = PJRPID_ACTIVITY_ONTHEPHONE;
						isOnline = PJSUA_BUDDY_STATUS_ONLINE;
						break;
					}
					case eDoNotDisturb:
					{
						rpidAcivity = PJRPID_ACTIVITY_BUSY;

						// When this settings check is true, Do Not Disturb is published as not
						// online with a busy activity. Otherwise it stays online and busy.
						if (mController.getSettingsCtrl().getEvents().genbandEnabled())
						{
							isOnline = 0;
						}
						else
						{
							isOnline = PJSUA_BUDDY_STATUS_ONLINE;
						}
						break;
					}
					case eAppearOffline:
					{
						rpidAcivity = PJRPID_ACTIVITY_UNKNOWN;
						isOnline = 0;
						break;
					}
					case eOffline:
					{
						rpidAcivity = PJRPID_ACTIVITY_UNKNOWN;
						isOnline = 0;
						break;
					}
					case eUnknown:
					{
						rpidAcivity = PJRPID_ACTIVITY_UNKNOWN;
						isOnline = PJSUA_BUDDY_STATUS_ONLINE;
						break;
					}
					case eConnected:
					{
						rpidAcivity = PJRPID_ACTIVITY_UNKNOWN;
						isOnline = PJSUA_BUDDY_STATUS_ONLINE;
						break;
					}
					default:
					{
						break;
					}
				}

				int result = SimplePublishMyPresence(nickname, isOnline, rpidAcivity, rpidUserInput, status);

				if (result >= 0)
				{
					lbReturnValue = true;
				}
			}
		}

		return lbReturnValue;
	}

	// handler message types
	private static final int MSG_PAGER2 = 1;
	private static final int MSG_PAGER_STATUS2 = 2;
	private static final int MSG_ON_TYPING2 = 3;
	private static final int MSG_BUDDY_STATE = 4;
	private static final int MSG_INCOMING_SUBSCRIBE = 5;
	private static final int MSG_SELF_PRESENCE_CHANGED = 6;

	// RPID activity values
	private static final int PJRPID_ACTIVITY_UNKNOWN = 0;
	/**
	 * PublishMyPresence sends only UNKNOWN, AWAY, BUSY and ONTHEPHONE. getPresenceStatus also
	 * decodes LUNCH, VACATION, HOLIDAY and OTHER.
	 */
	private static final int PJRPID_ACTIVITY_AWAY = 1;
	private static final int PJRPID_ACTIVITY_BUSY = 2;
	private static final int PJRPID_ACTIVITY_ONTHEPHONE = 3;
	private static final int PJRPID_ACTIVITY_LUNCH = 4;
	private static final int PJRPID_ACTIVITY_VACATION = 5;
	private static final int PJRPID_ACTIVITY_HOLIDAY = 6;
	private static final int PJRPID_ACTIVITY_OTHER = 999;

	/**
	 * ACTIVE is only read in getPresenceStatus. There it makes an online buddy available whatever
	 * its activity.
	 */
	private static final int PJRPID_USERINPUT_IDLE = 0;
	private static final int PJRPID_USERINPUT_ACTIVE = 1;

	/**
	 * The no-argument constructor binds the handler to the Looper of the thread that builds this
	 * object, so every observer notification runs on that thread. Each case reads back the Bundle
	 * keys that its poster wrote.
	 */
	private Handler mSimpleHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bdl = msg.getData();
			switch (msg.what)
			{
				case MSG_PAGER2:
				{
					if (bdl != null)
					{
						// Process message from layer
						
						String nickname = bdl.getString("nickname");
						String from = bdl.getString("from");
						String to = bdl.getString("to");
						String mimeType = bdl.getString("mimeType");
						String body = bdl.getString("body");
						Date ldDateStamp = new Date();
						Log.d(LOG_TAG, "calling fireOnImArrived " + body);

						
						String lsAccountId = nickname;
						if(to.contains("@"))
						{						
							String lsDomain = null;
							String[] lsTo = to.split("@");
							// For a to ending in "@", split drops the empty trailing part, so
							// lsDomain stays null and no account matches.
							if(lsTo.length > 1) lsDomain = lsTo[1];
							
							final List<Account> lAccounts = mController.getAccountsCtrl().getEvents().getAccounts(EAccountType.Sip);

							
							for (Account tAccount : lAccounts) {
								
								if (tAccount.getDomain().equals(lsDomain))
								{
									lsAccountId = tAccount.getNickname();
									break;					
								}						
							}												
						}
						

						// HTML bodies are converted to plain text with Html.fromHtml. Every other
						// MIME type passes the body through unchanged.
						if (mimeType.equalsIgnoreCase("text/html"))
						{
							CharSequence body2 = Html.fromHtml(body);
							fireOnImArrived(lsAccountId, from, body2.toString(), ldDateStamp);
						}
						else
						{
							fireOnImArrived(lsAccountId, from, body, ldDateStamp);
						}
					}
					break;
				}
				case MSG_PAGER_STATUS2:
				{
					if (bdl != null)
					{
						// Process message from layer						
						String nickname = bdl.getString("nickname");
						// callId becomes the message id string reported with an error response.
						int callId = bdl.getInt("callId");
						String to = bdl.getString("to");
						int status = bdl.getInt("status");

						// Successful deliveries (2xx) are not reported. Any other status goes to
						// observers, with the call id as the message id.
						if (status < 200 || status >= 300)
						{
							fireOnImErrorResponse(nickname, status, to, Integer.toString(callId));
						}
					}
					break;
				}
				case MSG_ON_TYPING2:
				{
					if (bdl != null)
					{
						String nickname = bdl.getString("nickname");
						String from = bdl.getString("from");
						int isTyping = bdl.getInt("isTyping");
						fireOnTypingMessage(nickname, from, isTyping);
					}
					break;
				}
				case MSG_BUDDY_STATE:
				{
					if (bdl != null)
					{
						String nickname = bdl.getString("nickname");
						String uri = bdl.getString("uri");
						int buddyState = bdl.getInt("buddyState");
						int rpidActivity = bdl.getInt("rpidActivity");
						int userInput = bdl.getInt("userInput");
						// The note is read only for online buddies, so every other state reports
						// an empty note.
						String note = new String("");

						if (buddyState == PJSUA_BUDDY_STATUS_ONLINE)
						{
							note = bdl.getString("note");
							// Reverses the escaping done by PublishMyPresence, one entity at a
							// time.
							note = note.replaceAll("&gt;", ">");
							note = note.replaceAll("&lt;", "<");
							note = note.replaceAll("&quot;", "\"");
							note = note.replaceAll("&apos;", "'");
							// "&amp;" is decoded last, so text that arrives as "&amp;lt;" ends as
							// the literal "&lt;" and is not decoded a second time into "<".
							note = note.replaceAll("&amp;", "&");
						}

						Log.d(LOG_TAG, "SipBuddy state " + uri + " " + buddyState + " " + rpidActivity + " " + note);
						EPresenceStatus status = getPresenceStatus(buddyState, rpidActivity, userInput);
						fireOnRemotePartyPresenceStatusChanged(nickname, uri, status, note);
					}
					break;
				}
				case MSG_INCOMING_SUBSCRIBE:
				{
					// Consumed with no observer notification.
					break;
				}
				case MSG_SELF_PRESENCE_CHANGED:
				{
					// Process message from layer
					String nickname = bdl.getString("nickname");
					int rpidActivity = bdl.getInt("rpidActivity");
					int userInput = bdl.getInt("userInput");
					int buddyState = bdl.getInt("buddyState");
					String statusMessage = bdl.getString("note");

					// A note of exactly "?" is reported as empty. Other text passes through as is,
					// without the entity decoding used for buddies.
					if ("?".equals(statusMessage))
					{
						statusMessage = "";
					}

					Log.d(LOG_TAG, "Self presence state " + buddyState + " " + rpidActivity + " " + statusMessage);
					EPresenceStatus presenceStatus = getPresenceStatus(buddyState, rpidActivity, userInput);
					fireOnSelfPresenceStatusChanged(nickname, presenceStatus, statusMessage);
					break;
				}
				default:
				{
					Log.e(LOG_TAG, "Unexpected message");
					break;
				}
			}
		}
	};

	/**
	 * Incremented before each native subscribe, so the first contact id passed is 1. It is never
	 * reset, and a failed subscribe still uses up an id.
	 */
	private int mNextContactId = 0;

	/**
	 * Maps each uri as the caller gave it, before "sip:" is added, to its native subscription id
	 * stored as a string. Subscribe creates the map lazily, and Unsubscribe treats null as nothing
	 * subscribed.
	 */
	private Hashtable<String, String> mBuddySubscribeID = null;

	public boolean Subscribe(String account, String uri)
	{
		Log.d(LOG_TAG, "Subscribe " + uri);

		boolean lbReturnValue = false;

		String outUri = fixOutgoingUri(uri);

		if (mBuddySubscribeID == null)
		{
			mBuddySubscribeID = new Hashtable<String, String>();
		}

		mNextContactId++;
		int subscribe_id = SimpleSubscribe(outUri, mNextContactId);

		// A negative id means failure, and the map is left unchanged.
		if (subscribe_id < 0)
		{
			Log.e(LOG_TAG, "Subscription for:" + outUri + " failed!");
		}
		else
		{
			Log.d(LOG_TAG, "Subscribed " + uri + " subid=" + subscribe_id);
			lbReturnValue = true;
			// Subscribing the same uri again replaces the stored id, so only the newest
			// subscription can later be removed by uri.
			if (mBuddySubscribeID.containsKey(uri))
			{
				mBuddySubscribeID.remove(uri);
			}

			mBuddySubscribeID.put(uri, "" + subscribe_id);
		}

		return lbReturnValue;
	}

	public boolean Unsubscribe(String uri)
	{
		Log.d(LOG_TAG, "Unsubscribe " + uri);

		if (uri != null && mBuddySubscribeID != null)
		{
			String subid = mBuddySubscribeID.get(uri);

			// Blank ids are skipped. A non-numeric id makes parseInt throw, and the catch turns
			// that into a logged false.
			if (subid != null && !subid.trim().equals(""))
			{
				try
				{
					int sid = Integer.parseInt(subid);

					int usb = SimpleUnSubscribe(sid);

					// Only -1 counts as failure here, while Subscribe treats every negative value
					// as failure. On success the entry is removed, so a second call returns false.
					if (usb != -1)
					{
						Log.d(LOG_TAG, "Unsubscribe succeeded.");
						mBuddySubscribeID.remove(uri);
						return true;
					}
					Log.d(LOG_TAG, "Unsubscribe failed.");

				}
				catch (Exception e)
				{
					String message = "Unsubscribe failed: " + e;
					Log.e(LOG_TAG, message);
				}
			}
		}

		return false;
	}

	private String cleanupIncomingUri(String uri)
	{
		String outUri = uri.trim();

		if (uri.contains("sip:"))
		{
			outUri = uri.substring(uri.indexOf("sip:") + 4, uri.length());
		}

		if (outUri.endsWith(">"))
		{
			outUri = outUri.substring(0, outUri.lastIndexOf(">"));
		}

		return outUri;
	}

	private String fixOutgoingUri(String uri)
	{
		String outUri = uri.trim();

		if (uri.contains("sip:") == false)
		{
			outUri = "sip:" + outUri;
		}

		return outUri;
	}

	// converts a buddy state into a presence status
	private EPresenceStatus getPresenceStatus(int buddyState, int rpidActivity, int userInput)
	{
		// The checks run in order: unknown state, then offline (keeping only busy, vacation and
		// holiday), then online with ACTIVE input, then the activity switch. For example,
		// buddyState 1 with activity 4 gives eOutToLunch when userInput is 0, but eAvailable or
		// eConnected when it is 1. Any buddyState other than 0 or 2 takes the online branches.
		Log.d(LOG_TAG, "getPresenceStatus buddyState " + buddyState + " rpidActivity " + rpidActivity + " userInput " + userInput);

		EPresenceStatus lStatus = EPresenceStatus.eUnknown;

		if (buddyState == PJSUA_BUDDY_STATUS_UNKNOWN)
		{
			lStatus = EPresenceStatus.eUnknown;
		}
		else if (buddyState == PJSUA_BUDDY_STATUS_OFFLINE)
		{
			// Offline
			switch (rpidActivity)
			{
				case PJRPID_ACTIVITY_BUSY:
				{
					lStatus = EPresenceStatus.eBusy;
					break;
				}
				case PJRPID_ACTIVITY_VACATION:
				{
					lStatus = EPresenceStatus.eOnVacation;
					break;
				}
				case PJRPID_ACTIVITY_HOLIDAY:
				{
					lStatus = EPresenceStatus.eOnHoliday;
					break;
				}
				default:
				{
					lStatus = EPresenceStatus.eOffline;
					break;
				}
			}
		}
		else if ((buddyState == PJSUA_BUDDY_STATUS_ONLINE) && (userInput == PJRPID_USERINPUT_ACTIVE))
		{
			// The same settings check used in PublishMyPresence picks eConnected in place of
			// eAvailable for each plain-online result.
			if (mController.getSettingsCtrl().getEvents().genbandEnabled())
			{
				lStatus = EPresenceStatus.eConnected;
			}
			else
			{
				lStatus = EPresenceStatus.eAvailable;
			}
		}
		else
		{
			// Online
			switch (rpidActivity)
			{
				case PJRPID_ACTIVITY_AWAY:
				{
					lStatus = EPresenceStatus.eAway;
					break;
				}
				case PJRPID_ACTIVITY_BUSY:
				{
					lStatus = EPresenceStatus.eBusy;
					break;
				}
				case PJRPID_ACTIVITY_UNKNOWN:
				{
					if (mController.getSettingsCtrl().getEvents().genbandEnabled())
					{
						lStatus = EPresenceStatus.eConnected;
					}
					else
					{
						lStatus = EPresenceStatus.eAvailable;
					}
					break;
				}
				case PJRPID_ACTIVITY_OTHER:
				{
					lStatus = EPresenceStatus.eBeRightBack;
					break;
				}
				case PJRPID_ACTIVITY_LUNCH:
				{
					lStatus = EPresenceStatus.eOutToLunch;
					break;
				}
				case PJRPID_ACTIVITY_ONTHEPHONE:
				{
					lStatus = EPresenceStatus.eOnThePhone;
					break;
				}
				case PJRPID_ACTIVITY_VACATION:
				{
					lStatus = EPresenceStatus.eOnVacation;
					break;
				}
				case PJRPID_ACTIVITY_HOLIDAY:
				{
					lStatus = EPresenceStatus.eOnHoliday;
					break;
				}
				default:
				{
					if (mController.getSettingsCtrl().getEvents().genbandEnabled())
					{
						lStatus = EPresenceStatus.eConnected;
					}
					else
					{
						lStatus = EPresenceStatus.eAvailable;
					}
					break;
				}
			}
		}
		return lStatus;
	}

	public void accountConnected(String accountId, String userName, String domain)
	{
		// The flag is set even when the account is disabled or lacks IM presence, so later calls
		// do nothing until accountDisConnected clears it. Only global ImPresence being off leaves
		// the flag unset.
		Log.i(LOG_TAG, "accountConnected " + accountId + " " + domain);

		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence) == false)
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
		}
		else
		{
			// Check if already subscribing
			if (getAccountBuddySubscribed(accountId))
			{
				Log.d(LOG_TAG, "Already subscribed buddies.");
			}
			else
			{
				final Account lAccount = mController.getAccountsCtrl().getEvents().getAccount(accountId);

				if ((lAccount.getIsIMPresence()) && (lAccount.isEnabled()))
				{
					// subscribing to myself
					if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeaturePassivePresence))
					{
						// The self uri is the user name, "@" and the domain, and Subscribe then
						// adds "sip:".
						String myUri = lAccount.getStr(EAccSetting.UserName) + "@" + lAccount.getDomain();
						Log.d(LOG_TAG, "Subscribing to self" + myUri + " on account " + accountId);
						Subscribe(accountId, myUri);
					}
					Log.d(LOG_TAG, "Connecting on all buddies!");

					// Each contact extension whose text contains the connected domain is
					// subscribed, and contacts on other domains are skipped. The database is
					// opened here and closed after the loop.
					ContactsDB loContactsDB = new ContactsDB(Utils.getContext());
					ArrayList<Integer> buddyContactIds = loContactsDB.getAllContactsWithExtensions();
					for (Integer contactId : buddyContactIds)
					{
						String uri = loContactsDB.getExtensionWithDomainForUser(contactId);
						if (uri != null && uri.contains(domain))
						{
							Log.d(LOG_TAG, "Subscribing to " + uri + " on account " + accountId);
							Subscribe(accountId, uri);
						}
					}
					loContactsDB.close();

					// Notify change
					fireOnConnect(accountId);
				}

				// Connected - remember account has subscribed
				Log.d(LOG_TAG, "First time subscribed buddies. Remember it " + accountId);
				setAccountBuddySubscribed(accountId, true);
			}
		}
		return;
	}

	public void accountDisConnected(String accountId)
	{
		// Acts only if accountConnected set the flag. It unsubscribes every contact uri regardless
		// of domain, and the keys match because connect subscribed with the same database uris. It
		// fires onConnect before clearing the flag.
		Log.i(LOG_TAG, "accountDisConnected. Reset buddy subscribe flag: " + accountId);

		if (getAccountBuddySubscribed(accountId))
		{
			Log.d(LOG_TAG, "Unsubscribing all buddies!");
			ContactsDB loContactsDB = new ContactsDB(Utils.getContext());
			ArrayList<Integer> buddyContactIds = loContactsDB.getAllContactsWithExtensions();
			for (Integer contactId : buddyContactIds)
			{
				String uri = loContactsDB.getExtensionWithDomainForUser(contactId);
				if (uri != null)
				{
					Log.d(LOG_TAG, "UnSubscribing to " + uri + " on account " + accountId);
					Unsubscribe(uri);
				}
			}
			loContactsDB.close();

			// Notify change
			fireOnConnect(accountId);

			// Disconnected - reset the subscribed flag
			setAccountBuddySubscribed(accountId, false);
		}

		return;
	}

	/**
	 * Each fire helper wraps one observer callback in an INotificationAction and hands it to
	 * notifyObserver. The arguments are captured as final locals.
	 */
	private void fireOnConnect(final String aAccountId)
	{

		notifyObserver(new INotificationAction<IImManagerObserver>()
		{
			@Override
			public void execute(IImManagerObserver aObserver)
			{
				aObserver.onConnect(aAccountId);
			}
		});
	}

	private void fireOnTypingMessage(final String aAccountId, final String aRemoteAddress, final int aTyping)
	{

		notifyObserver(new INotificationAction<IImManagerObserver>()
		{
			@Override
			public void execute(IImManagerObserver aObserver)
			{
				aObserver.onTypingMessage(aAccountId, aRemoteAddress, aTyping);
			}
		});
	}

	/**
	 * aContactNumber receives the cleaned sender uri from the pager callback.
	 */
	private void fireOnImArrived(final String aAccountId, final String aContactNumber, final String aMessage, final Date aTimeStamp)
	{

		notifyObserver(new INotificationAction<IImManagerObserver>()
		{
			@Override
			public void execute(IImManagerObserver aObserver)
			{
				aObserver.onImArrived(aAccountId, aContactNumber, aMessage, aTimeStamp);
			}
		});
	}

	/**
	 * aInstantMessageId carries the pager call id as a decimal string.
	 */
	private void fireOnImErrorResponse(final String aAccountId, final int aStatus, final String aDestinationAddress, final String aInstantMessageId)
	{

		notifyObserver(new INotificationAction<IImManagerObserver>()
		{
			@Override
			public void execute(IImManagerObserver aObserver)
			{
				aObserver.onImErrorResponse(aAccountId, aStatus, aDestinationAddress, aInstantMessageId);
			}
		});
	}

	/**
	 * Remote and self presence events are both always tagged with EAccountType.Sip.
	 */
	private void fireOnRemotePartyPresenceStatusChanged(final String aAccountId, final String aRemoteAddress, final EPresenceStatus aPresenceStatus,
			final String aStatusMessage)
	{

		notifyObserver(new INotificationAction<IImManagerObserver>()
		{
			@Override
			public void execute(IImManagerObserver aObserver)
			{
				aObserver.onRemotePartyPresenceStatusChanged(aAccountId, aRemoteAddress, aPresenceStatus, aStatusMessage, EAccountType.Sip);
			}
		});
	}

	private void fireOnSelfPresenceStatusChanged(final String accountId, final EPresenceStatus presenceStatus, final String statusMessage)
	{

		notifyObserver(new INotificationAction<IImManagerObserver>()
		{
			@Override
			public void execute(IImManagerObserver aObserver)
			{
				aObserver.onSelfPresenceStatusChanged(accountId, presenceStatus, statusMessage, EAccountType.Sip);
			}
		});
	}
}
