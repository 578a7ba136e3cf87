/*
 * Lists the screens of the contact and buddy tab, one enum constant per screen, each with a
 * default parent, a tab-visibility flag and a screen object it creates on demand. getBuddyScreen
 * creates or returns that screen for a ContactBuddyTab. Every constant shares static state: the
 * tab, one parameter slot, the last visited screen and a map from dialog ids to constants.
 * showDialog records which constant owns a dialog id, and the tab's dialog creation is routed back
 * through sGetCorrespondingScreenType and onCreateDialog to that constant's screen. onDestroyUI
 * should release each screen before another tab object is passed in, since clearReferences only
 * logs and drops screens it finds still set.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;

import com.lanvino.common.util.Log;

import java.util.HashMap;

/**
 * BuddyScreen instantiation management
 */
public enum EBuddyScreen {

    // enum value                          parent               tabsAreVisible
    // Buddy area screens
    eBuddyListScreen(                        null,                  true),
    eAddSIPBuddy(                   eBuddyListScreen,           false),
    eAddXMPPBuddy(                  eBuddyListScreen,           false),
    eViewVCard(                     eBuddyListScreen,           false),
    
    // Contact area screens
    eAllContacts(                            null,                  true),
    eEditContacts(                  eAllContacts,              false),
    eViewContacts(                  eAllContacts,              false),
    // BroadWorks contact list
    eBWContactListScreen(                           null,                 true),  

    // GenBand friends contact list
    eGBFriendsContactListScreen(                       null,                 true),  
    eGBViewContact(                 eAllContacts,           false),
    eGBViewVCard(                   eGBFriendsContactListScreen,           false),
    eGBEditContact(                 eAllContacts,           false),

    // GenBand directory contact list
    eGBDirectoryContactListScreen(                       null,                 true),  
    
    eEditGBFriendScreen(eGBFriendsContactListScreen, false),
    
    eViewGbDirContact(eGBDirectoryContactListScreen, false),
    eViewGbFriend(eGBFriendsContactListScreen, false),


    // LDAP contacts
    eLdapContactListScreen(null,true),
    eViewLdapContact(eLdapContactListScreen, false),
    eLdapEditContact(eAllContacts, false),
  ;

    private static final String LOG_TAG = "EBuddyScreen";

    /**
     * One tab for all constants; getBuddyScreen replaces it when a different tab object is passed.
     */
    private static ContactBuddyTab smBuddyListTab;
    private boolean mbTabsAreVisible;
    /**
     * Built on the first getBuddyScreen call and released by onDestroyUI; each constant holds its
     * own instance, so eEditContacts and eGBEditContact get separate ContactsEditScreen objects.
     */
    private BuddyBaseScreen mBuddyScreen;
    // Default parent screen; mCurrentParentScreenType overrides it when set
    private EBuddyScreen mParentScreenType;
    private EBuddyScreen mCurrentParentScreenType = null;
	/**
	 * Static, so there is one parameter for every constant: setParam on any screen replaces what
	 * getParam returns on all of them, and a caller must set it just before showing the screen it
	 * is meant for.
	 */
	private static Object mParameter;
	/**
	 * Holds only the screen passed to sSetLastVisitedBuddyScreen; the param argument there is not
	 * kept.
	 */
	private static EBuddyScreen smLastVisitedBuddyScreen = null;
    /**
     * Maps a dialog id to the constant that first showed it, so dialog creation can be sent back
     * to the right screen.
     */
    private static HashMap<Integer, EBuddyScreen> smRoutingDlgMap = new HashMap<Integer, EBuddyScreen>();

    
    EBuddyScreen(EBuddyScreen parentScreenType, boolean bTabsAreVisible) {

        this.mParentScreenType = parentScreenType;
        this.mbTabsAreVisible = bTabsAreVisible;
    }

    /**
     * Does nothing when the screen has not been created yet.
     */
    public void refreshScreenList() {
    	if(mBuddyScreen != null) {
    		mBuddyScreen.refreshList();
    	}
    }

    /**
     * Returns the cached screen, or creates it by constant the first time. A null tab is only
     * logged and the method goes on.
     */
    public BuddyBaseScreen getBuddyScreen(ContactBuddyTab buddyTabObj) {
        BuddyBaseScreen lBuddyBaseScreen = null;
        if (buddyTabObj == null) {
            Log.e(LOG_TAG, "unexpected case: buddyTab==null");
        }
        // A different tab object, including the first non-null one, makes every constant drop its
        // screen, so no screen keeps working with the previous tab.
        if (smBuddyListTab != buddyTabObj) {
            clearReferences();
            smBuddyListTab = buddyTabObj;
        }
        if (mBuddyScreen != null)
        {
            lBuddyBaseScreen = mBuddyScreen;
        } else {

            switch (this) {
            case eBWContactListScreen:
                this.mBuddyScreen = new BWContactListScreen(buddyTabObj); 
                break;
            case eGBFriendsContactListScreen:
                this.mBuddyScreen = new GBFriendsContactListScreen(buddyTabObj); 
                break;
            case eGBDirectoryContactListScreen:
                this.mBuddyScreen = new GBDirectoryContactListScreen(buddyTabObj); 
                break;
            case eBuddyListScreen:
                this.mBuddyScreen = new BuddyListScreen(buddyTabObj);
                break;
            case eAddXMPPBuddy:  this.mBuddyScreen = new AddXMPPBuddy(buddyTabObj);
            break;
            case eViewVCard: case eGBViewVCard:  this.mBuddyScreen = new ViewVCardBuddy(buddyTabObj);
            break;
            case eAllContacts:
                // Check if there is a need to display GenBand-called contact list
                if (buddyTabObj.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled()) {
                    this.mBuddyScreen = new GBAllContactListScreen(buddyTabObj);
                } else {
                    this.mBuddyScreen = new ContactListScreen(buddyTabObj); 
                }
                break;
            case eEditContacts: case eGBEditContact:  this.mBuddyScreen = new ContactsEditScreen(buddyTabObj, this);
            break;
            case eEditGBFriendScreen: this.mBuddyScreen = new GBFriendsEditScreen(buddyTabObj); break;
            // The constant is passed in, so the view screen can report through getScreenType which
            // of the four view constants it serves.
            case eViewContacts: case eViewGbFriend: case eViewGbDirContact: case eGBViewContact:  this.mBuddyScreen = new ContactsViewScreen(buddyTabObj, this);
            break;
            case eViewLdapContact:  
            	Log.d(LOG_TAG, "Going to view ldap");
            	this.mBuddyScreen = new LdapContactsViewScreen(buddyTabObj, this);
            	break;
            case eLdapContactListScreen:
            	this.mBuddyScreen = new LdapContactListScreen(buddyTabObj);
            	break;
            // A constant with no case here, such as eAddSIPBuddy or eLdapEditContact, is logged
            // and leaves mBuddyScreen null, which is returned.
            default:
            	Log.e("UI", "unexpected value of EBuddyScreen, this = " + this.toString());

            }
            lBuddyBaseScreen = mBuddyScreen;
        }
        return lBuddyBaseScreen; 
    }

    public void onDestroyUI(){

        // Lets the screen release what it holds, such as the presence observer in
        // ContactsViewScreen, then clears the cache so the next getBuddyScreen builds a new
        // screen.
        if (mBuddyScreen != null) {
            mBuddyScreen.onDestroyUI();
            mBuddyScreen = null;
        }
    }

    private static void clearReferences() {
        // All screens are expected to be released already; report any that are not
        for (EBuddyScreen eBuddyScreenI:EBuddyScreen.values()){
            if ((eBuddyScreenI.mBuddyScreen) != null){
                Log.e(LOG_TAG, "error: in this f-on all mBuddyScreen-s should be null, eBuddyScreenI=" + eBuddyScreenI);
            }
            // Screens are dropped without onDestroyUI, so anything such a screen attached stays
            // attached.
            eBuddyScreenI.mBuddyScreen = null;
        }

    }

    public boolean areTabsVisible() {
        return mbTabsAreVisible;
    }


    public EBuddyScreen getParentScreenType() {
        // The override wins when set; for example eGBEditContact defaults to eAllContacts but
        // returns whatever ContactsViewScreen copied into it from eGBViewContact.
        return (mCurrentParentScreenType != null)?mCurrentParentScreenType:mParentScreenType;
    }

    public void setParam(Object aParam) {
        this.mParameter = aParam;
    }

    public Object getParam(){
        return mParameter;
    }

    public void leaveScreen() {
        if (mBuddyScreen != null) {
            mBuddyScreen.leaveScreenB(false);
        } else {
            Log.e(LOG_TAG, "unexpected case: leaveScreen() called for unitialized mBuddyScreen==" + mBuddyScreen);
        }
    }

    /**
     * Only the screen is stored; param is ignored.
     */
    public static void sSetLastVisitedBuddyScreen(EBuddyScreen eBuddyScreen, Object param) {
        smLastVisitedBuddyScreen = eBuddyScreen;
    }

    public static EBuddyScreen sGetLastVisitedBuddyScreen() {
        return smLastVisitedBuddyScreen;
    }


    /** ---- dialog management support START ---- **/
    public void showDialog(int dlgId) {
        // The mapping is saved before the tab is asked, so that when the tab creates the dialog,
        // sGetCorrespondingScreenType can find this constant.
        updateDlgRoutingMap(dlgId, this); // save mapping that is needed to create the dlg
        if (smBuddyListTab == null) {
            Log.e(LOG_TAG, "unexpected value: smBuddyListTab==null");
        } else {
            smBuddyListTab.showDialog(dlgId);
        }
    }

    private void updateDlgRoutingMap(int dlgId, EBuddyScreen eBuddyScreen) {
        // the first mapping registered for a dlgId is kept
        if (!smRoutingDlgMap.containsKey(dlgId)) {
            // So an id shown later from a different constant still routes to the first one.
            smRoutingDlgMap.put(dlgId, eBuddyScreen);
        }
    }

    static EBuddyScreen sGetCorrespondingScreenType(int dlgId){
        EBuddyScreen eBuddyScreen = smRoutingDlgMap.get(dlgId);
        // Null means this id was never shown through showDialog.
        if (eBuddyScreen == null) {
            Log.e(LOG_TAG, "unexpected value, eBuddyScreen==null");
        }
        return eBuddyScreen;
    }

    Dialog onCreateDialog(int dlgId){
        Dialog retDialog = null;
        // Uses the shared tab, so a screen that is not cached yet is created here.
        BuddyBaseScreen buddyBaseScreen = getBuddyScreen(smBuddyListTab);
        retDialog = buddyBaseScreen.onCreateDialogMine(dlgId);
        return retDialog;
    }


    public void removeDialog(int dlgId) {
        if (smBuddyListTab == null) {
            Log.e(LOG_TAG, "unexpected value: smBuddyListTab==null");
        } else {
            smBuddyListTab.removeDialog(dlgId);
        }
    }

    public static boolean isBuddyScreen(EBuddyScreen eBuddyScreen) {
        boolean bRetVal = false;
        // True only for the six constants listed; every other screen, including all edit and LDAP
        // screens, gives false.
        switch (eBuddyScreen) {
        case eGBFriendsContactListScreen:
        case eBuddyListScreen:
        case eAddXMPPBuddy:
        case eViewVCard:
        case eViewGbFriend:
        case eViewGbDirContact:
            bRetVal = true;
            break;
        default:
            bRetVal = false;
        }
        return bRetVal;
    }

    /** ---- dialog management support END ---- **/

    /**
	 * @return the mCurrentParentScreenType
	 */
	public EBuddyScreen getCurrentParentScreenType() {
		// Null when no override is set; ContactsViewScreen.leaveScreen sets it back to null.
		return mCurrentParentScreenType;
	}

	/**
	 * @param _currentParentScreenType the mCurrentParentScreenType to set
	 */
	public void setCurrentParentScreenType(EBuddyScreen _currentParentScreenType) {
		this.mCurrentParentScreenType = _currentParentScreenType;
	}

}
