/*
 * Builds a sorted list of Presence entries for a buddy picker and draws each one as a row with a
 * status icon and a name. The constructor fills _data once. For an SMS session it adds one
 * pseudo-entry per SMS-capable active SIP account, if the caller asks for them. For an IM session
 * it adds either the given buddies' presences or the presences from the alternate contact list. It
 * then sorts the list by nickname. getView reuses rows through a BuddyListItemWrapper kept as the
 * view tag. Nothing changes _data after construction.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class BuddyListAdapter extends BaseAdapter{
	private final String LOG_CAT = "BuddyListAdapter";
	private MainAct mMainAct;
	private ArrayList<Presence> _data;
	private Presence mPresence;
	private Drawable mDrawableStatusIcon;
	
	public BuddyListAdapter(MainAct aMainAct, ArrayList<IBuddy> aObjects, boolean aUseSMS) {
		mMainAct = aMainAct;
		_data = new ArrayList<Presence>();
		
		// The session type is read once and decides which sections get filled; for any type other
		// than SMS or IM the list stays empty.
		ImSession.ESessionType sessionType = aMainAct.getUIController().getImUICBase().getUICtrlEvents().getSessionType();
		// SMS pseudo-entries need both the caller's aUseSMS flag and an SMS session.
		if(aUseSMS && sessionType == ImSession.ESessionType.eSMS) {
			List<Account> lAccounts = aMainAct.getUIController().getAccountsUICBase().getUICtrlEvents()
					.getActiveAccounts(EAccountType.Sip);
			if(lAccounts != null) {
				for(Account tAccount : lAccounts) {
					if(tAccount.getIsSms()) {
						// The marker address lets getView tell these entries apart and give them
						// the SMS icon instead of a status icon.
						Presence lPresence = new Presence("#SMS_SESSION#", tAccount);
						lPresence.setNickname("Send SMS - "+ tAccount.getAccountName());
						_data.add(lPresence);
					}
				}
			}
		}

		if(sessionType == ImSession.ESessionType.eIM) {
			// The settings flag picks the contact source: the passed-in buddies, or the list held
			// by the contact controller.
			boolean useGenbandContact = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled();
			if(!useGenbandContact ) {
				for(IBuddy tBuddy : aObjects) {
					Presence lPresence = tBuddy.getPresence();
					if(lPresence == null) {
						Log.e(LOG_CAT, "Buddy (" + tBuddy.getImAddress() + ") Presence is NULL, find reason why!!!");
						// A buddy without presence is skipped. Later buddies are still
						// listed and sorted below.
						continue;
					}
					lPresence.setNickname(tBuddy.getDisplayName());
					_data.add(lPresence);
				}
			} else {
				// show all genband contacts.
				try {
					IGenbandContactUICtrlEvents genbandContatcsUic 
						= mMainAct.getUIController().getGenbandContactUICBase().getUICtrlEvents();
					// The same true argument goes to getListSize and getContactItem, so the
					// indices walk the same list.
					int liGenebendFriendSize = genbandContatcsUic.getListSize(true);
					for (int i=0; i<liGenebendFriendSize; i++) {
						GenbandContactDataObject friend = 
									genbandContatcsUic.getContactItem(i, true);
						Presence lPresence = friend.getPresence();
						if (lPresence != null) {
							String lsFirstName = friend.getFirstName();
							String lsLastName = friend.getLastName();
							String lsDisplayName = friend.getName();
							// The full name is used only when both parts are non-empty; with first
							// "Ann" and an empty last name, getName() is kept.
							if(!TextUtils.isEmpty(lsFirstName) && !TextUtils.isEmpty(lsLastName))
								lsDisplayName = String.format("%s %s", lsFirstName, lsLastName);
							lPresence.setNickname(lsDisplayName);
							_data.add(lPresence);
						} else {
							Log.w(LOG_CAT, "Friend " + i + " has no presence object!");
						}
					}// loop friends
				} catch (GenbandException e) {
					// An exception ends the loop early, but entries already added stay and are
					// still sorted below.
					Log.e(LOG_CAT, e.getMessage());
				}
				
			}
		}// end if (sessionType == ESessionType.eIM)
		
		// Case-insensitive order, so "bob" comes before "Carl" even though 'C' sorts before 'b' in
		// plain compareTo.
		Collections.sort(_data, new Comparator<Presence>() {
			@Override
			public int compare(Presence aPresence1, Presence aPresence2) {
				  return aPresence1.getNickname().compareToIgnoreCase(aPresence2.getNickname());
			}
		});
	}
	
	public int getCount() {
		return _data.size();
	}

	public Object getItem(int aPosition) {
		return _data.get(aPosition);
	}

	public long getItemId(int aPosition) {
		// The position doubles as the id, which holds only because the list never changes after
		// construction.
		return aPosition;
	}

	public View getView(int aPosition, View aView, ViewGroup aParent) {
		BuddyListItemWrapper lItem;
		View lRow = aView;
		// A null convertView means a new row is inflated and its wrapper attached as the tag; a
		// recycled row already carries its wrapper.
		if (lRow == null) {
			LayoutInflater lInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lRow = lInflater.inflate(R.layout.buddy_list_item_simple, null);

			lItem = new BuddyListItemWrapper(lRow);
			lRow.setTag(lItem);
		} else {
			lItem = (BuddyListItemWrapper) lRow.getTag();
		}
		
		// mPresence and mDrawableStatusIcon are overwritten on every call and only hold the row
		// drawn last.
		mPresence = _data.get(aPosition);
		
		if (mPresence.getAddress().equals("#SMS_SESSION#"))
			mDrawableStatusIcon = mMainAct.getResources().getDrawable(R.drawable.im_sms_icon); // use specific SMS icon
		else
			mDrawableStatusIcon = mPresence.getStatus().getIcon();
		lItem.getPresenceImage().setImageDrawable(mDrawableStatusIcon);
		
		lItem.getBuddyName().setText(mPresence.getNickname());

		return lRow;
	}

}
