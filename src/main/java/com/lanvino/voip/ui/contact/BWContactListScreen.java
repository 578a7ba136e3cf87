/*
 * Displays the BW contact list in the contact tab, with buttons to move between it and the
 * all-contacts screen. The constructor registers this screen as an observer of BWContactUICtrl,
 * and onDestroyUI detaches it. Rows, item clicks and context menus are all handled by one
 * BWContactListScreenListAdapter, and searches reach that adapter through initSearch.
 */
package com.lanvino.voip.ui.contact;

import com.lanvino.voip.uicontroller.contact.bw.BWContactUICtrl;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlObserver;

public class BWContactListScreen
	extends BuddyBaseScreen
	implements IBWContactUICtrlObserver, View.OnClickListener
{
    private ListView mListView;
    private BWContactListScreenListAdapter mBWContactListAdapter;
    private ViewGroup mInflatedLayout;
    private Button mSwitchToAllContacts, mSwitchToBWContact;

    public BWContactListScreen(final ContactBuddyTab aBuddyListTab) {
    	super(aBuddyListTab);
    	mBuddyListTab = aBuddyListTab;

    	BWContactUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getObservable().attachObserver(this);
    	
		mInflatedLayout = (ViewGroup)View.inflate(mBuddyListTab.getMainAct(), R.layout.bw_contact_screen, null);
    	mListView = (ListView)mInflatedLayout.findViewById(R.id.lv_bw_contact_screen);

    	mBWContactListAdapter = new BWContactListScreenListAdapter(mBuddyListTab);
    	
    	mListView.setAdapter(mBWContactListAdapter);
    	mListView.setOnItemClickListener(mBWContactListAdapter);
    	mListView.setOnCreateContextMenuListener(mBWContactListAdapter);
    	
		mSwitchToAllContacts = (Button)mInflatedLayout.findViewById(R.id.b_switch_to_contacts);
		mSwitchToAllContacts.setOnClickListener(this);
		
		mSwitchToBWContact = (Button)mInflatedLayout.findViewById(R.id.b_switch_to_bw_contact);    	
		// Shows the BW button in its pressed drawable from the start, marking this list as the
		// active filter.
		mSwitchToBWContact.setBackgroundResource(R.drawable.btn_filter_right_pressed);
		mSwitchToBWContact.setOnClickListener(this);
    }

    @Override
    protected void showScreen() {
    	mBuddyListTab.getFrameLayout().addView(mInflatedLayout);
    }

    public void onDestroyUI() {
    	BWContactUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getObservable().detachObserver(this);
    }

    /**
     * Controller updates are ignored here; new data reaches the view through initSearch, which
     * notifies the adapter.
     */
    public void onContactListUpdated() {
        // do nothing here
    }

    /** Common for every screen */
    public void leaveScreen() {  }

    @Override
    public EBuddyScreen getScreenType() {
        // Base-class logic such as tab visibility and back navigation therefore uses the
        // eBuddyListScreen settings.
        return EBuddyScreen.eBuddyListScreen;
    }

	public void onClick(View v) {
		// Only the all-contacts button causes a switch; a click on the BW button changes nothing.
		if (v.getId() == R.id.b_switch_to_contacts) {
			mBuddyListTab.showScreen(EBuddyScreen.eAllContacts);
		}	
	}
	
    public void initSearch(final String aToSearch) {
    	mBWContactListAdapter.initSearch(aToSearch);
    }
    
 }
