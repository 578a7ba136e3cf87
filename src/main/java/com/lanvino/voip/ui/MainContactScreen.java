/*
 * Contact list screen for the main activity, built on the generic contact screen. The base class
 * looks up layouts, views, drawables, strings and menu items through enum keys, and the overridden
 * lookup methods turn those keys into this app's resource ids. Menu ids are mapped both ways, so a
 * selected menu item can be turned back into its enum. A call request from the list goes to the
 * phone UI controller.
 */
package com.lanvino.voip.ui;

import android.view.ContextMenu;
import android.view.View;

import com.lanvino.common.ui.MainActBase;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.contacts.ContactScreen;
import com.lanvino.voip.contacts.ContactViewAdapter;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIEvents;

class MainContactScreen extends ContactScreen<IUIController, BriaVoipService, MainActBase<BriaVoipService, IUIController>, ContactListTab, ContactViewAdapter<ContactListTab>>
{
	private static final String LOG_TAG = "ContactTab";

	public MainContactScreen(ContactListTab contactUI)
	{
		super(contactUI);
	}

	@Override
	protected int getResourceID(ERscIDs id)
	{
		// Each enum key maps to exactly one resource; a key with no case falls through to -1,
		// which the caller must treat as "no resource".
		switch (id)
		{
			case EDefaultPhoto:
				return R.drawable.white_android_54;
			case EListLayout:
				return R.layout.contacts_list_item;
			case EContactImage:
				return R.id.contact_image;
			case EContactName:
				return R.id.cl_contact_name;
			case EListView:
				return R.layout.contacts_list;
			case EListViewEmpty:
				return R.id.tv_cl_empty;
			case EContactsList_ID:
				return R.id.lv_cl_list;
			case EList_item_bkg_first:
				return R.drawable.list_item_bkg_first;
			case EList_item_bkg_last:
				return R.drawable.list_item_bkg_last;
			case EList_item_bkg:
				return R.drawable.list_item_bkg;
		}
		return -1;
	}
	
	@Override
	protected int getStringId(EStringIDs id)
	{
		// Maps menu, dialog and phone-type label keys to string resources; any key not listed
		// yields -1.
		switch (id)
		{
			case EMENU_FILTER:
				return R.string.cl_menu_filter;
			case EMENU_SEARCH:
				return R.string.cl_menu_search;
			case EMENU_NEW :
				return R.string.cl_menu_new;
			case ESUBMENU_BUTTON_CANCEL:
				return R.string.cl_submenu_button_cancel;
			case ESUBMENU_FILTER_ALL:
				return R.string.cl_submenu_filter_all;
			case ESUBMENU_FILTER_BRIA:
				return R.string.cl_submenu_filter_bria;
			case EMENU_CTX_EDIT:
				return R.string.cl_context_edit;
			case EMENU_CTX_VIEW:
				return R.string.cl_context_view;
			case EMENU_CTX_HEADER:
				return R.string.cl_context_header;
			case EMENU_CTX_DEL:
				return R.string.cl_context_delete;
			case EMENU_YES:
				return R.string.tYes;
			case EMENU_NO:
				return R.string.tNo;
			case E_ARE_YOU_SURE:
				return R.string.tAreYouSureDialog;
			case EPHONE_TYPE_CALL:
				return R.string.tPhoneTypeCall;
			case EPHONE_TYPE_HOME:
				return R.string.tPhoneTypeHome;
			case EPHONE_TYPE_MAIN:
				return R.string.tPhoneTypeMain;
			case EPHONE_TYPE_MOBILE:
				return R.string.tPhoneTypeMobile;
			case EPHONE_TYPE_WORK:
				return R.string.tPhoneTypeWork;
			case EPHONE_TYPE_OTHER:
				return R.string.tPhoneTypeOther;
			case EMPTY:
				return R.string.tEmptyPreference;
		}
		return -1;
	}
	
	@Override
	protected int getMenuId(EMenuOptionIDs id)
	{
		// Forward mapping used when building the options menu. It must stay in step with getMenu
		// below, or a created item could not be recognised when clicked.
		switch (id)
		{
			case ENewContact:
				return R.id.miNewContact;
			case ESearchContact:
				return R.id.miSearchContact;
			case EFilterContact:
				return R.id.miFilterContact;
		}
		return -1;
	}
	
	@Override
	protected EMenuOptionIDs getMenu(int id)
	{
		// Reverse of getMenuId: an Android menu id that matches none of the three items becomes
		// ENone rather than an error.
		switch (id)
		{
			case R.id.miNewContact:
				return EMenuOptionIDs.ENewContact;
			case R.id.miSearchContact:
				return EMenuOptionIDs.ESearchContact;
			case R.id.miFilterContact:
				return EMenuOptionIDs.EFilterContact;
		}
		return EMenuOptionIDs.ENone;
	}

	@Override
	protected void setNamesNamesAndColumns()
	{
		// mNames and mColumns are parallel arrays: the view at each index shows the cursor column
		// at the same index. For example, R.id.contact_image pairs with "photo_id", and
		// cl_contact_name pairs with "display_name".
		mNames = new int [] {
				R.id.contact_image, R.id.cl_contact_name};
		mColumns = new String[] {
				"photo_id", "display_name"};
	}

	@Override
	protected ContactsListItemViews createItemViews()
	{
		return new MContactsListItemViews();
	}

	protected class MContactsListItemViews extends ContactsListItemViews
	{
	}

   	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}
   	
   	@Override
   	public boolean makeCall(String number)
	{
		Log.i(LOG_TAG, "makeCall " + number);
		// The number goes to the phone controller's call action with an empty second argument. The
		// method reports success without waiting on any outcome from the controller.
		IUIController ui = mMainAct.getUIController();
		INetLoginUIEvents.ENetworkLoginUIState eNetLoginUIState = ui.getNetLoginUICBase().getState();
		ui.getPhoneUICBase().getUICtrlEvents().call(number, "");
		return true;
	}
}
