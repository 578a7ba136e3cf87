/*
 * Keeps the signed-in user's friend list in memory and caches each friend's profile picture in a
 * local SQLite store. The class listens to the shared FacebookController. On login it requests
 * "me/friends" from the Graph API, fills a name-sorted map, notifies observers, and then starts a
 * background thread that downloads every friend's picture into FacebookDataBase. On logout it
 * empties the map and removes the stored user. Observers hear about the list twice: once after the
 * names are parsed, and again on the main thread once the pictures are done. Every database call
 * is followed by close(), because each FacebookDataBase method reopens the database itself.
 */
package com.lanvino.common.controller.contact.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.facebook.data.FacebookDataBase;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookContactController
        extends RCtrlBase<IFacebookContactCtrlObserver, IFacebookContactCtrlEvents>
        implements IFacebookContactCtrlEvents, IFacebookCtrlObserver {

    private static final String LOG_TAG = "FacebookContactController";

    private IController mController;
    private IFacebookCtrlActions mFacebookController;
    /**
     * Keys are "firstName lastName", so iteration is alphabetical by full name. Two friends with
     * the same full name share one key, and the later one replaces the earlier.
     */
    private Map<String, FacebookContactDataObject> mFacebookContacts;
    private FacebookDataBase mFacebookDB;
    private Context mContext;
    /**
     * Set to false when a picture download starts and set to true only on the main thread after
     * the download loop ends.
     */
    private boolean mLoadAvatarsDone = false;

    /**
     * Registers with the FacebookController singleton so login changes arrive here;
     * onRCShuttingDown detaches it again.
     */
    public FacebookContactController(IController aController) {
        mContext = aController.getContext();
        mController = aController;
        mFacebookController = FacebookController.getInstance().getEvents();
        mFacebookContacts = new TreeMap<String, FacebookContactDataObject>();

        FacebookController.getInstance().getObservable().attachObserver(this);

        mFacebookDB = new FacebookDataBase(mContext);
    }

    @Override
    public void onStartCtrl(IController controller, Context context) {
    }

    @Override
    public void onReadyCtrl() {
    }

    @Override
    public void onDestroyCtrl() {
    }

    @Override
    public IFacebookContactCtrlEvents getEvents() {
        return this;
    }

    @Override
    public Map<String, FacebookContactDataObject> getAllFbFriends() {
        return mFacebookContacts;
    }

    /**
     * Case-insensitive prefix match on first or last name, using the default locale, into a new
     * sorted map. For example, "an" matches "Anna Smith" and "Tom Andrews" but not "Jan Li". An
     * empty filter matches every friend, and a null filter throws a NullPointerException.
     */
    @Override
    public Map<String, FacebookContactDataObject> getFilteredFbFriends(String filter) {
        Map<String, FacebookContactDataObject> lMap = new TreeMap<String, FacebookContactDataObject>();
        Iterator<Map.Entry<String, FacebookContactDataObject>> lIterator = mFacebookContacts
                .entrySet().iterator();
        while (lIterator.hasNext()) {
            Map.Entry<String, FacebookContactDataObject> lFriend = lIterator.next();
            if ((lFriend.getValue().getFirstName()
                    .toLowerCase(java.util.Locale.getDefault()).startsWith(filter.toLowerCase(java.util.Locale.getDefault()))
                    || (lFriend.getValue().getLastName()
                    .toLowerCase(java.util.Locale.getDefault()).startsWith(filter.toLowerCase(java.util.Locale.getDefault()))))) {
                lMap.put(lFriend.getKey(), lFriend.getValue());
            }
        }

        return lMap;
    }

    public FacebookContactDataObject getFullData(int uid) {
        return null;
    }

    private void loadFacebookFriends(Session aSession) {
        String graphPath = "me/friends";

        Bundle params = new Bundle();
        params.putString("fields", "first_name,last_name,id,link");

        // The request runs asynchronously, so the map is filled only when the callback below
        // fires.
        Request req = new Request(mFacebookController.getSession(), graphPath, params, HttpMethod.GET,
                new Request.Callback() {

                    @Override
                    public void onCompleted(Response response) {
                        Log.d(LOG_TAG, "get all friends fql resposne : " + response.toString());
                        try {
                            // Any failure here, such as a missing graph object or a missing field,
                            // goes to the catch below. Friends already put stay in the map, but no
                            // notification is sent.
                            JSONArray fullInfo = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

                            for (int i = 0; i < fullInfo.length(); i++) {
                                JSONObject data = (JSONObject) fullInfo.get(i);
                                String id = (String) data.get("id");
                                String firstName = (String) data.get("first_name");
                                String lastName = (String) data.get("last_name");
                                String link = (String) data.get("link");

                                FacebookContactDataObject lFacebookFriend =
                                        new FacebookContactDataObject(id, firstName, lastName, link);
                                mFacebookContacts.put(firstName + " " + lastName, lFacebookFriend);
                            }
                            // Observers get the names first; the pictures follow later through
                            // refreshAllFriendsAvatars.
                            fireOnFacebookFriendListChanged();
                            refreshAllFriendsAvatars();
                        } catch (Exception e) {
                            Log.d("LOG_TAG", "error parsing response : " + response.toString());
                        }
                    }
                });
        req.executeAsync();
    }

    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r) {
        FacebookController.getInstance().getObservable().detachObserver(this);
    }

    @Override
    public void onFacebookLoginStateChanged() {
        // Runs for both login and logout transitions, as reported by the shared controller.
        if(mFacebookController.isLoggedIn()){
            loadFacebookFriends(mFacebookController.getSession());
            Log.d(LOG_TAG, "FacebookDataBase init 1");
            // Records a UserInfo row, so wasFacebookUsed returns true later, even after a restart.
            // setUser deletes any earlier row first.
            mFacebookDB.setUser("uid");
            mFacebookDB.close();
        }
        else{
            // Clears the names and the UserInfo row, so wasFacebookUsed returns false. Stored
            // photos are not touched here.
            mFacebookContacts.clear();
            Log.d(LOG_TAG, "FacebookDataBase init 2");
            mFacebookDB.removeUser();
            mFacebookDB.close();
            fireOnFacebookFriendListChanged();
        }
    }

    private void fireOnFacebookFriendListChanged(){
        notifyObserver(new INotificationAction<IFacebookContactCtrlObserver>() {
            @Override
            public void execute(IFacebookContactCtrlObserver aObserver) {
                aObserver.onFacebookFriendListChanged();
            }
        });
    }

    @Override
    public void onFacebookFriendStatusesDelivered() {
    }

    @Override
    public void onFacebookFriendStatusChanged() {
    }

    @Override
    public void onFacebookFriendPictureChanged() {
    }

    /**
     * Returns null when no picture is stored for the uid or the database cannot be opened.
     */
    @Override
    public Bitmap getFacebookAvatarByUid(String uid) {
        Log.d(LOG_TAG, "FacebookDataBase init 3");
        Bitmap avatar = mFacebookDB.getPicture(uid);
        mFacebookDB.close();
        return avatar;
    }

    @Override
    public boolean wasFacebookUsed() {
        Log.d(LOG_TAG, "FacebookDataBase init 4");
        boolean wasUsed = mFacebookDB.wasFacebookUsed();
        mFacebookDB.close();
        return wasUsed;
    }

    @Override
    public void onFacebookCurrentUserChanged(GraphUser me) {
    }

    /**
     * All stored photos are deleted first. Until the thread stores a friend's picture again,
     * getFacebookAvatarByUid returns null for that friend.
     */
    private void refreshAllFriendsAvatars(){
        Log.d(LOG_TAG, "FacebookDataBase init 5");
        mFacebookDB.deleteAllPhotoData();
        mFacebookDB.close();
        mLoadAvatarsDone = false;
        // The ids are copied on the calling thread so the background thread never iterates
        // mFacebookContacts.
        final List<String> lThreadList = new ArrayList<String>();
        for(FacebookContactDataObject lFriend : mFacebookContacts.values()){
            lThreadList.add(lFriend.getId());
        }
        // Downloads every friend's picture in the background, then notifies observers on the main thread
        Thread lDownloadFacebookPictures = new Thread(new Runnable() {
            @Override
            public void run() {
                for(String id : lThreadList){
                    // Stops early if the user logs out mid-download. In that case the final
                    // notification is skipped and mLoadAvatarsDone stays false.
                    if(!mFacebookController.isLoggedIn()){
                        return;
                    }
                    try {
                        // Requests the small profile picture for this id, passing the current
                        // session's access token as a query parameter.
                        URL url = new URL("https://graph.facebook.com/" + id + "/picture?type=small&token=" + mFacebookController.getSession().getAccessToken());
                        InputStream in = url.openConnection().getInputStream();
                        Bitmap bitmap;
                        try {
                            // decodeStream returns null for undecodable data. compress then
                            // throws, the catch below skips this friend, and the loop continues.
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Re-encodes as PNG, which is lossless, so the quality value 100 has no
                        // effect. The resulting bytes are stored as the photo blob.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        byte[] byteArray = out.toByteArray();
                        Log.d(LOG_TAG, "FacebookDataBase init 6");
                        // The Photos table was emptied before the loop, so each id is inserted
                        // once. A repeated id would make the insert fail with -1 because uid is
                        // the primary key.
                        mFacebookDB.insertPicture(id, url.toString(), byteArray);
                        mFacebookDB.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The flag and the notification are posted to the main thread, so observers run
                // there and read mLoadAvatarsDone as true.
                Threading.executeOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "fireOnFacebookFriendListChanged");
                        mLoadAvatarsDone = true;
                        fireOnFacebookFriendListChanged();
                    }
                });
            }
        });
        lDownloadFacebookPictures.start();
    }
    @Override
    public boolean LoadingAvatarsFinished() {
        return mLoadAvatarsDone;
    }
    @Override
    public void onFacebookPublishCompleted(FacebookController.FacebookPublishState aSuccess) {
    }
}
