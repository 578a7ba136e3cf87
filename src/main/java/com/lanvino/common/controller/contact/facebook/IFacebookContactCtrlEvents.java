package com.lanvino.common.controller.contact.facebook;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * The friends of the user's social network account, keyed by "first last".
 */
public interface IFacebookContactCtrlEvents
{
    Map<String, FacebookContactDataObject> getAllFbFriends();

    /**
     * @return the friends whose first or last name starts with filter, ignoring case
     */
    Map<String, FacebookContactDataObject> getFilteredFbFriends(String filter);

    Bitmap getFacebookAvatarByUid(String uid);

    boolean wasFacebookUsed();

    boolean LoadingAvatarsFinished();
}
