/*
 * Shows the contacts from the contacts controller's cursor in a ListView and lets the user open,
 * edit, delete or send an SMS to a contact. The list, the button bar and the colours are kept in
 * step with controller events. The constructor inflates the layout, builds a
 * BriaContactsListAdapter over the unfiltered cursor and attaches the screen as observer to the
 * settings, contacts, accounts and buddy observables. onDestroyUI detaches from the same four
 * observables and closes the cursor. showScreen binds the adapter and places the layout in the
 * tab's frame, and searchContacts, refreshList and onContactListChanged swap cursors through the
 * adapter's changeCursor. Subclasses supply the row holders, presence drawing, colours, view and
 * edit screens, delete dialog and button-bar visibility.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.voip.contacts.ContactsHelper;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.EImScreen;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlEvents;

import java.util.Set;

/**
 * Acts as listener for its own ListView's item clicks and context menu, for its context-menu items
 * and for four controller observables. Failures inside most of these callbacks are logged with a
 * numbered tag and rethrown as RuntimeException rather than swallowed.
 */
public abstract class ContactScreen<TUiControllerConcrete extends IUIControllerBase, TBriaServiceConcrete extends BriaService<TUiControllerConcrete>> extends BuddyBaseScreen
    implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener, IContactsUICtrlObserver,
    IAccountsUiCtrlObserver, ISettingsUiObserver, IBuddyUICtrlObserver, View.OnClickListener, View.OnCreateContextMenuListener
{
    /**
     * Starting value of the contact id in onMenuItemClick; it is replaced by the id read from the
     * pressed row, and a failed read is rethrown before the value is used.
     */
    public static final int RESET_EDIT_CONTACT_DETAIL_ID = -100;
    private static final String LOG_TAG = "ContactScreen";
    
    /**
     * Options-menu actions translated to and from R.id values by getMenu and getMenuId; only
     * ENewContact and ESearchContact have a mapping, so other ids come back as ENone and other
     * options as -1.
     */
    protected enum EMenuOptionIDs 
    {
        ENone,
        ENewContact,
        ESearchContact,
        EGroupCall,
        EClearCallGroup,
        EAutoPresence;
    }
    /**
     * Keys for localized labels; getStringId logs and returns -1 for any key without a case, for
     * example EMENU_CTX_CALL, EMENU_GROUP_CALL or EMENU_CTX_ADD_BUDDY.
     */
    protected enum EStringIDs
    {
        ENone,
        EMENU_FILTER,
        ESUBMENU_BUTTON_CANCEL,
        ESUBMENU_FILTER_BRIA,
        ESUBMENU_FILTER_ALL,
        EMENU_NEW,
        EMENU_SEARCH,
        EMENU_GROUP_CALL,
        EMENU_CLEAR_CALL_GROUP,
        EMENU_AUTO_PRESENCE,
        EMENU_CTX_EDIT,
        EMENU_CTX_VIEW,
        EMENU_CTX_CALL,
        EMENU_CTX_HEADER,
        EMENU_CTX_DEL,
        EMENU_CTX_SEND_SMS,
        EMENU_CTX_ADD_BUDDY,
        EMENU_YES,
        EMENU_NO,
        E_ARE_YOU_SURE,
        EPHONE_TYPE_MOBILE,
        EPHONE_TYPE_HOME,
        EPHONE_TYPE_WORK,
        EPHONE_TYPE_MAIN,
        EPHONE_TYPE_OTHER,
        EPHONE_TYPE_CALL,
        EPHONE_TYPE_TRANSFER,
        EMPTY;
    }
    /**
     * Keys for layouts, view ids and drawables; because getResourceID is protected and
     * overridable, a subclass can point the constructor and adapter at other resources through
     * these keys.
     */
    protected enum ERscIDs
    {
        ENone,
        EDefaultPhoto,
        EListLayout,
        EContactImage,
        EContactName,
        EListView,
        EListViewEmpty,
        EContactsList_ID,
        EContactPresenceImage,
        EBuddyNote;
    }

    /**
     * Context-menu item ids offset from Menu.FIRST so that each is distinct; onMenuItemClick
     * switches on them, and this class's onCreateContextMenu adds only VIEW, EDIT, DELETE and
     * SEND_SMS.
     */
    protected static final int CONTEXT_VIEW_ID         = Menu.FIRST;
    protected static final int CONTEXT_CALL_ID         = Menu.FIRST + 1;
    protected static final int CONTEXT_EDIT_ID         = Menu.FIRST + 2;
    protected static final int CONTEXT_DELETE_ID       = Menu.FIRST + 3;
    protected static final int CONTEXT_TRANSFER_ID     = Menu.FIRST + 4;
    protected static final int CONTEXT_SEND_SMS_ID     = Menu.FIRST + 5;
    protected static final int CONTEXT_ADD_BUDDY_ID    = Menu.FIRST + 6;

    // member variables
    protected MainAct mMainAct;
    /**
     * Contacts controller actions that supply the list cursors, per-row ContactData, full contact
     * records and display names.
     */
    protected IContactsUICtrlEvents mContactUIEvents;
    /**
     * Created once in the constructor; later data arrives only through changeCursor, so the
     * ListView keeps the same adapter object.
     */
    protected ResourceCursorAdapter mCurAdapt;
    /**
     * Inflated without a parent and attached to the tab's frame layout only in showScreen.
     */
    protected ViewGroup mInflatedView;
    protected ListView mListView;
    /**
     * Given to the ListView as its empty view, so it replaces the list while the adapter has no
     * rows.
     */
    protected View mEmptyView;
    protected int mNames[];
    protected String[] mColumns;
    /**
     * Position of the row last opened by a tap or by the View or Edit item; showScreen scrolls
     * back to it once and resets it to -1, a value rePosition ignores.
     */
    protected int mItemIndexSelected = -1;
    /**
     * Contact id stored by the Send SMS item and read back while the IM session is filled in.
     */
    protected int mContactIdSelected = -1;
    protected Button mSwitchToAllContacts;
    protected ISettingsUiCtrlActions mSettings;
    
    
    
    // constructor
    public ContactScreen(ContactBuddyTab contactUI)
    {
        super(contactUI);
        
        mFilterText = null;
        mBuddyListTab = contactUI;

        mMainAct = contactUI.getMainAct();
        
        // Must be set before createAdapter below, which asks this controller for the first cursor.
        mContactUIEvents = mBuddyListTab.getMainAct().getUIController().getContactsUICBase().getUICtrlEvents();

        mInflatedView = (ViewGroup)View.inflate( mMainAct, getResourceID(ERscIDs.EListView), null );
        mListView = (ListView)mInflatedView.findViewById( getResourceID(ERscIDs.EContactsList_ID) );
        mEmptyView = mInflatedView.findViewById(getResourceID(ERscIDs.EListViewEmpty));

        mListView.setFocusable( true );
        
        // initialize the cursor adapter used by this contact list screen.
        mCurAdapt = createAdapter();

        // mSettings is assigned before _showHideBuddyList, which reads feature flags from it.
        mSettings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
        mMainAct.getUIController().getSettingsUICBase().getObservable().attachObserver(this);

        _showHideBuddyList();
        
        mMainAct.getUIController().getContactsUICBase().getObservable().attachObserver(this);
        mMainAct.getUIController().getAccountsUICBase().getObservable().attachObserver(this);
        mMainAct.getUIController().getBuddyUICBase().getObservable().attachObserver(this);

        // Subclass hook run last, after views and observers exist; onSettingsChanged calls it
        // again.
        _applyColors();
    }

    /**
     * Shows or hides the button bar. Its visibility comes from makeTabsVisible only when the
     * activity, the UI controller, the billing controller and its events are all non-null;
     * otherwise the first null link is logged and GONE is kept. The bar then takes that visibility
     * if FeatureImps or FeatureLdap is on, and is hidden if neither is.
     */
    private void _showHideBuddyList()
    {
        int liVisibility = View.GONE;
        if( mMainAct != null )
        {
            if( mMainAct.getUIController() != null )
            {
                if( mMainAct.getUIController().getBillingUICBase() != null )
                {
                    if(
                            mMainAct.getUIController().getBillingUICBase().getUICtrlEvents() != null )
                    {
                        liVisibility = this.makeTabsVisible();
                    }
                    else
                    {
                        Log.e(getLogTag(), "mMainAct.getUIController().getBillingUICBase().getUICtrlEvents() is null" );
                    }
                }
                else
                {
                    Log.e(getLogTag(), "mMainAct.getUIController().getBillingUICBase() is null" );
                }
            }
            else
            {
                Log.e(getLogTag(), "mMainAct.getUIController() is null" );
            }
        }
        else
        {
            Log.e(getLogTag(), "mMainAct is null" );
        }
        if( null != mInflatedView )
        {
            LinearLayout lLayout = (LinearLayout)mInflatedView.findViewById(R.id.contact_screen_linear_layout_buttons);
            
            if( true == mSettings.getBool( ESetting.FeatureImps ) || true == mSettings.getBool( ESetting.FeatureLdap ) )
            {
                lLayout.setVisibility( liVisibility );
            }
            else
            {
                lLayout.setVisibility(View.GONE);
            }
        }
        
    }
    
    public ListView getList() 
    {
        return mListView;
    }
    
    /**
     * Returns the visibility to use for the button bar when IMPS or LDAP is enabled.
     */
    protected abstract int makeTabsVisible(); 

    /**
     * Asks the controller for the cursor with an empty filter and hands a non-null cursor to the
     * activity's managed-cursor lifecycle. It then wraps the cursor in a BriaContactsListAdapter
     * with the EListLayout layout. Any exception from either step is rethrown unchecked, so
     * construction fails instead of leaving mCurAdapt null.
     */
    protected ResourceCursorAdapter createAdapter()
    {
        Cursor cur;

        try
        {
            cur = mContactUIEvents.getCursorBriaContacts( "" );

            if ( cur != null ) 
            {
                mMainAct.startManagingCursor( cur );
            }
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "caught exception #08" );
            throw new RuntimeException( e );
        }
        try
        {
            return new BriaContactsListAdapter( mMainAct, getResourceID(ERscIDs.EListLayout), cur );
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "caught exception #09" );
            throw new RuntimeException( e );
        }
    }
    
    /**
     * Maps an options-menu item id back to its action; an unknown id gives ENone, which
     * onOptionsItemSelectedEx reports as not handled.
     */
    protected EMenuOptionIDs getMenu( int aId )
    {
        if( aId == R.id.miNewContact )
        {
            return EMenuOptionIDs.ENewContact;
        }
        else if( aId == R.id.miSearchContact )
        {
            return EMenuOptionIDs.ESearchContact;
        }
        else
        {
            return EMenuOptionIDs.ENone;
        }
    }
    
    /**
     * Reverse of getMenu: for example ESearchContact gives R.id.miSearchContact, and an option
     * without a case leaves -1.
     */
    protected int getMenuId( EMenuOptionIDs aOption )
    {
        int liOptionId = -1;
        switch( aOption )
        {
            case ENewContact:
                liOptionId = R.id.miNewContact;
                break;
                
            case ESearchContact:
                liOptionId = R.id.miSearchContact;
                break;
        }
        return liOptionId;
    }
    
    /**
     * Resolves a label key to its R.string id through the switch; callers pass the result to
     * getString or menu.add.
     */
    protected int getStringId( EStringIDs aId )
    {
        int liStringId = -1;
        switch( aId )
        {
            case EMENU_FILTER:
                liStringId = R.string.cl_menu_filter;
            break;

            case EMENU_SEARCH:
                liStringId = R.string.cl_menu_search;
            break;

            case EMENU_NEW:
                liStringId = R.string.cl_menu_new;
            break;

            case ESUBMENU_BUTTON_CANCEL:
                liStringId = R.string.cl_submenu_button_cancel;
            break;
            
            case ESUBMENU_FILTER_ALL:
                liStringId = R.string.cl_submenu_filter_all;
            break;
            
            case ESUBMENU_FILTER_BRIA:
                liStringId = R.string.cl_submenu_filter_bria;
            break;
            
            case EMENU_CTX_EDIT:
                liStringId = R.string.cl_context_edit;
                break;

            case EMENU_CTX_VIEW:
                liStringId = R.string.cl_context_view;
                break;

            case EMENU_CTX_HEADER:
                liStringId = R.string.cl_context_header;
                break;

            case EMENU_CTX_DEL:
                liStringId = R.string.cl_context_delete;
                break;

            case EMENU_CTX_SEND_SMS:
                liStringId = R.string.cl_context_send_sms;
                break;

            case EMENU_YES:
                liStringId = R.string.tYes;
                break;

            case EMENU_NO:
                liStringId = R.string.tNo;
                break;

            case E_ARE_YOU_SURE:
                liStringId = R.string.tAreYouSureDialog;
                break;
            
            case EPHONE_TYPE_CALL:
                liStringId = R.string.tPhoneTypeCall;
                break;
            
            case EPHONE_TYPE_TRANSFER:
                liStringId = R.string.tPhoneTypeTransfer;
                break;
            
            case EPHONE_TYPE_HOME:
                liStringId = R.string.tPhoneTypeHome;
                break;
                
            case EPHONE_TYPE_MAIN:
                liStringId = R.string.tPhoneTypeMain;
                break;
            
            case EPHONE_TYPE_MOBILE:
                liStringId = R.string.tPhoneTypeMobile;
                break;
            
            case EPHONE_TYPE_WORK:
                liStringId = R.string.tPhoneTypeWork;
                break;

            case EPHONE_TYPE_OTHER:
                liStringId = R.string.tPhoneTypeOther;
                break;
            
            case EMPTY:
                liStringId = R.string.tEmptyDisplayName;
                break;
            default:
                Log.e( getLogTag(), "getStringId() - unknown ID" );
        }
        return liStringId;
    }
    
    /**
     * Resolves a resource key through the switch; ENone and any key without a case leave -1.
     */
    protected int getResourceID( ERscIDs aId )
    {
        int liRscId = -1;
        switch( aId )
        {
            case EDefaultPhoto:
                liRscId = R.drawable.default_avatar;
            break;
            
            case EListLayout:
                liRscId = R.layout.contacts_list_item;
            break;
            
            case EContactImage:
                liRscId = R.id.contact_image;
            break;
            
            case EContactName:
                liRscId = R.id.cl_contact_name;
            break;
            
            case EListView:
                liRscId = R.layout.contacts_screen;
            break;
            
            case EListViewEmpty:
                liRscId = R.id.tv_cl_empty;
            break;
            case EContactsList_ID:
                liRscId = R.id.lv_cl_list;
            break;
            
            case EContactPresenceImage:
                liRscId = R.id.cl_presence_status_iv;
            break;
            case EBuddyNote:
                liRscId = R.id.cl_buddy_note;
            break;
            
        }

        return liRscId;
    }    
    
    
    /**
     * Row view holder: newView fills it once and stores it as the row's tag, and bindView reads it
     * back so that recycled rows need no new findViewById calls.
     */
    protected class ContactsListItemViews
    {
        public ImageView photo;
        public TextView name;
        public ImageView presence;
        public TextView buddyNote;
        public ImageView community;
    }

    /**
     * Lets subclasses return a subtype of ContactsListItemViews with extra fields; newView fills
     * only the base fields.
     */
    protected abstract <T extends ContactsListItemViews>T createItemViews();
    
    
    /**
     * Cursor adapter for the contact rows. It keeps the default avatar loaded once and reuses one
     * ContactData object across row binds.
     */
    protected class BriaContactsListAdapter extends ResourceCursorAdapter
    {

        /**
         * Passed into getSimpleContactDataFromCursor on every bind and replaced by its result, so
         * one object can serve all rows; it holds the data of the last bound row.
         */
        ContactData conData = null;
        private Drawable mDefaultPhoto;
        

        public BriaContactsListAdapter(Context context, int layout, Cursor c)
        {
            super(context, layout, c);
            // Loaded once per adapter and shown for every row that has no photo.
            mDefaultPhoto = mMainAct.getResources().getDrawable(getResourceID(ERscIDs.EDefaultPhoto));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view;
            try
            {
                // super.newView inflates the layout given to the constructor; a failure is
                // rethrown unchecked.
                view = super.newView(context, cursor, parent);
            }
            catch( Exception e )
            {
                Log.e( LOG_TAG, "caught exception #20" );
                throw new RuntimeException( e );
            }

            // The explicit type argument binds the subclass factory's generic result to the base
            // holder type.
            ContactsListItemViews views = ContactScreen.this.<ContactsListItemViews>createItemViews();

            views.photo = (ImageView)view.findViewById( getResourceID( ERscIDs.EContactImage ) );
            views.name = (TextView)view.findViewById( getResourceID( ERscIDs.EContactName ) );
            views.presence = (ImageView)view.findViewById( getResourceID( ERscIDs.EContactPresenceImage ) );
            views.buddyNote = (TextView)view.findViewById( getResourceID( ERscIDs.EBuddyNote ) );
            //community symbol
            views.community = (ImageView)view.findViewById( R.id.cl_community_iv ); 
            
            // bindView casts this tag back, so every row view created here carries its holder.
            view.setTag(views);

            return view;
        }

        /**
         * Fills a row from the cursor's current position. It builds the label from the names, asks
         * the subclass to draw presence and then sets the photo or the default avatar.
         */
        @Override
        public void bindView(View view, Context arg1, Cursor cur)
        {
            ContactsListItemViews views = (ContactsListItemViews)view.getTag();
            
            try
            {
                conData = ContactScreen.this.mContactUIEvents.getSimpleContactDataFromCursor(cur, conData);
            }
            catch( Exception e )
            {
                Log.e( LOG_TAG, "caught exception #21" );
                throw new RuntimeException( e );
            }


            // Names are trimmed and blanks skipped. For first " Ann " and last "Lee", display
            // order 2 gives "Lee, Ann" and any other order gives "Ann Lee"; with only a last name
            // "Lee", both orders give "Lee".
            if (conData != null)
            {
                String nameStr = null;
                // display order 2: last name first
                if(Utils.mDisplayOrder == 2)
                {
                    if(conData.getLastName() != null && !conData.getLastName().trim().equals(""))
                        nameStr = conData.getLastName().trim();

                    if(conData.getFirstName() != null && !conData.getFirstName().trim().equals(""))
                    {
                        if(nameStr != null)
                            nameStr += ", " + conData.getFirstName().trim();
                        else
                            nameStr = conData.getFirstName().trim();
                    }
                }
                else
                {
                    if(conData.getFirstName() != null && !conData.getFirstName().trim().equals(""))
                        nameStr = conData.getFirstName().trim();

                    if(conData.getLastName() != null && !conData.getLastName().trim().equals(""))
                    {
                        if(nameStr != null)
                            nameStr += " " + conData.getLastName().trim();
                        else
                            nameStr = conData.getLastName().trim();
                    }
                }

                // Reached when both names are null or blank after trimming, so the display name is
                // shown as it is.
                if(nameStr == null)
                    nameStr = conData.getDisplayName();

                views.name.setText(nameStr);
                
                // Called for every bound row with the id of the contact just read.
                ContactScreen.this.managePresence( views, conData.getId() );
                Bitmap loPhoto = null;
                // For a contact flagged as having a photo, the photo is set to null before
                // getPhoto is called; a null result, like a contact with no photo, shows
                // mDefaultPhoto.
                if ( conData.getHasPhoto())
                {
                    conData.setPhoto(null);
                    loPhoto = conData.getPhoto();
                }
                if ( loPhoto != null )
                {
                    views.photo.setImageBitmap( loPhoto );
                }
                else
                {
                    views.photo.setImageDrawable( mDefaultPhoto );
                }
                
            }

        }

        /**
         * Keeps the activity's cursor management in step with the adapter. The old cursor is
         * released from management before super.changeCursor, which in Android's CursorAdapter
         * closes the old cursor. The new cursor is managed only if it is non-null.
         */
        @Override
        public void changeCursor(Cursor cursor)
        {
            try
            {
                ContactScreen.this.mMainAct.stopManagingCursor( getCursor() );
                super.changeCursor( cursor );
                if ( cursor != null ) 
                {
                    ContactScreen.this.mMainAct.startManagingCursor( cursor );
                }
            }
            catch( Exception e )
            {
                Log.e( LOG_TAG, "caught exception #22" );
                throw new RuntimeException( e );
            }
        }
    }
    
    
    /**
     * Stores the filter and replaces the rows with the controller's cursor for it. A null
     * aFilterText fails on toString and is rethrown as RuntimeException, like any query failure.
     */
    @Override
    public void searchContacts( CharSequence aFilterText)
    {        
        Cursor cur;
        try
        {
            mFilterText = aFilterText.toString();
            cur = mContactUIEvents.getCursorBriaContacts( mFilterText );
            mCurAdapt.changeCursor( cur );

            mListView.requestFocus();
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "caught exception #10" );
            throw new RuntimeException( e );
        }
    }
    

    /**
     * LEFT falls through to RIGHT. If the frame layout lacks focus these two keys return false
     * without reaching the superclass; every other key is delegated.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Left and right keys are consumed while the tab's frame layout has focus
        boolean lbReturnValue = false;
        switch( keyCode )
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(mBuddyListTab.getFrameLayout().hasFocus() )
                {
                    lbReturnValue = true;
                }
                break;
            default:
                lbReturnValue = super.onKeyDown(keyCode, event);
                break;
        }

        return lbReturnValue;
        
    }

    /**
     * Undoes the constructor's registration on all four observables, then closes the adapter's
     * cursor unless there is none or it is already closed.
     */
    @Override
    public void onDestroyUI()
    {
        if ( mMainAct != null )
        {
            mMainAct.getUIController().getSettingsUICBase().getObservable().detachObserver(this);
            mMainAct.getUIController().getContactsUICBase().getObservable().detachObserver(this);
            mMainAct.getUIController().getAccountsUICBase().getObservable().detachObserver(this);
            mMainAct.getUIController().getBuddyUICBase().getObservable().detachObserver(this);
        }

        try
        {
            if ( mCurAdapt != null && mCurAdapt.getCursor() != null && !mCurAdapt.getCursor().isClosed() )
            {
                mCurAdapt.getCursor().close();
            }
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "caught exception #11" );
            throw new RuntimeException( e );
        }
    }

    /**
     * Subclass hook called from bindView for every row, with that row's holder and contact id.
     */
    protected abstract void managePresence( ContactsListItemViews aViews, int aContactId );

    @Override
    public void leaveScreen()
    {
    }

    /**
     * Binds the adapter and the listeners to the list and swaps the tab frame's content for this
     * screen's layout. It then scrolls to the last opened row. removeAllViews runs before addView
     * so that the frame holds only this layout, also when mInflatedView is already a child of it
     * from an earlier showScreen.
     */
    @Override
    protected void showScreen()
    {
        Log.d(LOG_TAG,  "showScreen()" );
        refresh();

        try
        {
            mListView.setAdapter(mCurAdapt);
            // Both notifications make the list redraw from the current cursor after the adapter is
            // set.
            mCurAdapt.notifyDataSetInvalidated();
            mCurAdapt.notifyDataSetChanged();
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "caught exception #12" );
            throw new RuntimeException( e );
        }

        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled( true );
        mListView.setTextFilterEnabled( true );
        mBuddyListTab.getFrameLayout().removeAllViews();
        mListView.setSmoothScrollbarEnabled( true );

        mListView.setEmptyView(mEmptyView);

        mBuddyListTab.getFrameLayout().addView( mInflatedView );

        // The scroll target is used once; after the reset to -1, a later showScreen with no new
        // selection leaves the position alone.
        rePosition (mItemIndexSelected);
        mItemIndexSelected = -1;

        mListView.setOnCreateContextMenuListener(this);
    }

    /**
     * Only logs here; showScreen calls it before binding the adapter, so an override runs first.
     */
    @Override
    public void refresh(){
        Log.d(LOG_TAG, "refresh()");
    }

    /**
     * Applies the selection only for a valid row. With 10 rows, indexes 0 to 9 are applied, while
     * -1 or 10 are ignored, as is any call made before an adapter is set.
     */
    public void rePosition(int selectedIndex)
    {
        Log.d(LOG_TAG, "rePosition() - " + selectedIndex);
        if ( mListView != null && mListView.getAdapter() != null )
        {
            if ( selectedIndex > -1 && selectedIndex < mListView.getAdapter().getCount() )
            {
                mListView.setSelection (selectedIndex);
            }
        }
    }
    
    /**
     * Reloads with a null filter, unlike the empty string used in createAdapter and
     * onContactListChanged. It then clears the inherited search state through mEverSearched and
     * clearSearchStuff.
     */
    @Override
    public void refreshList(){
        Cursor cur;

        try
        {
            cur = mContactUIEvents.getCursorBriaContacts(null);
            mCurAdapt.changeCursor(cur);
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "caught exception #13" );
            throw new RuntimeException( e );
        }

        mListView.requestFocus();
        mEverSearched = false;
        clearSearchStuff();
    }


    /**
     * Handles the two options items and returns false for any other id. New opens the edit screen
     * with an empty ContactFullInfo. Search calls controlSearchBox, or
     * ContactsHelper.searchContactActivity when genbandEnabled() is true.
     */
    @Override
    public boolean onOptionsItemSelectedEx(MenuItem aItem)
    {
        boolean lbExecuted = true;
        switch (getMenu( aItem.getItemId() ))
        {
            case ENewContact:
                ContactFullInfo lContact = new ContactFullInfo();
                // The contact is attached to the screen constant before the screen is shown, the
                // same set-then-show order used for the view, edit and IM screens below.
                EBuddyScreen.eEditContacts.setParam( lContact );
                mBuddyListTab.showScreen( EBuddyScreen.eEditContacts );
                break;

            case ESearchContact:
                ISettingsUiCtrlActions mSettingsCtrl = mBuddyListTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
                if(!mSettingsCtrl.genbandEnabled()){
                    controlSearchBox();
                } else {
                    ContactsHelper.searchContactActivity(mBuddyListTab.getMainAct());
                }                
                break;
            default:
                lbExecuted = false; 
                break;
        }
        return lbExecuted;
    }

    /**
     * Item ids come from getMenuId, so a subclass that remaps getMenu or getMenuId must keep both
     * in step for onOptionsItemSelectedEx to recognize the items. Always returns true.
     */
    @Override
    public boolean onPrepareOptionMenu(Menu aOMenu)
    {
        aOMenu.add(0, getMenuId(EMenuOptionIDs.ENewContact), 0, getStringId(EStringIDs.EMENU_NEW)).setIcon(android.R.drawable.ic_menu_add);
        aOMenu.add(0, getMenuId(EMenuOptionIDs.ESearchContact), 0, getStringId(EStringIDs.EMENU_SEARCH)).setIcon(android.R.drawable.ic_menu_search);

        return true;
    }

    public void onCancel(DialogInterface aDialog)
    {
    }

    /**
     * The changed set is not inspected: every settings change recomputes both the button bar and
     * the colours.
     */
    @Override
    public void onSettingsChanged( Set<ESetting> aChangedSettings )
    {
        _showHideBuddyList();
        _applyColors();
    }

    protected abstract void _applyColors();


    /**
     * Requeries with an empty filter rather than mFilterText, so after any contact change the list
     * shows the unfiltered cursor.
     */
    @Override
    public void onContactListChanged()
    {
        try
        {
            Cursor loCursor=  mContactUIEvents.getCursorBriaContacts("");
            this.mCurAdapt.changeCursor( loCursor);
            this.mCurAdapt.notifyDataSetChanged();
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "caught exception #14" );
            throw new RuntimeException( e );
        }
        
    }

    public void onNewContactAdded(ContactData aData)
    {
        
    }

    public void onSubscriptionRequest(String aAccountId, String aContactNumber, String aMessage)
    {
        
    }

    /**
     * Keeps the current cursor and only asks for a rebind, which reruns bindView and so
     * managePresence for the visible rows.
     */
    @Override
    public void onBuddyListUpdated()
    {
        try
        {
            this.mCurAdapt.notifyDataSetChanged();
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "caught exception #15" );
            throw new RuntimeException( e );
        }
    }

    /**
     * The screen is registered with the accounts observable, but all three account callbacks do
     * nothing here.
     */
    @Override
    public void onAccountStatusChanged(Account account)
    {
    }

    @Override
    public void onPrimaryAccountChanged(Account primary)
    {
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo info)
    {
    }

    protected abstract EBuddyScreen getViewScreen();
    
    protected abstract EBuddyScreen getEditScreen();

    protected abstract String getLogTag();
    
    /**
     * Subclass builds the confirmation dialog; onMenuItemClick shows it at once for the Delete
     * item.
     */
    protected abstract AlertDialog createDeleteContactDialog( int aContactId );
    
    /**
     * True only when the call count is exactly 1; 0 or 2 calls give false.
     */
    protected boolean isTransferAvailable()
    {
        Log.i( getLogTag(), "Check is transfer available" );
        IUIController ui = mMainAct.getUIController();
        IPhoneUIEvents phone = ui.getPhoneUICBase().getUICtrlEvents();

        return phone.getCallCount() == 1;
    }

    /**
     * Make call to number.
     *
     * @param aNumber
     *
     * @return always true.
     */
    protected boolean makeCall(String aNumber)
    {
        Log.i( getLogTag(), "makeCall " + aNumber );
        IUIController ui = mMainAct.getUIController();
        IPhoneUIEvents phone = ui.getPhoneUICBase().getUICtrlEvents();

        phone.call(aNumber, "");
        return true;
    }

    /**
     * Transfer the first call in the call list to number.
     *
     * @param aNumber number.
     *
     * @return always true.
     */
    protected boolean makeTransfer(String aNumber)
    {
        Log.i( getLogTag(), "makeTransfer " + aNumber );
        IUIController ui = mMainAct.getUIController();
        IPhoneUIEvents phone = ui.getPhoneUICBase().getUICtrlEvents();

        // Takes index 0 of the copied call list, so the list needs at least one entry when this
        // runs.
        CallData cd = phone.getCallListCopy().get(0);
        phone.transfer(cd.getCallId(), "", aNumber, true);
        return true;
    }
    
    /**
     * Reads the contact id from the cursor's current row: from column _id when
     * Utils.isCompatible(14) is true, otherwise from contact_id. The cursor must already be
     * positioned, as it is after getItem on a CursorAdapter. A read failure is rethrown unchecked.
     */
    protected int getContactIDFromCursor(Cursor aCursor)
    {
        int liContactId = -1;
        if ( Utils.isCompatible( 14 ) )
        {
            try
            {
                liContactId = aCursor.getInt( aCursor.getColumnIndex("_id") );
            }
            catch( Exception e )
            {
                Log.e( LOG_TAG, "caught exception #16" );
                throw new RuntimeException( e );
            }
        }
        else
        {
            try
            {
                liContactId = aCursor.getInt( aCursor.getColumnIndex("contact_id") );
            }
            catch( Exception e )
            {
                Log.e( LOG_TAG, "caught exception #17" );
                throw new RuntimeException( e );
            }
        }
        
        return liContactId;        
    }

    /**
     * Opens the view screen for the tapped row and stores its position for showScreen to restore.
     * When genbandEnabled() is true it first writes the contact list from getContactItem to the
     * debug log; a GenbandException there is only logged and the click goes on.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        int contactId;

        if ( mSettings.genbandEnabled() ){
            IGenbandContactUICtrlEvents gbContactUIEvents = mBuddyListTab.getMainAct().getUIController().getGenbandContactUICBase().getUICtrlEvents();
            String log = ">>>>>>> Friend list state:";
            try {
                for(int i = 0; i < gbContactUIEvents.getListSize(true); i++){
                    GenbandContactDataObject contactData = gbContactUIEvents.getContactItem(i, true);
                    log += "\n"
                    + contactData.getFirstName() + ":"
                    + contactData.getLastName() + ":"
                    + contactData.getName() + ":"
                    + contactData.getPrimaryContact() + ":"
                    + contactData.getType() 
                    + ((contactData.getPresence() != null && contactData.getPresence().getStatus() != null)? ":" + contactData.getPresence().getStatus().getString():":null");
                    ;
                }
                Log.d(LOG_TAG, log);

            } catch (GenbandException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        
        try
        {
            // CursorAdapter.getItem returns the adapter's cursor moved to this position.
            Cursor cursor = (Cursor)mListView.getAdapter().getItem(position);
            contactId = this.getContactIDFromCursor( cursor );
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "caught exception #18" );
            throw new RuntimeException( e );
        }

        ContactFullInfo lContact = mContactUIEvents.getFullContactData(contactId);
        this.getViewScreen().setParam(lContact);

        mBuddyListTab.showScreen( this.getViewScreen() );
        // Stored after the screen switch so that this position is restored when the list is shown
        // again.
        mItemIndexSelected = position;
    }

    /**
     * Builds the long-press menu with View, Edit and Delete, each wired to onMenuItemClick through
     * this listener.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        {
            menu.setHeaderTitle(mMainAct.getString(getStringId( EStringIDs.EMENU_CTX_HEADER )));

            MenuItem menuPhoneViewItem = menu.add(0, ContactScreen.CONTEXT_VIEW_ID, 0, mMainAct.getString(getStringId( EStringIDs.EMENU_CTX_VIEW )));
            menuPhoneViewItem.setOnMenuItemClickListener(this);

            MenuItem menuPhoneEditItem = menu.add(0, ContactScreen.CONTEXT_EDIT_ID, 0, mMainAct.getString(getStringId( EStringIDs.EMENU_CTX_EDIT )));
            menuPhoneEditItem.setOnMenuItemClickListener(this);

            MenuItem menuPhoneDelItem = menu.add(0, ContactScreen.CONTEXT_DELETE_ID, 0, mMainAct.getString(getStringId( EStringIDs.EMENU_CTX_DEL )));
            menuPhoneDelItem.setOnMenuItemClickListener(this);

            // SMS item only when the IMPS feature and SMS are enabled
            ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
            if (settings.checkAppFeature(ESetting.FeatureImps) && settings.getBool(ESetting.Sms) )
            {
                MenuItem menuPhoneSendSmsItem = menu.add( 0, ContactScreen.CONTEXT_SEND_SMS_ID, 0, mMainAct.getString(getStringId( EStringIDs.EMENU_CTX_SEND_SMS )));
                menuPhoneSendSmsItem.setOnMenuItemClickListener(this);
            }

        }
    }

    /**
     * Turns the pressed row's position into a contact id, then dispatches on the item id. View and
     * Edit store the position for reselection, Delete shows the subclass dialog, and SMS needs a
     * primary account or shows a toast. Unknown ids return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        boolean lbExecuted = true;

        // Holds for menus built for the ListView, whose context menu info is an
        // AdapterContextMenuInfo carrying the row position.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();

        int currentPosition = menuInfo.position;

        int id = RESET_EDIT_CONTACT_DETAIL_ID;
        try
        {
            Cursor cursor = (Cursor)mListView.getAdapter().getItem(currentPosition);
            id = this.getContactIDFromCursor( cursor );
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "caught exception #19" );
            throw new RuntimeException( e );
        }

        switch (menuItem.getItemId())
        {
            case ContactScreen.CONTEXT_VIEW_ID:
            {
                ContactFullInfo lContact = mContactUIEvents.getFullContactData(id);
                this.getViewScreen().setParam(lContact);
                mBuddyListTab.showScreen( this.getViewScreen() );
                mItemIndexSelected = currentPosition;
                break;
            }
            case ContactScreen.CONTEXT_EDIT_ID:
            {
                ContactFullInfo lContact = mContactUIEvents.getFullContactData(id);
                this.getEditScreen().setParam(lContact);
                mBuddyListTab.showScreen( this.getEditScreen() );
                mItemIndexSelected = currentPosition;
                break;
            }
            case ContactScreen.CONTEXT_DELETE_ID:
                AlertDialog alert = createDeleteContactDialog(id);
                alert.show();
                break;

            
            case ContactScreen.CONTEXT_SEND_SMS_ID:
            {
                mContactIdSelected = id;
                // The SMS session is opened on the primary account, identified by its nickname.
                Account lAccount = mBuddyListTab.getMainAct().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
                if ( lAccount != null )
                {
                    String lAccountId = lAccount.getNickname();
                    String lRemoteUri = "#SMS_SESSION#";
                    ImSession lImSession = mBuddyListTab.getMainAct().getUIController().getImUICBase().getUICtrlEvents().startImSession(lAccountId, lRemoteUri, ImSession.ESessionType.eSMS);

                    // startImSession may return null; the session then gets no contact details and
                    // no screen switch happens.
                    if(lImSession != null)
                    {
                        String lsDisplayName = mContactUIEvents.getDisplayName(mContactIdSelected);
                        lImSession.setContactId(mContactIdSelected);
                        lImSession.setNickname(lsDisplayName);
                        // Set the param and show the SMS screen.
                        EImScreen.eImSessionScreen.setParam(lImSession);
                            // Makes the IM tab active, then shows the SMS screen on it by the
                            // enum's ordinal.
                            ITabUICtrlEvents tabUiCtrl = TabUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getUICtrlEvents();
                            tabUiCtrl.setActiveTab(EBriaTab.eImTab, false);
                            tabUiCtrl.getActiveTab().showScreen( EImScreen.eImSmsScreen.ordinal() );
                        }
                    }
                else
                {
                    CustomToast.makeText( mBuddyListTab.getMainAct(), LocalString.getStr( R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
                }
            }
            break;

            default:
                lbExecuted = false;
        }

        return lbExecuted;
    }

    /**
     * Does nothing when the screen stops being shown; the cursor stays open until onDestroyUI.
     */
    @Override
    protected void notMorePresentedToUser()
    {

    }

}
