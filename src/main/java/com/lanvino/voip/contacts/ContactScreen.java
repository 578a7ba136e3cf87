/*
 * Lists the device's contacts that have a phone number, sorted by localized display name, and lets
 * the user open, edit or delete them, or pick one of their numbers to call. The constructor builds
 * the list adapter from a synchronous content query. showScreen then inflates the list layout,
 * attaches that adapter and registers this object as the context-menu and item-click listener.
 * doFilter swaps in a name-filtered cursor through the asynchronous QueryHandler, and a first Back
 * press while a filter is set restores the full query. Subclasses supply resource, menu and string
 * ids through the abstract lookup methods, and place calls through makeCall.
 */
package com.lanvino.voip.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lanvino.common.ui.MainActBase;
import com.lanvino.common.ui.ScreenBase;
import com.lanvino.common.ui.TabBase;
import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The type parameters bind the screen to the concrete tab, activity, service and controller types.
 * The class is itself the listener for its dialogs, menu items and list, so
 * onClick(DialogInterface, int) receives the filter dialog's radio choices.
 */
public abstract class ContactScreen<TUiControllerConcrete extends IUIControllerBase, 
									TBriaServiceConcrete extends BriaService<TUiControllerConcrete>, 
									TMainActConcrete extends MainActBase<TBriaServiceConcrete, TUiControllerConcrete>, 
									TTabConcrete extends TabBase<TUiControllerConcrete, TBriaServiceConcrete, TMainActConcrete>, 
									TConcreteContactViewAdapter extends ContactViewAdapter<TTabConcrete>> 
												extends ScreenBase
												implements OnCancelListener, OnClickListener, OnCreateContextMenuListener,
														   MenuItem.OnMenuItemClickListener, OnItemClickListener {
	
	/* Context menu options identifiers */
	private static final int CONTEXT_VIEW_ID = 1;
	private static final int CONTEXT_EDIT_ID = 3;
	private static final int CONTEXT_CALL_ID = 2;
	private static final int CONTEXT_DELETE_ID = 4;

	/**
	 * These are the indexes of the two radio items in the filter dialog, in the order they are
	 * added: Bria-only is 0 and all is 1. onClick relies on this match.
	 */
	private static final int FILTER_BRIA_CONTACTS_ID = 0 ;
	private static final int FILTER_ALL_CONTACTS_ID  = 1 ;
	/**
	 * onQueryComplete does not check the token, so its value only has to be passed consistently to
	 * startQuery.
	 */
	private static final int QUERY_TOKEN = 0x4D; //this is just a number (an identifier) used when query is sent/received.
	
	/**
	 * Built on the first filter menu selection and reused after that, so the checked index passed
	 * at creation is not recomputed on later shows.
	 */
	private Dialog mFilterDlg ;
	/**
	 * Holds the Bria-only filter flag that the filter menu reads and the filter dialog toggles.
	 */
	private TConcreteContactViewAdapter mConctactViewAdapter;
	protected TMainActConcrete mMainAct;
	/**
	 * Keeps only weak references to the activity and this screen, so a pending query does not keep
	 * them alive.
	 */
	private QueryHandler<TMainActConcrete> mQueryHandler;
	protected TTabConcrete mContactTabUI;
	/**
	 * The adapter shown by the list; doFilter's async result and the Back restore each replace its
	 * cursor.
	 */
	protected ResourceCursorAdapter mCurAdapt;
	protected MContactListAdapter mCursorAddapter;
	/**
	 * Non-null only while a name filter is set; onKeyDown uses it to decide whether Back restores
	 * the full list.
	 */
	private String mFilterText = null;
	protected ListView mListView;
	protected String[] mColumns;
	protected int[] mNames;	

	/**
	 * mMainAct must be assigned before createAdapter, because that method queries through the
	 * activity, and the adapter's default-photo field initializer reads the activity's resources.
	 */
	public ContactScreen(TTabConcrete contactUI)	{
		super(contactUI);
		mContactTabUI = contactUI;
		mMainAct = contactUI.getMainAct();
		mCurAdapt = createAdapter();
		mQueryHandler = new QueryHandler<TMainActConcrete>(mMainAct, this);
	}

	/**
	 * Logical resource keys; the subclass maps each one to a concrete app id in getResourceID.
	 */
	protected enum ERscIDs {
		ENone,
		EDefaultPhoto,
		EListLayout,
		EContactImage,
		EContactName,		
		EListView,
		EListViewEmpty,		
		EContactsList_ID,
		EList_item_bkg_first,
		EList_item_bkg_last,
		EList_item_bkg
	}
	

	/**
	 * Logical menu options; getMenu maps an item id back to one of these, and getMenuId maps the
	 * other way.
	 */
	protected enum EMenuOptionIDs {
		ENone,
		ENewContact,
		ESearchContact,
		EFilterContact,
		EGroupCall,
		EClearCallGroup,
		EAutoPresence
	}		
	
	/**
	 * Logical string keys, resolved to string resource ids by getStringId.
	 */
	protected enum EStringIDs {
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
		EMENU_YES,
		EMENU_NO,
		E_ARE_YOU_SURE,
		
		EPHONE_TYPE_MOBILE,
		EPHONE_TYPE_HOME,
		EPHONE_TYPE_WORK,
		EPHONE_TYPE_MAIN,
		EPHONE_TYPE_OTHER,
		EPHONE_TYPE_CALL,
		EMPTY
	}
	
	/**
	 * A per-row holder stored in the row view's tag by newView, so bindView does not search the
	 * view tree on every bind.
	 */
	protected class ContactsListItemViews {
		public TextView name;
		public ImageView  photo;
	}
	
	public ListView getList() {
		return mListView;
	}
	
	public ResourceCursorAdapter getAdapter() {
		return mCurAdapt;
	}
	
	/**
	 * The query runs synchronously. Its where clause keeps only contacts with at least one phone
	 * number. The activity manages the cursor until stopManagingCursor is called when a new cursor
	 * is swapped in.
	 */
	protected ResourceCursorAdapter createAdapter() {	
		String where = Contacts.HAS_PHONE_NUMBER + " = 1";
		Cursor cursor = mMainAct.getContentResolver().query(Contacts.CONTENT_URI, null, where, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		mMainAct.startManagingCursor(cursor);
				
       return new BriaContactsListAdapter(mMainAct, getResourceID(ERscIDs.EListLayout), cursor);
	}
		
	/**
	 * Binds one contact row: the name text, a background chosen by row position, and the contact
	 * photo or a default image.
	 */
	protected class BriaContactsListAdapter extends ResourceCursorAdapter{
			
	    /**
	     * Field initializers run when the adapter is constructed, so the default drawable is
	     * loaded once and shared by every row.
	     */
	    private Drawable mDefaultPhoto  = mMainAct.getResources().getDrawable(getResourceID(ERscIDs.EDefaultPhoto));    	
	    
	    public BriaContactsListAdapter(Context ctx, int layout, Cursor cursor) {    	
	        super(ctx, layout, cursor);    
	    }
	    
	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {	      
	        // super.newView inflates the layout id passed to the constructor.
	        View view = super.newView(context, cursor, parent);	 
	        ContactsListItemViews listItemViews = createItemViews();
	        listItemViews.photo = (ImageView) view.findViewById(getResourceID(ERscIDs.EContactImage));
	        listItemViews.name= (TextView) view.findViewById(getResourceID(ERscIDs.EContactName));
	        view.setTag(listItemViews);	        
	        return view;
	    }
	 
	    @Override
	    public void bindView(View view, Context cxt, Cursor cursor) {       
	    	// The tag was set in newView, and recycled rows keep their holder.
	    	ContactsListItemViews listItemViews = (ContactsListItemViews) view.getTag();   	    	
	    	// The PhoneLookup constants come from the same shared contact column set as the
	    	// Contacts ones, so they resolve against this Contacts cursor.
	    	String name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
	    	long photoID = cursor.getLong(cursor.getColumnIndex(PhoneLookup.PHOTO_ID));

	    	listItemViews.name.setText(name);
            
            // For example, with three rows, row 0 gets the first background, row 1 the middle one
            // and row 2 the last one. A single row counts as first, so it gets the first
            // background.
            if (cursor.isFirst()) {
               //first row 
               view.setBackgroundResource (getResourceID(ERscIDs.EList_item_bkg_first)); 
            } else if (cursor.isLast()) {
                //last row  
            	view.setBackgroundResource (getResourceID(ERscIDs.EList_item_bkg_last));
            } else {
            	//middle row item            	
            	view.setBackgroundResource (getResourceID(ERscIDs.EList_item_bkg));
            }            

            Bitmap photoBm  = null;
	    	
	    	// Only -1 is treated as no photo; any other value is looked up as a Data row id.
	    	if (photoID == -1) {
	    		//there is no photo in contacts list for this contact, useing default image
	    		 listItemViews.photo.setImageDrawable(mDefaultPhoto);  	    		
	    	} else {    		
	    		    		    	    	
	    		// The photo is the Data row whose _ID equals PHOTO_ID, and its bytes are read from
	    		// DATA15. This query runs synchronously on every bind that reaches this branch.
	    		Uri photoUri = ContentUris.withAppendedId(Data.CONTENT_URI, photoID);
	    		Cursor c = mMainAct.getContentResolver().query(photoUri , new String[]{ Data.DATA15}, null, null, null);
	    		
	    		if (c.moveToFirst()) {			    			
	    			byte[] photoBlob = c.getBlob(c.getColumnIndex(Data.DATA15));	    			
	    					    				    				
	    			// decodeByteArray returns null for bytes it cannot decode, and the check below
	    			// then falls back to the default image.
	    			photoBm = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length,null);			             
	    		}	    		
	    		// The photo cursor is closed whether or not it had a row.
	    		c.close();
	    		 
	    		if ( photoBm != null ) {
	    			listItemViews.photo.setImageBitmap(photoBm);
	    		}  else {
	    			//if there is no photo thumbnail in photoUri data, use the default one
	    			listItemViews.photo.setImageDrawable(mDefaultPhoto);
	    		}
	    	}	
	    }		
	   
	}	
	
	/**
	 * Appending the encoded text to CONTENT_FILTER_URI matches contacts by name; for example, "ann
	 * o" is appended as "ann%20o". Unlike createAdapter, this query has no HAS_PHONE_NUMBER
	 * condition.
	 */
	public void doFilter(String filter) {
	    Uri nameQueryUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(filter));	  
	    // Set before the async result arrives, so Back restores the full list even while the
	    // filtered query is still pending.
	    mFilterText = filter;
	    mQueryHandler.startQuery(QUERY_TOKEN, null, nameQueryUri, null, null, null, Contacts.DISPLAY_NAME +" COLLATE LOCALIZED ASC");
	}


	/**
	 * Returns true only when Back clears a set filter. For every other key the base handler runs,
	 * its result is discarded, and false is returned.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// Requiring a repeat count of 0 stops a held Back key from acting again on its repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && mFilterText != null) {
			// This restore query uses the same condition and collation as createAdapter().
			Cursor filterCursor = 
				mMainAct.getContentResolver().query(Contacts.CONTENT_URI, null, Contacts.HAS_PHONE_NUMBER + " = 1", null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"); 				  									 
			// Stops activity tracking of the old cursor, which changeCursor then closes. The
			// replacement cursor is not passed to startManagingCursor here.
			mMainAct.stopManagingCursor(mCurAdapt.getCursor());
			mCurAdapt.changeCursor(filterCursor) ;
			mListView.requestFocus();
			mFilterText = null;	

			handled = true;  
		} else {
			super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * AsyncQueryHandler runs startQuery on a worker thread and delivers onQueryComplete on the
	 * thread that created the handler, here the constructor's thread.
	 */
	private static class QueryHandler<TActivity extends TabActivity> extends AsyncQueryHandler {
	        protected final WeakReference<TActivity> mActivity;
	        private final WeakReference<ContactScreen> mScreen;
	        protected boolean mLoadingJoinSuggestions = false;

	        public QueryHandler(Context context, ContactScreen screen) {
	            super(context.getContentResolver());
	            // This unchecked cast requires the context to be a TActivity; the screen's
	            // constructor passes mMainAct.
	            mActivity = new WeakReference<TActivity>((TActivity)context);
	            mScreen = new WeakReference<ContactScreen>(screen);
	        }

	        public void setLoadingJoinSuggestions(boolean flag) {
	            mLoadingJoinSuggestions = flag;
	        }

	        @Override
	        protected void onQueryComplete(int token, Object cookie, Cursor cursor) { 
	            ContactScreen screen = mScreen.get();
	            TActivity activity = mActivity.get();
	

	            // Nothing takes ownership of the result cursor in this case, so it is closed here.
	            if (screen == null || activity == null || activity.isFinishing()) {
	                // Activity went away, clean up.
	                cursor.close();
	                return;
	            }
	            ResourceCursorAdapter adapter = screen.getAdapter();
	            ListView list = screen.getList();
	            // Clears any text filter typed into the list, so it does not apply on top of the
	            // name query.
	            list.clearTextFilter();
	    
	            // Uses the same unmanage-then-swap order as onKeyDown; changeCursor closes the
	            // previous cursor.
	            activity.stopManagingCursor(adapter.getCursor());
	            adapter.changeCursor(cursor);	                                                        
	        }
	    }

    /**
     * Maps cursor columns to views through the from/to arrays, and overrides image binding to load
     * photos the same way as BriaContactsListAdapter.
     */
    private class MContactListAdapter extends SimpleCursorAdapter {

    	private Drawable mDefaultPhoto = mMainAct.getResources().getDrawable(getResourceID(ERscIDs.EDefaultPhoto));
        /**
         * This adapter owns the suggestions cursor; setSuggestionsCursor closes the old one before
         * replacing it.
         */
        private Cursor mSuggestionsCursor;
        private int mSuggestionsCursorCount;

        public MContactListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        	super(context, layout, c, from, to);
        }

        @Override
        public void setViewImage(ImageView v, String value) {

        	Bitmap photoBm = null;

        	if (value == null) {
    			 v.setImageDrawable(mDefaultPhoto);
        	} else {
        		Cursor c = getCursor();
        		long photoID = c.getLong(c.getColumnIndex(PhoneLookup.PHOTO_ID));

        		if (photoID == -1) {
        			//there is no photo in contacts list for this contact, using default image
        			v.setImageDrawable(mDefaultPhoto);
        		} else {
        			//load contacts image from attached content
        			Uri photoUri = ContentUris.withAppendedId(Data.CONTENT_URI, photoID);
        			Cursor photoCursor = mMainAct.getContentResolver().query(photoUri , new String[]{ Data.DATA15}, null, null, null);

        			if (photoCursor.moveToFirst()) {
        				byte[] photoBlob = photoCursor.getBlob(photoCursor.getColumnIndex(Data.DATA15));
        				photoBm = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length, null);
        			}
        			photoCursor.close();

        			if (photoBm != null) {
        				v.setImageBitmap(photoBm);
        			}  else {
        				//if there is no photo thumbnail in photoUri data, use the default one
        				v.setImageDrawable(mDefaultPhoto);
        			}
        		}
        	}
  	    }


		/**
		 * Replaces the suggestions cursor, closing the previous one.
		 */
        public void setSuggestionsCursor(Cursor cursor) {
            if (mSuggestionsCursor != null) {
                mSuggestionsCursor.close();
            }

            mSuggestionsCursor = cursor;
            // A null cursor gives a count of 0.
            mSuggestionsCursorCount = cursor == null ? 0 : cursor.getCount();
        }
    }
    
    @Override
    protected void showScreen(Object[] params) {
    	Log.d("ContactScreen", "showScreen()");
        //The xml file that contains <ListView> comp; 
    	ViewGroup mList = (ViewGroup)View.inflate(mMainAct, getResourceID(ERscIDs.EListView), null);

    	// The list and its empty view come from the inflated layout, so mListView changes on each
    	// showScreen call.
    	mListView = (ListView)mList.findViewById(getResourceID(ERscIDs.EContactsList_ID));
      	View emptyView = mList.findViewById(getResourceID(ERscIDs.EListViewEmpty));
        
        mListView.setFocusable(true);
        
        // refresh only logs here; the filter dialog calls it after changing the flag, so
        // subclasses can override it to reload.
        refresh();
        
        mListView.setAdapter(mCurAdapt);      
        // Signalling invalidated and then changed makes the list rebuild its rows from the
        // adapter's current cursor.
        mCurAdapt.notifyDataSetInvalidated();
        mCurAdapt.notifyDataSetChanged();
                
        mListView.setOnCreateContextMenuListener(this);
        mListView.setOnItemClickListener(this);
        
        mListView.setFastScrollEnabled(true);    
        mListView.setTextFilterEnabled(true);
        // The frame is cleared before the new layout is added, so only this list shows in the tab.
        mContactTabUI.getFrameLayout().removeAllViews();
        mListView.setSmoothScrollbarEnabled(true);
        
        // The ListView shows this view instead of rows when the adapter is empty.
        mListView.setEmptyView(emptyView);
        mContactTabUI.getFrameLayout().addView(mList);
    }
    
    public void refresh(){
    	Log.d("ContactScreen", "refresh()");
    	return;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// No items are added here; onPrepareOptionMenu adds them.
    	return true;
    	
    }
    
    /**
     * Receives the raw number string chosen in the onItemClick dialog.
     */
    protected abstract boolean makeCall(String sipUri);
    protected abstract EMenuOptionIDs getMenu(int itemId);

    protected abstract int getResourceID(ERscIDs resource);
	protected abstract int getMenuId(EMenuOptionIDs menuItemID);
	protected abstract int getStringId(EStringIDs strId);
	/**
	 * Must return a new holder on every call, because newView stores it in that row's tag, and a
	 * shared holder would let rows overwrite each other's views.
	 */
	protected abstract <T extends ContactsListItemViews>  T createItemViews();
	
	protected abstract void setNamesNamesAndColumns();

	@Override
	public boolean onOptionsItemSelectedEx(MenuItem item) {
		
		boolean processed = true ;
		
		// Unknown options fall to default and return false, so the caller can handle them.
		EMenuOptionIDs menuID = getMenu(item.getItemId());

		switch(menuID){ 	
			case ENewContact:				
				ContactsHelper.newContactActivity(mContactTabUI.getMainAct());
				break;
			case ESearchContact:				
				ContactsHelper.searchContactActivity(mContactTabUI.getMainAct());	
				break;
			case EFilterContact:
				// A true flag checks the Bria-only item (index 0); false checks the all item
				// (index 1).
				int val = mConctactViewAdapter.getFilter()? FILTER_BRIA_CONTACTS_ID : FILTER_ALL_CONTACTS_ID;		
			
				if (mFilterDlg == null){
					mFilterDlg = new AlertDialog.Builder(mContactTabUI.getMainAct()) 
						.setTitle(getStringId(EStringIDs.EMENU_FILTER))
						.setNeutralButton(getStringId(EStringIDs.ESUBMENU_BUTTON_CANCEL), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel only dismisses the dialog, so the cached instance is
								// shown again next time.
								mFilterDlg.dismiss();
							}			
						})
						.setSingleChoiceItems(
							new CharSequence[]{																			
								mContactTabUI.getMainAct().getText(getStringId(EStringIDs.ESUBMENU_FILTER_BRIA)),
								mContactTabUI.getMainAct().getText(getStringId(EStringIDs.ESUBMENU_FILTER_ALL))},
								val,
								this)
						.create();
				}
				
				mFilterDlg.show();		
				break;
				
			default:
				processed = false;
				break;
		}
		
		return processed;
	}
	
	@Override
	public boolean onPrepareOptionMenu(Menu menu) {
		
		// Only New and Search are added here; the filter option handled above is not.
		menu.add(Menu.NONE, getMenuId(EMenuOptionIDs.ENewContact), Menu.NONE, getStringId(EStringIDs.EMENU_NEW))
		.setIcon(android.R.drawable.ic_menu_add);

		menu.add(Menu.NONE, getMenuId(EMenuOptionIDs.ESearchContact), Menu.NONE, getStringId(EStringIDs.EMENU_SEARCH))
			.setIcon(android.R.drawable.ic_menu_search);
	
		return true;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		return;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Acts only once the filter dialog exists. refresh runs only when the choice differs from
		// the current flag: with the flag true, choosing index 1 sets it false and refreshes,
		// while choosing 0 only dismisses.
		if (mFilterDlg != null) {

            // 'which' is the index of the chosen radio button, i.e. FILTER_XXX_ID;
            // apply the filter and dismiss the dialog.
            switch (which) {
            case FILTER_ALL_CONTACTS_ID:
            	if (mConctactViewAdapter.getFilter()){
            		mConctactViewAdapter.setFilter(false);
                    refresh();
            	}
            	break;
				
            case FILTER_BRIA_CONTACTS_ID:		                    	
        		if (!mConctactViewAdapter.getFilter()){
        			mConctactViewAdapter.setFilter(true);
        			refresh();
        		}
            	break;
            }
            mFilterDlg.dismiss();
        }		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

		// Each item uses this object as its listener, so clicks go to onMenuItemClick.
		menu.setHeaderTitle(mMainAct.getString(getStringId(EStringIDs.EMENU_CTX_HEADER)));
		
		menu.add(0, CONTEXT_VIEW_ID, 0, mMainAct.getString(getStringId(EStringIDs.EMENU_CTX_VIEW))).setOnMenuItemClickListener(this);
		menu.add(0, CONTEXT_EDIT_ID, 0, mMainAct.getString(getStringId(EStringIDs.EMENU_CTX_EDIT))).setOnMenuItemClickListener(this);
		menu.add(0, CONTEXT_DELETE_ID, 0, mMainAct.getString(getStringId(EStringIDs.EMENU_CTX_DEL))).setOnMenuItemClickListener(this);		
	}
	
	/**
	 * conId is final so the positive-button listener can capture it. setCancelable(false) means
	 * Back does not close the dialog; only the two buttons do.
	 */
	private AlertDialog createDeleteContactDialog(final long conId) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mMainAct);

		// set dialog message
		alertDialogBuilder
			.setMessage(mMainAct.getString(getStringId(EStringIDs.E_ARE_YOU_SURE))) 
			.setCancelable(false)
			.setPositiveButton(mMainAct.getString(getStringId(EStringIDs.EMENU_YES)),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// if this button is clicked, delete contact
					ContactsHelper.deleteContactById(conId);
					// The tab's resume handling runs after the delete so the tab can redraw.
					mContactTabUI.onResume();
				}
			  })
			.setNegativeButton(mMainAct.getString(getStringId(EStringIDs.EMENU_NO)),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// if this button is clicked, just close				
					dialog.cancel();
				}
			});
			
			// create alert dialog
			return alertDialogBuilder.create();
		}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The ListView supplies AdapterContextMenuInfo for row context menus. Its position indexes
		// the adapter, whose getItem returns the cursor moved to that row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		int posInList = info.position;
		
		Cursor c = (Cursor)mListView.getAdapter().getItem(posInList);
		long conId = c.getLong(c.getColumnIndex(Contacts._ID));
		
		boolean processed = true;
		
		switch (item.getItemId()) {
			case CONTEXT_VIEW_ID:		
				ContactsHelper.viewContactActivity(mMainAct, conId);				 
				break;
			case CONTEXT_EDIT_ID:		
					ContactsHelper.editContactActivity(mMainAct, conId);
				break;
			
			case CONTEXT_DELETE_ID:
					
				// Reads the same column from the same cursor row, so this equals conId.
				long conId1 = c.getLong(c.getColumnIndex(Contacts._ID));
				// create contact delete dialog
				AlertDialog alert = createDeleteContactDialog(conId1);
				alert.show();		
				break;
	
			default:
				processed = false;
				break;
		} 
		return processed;
	}
	
	@Override
    public void  onItemClick(AdapterView<?> parent, View view, int position, long id){
    	
    	Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);    	
    	// getItem moves the adapter's cursor to the clicked row; the name, photo id, phone flag
    	// and id below are all read from that row.
    	Cursor c = (Cursor)mListView.getAdapter().getItem(position);
    	String contactName = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
    		
		byte[] photoBlob;
		
		Bitmap photoBm  = null;
		Drawable dr = null;
		List<CharSequence> phoneNumbers = null;
		List<CharSequence> labels = null;
		
		long photoID = c.getLong(c.getColumnIndex(Contacts.PHOTO_ID));
		// The photo is fetched as in the adapters. dr stays null when PHOTO_ID is -1 or the photo
		// row is missing.
		if (photoID != -1) {
			Uri photoUri = ContentUris.withAppendedId(Data.CONTENT_URI, photoID);
			Cursor photoCursor = mMainAct.getContentResolver().query(photoUri , new String[]{ Data.DATA15}, null, null, null);

			if (photoCursor.moveToFirst()) {			    			
				photoBlob = photoCursor.getBlob(photoCursor.getColumnIndex(Data.DATA15));
				photoBm = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length,null);
				dr = new BitmapDrawable(mMainAct.getResources(), photoBm);
			}
			photoCursor.close();
		}	

    	final Drawable icon = dr;    	   	
    	// Collect the contact's phone numbers, if it has any    	
    	int hasPhone = c.getInt(c.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
    	// Contacts returned by doFilter may have no number; in that case both lists stay null and
    	// the dialog has no items.
    	if (hasPhone != 0) {    		
    		long contactId = c.getLong(c.getColumnIndex(Contacts._ID));    	
    			
    		phoneNumbers  = new ArrayList<CharSequence>();
    		labels  = new ArrayList<CharSequence>() ;
    			
    		// Sorting by Phone.TYPE puts the numeric types in order: home (1), then mobile (2),
    		// then work (3).
    		Cursor phones = mMainAct.getContentResolver().query(Phone.CONTENT_URI, null,
    						Phone.CONTACT_ID + "=" + contactId, null,Phone.TYPE);
    			
    		if (phones.moveToFirst()) {
    			do {    				
    				final int type =  phones.getInt(phones.getColumnIndex(Phone.TYPE));
    				final String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));							
    					
    				// Blank numbers are skipped in both lists together, so index i in labels
    				// always matches index i in phoneNumbers.
    				if (!number.equals("")) {									
    					phoneNumbers.add(number);
    					 
    					CharSequence lbl;
    					switch (type){
    						case Phone.TYPE_MOBILE:
    							lbl = mMainAct.getString(getStringId(EStringIDs.EPHONE_TYPE_MOBILE));
    							break;
    						case Phone.TYPE_HOME:
    							lbl = mMainAct.getString(getStringId(EStringIDs.EPHONE_TYPE_HOME));
    							break;
    						case Phone.TYPE_WORK:
    							lbl = mMainAct.getString(getStringId(EStringIDs.EPHONE_TYPE_WORK));
    							break;
    						case Phone.TYPE_MAIN:
    							lbl = mMainAct.getString(getStringId(EStringIDs.EPHONE_TYPE_MAIN));
    							break;				
    						// A custom type shows the label text stored on the row.
    						case Phone.TYPE_CUSTOM:    							
    							lbl = phones.getString(phones.getColumnIndex(Phone.LABEL));								
    							break;									
    						case Phone.TYPE_OTHER:
    						default:
    							lbl = mMainAct.getString(getStringId(EStringIDs.EPHONE_TYPE_OTHER));
    							break;								
    					}
    					
    					String label;
    					// Only the displayed text is formatted in the isMetaswitch branch;
    					// phoneNumbers keeps the raw number passed to makeCall.
    					if(Utils.isMetaswitch()) {
    						String formattedNumber = Validator.getMetaswitchFormattedNumber(number);
    						// For example, a lbl of "Mobile" and a number of 5551234 give the
    						// argument "Mobile\n   5551234".
    						label = LocalString.getStr(this.getStringId(EStringIDs.EPHONE_TYPE_CALL), lbl + "\n   " + formattedNumber);
    					}
    					else {
    						label = LocalString.getStr(this.getStringId(EStringIDs.EPHONE_TYPE_CALL), lbl + "\n   " + number);
    					}
    					labels.add(label);
    				}
    			} while (phones.moveToNext());
    		}
    		phones.close();    			    			    		
    	}
    	
	    	
    	final CharSequence[] items;
    	CharSequence[] sequences;    
			
    	// A null list and an empty list both become null, so the dialog gets no items.
    	if (phoneNumbers == null) {
    		sequences = null ;
    	} else if (phoneNumbers.size() == 0) {
    		sequences = null;
    	} else {
    		sequences = new CharSequence[phoneNumbers.size()];
    		sequences = phoneNumbers.toArray(sequences);
    	}
    	// items keeps the number array for the click listener, and sequences is then reused for
    	// the labels that are displayed.
    	items = sequences;    		
    	
       	if (labels == null) {
    		sequences = null ;
    	} else if (labels.size() == 0) {
    		sequences = null;
    	} else {
    		sequences = new CharSequence[labels.size()];
    		sequences = labels.toArray(sequences);
    	}    		
    	    		
      	AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
      	 	
      	// A null or blank name gives the title "<empty>".
      	if ( contactName == null || contactName.trim().equals("")) {
      		contactName = "<empty>";
      	}
      	
    	builder.setTitle(contactName);

        builder.setItems(sequences, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	// call the phone number selected
            	String number = items[item].toString();

            	makeCall(number);
            }
        });
       	     
        // Without a decoded photo, the dialog uses the default photo resource.
        if ( icon != null) {
        	builder.setIcon(icon);
        } else {
        	builder.setIcon(getResourceID(ERscIDs.EDefaultPhoto));
        }

        AlertDialog alert = builder.create();
        
        alert.show();
				
	}
}
