/*
 * Drives a contacts screen whose list can show one of several contact sources, chosen through
 * setCurrentFilterType. Choosing a source sets the indexed data provider, attaches this presenter
 * as observer to that source's controller while detaching it from the other sources, and fires
 * FILTER_TYPE_CHANGED. Device contacts arrive through the support LoaderManager: requestCursor
 * restarts loader 1 and then loader 2, and onLoadFinished or onLoaderReset store or clear mCursor
 * and mCursorIndexes before firing a matching event. Controller callbacks become Events through
 * firePresenterEvent, and contact thumbnails are decoded by an ImageLoader that reads photo URIs
 * through the content resolver. Observers attached in the constructor and in setupSubscriptions
 * are detached in onDestroy.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.widget.Filter;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.provider.ContactListItem;
import com.lanvino.common.controller.contact.local.provider.ContactsQuery;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.anyncbitmap.ImageLoader;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * Serves as callback for two cursor loaders, ids 1 and 2, and as observer for accounts, buddy,
 * contact, directory and presence controllers; several callbacks are left empty, so those
 * notifications change nothing here.
 */
public class UnifiedContactsScreenPresenter extends AbstractPresenter implements
        LoaderManager.LoaderCallbacks<Cursor>,
        IAccountsCtrlObserver,
        IBuddyCtrlObserver,
        IBWContactCtrlObserver,
        IGenbandContactCtrlObserver,
        ILdapContactCtrlObserver,
        IContactsCtrlObserver,
        IPresenceCtrlObserver {

    private final static String TAG = UnifiedContactsScreenPresenter.class.getSimpleName();
    /**
     * Starts as UNKNOWN, for which setupSubscriptions attaches nothing, so no source controller
     * reports here until a real filter type is set.
     */
    private EContactsFilterType mCurrentFilterType = EContactsFilterType.UNKNOWN;
    /**
     * Null means no filter: onCreateLoader then queries CONTENT_URI, otherwise FILTER_URI with the
     * encoded query appended. It is cleared whenever the filter type changes.
     */
    private String mSearchQuery;
    /**
     * Set from outside through setLdapLoading and cleared by onDirectoryContactListUpdated when
     * Genband is off.
     */
    private boolean ldapLoading;
    private final Context mContext;
    private LoaderManager mLoaderManager;
    private AppCompatActivity mAppCompatActivity;
    /**
     * Read once in the constructor; it decides whether the accounts and Genband observers are
     * detached in onDestroy and which event a directory update fires.
     */
    private boolean mIsGenband;
    private IFilterableSimpleDataProvider<? extends IndexedItem> mIndexedItemsDataProvider;
    private ImageLoader mImageLoader;
    /**
     * Result of loader 2, read by ContactsDataProvider; null before the first load and after a
     * reset.
     */
    private Cursor mCursorIndexes;
    /**
     * Result of loader 1, handed to the view through getCursor.
     */
    private Cursor mCursor;

    /**
     * getType returns the constant itself, so each event acts as its own type.
     */
    public enum Events implements IPresenterEventTypeEnum {
        FILTER_TYPE_CHANGED,
        CURSOR_LOADED,
        CURSOR_INDEXES_LOADED,
        CURSOR_RESET,
        CURSOR_INDEX_RESET,
        BUDDY_LIST_UPDATED,
        BUDDY_FILTER_UPDATED,
        CONTACT_DELETED,
        FRIENDS_LIST_PRESENCE_CHANGED,
        FRIENDS_LIST_UPDATED,
        DIRECTORY_LIST_UPDATED,
        LDAP_LIST_UPDATED,
        BUDDY_REQUESTS_CHANGE,
        ACC_STATUS_CHANGED,
        NEW_SIP_BUDDY_PRESENCE,
        BROADWORKS_LIST_UPDATED;
        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    public UnifiedContactsScreenPresenter(AppCompatActivity activity) {
        mAppCompatActivity = activity;
        mContext = UiManager.get().getContext();
        mLoaderManager = mAppCompatActivity.getSupportLoaderManager();
        // Pixel size of a list item; thumbnails are sampled to a square of this size.
        int mImageSize = mAppCompatActivity.getResources().getDimensionPixelSize(R.dimen.list_item_size);

        // processBitmap receives each item's data object, turns it into a string and treats it as
        // the photo URI.
        mImageLoader = new ImageLoader(mAppCompatActivity, mImageSize) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactThumbnail(String.valueOf(data), getImageSize());
            }
        };
        mImageLoader.setImageFadeIn(true);
        mImageLoader.setLoadingImage(R.drawable.default_avatar);

        // Only in Genband mode is the accounts observer attached, which matches the conditional
        // detach in onDestroy.
        mIsGenband = Controllers.get().settings.genbandEnabled();
        if(mIsGenband){
            Observables.get().accounts.attachObserver(this);
        }

    }
    @Override
    public Events[] getAvailableEvents() {
        return Events.values();
    }

    public enum EContactsFilterType {
        CONTACTS,
        BUDDIES,
        FRIENDS,
        DIRECTORY,
        LDAP,
        BROADWORKS,
        UNKNOWN;
    }

    /**
     * Loader 1 is destroyed if still running whenever the current tab is anything but CONTACTS;
     * loader 2 is not touched here.
     */
    private void cancelWorkingOperations() {
        if(getCurrentFilterType() != EContactsFilterType.CONTACTS){
            cancelLoadingCursor();
        }
    }


    /**
     * Use this method to load thumbnails asynchronously.
     */
    private Bitmap loadContactThumbnail(String uri, int imageSize) {
        Bitmap bitmap = null;
        AssetFileDescriptor afd = null;
        FileDescriptor fileDescriptor;
        InputStream istream = null;

        try {
            final Uri thumbUri = Uri.parse(uri);

            if (Controllers.get().contacts.isBuggyOs()) {
                fileDescriptor = null;
                istream = mAppCompatActivity.getContentResolver().openInputStream(thumbUri);
            } else {
                // openAssetFileDescriptor may return null, and the null check below then leaves
                // the bitmap null.
                afd = mAppCompatActivity.getContentResolver().openAssetFileDescriptor(thumbUri, "r");
                fileDescriptor = afd != null ? afd.getFileDescriptor() : null;
            }
            // isBuggyOs is checked again so the stream is decoded only on the stream path and only
            // if it opened; every other case falls to the descriptor.
            if (Controllers.get().contacts.isBuggyOs() && istream != null) {
                bitmap = BitmapFactory.decodeStream(istream);
            } else if (fileDescriptor != null) {
                bitmap = ImageLoader.decodeSampledBitmapFromDescriptor(
                        fileDescriptor, imageSize, imageSize);
            }
        } catch (FileNotFoundException e) {
            // If contact photo thumbnail not found, show a default
            // placeholder
            if (ClientConfig.get().isDebugMode()) {
                // Only FileNotFoundException is caught; the miss is logged in debug mode and the
                // method returns null.
                Log.d(TAG, "Contact photo thumbnail not found for contact " + uri + ": " + e.toString());
            }
        } finally {
            // The asset descriptor and the stream are closed on every exit path, and a failure to
            // close them is ignored.
            Utils.close(afd);
            Utils.close(istream);
        }

        return bitmap;
    }

    /**
     * Each case attaches the controller matching the current tab and detaches the rest, so
     * switching tabs moves the subscription. FRIENDS and DIRECTORY share the Genband contact
     * observer. Presence is attached for every tab except BROADWORKS, which detaches it. The
     * accounts observer is never touched here.
     */
    private void setupSubscriptions() {
        switch (getCurrentFilterType()) {
            case CONTACTS:
                Observables.get().contacts.attachObserver(this);
                Observables.get().presence.attachObserver(this);

                Observables.get().buddy.detachObserver(this);
                Observables.get().genbandContact.detachObserver(this);
                Observables.get().bwContact.detachObserver(this);
                Observables.get().ldapContact.detachObserver(this);
                break;
            case BUDDIES:
                Observables.get().buddy.attachObserver(this);
                Observables.get().presence.attachObserver(this);

                Observables.get().contacts.detachObserver(this);
                Observables.get().bwContact.detachObserver(this);
                Observables.get().genbandContact.detachObserver(this);
                Observables.get().ldapContact.detachObserver(this);
                break;
            case FRIENDS:
            case DIRECTORY:
                Observables.get().genbandContact.attachObserver(this);
                Observables.get().presence.attachObserver(this);

                Observables.get().buddy.detachObserver(this);
                Observables.get().contacts.detachObserver(this);
                Observables.get().bwContact.detachObserver(this);
                Observables.get().ldapContact.detachObserver(this);
                break;
            case LDAP:
                Observables.get().ldapContact.attachObserver(this);
                Observables.get().presence.attachObserver(this);

                Observables.get().buddy.detachObserver(this);
                Observables.get().contacts.detachObserver(this);
                Observables.get().bwContact.detachObserver(this);
                Observables.get().genbandContact.detachObserver(this);
                break;
            case BROADWORKS:
                Observables.get().bwContact.attachObserver(this);

                Observables.get().genbandContact.detachObserver(this);
                Observables.get().presence.detachObserver(this);
                Observables.get().buddy.detachObserver(this);
                Observables.get().contacts.detachObserver(this);
                Observables.get().ldapContact.detachObserver(this);
                break;
            // UNKNOWN leaves the existing subscriptions as they are.
            case UNKNOWN:

                break;
            default:
                Log.w(TAG, "Unknown filter. Not doing anything.");
        }
    }

    /**
     * Cancels background task that is loading the cursor
     */
    public void cancelLoadingCursor() {
        if (isLoadingCursor()) {
            // Does the same as cancelLoadingCursor for the index loader, id 2, whose reset clears
            // mCursorIndexes.
            mLoaderManager.destroyLoader(1);
        }
    }

    /**
     * Cancels background task that is loading the index cursor
     */
    public void cancelLoadingIndexCursor() {
        if (isLoadingindexCursor()) {
            mLoaderManager.destroyLoader(2);
        }
    }

    /**
     * Same READ_CONTACTS check that requestCursor and requestIndexCursor make before touching the
     * loaders.
     */
    public boolean checkPermission() {
        return PermissionHandler.checkPermission(mContext, Manifest.permission.READ_CONTACTS);
    }


    public IBuddyCtrlEvents.EBuddyFilterType getCurrentBuddyFilterType() {
        return Controllers.get().buddy.getBuddyFilterType();
    }

    public EContactsFilterType getCurrentFilterType() {
        return mCurrentFilterType;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public IFilterableSimpleDataProvider<? extends IndexedItem> getIndexerDataProvider() {
        return mIndexedItemsDataProvider;
    }

    public String getSearchQuery() {
        return mSearchQuery;
    }

    public boolean isBuddyRequestAvailable() {
        // True when the presence data provider holds at least one item.
        return this.mControllers.presence.getDataProvider().getItemsCount() > 0;
    }

    public boolean isDirectoryTabActive() {
        // LDAP and DIRECTORY both count as the directory tab; which one is used follows from how
        // the caller sets the filter.
        return getCurrentFilterType() == EContactsFilterType.LDAP || getCurrentFilterType() == EContactsFilterType.DIRECTORY;
    }

    public boolean isLdapLoading() {
        return this.ldapLoading;
    }

    public boolean isLoadingCursor() {
        // hasRunningLoaders covers every loader of this manager, so this is true when any loader
        // is running and loader 1 exists.
        return mLoaderManager.hasRunningLoaders() && mLoaderManager.<Cursor>getLoader(1) != null;
    }


    public boolean isLoadingindexCursor() {
        return mLoaderManager.hasRunningLoaders() && mLoaderManager.<Cursor>getLoader(2) != null;
    }

    public boolean isNewBuddyRequestsAvailable() {
        return this.mControllers.presence.getNewRequestsCount() > 0;
    }

    public void markRequestsSeen() {
        Controllers.get().presence.setAllBuddyRequestsSeen();
    }


    @Override
    public void onAccountStatusChanged(Account account) {
        // Only SIP accounts are forwarded, with the account as payload; status changes of other
        // account types are dropped.
        if (account.getType() == EAccountType.Sip){
            firePresenterEvent(Events.ACC_STATUS_CHANGED, account);
        }
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {

    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo accountChangeInfo) {

    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType eBuddyFilterType) {
        firePresenterEvent(Events.BUDDY_FILTER_UPDATED, eBuddyFilterType);
    }

    @Override
    public void onBuddyListUpdated() {
        firePresenterEvent(Events.BUDDY_LIST_UPDATED);
    }

    @Override
    public void onBuddyPresenceChanged(Presence presence) {

    }

    @Override
    public void onBuddyRequestNumberChanged(int i, int i1) {
        // Only the first count is passed on with the event; the second argument is ignored.
        firePresenterEvent(Events.BUDDY_REQUESTS_CHANGE, i);
    }

    public void onCommunityFind(List<Integer> list) {

    }

    @Override
    public void onContactDeleted() {
        firePresenterEvent(Events.CONTACT_DELETED);
    }

    @Override
    public void onContactListChanged() {
        // A change to device contacts reloads both cursors rather than firing an event;
        // CURSOR_LOADED and CURSOR_INDEXES_LOADED follow when the loads finish.
        requestCursor();
    }

    @Override
    public void onContactListUpdated() {
        // This callback is reported to the view as BROADWORKS_LIST_UPDATED.
        firePresenterEvent(Events.BROADWORKS_LIST_UPDATED);
    }

    public void onContactsWithPhoneCollected(int i) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> resultLoader;

        if (id == 1) {
            // Query URI
            Uri queryUri =
                    getSearchQuery() == null
                            ? ContactsQuery.CONTENT_URI
                            : Uri.withAppendedPath(
                            ContactsQuery.FILTER_URI, Uri.encode(getSearchQuery()));

            // The sort order is read anew each time a loader is created, so a changed order takes
            // effect on the next requestCursor.
            String sortOrder = Controllers.get().contacts.getSortOrderQuery();

            resultLoader = new CursorLoader(mAppCompatActivity, queryUri,
                    ContactsQuery.PROJECTION, ContactsQuery.SELECTION, null, sortOrder);

        } else if (id == 2) {
            // Query URI
            Uri queryUri =
                    getSearchQuery() == null
                            ? ContactsQuery.CONTENT_URI
                            : Uri.withAppendedPath(
                            ContactsQuery.FILTER_URI, Uri.encode(getSearchQuery()));

            String sortOrder = Controllers.get().contacts.getSortOrderQuery();

            resultLoader = new CursorLoader(mAppCompatActivity, queryUri,
                    ContactsQuery.PROJECTION, ContactsQuery.SELECTION, null, sortOrder);

        } else {
            resultLoader = null;
            Log.e(TAG, "onCreateLoader - incorrect ID provided ("+id+")");
        }
        return resultLoader;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Observables.get().buddy.detachObserver(this);
        Observables.get().contacts.detachObserver(this);
        Observables.get().presence.detachObserver(this);
        Observables.get().ldapContact.detachObserver(this);
        Observables.get().bwContact.detachObserver(this);
        if(mIsGenband){
            Observables.get().genbandContact.detachObserver(this);
            Observables.get().accounts.detachObserver(this);
        }
    }

    @Override
    public void onDirectoryContactListUpdated() {
        // In Genband mode the update belongs to the directory tab. Otherwise it is the LDAP
        // result, and ldapLoading is cleared before the event so a view reading isLdapLoading
        // while handling it sees false.
        if(mIsGenband){
            firePresenterEvent(Events.DIRECTORY_LIST_UPDATED);
        } else {
            this.ldapLoading = false;
            firePresenterEvent(Events.LDAP_LIST_UPDATED);
        }
    }

    @Override
    public void onDisplayMessage(String s, String s1) {

    }

    @Override
    public void onFriendsContactListPresenceChanged() {
        firePresenterEvent(Events.FRIENDS_LIST_PRESENCE_CHANGED);
    }

    @Override
    public void onFriendsContactListUpdated() {
        firePresenterEvent(Events.FRIENDS_LIST_UPDATED);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (loader.getId() == 1) {
            mCursor = data;
            firePresenterEvent(Events.CURSOR_LOADED);
        } else if (loader.getId() == 2) {
            mCursorIndexes = data;
            firePresenterEvent(Events.CURSOR_INDEXES_LOADED);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        if (loader.getId() == 1) {
            mCursor = null;
            firePresenterEvent(Events.CURSOR_RESET);
        } else if (loader.getId() == 2) {
            mCursorIndexes = null;
            firePresenterEvent(Events.CURSOR_INDEX_RESET);
        }
    }

    @Override
    public void onPhoneNumberListUpdated() {

    }

    @Override
    public void onPresenceUpdate(Presence presence) {

    }

    @Override
    public void onPrimaryAccountChanged(Account account) {

    }

    @Override
    public void onRemoteEndPresenceChanged(String s, String s1, Presence.EPresenceStatus epresenceStatus, String s2) {
        // All arguments are ignored; the view only learns that some remote presence changed.
        firePresenterEvent(Events.NEW_SIP_BUDDY_PRESENCE);
    }

    public void onSaveLdapContactData() {

    }

    @Override
    public void onSubscriptionRequest() {

    }

    public void onVpnConnectionFailed(int i, String s) {

    }

    public void prepareIndexes() {

    }

    public void removeIndexes() {

    }


    /**
     * Method detects whether the regular buddy/friend list adapter should be used
     *
     * @return True unless the BUDDIES or FRIENDS tab is in a mode other than ONLINE or ALL
     */
    public boolean useBuddyAdapter() {
        boolean result = false;

        if (getCurrentFilterType() == EContactsFilterType.BUDDIES) {
            //We should change list adapters
            if (getCurrentBuddyFilterType() == IBuddyCtrlEvents.EBuddyFilterType.ONLINE || getCurrentBuddyFilterType() == IBuddyCtrlEvents.EBuddyFilterType.ALL) {
                result = true;
            }
        } else if (getCurrentFilterType() == EContactsFilterType.FRIENDS) {
            if (Controllers.get().genbandContact.getFriendFilterType() == IGenbandContactCtrlEvents.EFriendFilterType.ONLINE ||
                    Controllers.get().genbandContact.getFriendFilterType() == IGenbandContactCtrlEvents.EFriendFilterType.ALL) {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Method detects is filter currently a BUDDIES tab and is request mode now selected
     *
     * @return True if should use buddy request adapter
     */
    public boolean useRequestsAdapter() {
        // Becomes false only on BUDDIES or FRIENDS when their filter is not REQUESTS; on every
        // other tab, CONTACTS included, it stays true, so on those tabs both this and
        // useBuddyAdapter are true.
        boolean result = true;
        if (getCurrentFilterType() == EContactsFilterType.BUDDIES) {
            //We should change list adapters
            if (getCurrentBuddyFilterType() != IBuddyCtrlEvents.EBuddyFilterType.REQUESTS) {
                result = false;
            }
        } else if (getCurrentFilterType() == EContactsFilterType.FRIENDS) {
            if (Controllers.get().genbandContact.getFriendFilterType() != IGenbandContactCtrlEvents.EFriendFilterType.REQUESTS) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Launch cursor request for ALL account contacts
     */
    public void requestCursor() {
        // Without the permission loader 1 is left as is, but requestIndexCursor is still called
        // and makes its own check.
        if (PermissionHandler.checkPermission(mContext, Manifest.permission.READ_CONTACTS)) {
            cancelLoadingCursor();
            // restartLoader drops any existing loader 1 and builds a new one through
            // onCreateLoader, which picks up the current search query.
            mLoaderManager.restartLoader(1, null, this);
        }
        requestIndexCursor();
    }

    /**
     * Index provider for the CONTACTS tab that reads mCursorIndexes on each call instead of
     * copying rows. getFilter returns null and clean does nothing.
     */
    class ContactsDataProvider implements IFilterableSimpleDataProvider<ContactListItem> {

        @Override
        public void clean() {

        }

        @Override
        public Filter getFilter() {
            return null;
        }

        @Override
        public ContactListItem getItemAt(int i) {
            try {
                // Copying the field to a local keeps this call on one cursor even if onLoaderReset
                // sets the field to null.
                final Cursor cursor = mCursorIndexes;
                ContactListItem item = null;
                //cursor obsoleted and will be closed in background
                if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(i)) {
                    // Column 2 of ContactsQuery.PROJECTION supplies the text of each index item.
                    final String indexee = cursor.getString(2);
                    item = new ContactListItem(indexee);
                }
                return item;
            } catch (Exception e) {
                Log.e(TAG, "getItemAt: " + i + " throws Exception " + e.getMessage());
                return null;
            }

        }

        @Override
        public int getItemsCount() {
            // Reports 0 before the index cursor loads and after it is reset.
            return mCursorIndexes != null ? mCursorIndexes.getCount() : 0;
        }
    }

    /**
     * Requests NEW cursor for indexing
     */
    public void requestIndexCursor() {
        if (PermissionHandler.checkPermission(mContext, Manifest.permission.READ_CONTACTS)) {
            // Like loader 1, loader 2 is rebuilt through onCreateLoader with the current search
            // query.
            cancelLoadingIndexCursor();
            mLoaderManager.restartLoader(2, null, this);
        }
    }

    /**
     * Runs in order: clear the query on a change, store the type, pick the provider, resubscribe,
     * cancel loader 1 if the tab is not CONTACTS, fire the event. Setting the same type again
     * keeps the query but repeats the other steps. UNKNOWN keeps the previous provider.
     */
    public void setCurrentFilterType(EContactsFilterType filterType) {
        if (filterType != mCurrentFilterType) {
            //make a reset of the search query
            setSearchQuery(null);
        }
        mCurrentFilterType = filterType;
        switch (filterType) {
            case CONTACTS:
                // A new provider is made on each switch, but it reads the shared mCursorIndexes,
                // so an index cursor loaded earlier is visible at once.
                mIndexedItemsDataProvider = new ContactsDataProvider();
                break;
            case BUDDIES:
                mIndexedItemsDataProvider = Controllers.get().buddy.getDataProvider();
                break;
            case LDAP:
                mIndexedItemsDataProvider = Controllers.get().ldapContact.getDataProvider();
                break;
            case FRIENDS:
                mIndexedItemsDataProvider = Controllers.get().genbandContact.getFriendsDataProvider();
                break;
            case DIRECTORY:
                mIndexedItemsDataProvider = Controllers.get().genbandContact.getDirectoryDataProvider();
                break;
            case BROADWORKS:
                mIndexedItemsDataProvider = Controllers.get().bwContact.getDataProvider();
                break;
        }
        // setupSubscriptions and cancelWorkingOperations read getCurrentFilterType, so they must
        // run after mCurrentFilterType is updated.
        setupSubscriptions();
        cancelWorkingOperations();

        firePresenterEvent(Events.FILTER_TYPE_CHANGED);
    }

    public void setLdapLoading(boolean ldapLoading) {
        this.ldapLoading = ldapLoading;
    }

    public void setSearchQuery(String searchQuery) {
        // Only stores the value; it takes effect when requestCursor or requestIndexCursor next
        // restarts a loader.
        mSearchQuery = searchQuery;
    }
}
