package com.lanvino.common.controller.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.Set;

/**
 * The social network account of the user: login state and session, and what is fetched for
 * friends (identified by their user id): last status and profile picture.
 */
public interface IFacebookCtrlActions
{
	void clearMemory();

	boolean isLoggedIn();

	boolean isFacebookAppInstalled(Context context);

	Session getSession();

	void setSession(Session session);

	/**
	 * @return the Base64 SHA-1 hashes of the application's signing certificates
	 */
	Set<String> generateKeyHash();

	void doLogout();

	void doLogoutWithoutFiringEvent();

	void doLogin(Activity activity);

	void requestLastFriendStatus(String id);

	FacebookStatus getLastFriendStatus(String id);

	void requestFriendProfilePicture(String id);

	Bitmap getFriendProfilePicture(String id);

	void requestCurrentUser();

	GraphUser getCurrentUser();

	void createPublishDialog(Activity activity);
}
