/*
 * Adapts a list of ContactData for a contacts tab and handles the long-press context menu. The
 * list is loaded through ContactsHelper.getContacts, or replaced later when a contacts sync
 * reports back through OnContactsSynchronized. Menu items open the contact's view or edit screen
 * through ContactsHelper, or hand the contact to the subclass's makeCall. Call setStringIds before
 * any context menu is built: the string ids start at 0, which is never a valid Android resource
 * id, so getString would fail.
 */
package com.lanvino.voip.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.ui.TabBase;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactViewAdapter<ContactListTabConcrete extends TabBase> extends BaseAdapter
	implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener,  DialogInterface.OnCancelListener, DialogInterface.OnClickListener, OnContactsSynchronizerListener
{
	private static final String LOG_TAG = "ContactViewAdapter";
	
	private static final int CONTEXT_VIEW_ID = 1;
	private static final int CONTEXT_CALL_ID = 2;
	private static final int CONTEXT_EDIT_ID = 3;
	
	private int mCtxHeaderStrId;
	private int mCtxViewStrId;
	private int mCtxBriaCallStrId;
	private int mCtxEditStrId;
	
	protected List<ContactData> mItems;
	protected Context mContext;
	protected ContactListTabConcrete mContactListTab;
	protected boolean mFilter;

	public ContactViewAdapter(ContactListTabConcrete cntListTab) {
		mItems = new ArrayList<ContactData>();
		mContactListTab = cntListTab;
		// The main activity is also cast to Activity in onMenuItemClick, so it must be an Activity
		// and not just a Context.
		mContext = (Context)(cntListTab.getMainAct());
		mFilter=false;
		
		mCtxHeaderStrId = 0;
		mCtxViewStrId = 0;
		mCtxBriaCallStrId = 0;
		mCtxEditStrId = 0;
	}
	
	public void setFilter(boolean filter)
	{
		mFilter=filter;
	}
	public boolean getFilter()
	{
		return mFilter;
	}
	
	public void setStringIds(int ctxHeader, int ctxView, int ctxBriaCall, int ctxEdit)
	{
		mCtxHeaderStrId = ctxHeader;
		mCtxViewStrId = ctxView;
		mCtxBriaCallStrId = ctxBriaCall;
		mCtxEditStrId = ctxEdit;
	}
	
	abstract protected boolean makeCall(ContactData cd);
	
	/**
	 * Refresh the view with new contents 
	*/
	public void synchronizeViewWithData()
	{
		Log.d(LOG_TAG, "synchronizeViewWithData()");
		// This adapter is passed as the sync listener, so a later OnContactsSynchronized call may
		// replace the list again. A null result keeps the current items and skips the change
		// notification.
		List<ContactData> items = ContactsHelper.getContacts(mFilter, this);
		if(items != null)
		{
			mItems = items;
			notifyDataSetChanged();
		}
	}
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
				
	}
  
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{   
		menu.setHeaderTitle(mContext.getString(mCtxHeaderStrId));
		menu.add(0, CONTEXT_VIEW_ID, 0, mContext.getString(mCtxViewStrId)).setOnMenuItemClickListener(this);
		// The call entry appears only in the Bria Mobile build. Without it, CONTEXT_CALL_ID never
		// reaches onMenuItemClick.
		if (Utils.isBriaMobile())
		{
			menu.add(0, CONTEXT_CALL_ID, 0, mContext.getString(mCtxBriaCallStrId)).setOnMenuItemClickListener(this);
		}
		menu.add(0, CONTEXT_EDIT_ID, 0, mContext.getString(mCtxEditStrId)).setOnMenuItemClickListener(this);
	}   
	
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// The menu info holds the long-pressed row. Its position indexes mItems directly, so the
		// list must not be replaced between opening the menu and choosing an item.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int index = info.position;
		boolean result = false;

		switch (item.getItemId()) {
		case CONTEXT_EDIT_ID:
			ContactsHelper.editContactActivity((Activity) mContext, mItems.get(index).getId());
			result = true;
			break;

		case CONTEXT_VIEW_ID:
			ContactsHelper.viewContactActivity((Activity) mContext, mItems.get(index).getId());
			result = true;
			break;
			
		case CONTEXT_CALL_ID:
			makeCall(mItems.get(index));
			result = true;
			break;
		}
		return result;
	}
	
	@Override
	public void OnContactsSynchronized(List<ContactData> items)
	{
		// Unlike synchronizeViewWithData, this path invalidates the data set and shows a toast
		// each time a non-null list arrives.
		if(items != null)
		{
			mItems = items;
			notifyDataSetInvalidated();
			Toast tst = Toast.makeText(mContext, "Contacts are synchronized!",
				   Toast.LENGTH_LONG);
			tst.show();	
		}
	}
		
	@Override
	public void onCancel(DialogInterface dialog)
	{
		
	}
	@Override
 	public void onClick(DialogInterface dialog, int which)
	{
	
	}
	@Override
	public int getCount()
	{
		return mItems.size();
	}
	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, boxed as an Integer, not the ContactData. Callers must look
		// up mItems themselves.
		return position;
	}
	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so row ids cannot tell contacts apart.
		return 0;
	}
}
