/*
 * Base for contact list screens that ties an optional search box to the list contents. The
 * constructor caches the contacts and buddy UI controllers, reads the index letter size, and picks
 * a search box layout by the concrete subclass type. It then attaches a clear button handler and a
 * text watcher. On each text change the watcher shows or hides the clear icon and narrows the
 * list, either through the subclass adapter's Filter or through the subclass's searchContacts.
 * Subclasses supply both abstract methods; without a matching layout every search view stays null
 * and no listener is attached.
 */
package com.lanvino.voip.ui.contact;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.ui.contacts.genband.GBDirectoryContactListScreen;
import com.lanvino.voip.ui.contacts.genband.GBFriendsContactListScreen;
import com.lanvino.voip.ui.contacts.base.ContactScreen;
import com.lanvino.voip.ui.contacts.buddies.BuddiesListScreen;

public abstract class ContactBaseScreen extends BaseScreen {
	protected final static int MENU_OPTIONS_BASE = 0;

	/**
	 * The watcher asks for this adapter on every text change; a null or non-Filterable result
	 * sends the query to searchContacts instead.
	 */
	abstract protected BaseAdapter getCurrentAdapter();
	
	private IContactsUICtrlEvents mContactUICtrl;
	private IBuddyUICtrlEvents mBuddyUICtrl;

	/**
	 * Only onTextChanged does work; mSearchClear is null-checked on its own because a search box
	 * can have an edit field without a cancel icon.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Example: deleting "ab" down to "" hides the clear icon, and typing "a" again shows
			// it.
			if (TextUtils.isEmpty(s) && mSearchClear != null) {
				mSearchClear.setVisibility(View.GONE);
			}
			else if (mSearchClear != null) {
				mSearchClear.setVisibility(View.VISIBLE);
			}
			// The query is trimmed first, so " bob " filters as "bob" and an all-space entry
			// filters as an empty string.
			if (getCurrentAdapter() instanceof Filterable) {
				//filter is suggested way of filtering data to adapter;
				((Filterable)getCurrentAdapter()).getFilter().filter(s.toString().trim());
			}
			else {
				//if not Filterable, use direct method for searching
				searchContacts(s.toString().trim());
			}
			mSearchEdit.requestFocus();
		}
	};

	/**
	 * Fallback search for adapters that are not Filterable; it receives the trimmed query, which
	 * is empty after the box is cleared.
	 */
	abstract protected void searchContacts(CharSequence name);

	public ContactBaseScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		// Both controllers are looked up once here; the clear button reaches the contacts
		// controller through getContactUICtrl.
		this.mContactUICtrl = aMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		this.mBuddyUICtrl = aMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();

		// The field initializers below run after super() returns and before this line, so -1 holds
		// only until this resource read.
		mMaxLetterSize = getMainActivity().getResources().getDimensionPixelSize(R.dimen.maxIndexLetterSize); 

		// The layout id is picked by subclass type. Any other subclass gets no search box, so
		// mSearchView, mSearchEdit, mSearchClear and both buttons stay null.
		// The list screens named here now derive from the newer contacts ContactBaseScreen, so
		// the checks are made on this screen as a plain Object.
		Object self = this;
		if (self instanceof BuddiesListScreen)
		{	
			mSearchView = (ViewGroup) getScreenLayout().findViewById(R.id.buddy_screen_search_box_layout);
			// Each branch finds search_edit and search_cancel inside its own box; if the box id is
			// absent from the layout, all three views stay null.
			if (mSearchView != null)
			{	
				// Setup search stuff
				mSearchEdit = (EditText) mSearchView.findViewById(R.id.search_edit); 
				mSearchClear = (ImageView) mSearchView.findViewById(R.id.search_cancel);
			}
		}
		else if (self instanceof ContactScreen)
		{
			mSearchView = (ViewGroup) getScreenLayout().findViewById(R.id.contact_screen_search_box_layout);
			if (mSearchView != null)
			{	
				// Setup search stuff
				mSearchEdit = (EditText) mSearchView.findViewById(R.id.search_edit); 
				mSearchClear = (ImageView) mSearchView.findViewById(R.id.search_cancel);
			}
		}
		else if (self instanceof GBFriendsContactListScreen)
		{
			mSearchView = (ViewGroup) getScreenLayout().findViewById(R.id.gb_search_box_layout);
			if (mSearchView != null)
			{	
				// Setup search stuff
				mSearchEdit = (EditText) mSearchView.findViewById(R.id.search_edit); 
				mSearchClear = (ImageView) mSearchView.findViewById(R.id.search_cancel);
			}
		}
		else if (self instanceof GBDirectoryContactListScreen)
		{
			mSearchView = (ViewGroup) getScreenLayout().findViewById(R.id.gb_directory_search_box_layout);
			if (mSearchView != null)
			{	
				// Setup search stuff
				mSearchEdit = (EditText) mSearchView.findViewById(R.id.search_edit); 
				mSearchClear = (ImageView) mSearchView.findViewById(R.id.search_cancel);
			}
		}

		if (mSearchClear != null)
		{	
			mSearchClear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mSearchEdit != null)
					{	
						// The controller's search string is reset before the text is cleared,
						// because setText("") fires the watcher, which then hides the icon and
						// filters with "".
						getContactUICtrl().setSearchString("");
						mSearchEdit.setText("");
					}
				}
			});	
		}

		if (mSearchEdit != null)
		{	
			mSearchEdit.addTextChangedListener(searchWatcher);
		}


		if (mSearchView != null)
		{	
			// Add and sync buttons are looked up in the same box; they stay null when there is no
			// box or the box lacks those ids.
			mAddContactBtn = (ImageButton) mSearchView.findViewById(R.id.add_contact);
			mSyncContactsBtn = (ImageButton) mSearchView.findViewById(R.id.sync_contacts);
		}
	}

	public IContactsUICtrlEvents getContactUICtrl() {
		return this.mContactUICtrl;
	}
	
	public IBuddyUICtrlEvents getBuddyUICtrl() {
		return this.mBuddyUICtrl;
	}

	/**
	 * Null for subclasses whose layout has no search box.
	 */
	public EditText getSearchEdit() {
		return mSearchEdit;
	}
	
	/**
	 * These initializers run before the constructor body, so assignments made during super() would
	 * be reset to null here.
	 */
	protected ViewGroup mSearchView = null;
	protected EditText mSearchEdit = null; 	
	protected ImageView mSearchClear = null;	
	protected ImageButton mAddContactBtn = null;
	protected ImageButton mSyncContactsBtn = null;

	protected int mMaxLetterSize = -1;
}
