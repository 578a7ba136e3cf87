/*
 * Implements the all contacts screen: filter buttons that switch the tab to the all contacts,
 * buddies, BroadWorks or LDAP screens, a confirm-then-delete dialog for a contact, and presence
 * icons and notes on list rows. makeTabsVisible decides from the IM presence, SMS and LDAP
 * settings which filter buttons appear and which rounded backgrounds they use, and _applyColors
 * tints those buttons with the primary color. Clicks come back through onClick, which calls the
 * owning ContactBuddyTab to change screens.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.common.controller.accounts.Account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;

import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;

public class ContactListScreen extends ContactScreen<IUIController, BriaVoipService> {
    final protected static String LOG_TAG = "ContactListScreen";
    private Button mSwitchToBuddies;
    private Button mSwitchToBroadWorks;
	private Button mSwitchToLdap;
	
    /**
     * The buttons are looked up in mInflatedView right after the super constructor returns, so the
     * view must already be inflated at that point; makeTabsVisible looks them up again.
     */
    public ContactListScreen(ContactBuddyTab aBuddyListTab) {
        super(aBuddyListTab);
        mSwitchToAllContacts = (Button) mInflatedView.findViewById(R.id.b_contacts_screen_switch_to_contacts);
        mSwitchToBuddies = (Button) mInflatedView.findViewById(R.id.b_contacts_screen_switch_to_buddies);
        mSwitchToLdap = (Button) mInflatedView.findViewById(R.id.b_contacts_screen_switch_to_ldap);
    }

    @Override
    public EBuddyScreen getScreenType() {
        return EBuddyScreen.eAllContacts;
    }

    /**
     * The contacts and buddies buttons set the contact filter type before switching, while the
     * BroadWorks and LDAP buttons only switch screens; clicks on any other view id are ignored.
     */
    @Override
    public void onClick(View aView) {
        if (aView.getId() == R.id.b_contacts_screen_switch_to_contacts) {
        	mMainAct.getUIController().getBuddyUICBase().getUICtrlEvents().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
            mBuddyListTab.showScreen(EBuddyScreen.eAllContacts);
        } else if (aView.getId() == R.id.b_contacts_screen_switch_to_buddies) {
        	mMainAct.getUIController().getBuddyUICBase().getUICtrlEvents().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eBuddies);
            mBuddyListTab.showScreen(EBuddyScreen.eBuddyListScreen);
        } else if (aView.getId() == R.id.b_contacts_screen_switch_to_broadworks) {
            mBuddyListTab.showScreen(EBuddyScreen.eBWContactListScreen);
        } else if (aView.getId() == R.id.b_contacts_screen_switch_to_ldap) {
            mBuddyListTab.showScreen(EBuddyScreen.eLdapContactListScreen);
        }
    }

    /**
     * Asks for confirmation, then deletes the contact and removes its IM address from the buddy list.
     */
    @Override
    protected AlertDialog createDeleteContactDialog(final int conId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
        builder.setMessage(mMainAct.getString(getStringId(EStringIDs.E_ARE_YOU_SURE))).setCancelable(false)
                .setPositiveButton(mMainAct.getString(getStringId(EStringIDs.EMENU_YES)), 
                    new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) 
                            {
                            	// The IM address is read before deleteContact runs, and the buddy
                            	// is removed only when an address was found and the delete
                            	// reported success.
                            	ContactsDB loContactsDB = new ContactsDB(Utils.getContext());
                            	String lsImAddress = loContactsDB.getExtensionWithDomainForUser(conId);
                            	loContactsDB.close();
                            	boolean success = mContactUIEvents.deleteContact(conId);
                            	if(lsImAddress != null && success){
                            		mBuddyListTab.getMainAct().getUIController().getBuddyUICBase().getUICtrlEvents().removeBuddy(lsImAddress);
                            	}
                                // The tab's onResume is called whether or not the delete
                                // succeeded.
                                mBuddyListTab.onResume();
                            }
                        })
                    .setNegativeButton(mMainAct.getString(getStringId(EStringIDs.EMENU_NO)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                    });
        return builder.create();
    }

    @Override
    protected ContactsListItemViews createItemViews() {
        return new MContactsListItemViews();
    }

    protected class MContactsListItemViews extends ContactsListItemViews {
        protected MContactsListItemViews() {
            super();
        }
    }

    /**
     * Presence is shown only when both the Presence and its status are non-null; otherwise the
     * icon and note are set to GONE, so a row does not keep values set earlier.
     */
    @Override
    protected void managePresence(ContactsListItemViews icv, int conId) {
        Presence presence = mContactUIEvents.getPresence(conId);
        if (presence != null && presence.getStatus() != null) {
            icv.presence.setImageDrawable(presence.getStatus().getIcon());
            icv.buddyNote.setText(presence.getPresenceNote());
            icv.presence.setVisibility(View.VISIBLE);
            icv.buddyNote.setVisibility(View.VISIBLE);
        } else {
            icv.presence.setVisibility(View.GONE);
            icv.buddyNote.setVisibility(View.GONE);
        }
    }

    private int makeBroadWorksTabVisible() {
            mSwitchToAllContacts = (Button) mInflatedView.findViewById(R.id.b_contacts_screen_switch_to_contacts);
            mSwitchToBroadWorks = (Button) mInflatedView.findViewById(R.id.b_contacts_screen_switch_to_broadworks);
            mSwitchToAllContacts.setVisibility(View.VISIBLE);
            mSwitchToBroadWorks.setVisibility(View.VISIBLE);

            mSwitchToAllContacts.setOnClickListener(this);
            mSwitchToAllContacts.setBackgroundResource(R.drawable.btn_filter_left_pressed);

            mSwitchToBroadWorks.setOnClickListener(this);
        return View.VISIBLE;
    }

    @Override
    protected int makeTabsVisible() {
        mSwitchToAllContacts = (Button) mInflatedView.findViewById(R.id.b_contacts_screen_switch_to_contacts);
        mSwitchToBuddies = (Button) mInflatedView.findViewById(R.id.b_contacts_screen_switch_to_buddies);
        mSwitchToLdap = (Button) mInflatedView.findViewById(R.id.b_contacts_screen_switch_to_ldap);
        
        mSwitchToAllContacts.setVisibility(View.VISIBLE);
        mSwitchToAllContacts.setOnClickListener(this);
        mSwitchToAllContacts.getBackground().setColorFilter(ColorHelper.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
        mSwitchToAllContacts.setTextColor(ColorHelper.getPrimaryColor());

        // Without IM presence or SMS there is no buddies filter, so the all contacts button is
        // hidden along with it.
        if (!mSettings.getBool(ESetting.ImPresence) && !mSettings.getBool(ESetting.Sms)) {
            mSwitchToAllContacts.setVisibility(View.GONE);
            mSwitchToBuddies.setVisibility(View.GONE);
            if(!mSettings.ldapEnabled()) {
                return View.GONE;
            }
        } else {
            mSwitchToBuddies.setVisibility(View.VISIBLE);
            mSwitchToBuddies.setTextColor(ColorHelper.getTextGrayColor());
            mSwitchToBuddies.setOnClickListener(this);
        }
        
        if(mSettings.ldapEnabled()){
            mSwitchToLdap.setOnClickListener(this);
            mSwitchToLdap.setVisibility(View.VISIBLE);
        }
        
        // The all contacts button gets the right-edge pressed background when it is the only
        // filter shown, and the left-edge one when buddies or LDAP follows it.
        if(mSwitchToBuddies.getVisibility() == View.GONE && mSwitchToLdap.getVisibility() == View.GONE){
            mSwitchToAllContacts.setBackgroundResource(R.drawable.btn_filter_right_pressed);
        }else{
            mSwitchToAllContacts.setBackgroundResource(R.drawable.btn_filter_left_pressed);
        }

        // Buddies closes the strip with the right-edge background unless the LDAP button is
        // visible after it.
        if(mSwitchToLdap.getVisibility() == View.GONE){
            mSwitchToBuddies.setBackgroundResource(R.drawable.filter_right);
        }else{
            mSwitchToBuddies.setBackgroundResource(R.drawable.filter_left);
        }
        
        return View.VISIBLE;
    }
    
    /**
     * All three filter backgrounds take the primary color, but only the all contacts text does;
     * the buddies text keeps the gray set in makeTabsVisible.
     */
    @Override
    protected void _applyColors() {
        int primaryColor = ColorHelper.getPrimaryColor();
        mSwitchToAllContacts.setTextColor(primaryColor);
        mSwitchToAllContacts.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        mSwitchToBuddies.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        mSwitchToLdap.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        mListView.setSelector(ColorHelper.getDrawable(R.drawable.list_item_bkg_2));
    }

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) { }

	@Override
	protected String getLogTag() {
		return LOG_TAG;
	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType) { }

	/**
	 * Opening a row goes to the view contacts screen, and editing goes to the edit contacts
	 * screen.
	 */
	@Override
	protected EBuddyScreen getViewScreen() {
		return EBuddyScreen.eViewContacts;
	}

	@Override
	protected EBuddyScreen getEditScreen() {
		return EBuddyScreen.eEditContacts;
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) { }

	/**
	 * This callback and the filter and voicemail callbacks above do nothing on this screen.
	 */
	@Override
	public void onContactDeleted() {
	}


}
