/*
 * Builds and runs the buddy list screen inside the contact tab. The constructor attaches to the
 * buddy and contacts UI observables, inflates the layout, wires the list adapter and the filter
 * buttons, then tints them. Clicks and menu picks go to the buddy UI controller or switch screens
 * through the tab, and the controller's callbacks come back here to update the tabs or re-query
 * the adapter using the controller's current filter type. The XMPP new-buddy path keeps the active
 * account list in a field so that dialog row positions can index into it. onDestroyUI detaches
 * both observers that the constructor attached.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;

import java.util.List;

public class BuddyListScreen
		extends BuddyBaseScreen
		implements View.OnClickListener,
        IBuddyUICtrlObserver,
		AdapterView.OnItemClickListener,
        IContactsUICtrlObserver
{
	private static final String LOG_TAG = "BuddyScreen";

	/**
	 * Root view inflated from buddy_screen; each showScreen call adds it to the tab's frame
	 * layout.
	 */
	private ViewGroup mInflatedLayout;
	private BuddyListScreenWrapper	mScreen;

	private ListView			mListView;
	private IBuddyUICtrlEvents	mBuddyUIController;
    private IAccountsUiCtrlActions mAccountsUIController;

	/**
	 * Read once in the constructor, so later settings changes are not seen by this instance; it
	 * controls both the LDAP button's listener and its visibility.
	 */
	private boolean 					mLdapEnabled;
	private BuddyListScreenAdapter		mBuddyListAdapter;

    /**
     * Filled by customSpinnerForImAccount and read by newXmppBuddy, where row i of the chooser
     * dialog maps to element i of this list.
     */
    private List<Account> mAccountList;
    /**
     * Created only when the active XMPP account count is not exactly one; onItemClick dismisses it
     * after a pick.
     */
    private Dialog mDialog;

	public BuddyListScreen(ContactBuddyTab aBuddyListTab) 
	{
		super(aBuddyListTab);

		mBuddyListTab = aBuddyListTab;

		// Attaching here makes the buddy and contact callbacks below reach this screen from
		// construction until onDestroyUI detaches them.
		mBuddyListTab.getMainAct().getUIController().getBuddyUICBase().getObservable().attachObserver(this);
		mBuddyListTab.getMainAct().getUIController().getContactsUICBase().getObservable().attachObserver(this);

        mAccountsUIController = mBuddyListTab.getMainAct().getUIController().getAccountsUICBase().getUICtrlEvents();
		mBuddyUIController = mBuddyListTab.getMainAct().getUIController().getBuddyUICBase().getUICtrlEvents();
		mLdapEnabled = mBuddyListTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents().ldapEnabled();
		
		mInflatedLayout = (ViewGroup) View.inflate(mBuddyListTab.getMainAct(), R.layout.buddy_screen, null);

		mListView = (ListView)mInflatedLayout.findViewById(R.id.lv_buddy_screen);
		
		mScreen = new BuddyListScreenWrapper(mInflatedLayout);

		mBuddyListAdapter = new BuddyListScreenAdapter(mBuddyListTab);
				
		mListView.setAdapter(mBuddyListAdapter);
		// The adapter takes list item clicks and context menus, so this class's own onItemClick
		// serves only the XMPP account dialog.
		mListView.setOnItemClickListener(mBuddyListAdapter);
		mListView.setOnCreateContextMenuListener(mBuddyListAdapter);
		
		mScreen.getContactsButton().setOnClickListener(this);
		
		// Without LDAP the button gets no listener, and showScreen hides it with GONE.
		if (mLdapEnabled)
			mScreen.getLdapButton().setOnClickListener(this);

		mScreen.getAllBuddiesButton().setOnClickListener(this);
		mScreen.getOnlineBuddiesButton().setOnClickListener(this);

		_applyColors();
	}

	@Override
	protected void showScreen() 
	{			
		// The filter type is read from the controller, so the tabs and the list match its current
		// state rather than any value kept locally.
		IBuddyCtrlEvents.EBuddyFilterType loBuddyFilterType =  mBuddyUIController.getBuddyFilterType();
		
		setupScreenTabs(loBuddyFilterType);		

		int ldapButtonVisibility = mLdapEnabled ? View.VISIBLE : View.GONE;

		mScreen.getLdapButton().setVisibility(ldapButtonVisibility);

		// The buddies button uses the left-pressed drawable when the LDAP button is visible and
		// the right-pressed one when it is hidden.
		if(ldapButtonVisibility == View.VISIBLE)
			mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_left_pressed);
		else
			mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_right_pressed);

		// setBackgroundResource above replaced the buddies button drawable, which drops its colour
		// filter, so the tint is applied again here.
		_applyColors();

		mBuddyListTab.getFrameLayout().addView(mInflatedLayout);
	}

	@Override
	public void searchContacts(CharSequence aFilterText) 
	{
		// Stored lowercased so that onBuddyListUpdated can reapply the same text filter later;
		// aFilterText must not be null.
		mFilterText = aFilterText.toString().toLowerCase();		
		refreshBuddyAdapter(mFilterText);
	}

	@Override
	public void onDestroyUI() 
	{
		// unregister from UI events
		mBuddyListTab.getMainAct().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
		mBuddyListTab.getMainAct().getUIController().getContactsUICBase().getObservable().detachObserver(this);
	}

	@Override
	public EBuddyScreen getScreenType() 
	{		
		return EBuddyScreen.eBuddyListScreen;
	}

	@Override
	public void refreshList() 
	{
		// Passes no text filter but leaves mFilterText as it is, so the next onBuddyListUpdated
		// applies the stored text again.
		refreshBuddyAdapter(null);
	}	

	@Override
	public void onClick(View aView) 
	{
		switch (aView.getId()) 
		{
			case R.id.b_switch_to_contacts:
				// The screen is not switched here; the controller reports the change through
				// onContactFilterChanged, which calls contactFilterChanged to show all contacts.
				mBuddyUIController.setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
				break;

			case R.id.b_switch_to_ldap:
				mBuddyListTab.showScreen(EBuddyScreen.eLdapContactListScreen);
				break;

			case R.id.b_display_all_buddies:
				// The tabs are updated only when the controller calls back onBuddyFilterChanged.
				mBuddyUIController.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ALL);
				break;

			case R.id.b_display_online_buddies:
				mBuddyUIController.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ONLINE);
				break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionMenu(Menu menu) 
	{		
        // Show "New Buddy" menu only if at least one of SIP accounts has IM/Presence enabled
	    int liSIPBuddyAccounts = 0;
	    // The loop stops at the first SIP account with IM/presence, so the counter only ever ends
	    // at 0 or 1 and works as a flag.
	    for (Account tAccount : mAccountsUIController.getActiveAccounts(EAccountType.Sip)) {
	        if (tAccount.getIsIMPresence()) {
	            liSIPBuddyAccounts++;
	            break;
	        }
        }
        if (liSIPBuddyAccounts > 0) {
            menu.add(Menu.NONE, R.id.menu_new_buddy, Menu.NONE, mBuddyListTab.getMainAct().getString(R.string.tMenuItemNewBuddy)).setIcon(R.drawable.menu_newbuddy);
        }
	    
    	// The XMPP item is added when at least one XMPP account is active, with no IM/presence
    	// check.
    	int liXMPPAccountsNumber  = mAccountsUIController.getActiveAccounts(EAccountType.Xmpp).size();
    	if (liXMPPAccountsNumber > 0) {
            menu.add(Menu.NONE, R.id.menu_new_xmpp_buddy, Menu.NONE, mBuddyListTab.getMainAct().getString(R.string.tMenuItemNewXmppBuddy)).setIcon(R.drawable.menu_buddy);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelectedEx(MenuItem item) 
	{
        if (item.getItemId() == R.id.menu_new_xmpp_buddy) {
        	customSpinnerForImAccount();
		}
		else if (item.getItemId() == R.id.menu_new_buddy)
        {
            // The new contact is flagged as a buddy and handed over through the eEditContacts
            // constant's parameter before that screen is shown.
            ContactFullInfo lContact = new ContactFullInfo(); 
            lContact.setBuddyContact(true);
            EBuddyScreen.eEditContacts.setParam(lContact);
            
            mBuddyListTab.showScreen(EBuddyScreen.eEditContacts);
        }

		// Returns true for every item, including ids that neither branch handles.
		return true;
	}

	public void onSubscriptionRequest(String aAccountId, String aContactNumber, String aMessage) 
	{
	}

	@Override
	public void onBuddyListUpdated() {
		
		refreshBuddyAdapter(mFilterText);		
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
		
		setupScreenTabs(aBuddyFilterType);
	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType) 
	{
		contactFilterChanged(aContactFilterType);		
	}

	@Override
	public void onContactListChanged() {
		
		refreshBuddyAdapter(null);
	}
	
	public void onNewContactAdded(ContactData cd) {
	}
	
	
	// Selection in the XMPP account chooser dialog
	@Override
	public void onItemClick(AdapterView<?> aViewAdapter, View aView, int aPosition, long aId) {
		
		// The dialog position indexes mAccountList; for example, tapping the second row adds a
		// buddy for mAccountList.get(1).
		newXmppBuddy(aPosition);
		mDialog.dismiss();
	}
	
	private void newXmppBuddy(int index) {
		// The index comes from 0 in the single-account case or from a dialog row, which stays
		// within the list's size.
		Account loAccount = mAccountList.get(index);
		if (loAccount != null){
			XmppBuddy loXmppBuddy = new XmppBuddy();
			// The buddy takes the account's nickname, while the dialog rows show the account name.
			loXmppBuddy.setAccount(loAccount.getNickname());
			

			EBuddyScreen.eAddXMPPBuddy.setParam(loXmppBuddy);
			mBuddyListTab.showScreen(EBuddyScreen.eAddXMPPBuddy);
		}
	}
		
	/**
	 * Show list of active Xmpp buddy accounts to select specific one.
	 * If there is a single account, it will be used automatically.
	 * Otherwise, show a dialog to choose one.
	 */
	private void customSpinnerForImAccount() 
    {
    	// Re-fetched on each request so the chooser reflects the accounts that are active now.
    	mAccountList = mBuddyListTab.getMainAct().getUIController().getAccountsUICBase().getUICtrlEvents().getActiveAccounts(EAccountType.Xmpp);

        // this handles just one account .. just pass it and display new buddy edit screen.
        if (mAccountList.size()==1)
        {
        	// With exactly one account the dialog is skipped; with zero, the else branch shows a
        	// dialog that has no rows.
        	newXmppBuddy(0);
        }
        else
        {
        	Context loContext = mBuddyListTab.getMainAct();
    	
        	mDialog = new Dialog(loContext);
        	mDialog.setContentView(R.layout.buddy_list_of_xmpp_accounts);
        	mDialog.setTitle(R.string.tMenuItemNewXmppBuddyChooseAccount);

        	ListView loListView = (ListView) mDialog.findViewById(R.id.buddy_list_of_xmpp_accounts);

        	// The array is filled in list order, so for three accounts rows 0, 1 and 2 match
        	// mAccountList indexes 0, 1 and 2.
        	String[] loAccountDisplayList = new String[mAccountList.size()];
            int index = 0;
        	for(Account tAccount : mAccountList){

        		loAccountDisplayList[index++] = tAccount.getAccountName();
        	}

        	ArrayAdapter<String> loAccountAdapter  = new ArrayAdapter<String>(loContext, android.R.layout.simple_list_item_1, loAccountDisplayList);        		
        	loListView.setAdapter(loAccountAdapter);

        	mDialog.show();
        	// The listener is attached after show; selections then arrive at onItemClick, which
        	// uses the mAccountList set above.
        	loListView.setOnItemClickListener(this);
        }
    }
	
	/**
	 * SRC_ATOP tints only the drawable's opaque pixels, so the button shapes stay as drawn; this
	 * runs from the constructor and from every showScreen.
	 */
	private void _applyColors(){
		int primaryColor = ColorHelper.getPrimaryColor();
		
		mScreen.getContactsButton().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mScreen.getBuddiesButton().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mScreen.getBuddiesButton().setTextColor(primaryColor);
		mScreen.getLdapButton().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mListView.setSelector(ColorHelper.getDrawable(R.drawable.list_item_bkg_2));
	}
	
	private void setupScreenTabs(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
		
		// Refreshing with a null text filter means a filter-type change shows the list without any
		// search text until the next search or list update.
		mBuddyListAdapter.updateBuddyList(aBuddyFilterType, null);
		int primaryColor = ColorHelper.getPrimaryColor();
		
		// Filter types other than ALL and ONLINE leave the buttons as they were.
		switch (aBuddyFilterType) {
		case ALL:
			// Each background is replaced before it is tinted, because the new drawable carries no
			// colour filter; the selected button gets the primary text colour and the other gets
			// gray.
			mScreen.getAllBuddiesButton().setBackgroundResource(R.drawable.btn_filter_left_pressed);
			mScreen.getOnlineBuddiesButton().setBackgroundResource(R.drawable.b_drawable_buddy_switch_to_buddies);
			mScreen.getAllBuddiesButton().setTextColor(primaryColor);
			mScreen.getAllBuddiesButton().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
			mScreen.getOnlineBuddiesButton().setTextColor(ColorHelper.getTextGrayColor());
			mScreen.getOnlineBuddiesButton().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
			break;
			
		case ONLINE:
			// Mirrors ALL: online becomes the pressed right tab and all-buddies switches to the
			// unpressed drawable.
			mScreen.getAllBuddiesButton().setBackgroundResource(R.drawable.b_drawable_buddy_switch_to_contacts);
			mScreen.getOnlineBuddiesButton().setBackgroundResource(R.drawable.btn_filter_right_pressed);
			mScreen.getOnlineBuddiesButton().setTextColor(primaryColor);
			mScreen.getOnlineBuddiesButton().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
			mScreen.getAllBuddiesButton().setTextColor(ColorHelper.getTextGrayColor());
			mScreen.getAllBuddiesButton().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
			break;
		}
	}
	
	private void contactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType)
	{
		// Only eContacts switches screens; any other filter value is just logged.
		if (aContactFilterType == IBuddyUICtrlEvents.EContactFilterType.eContacts)
		{
			Log.d(LOG_TAG, "contactFilterChanged(eContacts) - change active screen!");
			mBuddyListTab.showScreen(EBuddyScreen.eAllContacts);
		}
		else
		{
			Log.d(LOG_TAG, "contactFilterChanged(eBuddies) - just setting up envirement!");
		}
	}

	private void refreshBuddyAdapter(String aFilterString)
	{
		// The filter type always comes from the controller, so every refresh path uses the same
		// current filter.
		IBuddyCtrlEvents.EBuddyFilterType loBuddyFilterType =  mBuddyUIController.getBuddyFilterType();
		mBuddyListAdapter.updateBuddyList(loBuddyFilterType, aFilterString);
	}

	@Override
	public void onContactDeleted() {
	}
}
