package com.lanvino.voip.ui.contact;
import com.lanvino.common.controller.contact.buddy.Buddy;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.EImScreen;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlEvents;

import java.util.ArrayList;

/**
 * Contact list tab Buddy adapter
 * 
 * Maintains Buddy list and click processing
 */
public class BuddyListScreenAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
	
	private static final String LOG_TAG = "BuddyListScreenAdapter";
	
	/**
	 * Context menu item ids. onMenuItemClick dispatches on these values, so each must stay
	 * distinct.
	 */
	private static final int MENU_ITEM_SEND_IM = 2;
	private static final int MENU_ITEM_REMOVE_BUDDY = 3;
	private static final int MENU_ITEM_SHOW_VCARD = 4;
	private static final int MENU_ITEM_EDIT_BUDDY = 5;
	
	private ContactBuddyTab mBuddyListTab = null;
	private IContactsUICtrlEvents mContactsUIController;
	private IBuddyUICtrlEvents mBuddyUIController;
	private IImUICtrlEvents mImUIController;
	private ITabUICtrlEvents mTabUIController;
	private ArrayList<IBuddy> mBuddyList = new ArrayList<IBuddy>();
	
	/**
	 * Constructor
	 * 
	 * @param aBuddyListTab common tab containing Buddy list screen.
	 */
	public BuddyListScreenAdapter(ContactBuddyTab aBuddyListTab) {
		mBuddyListTab = aBuddyListTab;
		// All four controllers are resolved once, here. The tab's main activity must already have
		// its UI controller when the adapter is built.
		mTabUIController = TabUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getUICtrlEvents();
		mImUIController = mBuddyListTab.getMainAct().getUIController().getImUICBase().getUICtrlEvents();
		mBuddyUIController = mBuddyListTab.getMainAct().getUIController().getBuddyUICBase().getUICtrlEvents();
		mContactsUIController = mBuddyListTab.getMainAct().getUIController().getContactsUICBase().getUICtrlEvents();
	}
	
	/**
	 * Update data and fill UI with corresponding Buddy list depending on filter type.
	 * 
	 * @param aBuddyFilterType - View all or view only online Buddies.
	 * @param aFilterString - filter used to tailor displayed list to user criteria
	 */
	public void updateBuddyList(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType, String aFilterString) {
		Log.d(LOG_TAG, "updateBuddyList(" + aBuddyFilterType.name() + ")");
		ArrayList<IBuddy> loTmpBuddyList = null;
		
		switch(aBuddyFilterType) {
			case ALL:
				loTmpBuddyList = new ArrayList<IBuddy>(mBuddyUIController.getListOfBuddies());
				break;
				
			case ONLINE:
				// The buddies whose presence is neither offline nor unknown.
				loTmpBuddyList = new ArrayList<IBuddy>();
				for (Buddy tBuddy : mBuddyUIController.getListOfBuddies()) {
					if (tBuddy.getPresence() != null && !Presence.isOfflineOrUnknown(tBuddy.getPresence().getStatus()))
						loTmpBuddyList.add(tBuddy);
				}
				break;
				
			default:
				break;
		}
		
		// A null or empty filter shows the whole list for the chosen filter type, with no name
		// matching.
		if(TextUtils.isEmpty(aFilterString))
		{
			mBuddyList = loTmpBuddyList;
		}
		else {
			mBuddyList.clear();
			for(IBuddy tBuddy : loTmpBuddyList) {
				// Names are lowercased and match when they start with the filter or contain it
				// right after a space. For example, "john smith" matches "jo" and "smi" but not
				// "mith". The filter is compared as given, so it must already be lower case to
				// match.
				String lsCompareString = tBuddy.getDisplayName().toLowerCase();
				if(lsCompareString.startsWith(aFilterString)
					|| lsCompareString.indexOf(" " + aFilterString) >= 0) {
					mBuddyList.add(tBuddy);
				}
			}
		}

		// Makes the list view query getCount and getView again for the new contents.
		notifyDataSetChanged();
	}
	
	/**
	 * @return Number of contacts.
	 */
	public int getCount() {
		return mBuddyList.size();
	}

	/**
	 * @param aPosition - position of buddy in adapter list
	 * @return Buddy at aPosition position.
	 */
	public Object getItem(int aPosition) {
		return mBuddyList.get(aPosition);
	}

	/**
	 * @param aPosition - position of buddy in adapter list
	 * @return aPosition is same as Id.
	 */
	public long getItemId(int aPosition) {
		// Ids are positions, so the same buddy gets a different id after the list is refiltered.
		return aPosition;
	}

	/**
	 * Get UI element for list item at aPosition position.
	 * 
	 * @param aPosition - position of buddy in adapter list
	 * @param aView - If view is already used, than use it instead of creating new one. 
	 * @param aParent - ViewGroup containing this row
	 * @return ListItem UI element.
	 */
	public View getView(int aPosition, View aView, ViewGroup aParent) {
		View lRow = aView;
		BuddyItemWrapper loItem;
		
		// A recycled row already carries its BuddyItemWrapper in its tag. A new row gets one here,
		// so later binds skip findViewById.
		if(lRow == null)
		{
			lRow = View.inflate(mBuddyListTab.getMainAct(), R.layout.buddy_list_item, null);
			
			loItem = new BuddyItemWrapper(lRow);
			lRow.setTag(loItem);
		}
		else {
			loItem = (BuddyItemWrapper) lRow.getTag();
		}
		
		IBuddy loBuddy = mBuddyList.get(aPosition);
		loItem.getBuddyName().setText(loBuddy.getDisplayName());
		
		Presence loPresence = loBuddy.getPresence();
		
		// Avatar order is the XMPP vCard avatar, then the presence image, then the default avatar.
		if(loPresence != null) {
			loItem.getBuddyNote().setText(loPresence.getRealPresenceNote());
			
			loItem.getPresenceStatus().setImageDrawable(loPresence.getStatus().getIcon());
			
			boolean lbImageDone = false;
			
			if(loBuddy.getBuddyType() == IBuddy.EBuddyType.XMPP) {
				VCard loVCard = ((XmppBuddy)loBuddy).getVCard();
				if(loVCard != null && loVCard.getAvatar() != null) {
					loItem.getBuddyImage().setImageBitmap(loVCard.getAvatar());
					lbImageDone = true;
				}
			}
			
			if(!lbImageDone) {
				Bitmap loBitmap = loPresence.getImage();
				if(loBitmap != null) {
					loItem.getBuddyImage().setImageBitmap(loBitmap);
				}
				else {
					loItem.getBuddyImage().setImageResource(R.drawable.default_avatar);
				}
			}
		}
		else {
			// Without presence, the status icon shows unknown.
			loItem.getPresenceStatus().setImageDrawable(Presence.EPresenceStatus.eUnknown.getIcon());
			loItem.getBuddyNote().setText("");
			loItem.getBuddyImage().setImageResource(R.drawable.default_avatar);
		}
		
		return lRow;
	}
	
	/**
	 * Handle userclick on list item and show it's description.
	 * 
	 * @param aAdapter - Adapter contains all data
     * @param aView - View in list which is clicked
     * @param aPosition - position of item which is clicked
	 * @param aRowId - aPosition is same as Id.
	 */
	public void onItemClick(AdapterView<?> aAdapter, View aView, int aPosition, long aRowId) {
		IBuddy loBuddy = mBuddyList.get(aPosition);
		
		// XMPP buddies open their vCard. SIP buddies open their linked contact.
		if(loBuddy.getBuddyType() == IBuddy.EBuddyType.XMPP) {
			EBuddyScreen.eViewVCard.setParam(loBuddy);
			mBuddyListTab.showScreen(EBuddyScreen.eViewVCard);
		}
		else if(loBuddy.getBuddyType() == IBuddy.EBuddyType.SIP) {
			int liContactId = ((SipBuddy)loBuddy).getContactId();
			// A contact id of zero or below means there is no linked contact, so the click is only
			// logged.
			if(liContactId > 0) 
			{
				ContactFullInfo lContact = mContactsUIController.getFullContactData(liContactId);
				EBuddyScreen.eViewContacts.setParam(lContact);
				mBuddyListTab.showScreen(EBuddyScreen.eViewContacts);
			}
			else
			{
				Log.e(LOG_TAG, "ContactId for " + loBuddy.getImAddress() + " is NULL!");
			}
		}
	}

	/**
	 * Handle context menu selection.
	 * 
	 * @param aMenuItem - menu item which is clicked
	 */
	public boolean onMenuItemClick(MenuItem aMenuItem) {
		// IMPORTANT
		// assumitn that list sort type does not change between
		// context menu creation time and menu item selection time
		
		ContextMenu.ContextMenuInfo loMenuInfo = aMenuItem.getMenuInfo();
		// The cast holds because the menu belongs to an adapter row. The position indexes the
		// current mBuddyList, so the list contents must not change while the menu is open.
		AdapterView.AdapterContextMenuInfo lInfo = (AdapterView.AdapterContextMenuInfo) loMenuInfo;
		
		IBuddy loBuddy = mBuddyList.get(lInfo.position);
		
		switch(aMenuItem.getItemId()) {
			case MENU_ITEM_SEND_IM:
				ImSession imSession = mImUIController.startImSession(
						loBuddy.getAccount(), 
						loBuddy.getImAddress(), 
						ImSession.ESessionType.eIM);
				EImScreen.eImSessionScreen.setParam(imSession);
				// The IM tab is made active first, because the conversation screen is shown on
				// whichever tab is active.
				mTabUIController.setActiveTab(EBriaTab.eImTab, false);
				mTabUIController.getActiveTab().showScreen(EImScreen.eImConversationScreen.ordinal());
				break;
				
			case MENU_ITEM_REMOVE_BUDDY:
				if (loBuddy.getBuddyType()==IBuddy.EBuddyType.XMPP) {
					// XMPP buddies are removed at once, with no confirmation.
					mBuddyUIController.removeBuddy(loBuddy.getAccount(), loBuddy.getImAddress());
				}else {
					// SIP buddies are removed through their contact, after confirmation
					final SipBuddy loSipBuddy=(SipBuddy)loBuddy;
					// The SIP buddy is removed only if the user confirms in this dialog.
					AlertDialog loAlertDialog=createDeleteContactDialog(loSipBuddy.getContactId());
					loAlertDialog.show();
				}
				break;
				
			case MENU_ITEM_SHOW_VCARD:
				if(loBuddy instanceof XmppBuddy) {
					XmppBuddy loXmppBuddy = (XmppBuddy) loBuddy;
					EBuddyScreen.eViewVCard.setParam(loXmppBuddy);
					mBuddyListTab.showScreen(EBuddyScreen.eViewVCard);
				}
				break;
				
			case MENU_ITEM_EDIT_BUDDY:
				if(loBuddy instanceof SipBuddy) {
					SipBuddy loSipBuddy = (SipBuddy) loBuddy;
					ContactFullInfo loContact = mContactsUIController.getFullContactData(loSipBuddy.getContactId());
					EBuddyScreen.eEditContacts.setParam(loContact);
					mBuddyListTab.showScreen(EBuddyScreen.eEditContacts);
				}
				break;
		}
		
		// Every item is reported as handled, so the click is never passed on.
		return true;
	}

	/**
	 * Responsible for creating ContextMenu with propper options for selected item
	 * 
	 * @param aContextMenu - Menu that should be filled with items
	 * @param aView - View that was clicked. Used to determine which ContextMenu should be displayed.
	 * @param aMenuInfo - Info about item 
	 */
	public void onCreateContextMenu(ContextMenu aContextMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo) {
		AdapterView.AdapterContextMenuInfo loContextInfo = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
		IBuddy loBuddy = mBuddyList.get(loContextInfo.position);
		
		aContextMenu.setHeaderTitle(loBuddy.getDisplayName());

		// Send IM and Remove are offered for every buddy. The vCard and Edit items depend on the
		// buddy type.
		aContextMenu.add(0, MENU_ITEM_SEND_IM, 0, LocalString.getStr(R.string.tBuddySendIM)).setOnMenuItemClickListener(this);		
		aContextMenu.add(0, MENU_ITEM_REMOVE_BUDDY, 0, LocalString.getStr(R.string.tBuddyRemove)).setOnMenuItemClickListener(this);
		
		if(loBuddy.getBuddyType() == IBuddy.EBuddyType.XMPP) {
			XmppBuddy loXmppBuddy = (XmppBuddy) loBuddy;
			// Show vCard is offered only when the XMPP buddy has a vCard, because the handler
			// opens that vCard.
			if(loXmppBuddy.getVCard() != null) {
				aContextMenu.add(0, MENU_ITEM_SHOW_VCARD, 0, LocalString.getStr(R.string.tShowVCardView)).setOnMenuItemClickListener(this);
			}
		}
		else if(loBuddy.getBuddyType() == IBuddy.EBuddyType.SIP) {
			aContextMenu.add(0, MENU_ITEM_EDIT_BUDDY, 0, LocalString.getStr(R.string.tBuddyEdit)).setOnMenuItemClickListener(this);
		}
	}
	
	/**
	 * Creates an AlertDialog asking to confirm the deletion, with Yes/No buttons
	 * 
	 * @return AlertDialog
	 */
	private AlertDialog createDeleteContactDialog(final int aContactId) {
		// The dialog cannot be cancelled by back or an outside touch, so only Yes or No closes it.
		AlertDialog.Builder loDialogBuilder = new AlertDialog.Builder(mBuddyListTab.getMainAct());
		loDialogBuilder.setMessage(LocalString.getStr(R.string.tAreYouSureDialog))
				.setCancelable(false)
				.setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface aDialog, int aId) {
						ContactsDB loContactsDB = new ContactsDB(Utils.getContext());
						// The buddy and the extension are removed only when the contact has an
						// extension address. The database is closed either way.
						String lsImAddress = loContactsDB.getExtensionWithDomainForUser(aContactId);
						if(lsImAddress != null) {
							mBuddyUIController.removeBuddy(lsImAddress);
							loContactsDB.deleteExtension(aContactId);
						}
						loContactsDB.close();
						// After a deletion the list always reverts to all buddies with no filter,
						// whatever filter was shown before.
						updateBuddyList(IBuddyCtrlEvents.EBuddyFilterType.ALL, null);
						mBuddyListTab.onResume();
					}})
				.setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface aDialog, int aId) {
						// No only dismisses the dialog and changes nothing.
						aDialog.cancel();
					}
				});
		return loDialogBuilder.create();
	}
}
