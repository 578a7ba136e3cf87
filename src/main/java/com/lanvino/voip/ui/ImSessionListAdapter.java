/*
 * Backs the IM tab's session list, showing each chat or SMS session as a row with a photo, a
 * presence icon, an unread badge and the last message. assignData takes a snapshot of the sessions
 * and sorts it newest first. getView fills and recycles rows from that snapshot and refreshes SIP
 * presence from the buddy list or from Genband contacts as it goes. Tapping a row opens the
 * conversation. A long press builds a context menu whose handler indexes the same snapshot by the
 * pressed position, so positions stay valid only until the next assignData.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.contact.EBuddyScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.TabUICtrl;
import com.lanvino.voip.util.GenbandUIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implementation of a list view adapter for the list of IM sessions
 */
class ImSessionListAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
	/**
	 * Ids of the context menu items; onMenuItemClick switches on them, so each value must stay
	 * distinct.
	 */
	private static final int MENU_ITEM_ADD_BUDDY = 1;
	private static final int MENU_ITEM_VIEW_VCARD = 2;
	private static final int MENU_ITEM_DELETE_SESSION = 3;
	private static final int MENU_ITEM_CALL_BUDDY = 4;
	private static final int MENU_ITEM_CALL_NUMBER = 5;
	/**
	 * Sorted snapshot of the sessions; getView, onItemClick and both menu callbacks index it by
	 * list position, so it has to match what the list view last drew.
	 */
	private ArrayList<ImSession> _data;
	/**
	 * Status icon for the row being bound; getView sets it on every branch, so a value from an
	 * earlier row never carries over.
	 */
	private Drawable mDrawableStatusIcon;
	/**
	 * Session of the row currently bound by getView; it is only meaningful during that call, and
	 * the click and menu handlers read _data instead.
	 */
	private ImSession mImSession;
	private Context mContext;
	private ImTab mImTab;
	private IUIController mUIController;
	private SpecUICtrl<?, IGenbandContactUICtrlEvents, ?> mGenbandController;
	private ISettingsUiCtrlActions mSettings;
	private IBuddyUICtrlEvents mBuddyEvents;
	/**
	 * Default avatar decoded once here and shared by every row whose session has no contact photo.
	 */
	private Bitmap mDefaultImageDrawable;
	
	private final static String LOG_TAG = "ImSessionListAdapter";

	
	/**
	 * Caches the activity, the top-level UI controller and its Genband, settings and buddy
	 * sub-controllers, so the tab's main activity must already hold a working UI controller. The
	 * cast assumes default_avatar is a bitmap drawable.
	 */
	public ImSessionListAdapter(ImTab aImTab)
	{
	    mImTab = aImTab;
        mContext = aImTab.getMainAct();
	    mUIController = mImTab.getMainAct().getUIController();
	    mGenbandController = mUIController.getGenbandContactUICBase();
	    mSettings = mUIController.getSettingsUICBase().getUICtrlEvents();
        mBuddyEvents = mUIController.getBuddyUICBase().getUICtrlEvents();
	    
	    _data = new ArrayList<ImSession>();
	    mDefaultImageDrawable = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int aPosition) {
		return _data.get(aPosition);
	}

	@Override
	public long getItemId(int aPosition) {
		// The row id is just the position, so it changes whenever assignData re-sorts the list.
		return aPosition;
	}

	@Override
	public View getView(int aPosition, View aView, ViewGroup aParent) {

		// Standard view recycling: a new row is inflated and its wrapper is stored in the tag only
		// when no recycled view is passed in. A recycled view gives back its wrapper, so the child
		// lookups are not repeated.
		View lRow = aView;

		ImSessionItemWrapper lItem;
		if (lRow == null) {
			LayoutInflater lInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lRow = lInflater.inflate(R.layout.im_session_item, null);
			lItem = new ImSessionItemWrapper(lRow);
			lRow.setTag(lItem);
		} else {
			lItem = (ImSessionItemWrapper) lRow.getTag();
		}
		
		mImSession = _data.get(aPosition);
		
		// Presence is refreshed here only for SIP sessions without a contact photo, and other
		// sessions keep the presence they already hold. The lookup tries the SIP buddy first, then
		// the first Genband contact with the same address when Genband is on, and otherwise clears
		// the presence.
		if( (mImSession.getContactPhoto() == null) && (mImSession.getAccountType() == EAccountType.Sip)) {
			SipBuddy lBuddy = (SipBuddy)mBuddyEvents.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
			
			if(lBuddy != null) {
			    mImSession.setPresence(lBuddy.getPresence());
			} else if(mSettings.genbandEnabled()) {
				List<GenbandContactDataObject> contacts = mGenbandController.getUICtrlEvents().getContactByAddress( mImSession.getRemoteAddress(), mImSession.getAccountId() );

				if(!contacts.isEmpty()) {
					GenbandContactDataObject contact = contacts.get(0);

					// Copies the contact's loaded photo into its presence before the presence is
					// attached, so the session's presence carries the picture too.
					if(contact.getPresence() != null)
						contact.getPresence().setImage(contact.getLoadedPhotoBitmap());
					
					mImSession.setPresence(contact.getPresence());
				} else {
					Log.w("There is no Genband firend with address " + mImSession.getRemoteAddress());
				}
			}
			else
			{
			    // Reached when there is no SIP buddy and Genband is off, so a stale presence from
			    // an earlier lookup is dropped.
			    mImSession.setPresence(null);
			}
			
		}
		
		ImageView loContactImage = (ImageView)lRow.findViewById(R.id.im_session_item_ivContactImage);
		
		if(mImSession.getContactPhoto() == null) {
			loContactImage.setImageBitmap(mDefaultImageDrawable);
		} else {
			loContactImage.setImageBitmap(mImSession.getContactPhoto());
		}
		
		// The count drives both the badge here and the bold or normal text style further down;
		// zero or less hides the badge.
		int liUnreadmessagesCount = mImSession.getNumberOfUnreadMessages();
		if (liUnreadmessagesCount > 0) {
			lItem.getUnreadMessages().setText(String.valueOf(liUnreadmessagesCount));
			lItem.getUnreadMessages().setVisibility(View.VISIBLE);
		} else {
			lItem.getUnreadMessages().setVisibility(View.GONE);
		}
		
		// An SMS session always gets the SMS icon whatever its presence. Other sessions get a
		// status icon only when showPresenceStatus allows it, falling back to the eUnknown icon
		// when the presence or its status is null. Otherwise the icon is null, which clears the
		// view.
		if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
		    mDrawableStatusIcon = mContext.getResources().getDrawable(R.drawable.im_sms_icon);
		}
		else if (GenbandUIUtil.showPresenceStatus(mImSession.getPresence())) {
		    int liDrawableStatusIcon = Presence.EPresenceStatus.eUnknown.getIconResourceId();
		    Presence lPresence = mImSession.getPresence();
		    
		    if (lPresence != null) {
                Presence.EPresenceStatus lStatus = lPresence.getStatus();
                if (lStatus != null) {
                    liDrawableStatusIcon = lStatus.getIconResourceId();
                }
            }
		    
		    mDrawableStatusIcon = mContext.getResources().getDrawable(liDrawableStatusIcon);
		}
		else {
		    mDrawableStatusIcon = null;
		}
		
		lItem.getContactPrasence().setImageDrawable(mDrawableStatusIcon);
		lItem.getContactName().setText(mImSession.getNickname());
		
		// Defaults to empty text, and the date line below does the same, so a recycled row never
		// keeps the previous session's message.
		String lsLastMessageText = "";
		InstantMessage lLastMessage = mImSession.getLastMessage();
		if (lLastMessage != null) {
		    lsLastMessageText = lLastMessage.getMessage();
		}
		lItem.getLastMessageText().setText(lsLastMessageText);
		lItem.getLastMessageDate().setText(lLastMessage != null ? lLastMessage.getDeliveredDateString() : "");

		// The style is set on both branches because a recycled row may still carry the bold style
		// from an unread session.
		if (liUnreadmessagesCount > 0) {
			lItem.getLastMessageText().setTextAppearance(mContext, R.style.TextViewBoldFonts);
			lItem.getLastMessageDate().setTextAppearance(mContext, R.style.TextViewBoldFonts);
		} else {
			lItem.getLastMessageText().setTextAppearance(mContext, R.style.TextViewNormalFonts);
			lItem.getLastMessageDate().setTextAppearance(mContext, R.style.TextViewNormalFonts);
		}
		return lRow;
	}
	
	/**
	 * Copies the collection and sorts it newest first. Sessions with a last message date come
	 * before those without, dated ones sort descending, and two undated ones compare equal.
	 * Because Collections.sort is stable, undated sessions keep their input order. Example: A at
	 * 10:00, B undated, C at 12:00 gives C, A, B. The view is not notified here.
	 */
	public void assignData(Collection<ImSession> aData) {
		_data = new ArrayList<ImSession>(aData);
		Collections.sort(_data, new Comparator<ImSession>() {
			@Override
			public int compare(ImSession aImSession1, ImSession aImSession2) {
				int liReturnValue = 0;

				if (aImSession1.getLastMessageDate() != null && aImSession2.getLastMessageDate() == null) {
					liReturnValue = -1;
				} else if (aImSession1.getLastMessageDate() == null	&& aImSession2.getLastMessageDate() != null) {
					liReturnValue = 1;
				} else if (aImSession1.getLastMessageDate() != null && aImSession2.getLastMessageDate() != null) {
					// Multiplying by -1 turns the ascending date order into a descending one.
					liReturnValue = aImSession1.getLastMessageDate().compareTo(aImSession2.getLastMessageDate()) * -1;
				}
				return liReturnValue;
			}
		});
	}
	
	/**
	 * The session is stored as the session screen's parameter first, so it is in place when the
	 * conversation screen is shown.
	 */
	@Override
	public void onItemClick(AdapterView<?> aAdapter, View aView, int aPosition, long aRowId) {
		Log.d(LOG_TAG, "Clicked item View:" + aView.getId() + " on position: " + aPosition + " rowID: " + aRowId);
		
		ImSession lImSession = _data.get(aPosition);
		EImScreen.eImSessionScreen.setParam(lImSession);
		
		mImTab.showImScreen(EImScreen.eImConversationScreen);
	}
	
	/**
	 * XMPP sessions get View vCard only when a buddy exists. For other account types a known
	 * contact gives View vCard and Call Buddy, and an unknown one gives Add Buddy and Call Number.
	 * A known contact is a Genband match when Genband is on and its controller exists, or else a
	 * SIP buddy linked to a local contact. Delete is always added, with an SMS-specific label for
	 * SMS sessions.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo lAdapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ImSession loImSession = _data.get(lAdapterInfo.position);
	
		aMenu.setHeaderTitle(loImSession.getNickname());

		if(loImSession.getAccountType() == EAccountType.Xmpp) {
		    XmppBuddy lBuddy = (XmppBuddy) mBuddyEvents.getBuddy(loImSession.getRemoteAddress(), loImSession.getAccountId());
		    
			if(lBuddy != null) {
				aMenu.add(0, MENU_ITEM_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
			}
		} else {
			boolean lbGenbandEnabled = mSettings.genbandEnabled();
			boolean lbShowItem;
			
			if(lbGenbandEnabled && (mGenbandController != null)) {
				List<GenbandContactDataObject> listGenbandContact = mGenbandController.getUICtrlEvents().getContactByAddress(
						loImSession.getRemoteAddress(), loImSession.getAccountId());
			
				GenbandContactDataObject loGenbandContact = null;
				
				if(listGenbandContact != null && !listGenbandContact.isEmpty()) {
					loGenbandContact = listGenbandContact.get(0);
				}
				
				if(loGenbandContact != null) {
					lbShowItem = true;
				} else {
					lbShowItem = false;
				}
			}  else {
			    SipBuddy lBuddy = (SipBuddy) mBuddyEvents.getBuddy(loImSession.getRemoteAddress(),
                        loImSession.getAccountId());

                // A contact id above zero means the buddy is linked to a local contact, which View
                // vCard needs in order to load the full contact data.
                if (lBuddy != null && lBuddy.getContactId() > 0) {
				    lbShowItem = true;
				} else {
				    lbShowItem = false;
				}
			}
			
			if(lbShowItem) {
				aMenu.add(0, MENU_ITEM_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
				aMenu.add(0, MENU_ITEM_CALL_BUDDY, 0, LocalString.getStr(R.string.tCallBuddy)).setOnMenuItemClickListener(this);
			} else {
				aMenu.add(0, MENU_ITEM_ADD_BUDDY, 0, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
				aMenu.add(0, MENU_ITEM_CALL_NUMBER, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
			}
		
		}
		
		String lsDeleteString = LocalString.getStr(R.string.tDeleteImSession);
		
		if(loImSession.getSessionType() == ImSession.ESessionType.eSMS) {
			lsDeleteString = LocalString.getStr(R.string.tDeleteSmsSession);
		}
		
		// The order value of 1 puts Delete after the items added with order 0.
		aMenu.add(0, MENU_ITEM_DELETE_SESSION, 1, lsDeleteString).setOnMenuItemClickListener(this);
	}

	/**
	 * Every case finds the session from the position in the item's AdapterContextMenuInfo. The
	 * method returns false on all paths.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem aItem) {
		ContextMenu.ContextMenuInfo lContextMenuInfo = aItem.getMenuInfo();
		AdapterView.AdapterContextMenuInfo lAdapterInfo = (AdapterView.AdapterContextMenuInfo)lContextMenuInfo;
		ImSession loImSession;
		
		switch(aItem.getItemId()) {
            // Looks up a local contact by the session's user and reuses it only if one of its
            // softphone numbers equals that user exactly. Otherwise a new contact is built with a
            // single softphone number. The contact becomes the parameter of the Genband or regular
            // edit screen, and the buddy list tab then shows it.
            case MENU_ITEM_ADD_BUDDY: {
                boolean foundContact = false;
                ContactFullInfo loContact;

                loImSession = _data.get(lAdapterInfo.position);

                // The id from the number lookup goes straight into getFullContactData; a null
                // result sends the code down the new-contact branch.
                int cID = mUIController.getContactsUICBase().getUICtrlEvents().getContactIdByNumber(loImSession.getUser());
                loContact = mUIController.getContactsUICBase().getUICtrlEvents().getFullContactData(cID);

                if (loContact != null) {
                    for (PhoneNumber softphone : loContact.getSoftphones()) {
                        if (loImSession.getUser().equals(softphone.getNumber())) {
                            foundContact = true;
                            break;
                        }
                    }
                }

                // foundContact can only be true when loContact is non-null, so the setters here
                // run on an existing contact.
                if (foundContact) {
                    loContact.setExtension(loImSession.getUser());
                    loContact.setDomain(loImSession.getDomain());
                } else {
                    PhoneNumber loSoftphone = new PhoneNumber();
                    loSoftphone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
                    loSoftphone.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
                    loSoftphone.setNumber(loImSession.getUser());

                    loContact = new ContactFullInfo();
                    loContact.setExtension(loImSession.getUser());
                    loContact.setDomain(loImSession.getDomain());
                    loContact.addPhone(loSoftphone);
                }

                EBuddyScreen eGBEditContact;
                if (mSettings.genbandEnabled()) {
                    eGBEditContact = EBuddyScreen.eGBEditContact;
                } else {
                    eGBEditContact = EBuddyScreen.eEditContacts;
                }

                eGBEditContact.setParam(loContact);

                // The buddy list tab is made active first so that getActiveTab on the next line
                // returns it and shows the screen there.
                TabUICtrl.get(mUIController).getUICtrlEvents().setActiveTab(EBriaTab.eBuddyListTab, false);
                TabUICtrl.get(mUIController).getUICtrlEvents().getActiveTab().showScreen(eGBEditContact.ordinal());

                break;
			}
		// For XMPP the buddy's vCard opens inside the IM tab. Otherwise the first Genband match is
		// converted to a ContactFullInfo, or the SIP buddy's linked local contact is loaded, and
		// the result opens in the buddy list tab. A null contact is only logged.
		case MENU_ITEM_VIEW_VCARD: {
			loImSession = _data.get(lAdapterInfo.position);
			
			if(loImSession.getAccountType() == EAccountType.Xmpp) {
				XmppBuddy lBuddy = (XmppBuddy) mBuddyEvents.getBuddy(loImSession.getRemoteAddress(), loImSession.getAccountId());
				
				if(lBuddy != null) {
					EImScreen.eImVCardScreen.setParam(lBuddy);
					mImTab.showImScreen(EImScreen.eImVCardScreen);
				}
			} else {
				ContactFullInfo lContact = null;
				
				boolean lbGenbandEnabled = mSettings.genbandEnabled();
				
				if(lbGenbandEnabled && (mGenbandController != null)) {
					List<GenbandContactDataObject> listGenbandContact = mGenbandController.getUICtrlEvents().getContactByAddress(
							loImSession.getRemoteAddress(), loImSession.getAccountId());
					
					GenbandContactDataObject loGenbandContact = listGenbandContact.get(0);
					lContact = GenbandContactDataConversion.getFriendsContactFullInfo(loGenbandContact);
					
				} else {
				    SipBuddy lBuddy =  (SipBuddy)mBuddyEvents.getBuddy(loImSession.getRemoteAddress(), loImSession.getAccountId());
                    
                    // Only a positive contact id is looked up; otherwise lContact stays null and
                    // the error branch below logs it.
                    if( lBuddy.getContactId() > 0 ) {
					    lContact = mUIController.getContactsUICBase().getUICtrlEvents().getFullContactData( lBuddy.getContactId() );
					}
				}
				
				if(lContact != null) {
					EBuddyScreen eGBViewContact;
					
					if(mSettings.genbandEnabled()) {
						eGBViewContact = EBuddyScreen.eGBViewContact;
					} else {
						eGBViewContact = EBuddyScreen.eViewContacts;
					}
					
					eGBViewContact.setParam(lContact);
					
					TabUICtrl.get(mUIController).getUICtrlEvents().setActiveTab(EBriaTab.eBuddyListTab, false);
					TabUICtrl.get(mUIController).getUICtrlEvents().getActiveTab().showScreen(eGBViewContact.ordinal());
				} else {
					Log.e(LOG_TAG, "Contact is NULL!!");
				}
			}
			
			break;
			}
		// The session is removed through the IM controller, and the adapter is then told its data
		// changed; _data itself is not modified here.
		case MENU_ITEM_DELETE_SESSION: {
			loImSession = _data.get(lAdapterInfo.position);
			
			mUIController.getImUICBase().getUICtrlEvents().deleteImSession(loImSession);
			notifyDataSetChanged();
			break;
		}
		// Runs only for SIP sessions with a remote address. The display name comes from the buddy,
		// else from the first Genband contact, else it stays empty. If the call fails, the phone
		// controller's last error is posted to the status bar.
		case MENU_ITEM_CALL_BUDDY: {
			loImSession = _data.get(lAdapterInfo.position);
			
			String displayName = "";
			
			if(loImSession.getRemoteAddress() != null && loImSession.getAccountType() == EAccountType.Sip) {
				IBuddy lBuddy = mBuddyEvents.getBuddy(loImSession.getRemoteAddress(), loImSession.getAccountId());
				
				if(lBuddy != null) {
					displayName = lBuddy.getDisplayName();
				} else if(mSettings.genbandEnabled()) {
					List<GenbandContactDataObject> contacts = mGenbandController.getUICtrlEvents().getContactByAddress( loImSession.getRemoteAddress(), loImSession.getAccountId() );

					if(!contacts.isEmpty()) {
						displayName = contacts.get(0).getDisplayName();
					} else {
						Log.w("There is no Genband firend with address " + loImSession.getRemoteAddress());
					}
				}
				
				if (!mUIController.getPhoneUICBase().getUICtrlEvents().call(loImSession.getRemoteAddress(), loImSession.getNickname(), displayName)) {
					BriaError lError = mUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
					mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(
							new StatusMessage(lError,
									StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
				}
			}
			
			break;
		}
		// A null address or nickname becomes an empty string before dialing.
		case MENU_ITEM_CALL_NUMBER: {
			loImSession = _data.get(lAdapterInfo.position);
			
			if(loImSession != null) {
				String number = "";
				String displayName = "";
				
				if(loImSession.getRemoteAddress() != null) {
					number = loImSession.getRemoteAddress();
				} 
				
				if(loImSession.getNickname() != null) {
					displayName = loImSession.getNickname();
				}
				
				// Because && short-circuits, non-SIP sessions never place a call and never post an
				// error.
				if(loImSession.getAccountType() == EAccountType.Sip && !mUIController.getPhoneUICBase().getUICtrlEvents().call(number, displayName)) {
					BriaError lError = mUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
					mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(
							new StatusMessage(lError,
									StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
				}
			}
			
			break;
		}
		}
		
		// Returning false means the click is not consumed here, so any other menu handling still
		// runs.
		return false;
	}
}
