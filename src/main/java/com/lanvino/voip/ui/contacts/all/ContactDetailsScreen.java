/*
 * Abstract details screen for a single contact. On each start it fills the name, avatar, company,
 * presence, phone list, IM and e-mail actions and the add buttons from a contact taken from the
 * contacts controller. Taps, menu items and the back key then route to IM conversations, e-mail,
 * friend or native-contact editors, or back to the unified contacts list. The view type read in
 * onStart and the contact fetched there are shared state used by onKeyDown, onClick,
 * onPrepareOptionsMenu and onRemotePartyPresenceStatusChanged, so those handlers assume onStart
 * has already run. Subclasses supply only what happens when the contact is edited.
 */
package com.lanvino.voip.ui.contacts.all;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.discovery.ContactDiscoverySyncThread;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter;
import com.lanvino.voip.ui.contacts.wrappers.ContactPhoneAdapter;
import com.lanvino.voip.ui.contacts.wrappers.ContactScreenWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

abstract public class ContactDetailsScreen extends ContactBaseScreen implements View.OnClickListener,
        IPermissionCallback
{
    private static final String TAG = ContactDetailsScreen.class.getSimpleName();
    
    /**
     * Where the details screen was opened from; onStart reads it from the first object of the
     * screen instance id, and it decides the menu items, the presence display and the back-key
     * target.
     */
    public enum ContactViewScreenType
    {
        Regular,
        Genband,
        GenbandDirectory,
        GenbandFriend,
        Ldap,
        Buddy,
        Favourite
    }
    
    private ContactViewScreenType   mContactType                = ContactViewScreenType.Regular; // determine whether view contact page is in genband list, or in friends list
    private ContactFullInfo         mContact;

    private ContactScreenWrapper    mScreen;
    private ContactPhoneAdapter     mAdapter;

    /**
     * Fallback avatar used in onStart when the contact has no large photo; it stays null if the
     * resource lookup in the constructor fails.
     */
    private Bitmap                  mDefaultImageDrawable;

    /**
     * Result of the last showHideRcsFeatures check; mapColoringViews reads it to skip tinting the
     * IM button icon while the RCS chat icon is shown.
     */
    private boolean                 rcsChat                     = false;

    /**
     * Field initializers run after the superclass constructor returns, so these controller lookups
     * rely on the base screen already holding the main activity.
     */
    private ISettingsUiCtrlActions  mSettingsUiCtrl             = getMainActivity().getUIController()
                                                                        .getSettingsUICBase().getUICtrlEvents();
    private IAccountsUiCtrlActions  mAccountsUICtrl             = getMainActivity().getUIController()
                                                                        .getAccountsUICBase().getUICtrlEvents();

    private IImageUICtrlActions     mImageUICtrl                = getMainActivity().getUIController()
                                                                        .getImageUICBase().getUICtrlEvents();

    public ContactDetailsScreen( MainActivity aMainActivity )
    {
        super( aMainActivity );

        // The phone rows are placed into this container by the adapter, which gets this screen as
        // its callback owner.
        LinearLayout aPhonesLayout = (LinearLayout)getScreenLayout().findViewById( R.id.contacts_view_llPhoneContainer );
        mAdapter = new ContactPhoneAdapter( getMainActivity(), aPhonesLayout, this );
        mScreen = new ContactScreenWrapper( getScreenLayout() );

        // The four action buttons all report to this screen's onClick, which tells them apart by
        // view id.
        mScreen.getSendIMButton().setOnClickListener( this );
        mScreen.getSendEmailButton().setOnClickListener( this );
        mScreen.getAddAsFriendButton().setOnClickListener( this );
        mScreen.getAddToNativeButton().setOnClickListener( this );

        mScreen.getSendIMButton().setTypeface( null, Typeface.NORMAL );
        mScreen.getSendEmailButton().setTypeface( null, Typeface.NORMAL );
        // Each link in the chain is checked before the default avatar is pulled out as a bitmap.
        if( getMainActivity() != null && getMainActivity().getResources() != null && getMainActivity().getResources().getDrawable(R.drawable.default_avatar)!= null ) {
            mDefaultImageDrawable = ( (BitmapDrawable)getMainActivity().getResources()
                .getDrawable( R.drawable.default_avatar ) ).getBitmap();
        }
    }

    public ContactViewScreenType getContactViewScreenType()
    {
        return mContactType;
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.contact_details_screen;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // The back key is consumed here: instead of going back through history, the details
        // container is cleared and the unified contacts screen is shown in its place.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            getContactUICtrl().setGoToCallScreenOnBack( false );
            if( getContactUICtrl().isGoToCallScreenOnBack() )
                Log.e( TAG, "Unused IF branch, please remove!" );

            ScreenStateStorage.ScreenKey aScreenKey;
            // When genbandEnabled() is true, a screen opened as GenbandFriend or GenbandDirectory
            // goes back to the contacts list with the FRIENDS filter preselected; every other case
            // uses the unfiltered key.
            if( mSettingsUiCtrl.genbandEnabled() )
            {
                if( mContactType != ContactViewScreenType.GenbandFriend
                        && mContactType != ContactViewScreenType.GenbandDirectory )
                {
                    aScreenKey = new ScreenStateStorage.ScreenKey( EScreen.UnifiedContactsScreen.getScreenID() );
                }
                else
                {
                    aScreenKey = new ScreenStateStorage.ScreenKey( 
                        EScreen.UnifiedContactsScreen.getScreenID(),
                        UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS );
                }

                // The current details screen is removed before the contacts screen is shown in the
                // same container, so the two are not stacked.
                getMainActivity().getScreenManager().removeScreen( EScreenContainer.DetailsScreen, false );
                getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen,
                        aScreenKey, false );
            }
            else
            {
                aScreenKey = new ScreenStateStorage.ScreenKey( EScreen.UnifiedContactsScreen.getScreenID() );

                getMainActivity().getScreenManager().removeScreen( EScreenContainer.DetailsScreen, false );
                getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen,
                        aScreenKey, false );
            }

            // Returning true keeps the base class from handling the back key a second time.
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    public void onClick( View v )
    {
        // Set only by the add-as-friend branch when one of the contact's softphone numbers is
        // already a friend.
        boolean bFriendContactFound = false;

        if( v.getId() == R.id.contacts_view_ibSendIM )
        {
            // Account choice for IM: the contact's own account is used if it is registered and has
            // IsIMPresence set; otherwise the first active IM account for the contact's domain is
            // tried, and the result is checked again below.
            Account aAcc = mAccountsUICtrl.getAccount( mContact.getAccountId() );

            if( aAcc == null || !aAcc.isRegistered() || !aAcc.getBool( EAccSetting.IsIMPresence ) )
            {
                // fall back to the first active IM account for the contact's domain
                List<Account> aAccList = mAccountsUICtrl.getActiveImAccountsForDomain( mContact.getDomain() );
                if( aAccList.size() != 0 )
                {
                    aAcc = aAccList.get( 0 );
                }
            }

            if( aAcc != null && aAcc.isRegistered() && aAcc.getBool( EAccSetting.IsIMPresence ) )
            {
                // create session for current account and for
                // remoteAddress
                String sRemoteAddress = mContact.getExtensionWithDomain();
                String sNickName = mContact.getDisplayNameForUI();
                // An IM session needs the contact's extension with domain; without it a toast is
                // shown and no session is opened.
                if( !TextUtils.isEmpty( sRemoteAddress ) )
                {

                    // The session is opened from the chosen account's Nickname setting to the
                    // remote address, then tagged with the contact's display name and id before
                    // the conversation screen is shown.
                    ImSession aSession = getMainActivity().getUIController().getImUICBase().getUICtrlEvents()
                            .startImSession( aAcc.getStr( EAccSetting.Nickname ), sRemoteAddress, ImSession.ESessionType.eIM );
                    aSession.setNickname( sNickName );
                    aSession.setContactId( mContact.getId() );

                    onSendImClicked( aSession );
                }
                else
                {
                    CustomToast
                            .makeCustText( getMainActivity(), com.google.android.gms.R.string.tNoExtensionSelected, Toast.LENGTH_LONG )
                            .show();
                }
            }
            else
            {
                CustomToast.makeCustText( getMainActivity(), com.google.android.gms.R.string.tNoAccountActive, Toast.LENGTH_LONG )
                        .show();
            }
        }
        else if( v.getId() == R.id.contact_edit_menu_addAsFriend )
        {
            getContactUICtrl().setContactForScreens( mContact );

            getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen,
                    EScreen.eEditGBFriendScreen );
        }
        else if( v.getId() == R.id.contact_edit_menu_addToNative )
        {
            // Writing to the device contacts needs WRITE_CONTACTS; if it is missing, the request
            // uses code 111, and onRequestPermissionsResult continues with the same action once it
            // is granted.
            if( PermissionHandler.checkPermission( getMainActivity(), Manifest.permission.WRITE_CONTACTS ) )
            {
                // perform action because we have permissions
                addNewContactFromDirTab();
            }
            else
                PermissionHandler.requestPermission( getMainActivity(), Manifest.permission.WRITE_CONTACTS, 111,
                    getMainActivity().getString( com.google.android.gms.R.string.tPermissionContacts ), this );
        }
        else if( v.getId() == R.id.contacts_view_ibSendEmail )
        {
            // E-mail is blocked with a toast only when both hold: the build is a
            // isGoodDynamicsBuild build and the MDM data-leakage policy is enforced.
            if( Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced() ) {
                CustomToast.makeCustText( getMainActivity(), com.google.android.gms.R.string.tMdmDisabledFeature, Toast.LENGTH_SHORT ).show();
            }
            else {
                sendEmail( mContact.getEmail() );
            }
        }
        else if( v.getId() == R.id.contacts_view_ibAddAsFriend )
        {
            // The contact counts as an existing friend if any one of its softphone numbers is
            // already a friend for the contact's account; the loop stops at the first match.
            if( mContact.getSoftphones() != null && !mContact.getSoftphones().isEmpty() )
            {
                IGenbandContactUICtrlEvents aEventsIntf = getMainActivity().getUIController().getGenbandContactUICBase()
                        .getUICtrlEvents();

                for( PhoneNumber aNmbr : mContact.getSoftphones() )
                {
                    if( aEventsIntf.isFriendContact( aNmbr.getNumber(), mContact.getAccountId() ) )
                    {
                        bFriendContactFound = true;
                        break;
                    }
                }
            }

            if( bFriendContactFound )
            {
                CustomToast.makeCustText( getMainActivity(),
                        LocalString.getStr( com.google.android.gms.R.string.tContactAlreadyExists ), Toast.LENGTH_LONG ).show();
            }
            else
            {
                // With the user's own presence offline, no friend can be added, so a toast is
                // shown instead of the friend editor.
                if( Controllers.get().presence.getPresence().isStatusOffline() )
                {
                    String c = LocalString.getStr( com.google.android.gms.R.string.tCantAddFriendWhileOfflineMsg );

                    CustomToast.makeCustText( getMainActivity(), c, Toast.LENGTH_LONG ).show();
                }
                else
                {
                    // The editor screen reads the contact from the contact UI controller, so it is
                    // stored there before the screen is shown.
                    getContactUICtrl().setContactForScreens( mContact );

                    getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen,
                            EScreen.eEditGBFriendScreen );
                }
            }
        }
        else if( v.getId() == R.id.contacts_view_ibAddToNative )
        {
            boolean bNativeContactFound = false;

            // The contact counts as already in the device contacts if any of its softphone numbers
            // is found there; a contact with no softphones always goes on to the editor.
            if( mContact.getSoftphones() != null && !mContact.getSoftphones().isEmpty() )
            {
                IContactsUICtrlEvents aEventsIntf = getContactUICtrl();

                for( PhoneNumber aNmbr : mContact.getSoftphones() )
                {
                    if( aEventsIntf.isNumberExistingInContacts( aNmbr.getNumber() ) )
                    {
                        bNativeContactFound = true;
                        break;
                    }
                }
            }

            if( !bNativeContactFound )
            {
                getContactUICtrl().setContactForScreens( mContact );

                // The contact editor opens with the GENBAND edit type carried in its screen key.
                getMainActivity()
                        .getScreenManager()
                        .showScreen( EScreenContainer.DetailsScreen,
                                new ScreenStateStorage.ScreenKey( EScreen.ContactEditScreen.getScreenID(),
                                        ContactEditScreen.ContactEditScreenType.GENBAND ) );
            }
            else
            {
                CustomToast.makeCustText( getMainActivity(),
                        LocalString.getStr( com.google.android.gms.R.string.tContactAlreadyExists ), Toast.LENGTH_LONG ).show();
            }
        }

    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        mToolbarLeft.setTitle( com.google.android.gms.R.string.tContactDetails );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The phone adapter is taken off the status bar observable when the screen is destroyed,
        // so it no longer gets status updates.
        getMainActivity().getUIController().getStatusBarUICBase().getObservable().detachObserver( mAdapter );
    }

    /**
     * Hands the current contact to the contact UI controller and opens the contact editor in the
     * details container; used both directly and after the contacts permission is granted.
     */
    private void addNewContactFromDirTab()
    {
        getContactUICtrl().setContactForScreens( mContact );
        getMainActivity()
                .getScreenManager()
                .showScreen( EScreenContainer.DetailsScreen, EScreen.ContactEditScreen,
                        false );
        
    }

    /**
     * Subclasses decide what editing means; the edit menu item calls this with the contact loaded
     * in onStart, and for Ldap contacts the same item carries the add-to-native label.
     */
    public abstract void onEditContactClicked( ContactFullInfo aContact );

    @Override
    protected boolean onOptionsItemSelected( MenuItem item )
    {

        boolean aResult = true;
        switch( item.getItemId() )
        {
        case R.id.miContactDetailsEdit:
            onEditContactClicked( mContact );
            break;

        case R.id.miContactDetailsFav:
            // Toggles the favourite flag, saves it, and invalidates the options menu so
            // onPrepareOptionsMenu rebuilds the star with the new state; for example a
            // non-favourite becomes favourite and the selected icon is shown.
            mContact.setFavourite( !mContact.getFavourite() );
            getContactUICtrl().saveFavorite( mContact );
            getMainActivity().supportInvalidateOptionsMenu();
            mToolbarLeft.invalidate();
            break;

        default:
            aResult = super.onOptionsItemSelected( item );
        }
        return aResult;
    }

    @Override
    protected boolean onPrepareOptionsMenu( Menu menu )
    {
        super.onPrepareOptionsMenu( menu );

        Drawable favState;

        // The star icon follows the contact's current favourite flag and is tinted for the
        // toolbar.
        if( mContact.getFavourite() )
        {
            favState = recolorForToolbar( R.drawable.btn_favourite_selected );

        }
        else
        {
            favState = recolorForToolbar( R.drawable.btn_favourite );
        }

        // The favourite action is added only when the FeatureFavourites setting is on.
        if( mSettingsUiCtrl.getBool( ESetting.FeatureFavourites ) )
        {
            menu.add( 0, R.id.miContactDetailsFav, 0, com.google.android.gms.R.string.tContactDetailsFav ).setIcon( favState )
                    .setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
        }

        // Ldap and GenbandDirectory contacts get no edit entry; Ldap instead gets an entry with
        // the same item id but the add-to-native label, so both reach onEditContactClicked.
        if( mContactType != ContactViewScreenType.Ldap && mContactType != ContactViewScreenType.GenbandDirectory )
        {
            menu.add( 0, R.id.miContactDetailsEdit, 0, com.google.android.gms.R.string.tContactDetailsEdit )
                    .setIcon( recolorForToolbar( R.drawable.btn_update__contact_details ) )
                    .setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
        }
        if( mContactType == ContactViewScreenType.Ldap )
        {
            menu.add( 0, R.id.miContactDetailsEdit, 0, com.google.android.gms.R.string.tAddToNative )
                    .setIcon( recolorForToolbar( R.drawable.btn_update__contact_details ) )
                    .setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
        }

        return true;
    }

    @Override
    protected void onRefresh()
    {
        super.onRefresh();
    }

    /**
     * Presence updates are applied only when the address matches the shown contact's extension
     * with domain; updates for other buddies, or arriving before a contact is loaded, are ignored.
     */
    public void onRemotePartyPresenceStatusChanged( String strAccountId, String strRemotePartyBuddyAddress,
            Presence.EPresenceStatus eStatus, String strStatusNote )
    {
        if( mContact != null
                && TextUtils.equals( strRemotePartyBuddyAddress, mContact.getExtensionWithDomain() ) )
        {
            // The toolbar subtitle prefers the status note and falls back to the status text; if
            // both are empty it is cleared.
            String subtitle = strStatusNote;
            if( TextUtils.isEmpty( subtitle ) )
            {
                subtitle = eStatus.getString();
            }
            mScreen.getPresenceImage().setImageResource( eStatus.getIconResourceId() );
            if( !TextUtils.isEmpty( subtitle ) )
            {
                mToolbarLeft.setSubtitle( subtitle );
            }
            else
            {
                mToolbarLeft.setSubtitle( "" );
            }
        }
    }

    @Override
    protected void onRestoreScreenState( ScreenStateStorage.ScreenState aState )
    {

    }

    @Override
    protected void onSaveScreenState( ScreenStateStorage.ScreenState aState )
    {

    }

    /**
     * Stores the session as the last IM session in the IM UI controller, then shows the
     * conversation screen in the details container.
     */
    public void onSendImClicked( ImSession aSession )
    {
        Log.d( TAG, "onSendImClicked(" + aSession.getAccountId() + ", " + aSession.getRemoteAddress() + ")" );

        getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession( aSession );

        getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen,
                EScreen.ImConversationScreen );

    }

    /**
     * Same steps as onSendImClicked: the session becomes the last IM session and the conversation
     * screen is shown.
     */
    public void onSendSmsClicked( ImSession aSession )
    {
        Log.d( TAG, "onSendSmsClicked(" + aSession.getAccountId() + ", " + aSession.getRemoteAddress() + ")" );

        getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession( aSession );

        getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen,
                EScreen.ImConversationScreen );

    }

    @Override
    protected void onStart()
    {
        // The view type comes from the first object of the screen key's instance id if it is a
        // ContactViewScreenType; otherwise the previous value stays, starting at Regular.
        ArrayList<Object> aObjectsList = getScreenKey().getScreenInstanceId();
        if( aObjectsList != null && !aObjectsList.isEmpty() && aObjectsList.get( 0 ) instanceof ContactViewScreenType )
            mContactType = (ContactViewScreenType)aObjectsList.get( 0 );

        // The contact comes first from the contacts controller's about-to-view slot and then from
        // the contact UI controller; if both are null, the method returns before filling any view
        // and before super.onStart.
        mContact = Controllers.get().contacts.getAboutToViewContact();
        if( mContact == null )
        {
            Log.e( TAG, "mContact from contact UI controller is NULL" );

            mContact = getContactUICtrl().getContactForScreens();

            if( mContact == null )
            {
                Log.e( TAG, "mContact from contact controller is NULL" );
                return;
            }
        }
        // The about-to-view slot is cleared once it is read, so a later start of this screen falls
        // back to the contact UI controller.
        Controllers.get().contacts.setAboutToViewContact( null );

        mScreen.getContactNameInfo().setText( mContact.getDisplayNameForUI() );

        boolean aUseImPresence = mSettingsUiCtrl.getBool( ESetting.ImPresence );
        final boolean aUseGenband = mSettingsUiCtrl.genbandEnabled();
        Presence aPresence = null;

        // A contact without a large photo shows the default avatar bitmap.
        Bitmap contactImage = mContact.getLargePhoto();
        if( contactImage == null ) contactImage = mDefaultImageDrawable;

        mScreen.getContactImage().setImageBitmap( contactImage );
        
        String sCompany = mContact.getCompany();

        // the avatar is cropped to a circle as well
        Drawable drawable = mScreen.getContactImage().getDrawable();
        // The image is read back from the view and cropped to a circle; if cropping returns null
        // the uncropped image stays.
        if( drawable instanceof BitmapDrawable )
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if( bitmap != null )
            {
                Bitmap croppedBitmap = mImageUICtrl.cropToCircle( bitmap );
                if(croppedBitmap!=null)
                    mScreen.getContactImage().setImageBitmap( croppedBitmap );
            }
        }


        if( !TextUtils.isEmpty( sCompany ) )
        {

            mScreen.getCompany().setText( sCompany );
            mScreen.getCompany().setVisibility( View.VISIBLE );
        }
        else
        {
            mScreen.getCompany().setVisibility( View.GONE );
        }

        // Presence is looked up only when the contact has an extension with domain: with genband
        // on, the contact's own presence is used first and then its buddy's; otherwise only a
        // SipBuddy's presence counts.
        String remoteParty = mContact.getExtensionWithDomain();
        if( !TextUtils.isEmpty( remoteParty ) )
        {
            if( aUseGenband )
            {
                aPresence = mContact.getPresence();
                if( aPresence == null )
                {
                    Buddy aBuddy = getBuddyUICtrl().getBuddy( remoteParty, null );
                    if( aBuddy != null )
                    {
                        aPresence = aBuddy.getPresence();
                    }
                }
            }
            else
            {
                Buddy aBuddy = getBuddyUICtrl().getBuddy( remoteParty, null );
                if( aBuddy instanceof SipBuddy )
                {
                    aPresence = aBuddy.getPresence();
                }
            }
        }

        // The presence icon and note are shown only when presence was found, the ImPresence
        // setting is on and the screen is not a GenbandDirectory view.
        if( aPresence != null && aUseImPresence && mContactType != ContactViewScreenType.GenbandDirectory )
        {
            mScreen.getPresenceImage().setImageDrawable( aPresence.getStatus().getIcon() );
            mToolbarLeft.setSubtitle( aPresence.getPresenceNote() );

            mScreen.getPresenceImage().setVisibility( View.VISIBLE );
        }
        else
        {
            mToolbarLeft.setSubtitle( "" );
            mScreen.getPresenceImage().setVisibility( View.GONE );
        }


        // Both add buttons start hidden each time; only the directory branch below can show one
        // again.
        mScreen.getAddToNativeButton().setVisibility( View.GONE );
        mScreen.getAddAsFriendButton().setVisibility( View.GONE );


        
        // only GENBAND_DIRECTORY ContactInfoType should be
        // allowed to add to friends
        if( mContact.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY )
        {
            // show the add as friend button only if the account has
            // the personal address book enabled
            if( !TextUtils.isEmpty( mContact.getAccountId() ) )
            {
                Account   account = mAccountsUICtrl.getAccount( mContact.getAccountId() );
                // The add-as-friend button needs a non-empty account id, an existing account and
                // GenbandAccEnablePersonalAddressBook set on it.
                if(account!=null)
                 if( account.getBool( EAccSetting.GenbandAccEnablePersonalAddressBook ) )
                 {
                     // button add as friend
                     mScreen.getAddAsFriendButton().setVisibility( View.VISIBLE );
                 }
            }
            mScreen.getAddToNativeButton().setVisibility( View.GONE );
            // Directory and LDAP contacts never show a presence image; this runs after the
            // presence block and overrides it.
            mScreen.getPresenceImage().setVisibility( View.GONE );
        }
        else if( mContact.getType() == ContactFullInfo.ContactFullInfoType.LDAP )
        {
            // button for add to native
            mScreen.getAddToNativeButton().setVisibility( View.GONE );
            mScreen.getPresenceImage().setVisibility( View.GONE );
        }
        else
        {
            // only GENBAND_DIRECTORY ContactInfoType should be
            // allowed to add to friends
            mScreen.getAddAsFriendButton().setVisibility( View.GONE );
        }

        ArrayList<PhoneNumber> aNumbers = new ArrayList<PhoneNumber>();
        // Only numbers whose main type is ePhoneNumber are kept from the phones list, while every
        // softphone entry is appended after them.
        for( PhoneNumber aNumber : mContact.getPhones() )
        {
            if( aNumber.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber )
            {
                aNumbers.add( aNumber );
            }
        }
        
        for( PhoneNumber aNumber : mContact.getSoftphones() )
        {
            aNumbers.add( aNumber );
        }
        
        String sipAddress = mContact.getSipAddress();
        // The phone area is hidden only when there is no SIP address and no numbers; for example
        // an empty SIP address with one softphone still shows it. The discovery entry added
        // further down does not count here.
        int aVisibility = (TextUtils.isEmpty( sipAddress ) && aNumbers.size() <= 0) ? View.GONE : View.VISIBLE;

        mScreen.getPhoneContainer().setVisibility( aVisibility );
        mScreen.getPhoneDivider().setVisibility( aVisibility );

        // The IM action needs an extension with domain and either IM presence or genband on; the
        // ImPresence check below hides it anyway when that setting is off.
        aVisibility = (TextUtils.isEmpty( remoteParty ) || (!aUseImPresence && !aUseGenband)) ? View.GONE
                : View.VISIBLE;

        if( !mSettingsUiCtrl.getBool( ESetting.ImPresence ) )
        {
            mScreen.getSendIMButton().setVisibility( View.GONE );
            mScreen.getSendIM().setVisibility( View.GONE );
        }
        else
        {
            mScreen.getSendIMButton().setVisibility( aVisibility );
            mScreen.getSendIM().setVisibility( aVisibility );
        }
        // Picks the IM button icon from the RCS chat capability without redrawing the adapter,
        // which is filled later in this method.
        showHideRcsFeatures( false );

        String aEmail = mContact.getEmail();
        // The e-mail action and its label appear only when the contact has an e-mail, and the
        // button text is that address.
        aVisibility = TextUtils.isEmpty( aEmail ) ? View.GONE : View.VISIBLE;
        mScreen.getSendEmailButton().setVisibility( aVisibility );
        mScreen.getSendEMail().setVisibility( aVisibility );
        mScreen.getSendEmailButton().setText( aEmail );

        String name = mContact.getDisplayName();

        // Without a display name the title falls back to first and last name joined by a space.
        if( TextUtils.isEmpty( name ) )
            name = String.format( "%s %s", mContact.getFirstName(), mContact.getLastName() );

        // With genband on, the toolbar title keeps only the text before the first bar; for example
        // "Ann|Sales" becomes "Ann". Without genband the title is not set here.
        if( aUseGenband )
        {
            // show only the part of the name before "|"
            if( name.contains( "|" ) )
                mToolbarLeft.setTitle( name.substring( 0, name.indexOf( "|" ) ) );
            else
                mToolbarLeft.setTitle( name );

        }


        IContactDiscoveryCtrlActions aContactDiscoveryEventsIntf = BriaVoipService.Instance()
                .GetController().getContactDiscoveryCtrl().getEvents();
        ContactDiscoverySyncThread.Number aDiscoveryNumber = aContactDiscoveryEventsIntf.getDiscoveryNumber( mContact.getId() );
        // A discovered number becomes an extra eDiscovery entry at the end of the list; its label
        // is the discovery text followed by the number in brackets, and its number is the address
        // with the first "sip:" removed, so "sip:123@host" becomes "123@host".
        if( aDiscoveryNumber != null)
        {
            PhoneNumber aNumber = new PhoneNumber();
            aNumber.setMainType( PhoneNumber.EPhoneNumberType.eDiscovery );
            aNumber.setSubType( -666 );
            aNumber.setSubtypeLabel( getMainActivity().getResources().getString(
                    com.google.android.gms.R.string.tPhoneTypeDiscovery ) + " (" + aDiscoveryNumber.num + ")" );
            aNumber.setNumber( aDiscoveryNumber.aor.replaceFirst( "sip:", "" ) );
            aNumbers.add( aNumber );
        }

        // The adapter gets the full number list, the SIP address, the resolved name and the
        // contact, then refreshes its rows.
        mAdapter.assignData( aNumbers, sipAddress, name, mContact );
        mAdapter.refreshState();

        // hide the navigation screen while contact details are shown
        NavigationScreen aNavigationScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(
                EScreenContainer.NavigationScreen );
        // The navigation screen is hidden while the details are shown and shown again in onStop.
        if( aNavigationScreen != null )
            aNavigationScreen.hideNavigationScreen();

        // super.onStart is called last, after all views are filled.
        super.onStart();

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Undoes the hiding done in onStart and dismisses whatever the phone adapter has open.
        NavigationScreen aNavigationScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(
                EScreenContainer.NavigationScreen );
        if( aNavigationScreen != null )
            aNavigationScreen.showNavigationScreen();
        mAdapter.dismiss();
    }

    protected void showHideRcsFeatures( boolean refresh )
    {
        // RCS chat counts only if the contact is RCS capable and its extension with domain has the
        // Chat capability; the result picks the IM button's end icon.
        rcsChat = getContactUICtrl().isContactRcsCapable( mContact.getId() )
                && getContactUICtrl().checkRcsCapability( mContact.getExtensionWithDomain(), ERcsCapability.Chat );

        if( rcsChat )
            mScreen.getSendIMButton()
                    .setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.rcs_cap_im, 0 );
        else
            mScreen.getSendIMButton().setCompoundDrawablesWithIntrinsicBounds( 0, 0,
                    R.drawable.premium_features_imps, 0 );

        // With refresh set, the adapter rows and its account chooser are redrawn, and the IM icon
        // gets the brand tint again only when the plain IM icon is shown.
        if( refresh )
        {
            mAdapter.redraw();
            mAdapter.refreshAccountChooserDialog();

            if( !rcsChat )
            {
                ArrayList<ColoringData> aColoringData = new ArrayList<ColoringData>();
                aColoringData.add( new ColoringData( R.id.contacts_view_ibSendIM, ESetting.ColorBrandTint, null,
                        ColoringHelper.EColoringMode.IconOnly ) );
                ColoringHelper.colorViews( getScreenLayout(), aColoringData );
            }
        }
    }

    private void sendEmail( String aEmailTo )
    {
        // A plain-text ACTION_SEND intent with the address as the only EXTRA_EMAIL entry, so the
        // user picks the sending app.
        final Intent aIntent = new Intent( android.content.Intent.ACTION_SEND );
        aIntent.setType( "text/plain" );
        aIntent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[]
        { aEmailTo } );
        getMainActivity().startActivity( aIntent );
    }

    @Override
    protected void mapColoringViews()
    {
        super.mapColoringViews();
        addColorViewMapping( R.id.contacts_view_tvSendIM, ESetting.ColorBrandTint, null );
        // The IM button icon is tinted only while the plain IM icon is shown; the RCS icon keeps
        // its own colours.
        if( !rcsChat )
            addColorViewMapping( R.id.contacts_view_ibSendIM, ESetting.ColorBrandTint, null,
                    ColoringHelper.EColoringMode.IconOnly );
        addColorViewMapping( R.id.contacts_view_tvSendMail, ESetting.ColorBrandTint, null );
        addColorViewMapping( R.id.contacts_view_ibSendEmail, ESetting.ColorBrandTint, null,
                ColoringHelper.EColoringMode.IconOnly );
        addColorViewMapping( R.id.contacts_view_tvSendIM_bottom, ESetting.ColorBrandTint, null );
        addColorViewMapping( R.id.contacts_view_ibSendIM_bottom, ESetting.ColorBrandTint, null,
                ColoringHelper.EColoringMode.IconOnly );
        addColorViewMapping( R.id.contacts_view_ibAddAsFriend, ESetting.ColorBrandTint, null,
                ColoringHelper.EColoringMode.IconOnly );
        addColorViewMapping( R.id.contacts_view_ibAddToNative, ESetting.ColorBrandTint, null,
                ColoringHelper.EColoringMode.IconOnly );

        // The two add buttons get a second mapping with the default brand colour in Simple mode,
        // on top of the icon tint above.
        addColorViewMapping( R.id.contacts_view_ibAddAsFriend, null, ESetting.ColorBrandDefault,
                ColoringHelper.EColoringMode.Simple );
        addColorViewMapping( R.id.contacts_view_ibAddToNative, null, ESetting.ColorBrandDefault,
                ColoringHelper.EColoringMode.Simple );
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Contact;
    }

    @Override public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {

        switch( requestCode )
        {
            // Matches the request code used in onClick for WRITE_CONTACTS; only a first result of
            // PERMISSION_GRANTED continues to the contact editor, and an empty result array does
            // nothing.
            case 111:

                // If request is cancelled, the result arrays are empty.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    addNewContactFromDirTab();
                }
                return;

            default:
                break;
        }
    }

    @Override public void onExplanationDialogResult( int requestCode, boolean proceed )
    {
    }
}
