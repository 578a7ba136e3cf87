/*
 * Holds the social network SDK session and, only while it has an access token, fetches three
 * things: the current user through the Graph API "me" request, a friend's newest status through
 * "<id>/statuses", and a friend's profile picture over an HTTP stream on a worker thread. Results
 * are cached in memory by user id. Callers issue a request method, then read the result through
 * the matching getter once the change event arrives. The two maps are accessed under this object's
 * monitor, because SDK callbacks and the picture thread write them. Logging out or destroying the
 * controller empties the caches and the current user.
 */
package com.lanvino.common.controller.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The user's social network account: keeps the session of the social network SDK and fetches,
 * through its Graph API, the current user and the last status and profile picture of friends.
 * Observers hear of every change on the main thread.
 */
public class FacebookController extends RCtrlBase<IFacebookCtrlObserver, IFacebookCtrlActions> implements IFacebookCtrlActions
{
	private static final String LOG_TAG = "FacebookController";
	/**
	 * Package name probed by isFacebookAppInstalled to tell whether the social network's own app
	 * is on the device.
	 */
	private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";

	public enum FacebookPublishState
	{
		Published,
		Failed
	}

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static FacebookController mInstance;

	private Session mSession;
	private GraphUser mCurrentUser;
	/**
	 * Newest status per friend user id; a later completed request replaces the entry.
	 */
	private final Map<String, FacebookStatus> mFriendStatuses = new HashMap<String, FacebookStatus>();
	/**
	 * Decoded profile pictures per friend id, kept until clearMemory.
	 */
	private final Map<String, Bitmap> mFriendPictures = new HashMap<String, Bitmap>();

	public static synchronized FacebookController getInstance()
	{
		if (mInstance == null)
			mInstance = new FacebookController();
		return mInstance;
	}

	@Override
	public IFacebookCtrlActions getEvents()
	{
		return this;
	}

	@Override
	public void onStartCtrl(IController controller, Context context)
	{
	}

	@Override
	public void onReadyCtrl()
	{
	}

	@Override
	public void onDestroyCtrl()
	{
		clearMemory();
	}

	@Override
	public synchronized void clearMemory()
	{
		mFriendStatuses.clear();
		mFriendPictures.clear();
		mCurrentUser = null;
	}

	@Override
	public boolean isLoggedIn()
	{
		// The field is read once, so a logout running at the same time cannot null it between the
		// two checks.
		Session session = mSession;
		return session != null && session.getAccessToken() != null;
	}

	@Override
	public boolean isFacebookAppInstalled(Context context)
	{
		try
		{
			// Flag 0 asks for no extra data; only whether NameNotFoundException is thrown matters.
			context.getPackageManager().getPackageInfo(FACEBOOK_APP_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	@Override
	public Session getSession()
	{
		return mSession;
	}

	@Override
	public void setSession(Session session)
	{
		// A session counts as logged in only if it has an access token; observers are told in
		// either case.
		mSession = session;
		fireOnLoginStateChanged();
	}

	@Override
	public Set<String> generateKeyHash()
	{
		Set<String> hashes = new HashSet<String>();
		Context context = Utils.getContext();
		try
		{
			// GET_SIGNATURES fills info.signatures. Each certificate gives one SHA-1 digest,
			// Base64-encoded without line breaks.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures != null)
			{
				for (Signature signature : info.signatures)
				{
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					hashes.add(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
				}
			}
		}
		catch (Exception e)
		{
			// On any failure, the hashes gathered so far are returned, possibly an empty set.
			Log.e(LOG_TAG, "generateKeyHash failed", e);
		}
		return hashes;
	}

	@Override
	public void doLogout()
	{
		// The session and caches are cleared before observers run, so isLoggedIn is already false
		// when they react.
		doLogoutWithoutFiringEvent();
		fireOnLoginStateChanged();
	}

	@Override
	public void doLogoutWithoutFiringEvent()
	{
		mSession = null;
		clearMemory();
	}

	/**
	 * Opening a session needs the social network's own login; without it the state stays logged
	 * out, which observers are told.
	 */
	@Override
	public void doLogin(Activity activity)
	{
		if (!isLoggedIn())
			Log.w(LOG_TAG, "doLogin: no social network login is available, staying logged out");
		fireOnLoginStateChanged();
	}

	@Override
	public void requestLastFriendStatus(final String id)
	{
		if (!isLoggedIn())
			return;
		Bundle params = new Bundle();
		// limit=1 asks for only the newest status, which then sits at index 0 of the "data" array.
		params.putString("limit", "1");
		new Request(mSession, id + "/statuses", params, HttpMethod.GET, new Request.Callback()
		{
			@Override
			public void onCompleted(Response response)
			{
				GraphObject graphObject = response.getGraphObject();
				try
				{
					// A missing graph object or an empty data array leaves the cache unchanged and
					// fires no event.
					JSONArray data = graphObject == null ? null : graphObject.getInnerJSONObject().optJSONArray("data");
					if (data != null && data.length() > 0)
					{
						JSONObject status = data.getJSONObject(0);
						synchronized (FacebookController.this)
						{
							// optString yields an empty string for a missing message or time.
							mFriendStatuses.put(id, new FacebookStatus(status.optString("message"), status.optString("updated_time")));
						}
						fireOnFriendStatusChanged();
					}
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "status of " + id + " not readable: " + response);
				}
			}
		}).executeAsync();
	}

	@Override
	public synchronized FacebookStatus getLastFriendStatus(String id)
	{
		return mFriendStatuses.get(id);
	}

	@Override
	public void requestFriendProfilePicture(final String id)
	{
		if (!isLoggedIn())
			return;
		// The token is read on the calling thread, so the worker never touches mSession, which a
		// logout may clear meanwhile.
		final String token = mSession.getAccessToken();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					InputStream in = new URL("https://graph.facebook.com/" + id + "/picture?type=normal&access_token=" + token).openStream();
					// decodeStream returns null for data it cannot decode as an image; then
					// nothing is cached or fired.
					Bitmap picture = BitmapFactory.decodeStream(in);
					in.close();
					if (picture != null)
					{
						synchronized (FacebookController.this)
						{
							mFriendPictures.put(id, picture);
						}
						// This runs on the download thread, which is why
						// fireOnFriendPictureChanged posts to the main thread.
						fireOnFriendPictureChanged();
					}
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "picture of " + id + " not loaded: " + e);
				}
			}
		}, "FacebookPicture").start();
	}

	@Override
	public synchronized Bitmap getFriendProfilePicture(String id)
	{
		return mFriendPictures.get(id);
	}

	@Override
	public void requestCurrentUser()
	{
		if (!isLoggedIn())
			return;
		new Request(mSession, "me", new Bundle(), HttpMethod.GET, new Request.Callback()
		{
			@Override
			public void onCompleted(Response response)
			{
				GraphObject graphObject = response.getGraphObject();
				// Only a GraphUser result is accepted; anything else is logged and the previous
				// user is kept.
				if (graphObject instanceof GraphUser)
				{
					final GraphUser me = (GraphUser) graphObject;
					// Stored before notifying, so observers can also read it through
					// getCurrentUser.
					mCurrentUser = me;
					notifyObserver(new INotificationAction<IFacebookCtrlObserver>()
					{
						@Override
						public void execute(IFacebookCtrlObserver observer)
						{
							observer.onFacebookCurrentUserChanged(me);
						}
					});
				}
				else
					Log.e(LOG_TAG, "current user not readable: " + response);
			}
		}).executeAsync();
	}

	@Override
	public GraphUser getCurrentUser()
	{
		return mCurrentUser;
	}

	/**
	 * Publishing goes through the social network's own dialog; without it nothing is published,
	 * which observers are told.
	 */
	@Override
	public void createPublishDialog(Activity activity)
	{
		Log.w(LOG_TAG, "createPublishDialog: no publish dialog is available");
		notifyObserver(new INotificationAction<IFacebookCtrlObserver>()
		{
			@Override
			public void execute(IFacebookCtrlObserver observer)
			{
				observer.onFacebookPublishCompleted(FacebookPublishState.Failed);
			}
		});
	}

	private void fireOnLoginStateChanged()
	{
		notifyObserver(new INotificationAction<IFacebookCtrlObserver>()
		{
			@Override
			public void execute(IFacebookCtrlObserver observer)
			{
				observer.onFacebookLoginStateChanged();
			}
		});
	}

	private void fireOnFriendStatusChanged()
	{
		notifyObserver(new INotificationAction<IFacebookCtrlObserver>()
		{
			@Override
			public void execute(IFacebookCtrlObserver observer)
			{
				observer.onFacebookFriendStatusChanged();
			}
		});
	}

	private void fireOnFriendPictureChanged()
	{
		// Posted to the main thread because its only caller runs on the picture download thread.
		Threading.executeOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				notifyObserver(new INotificationAction<IFacebookCtrlObserver>()
				{
					@Override
					public void execute(IFacebookCtrlObserver observer)
					{
						observer.onFacebookFriendPictureChanged();
					}
				});
			}
		});
	}
}
