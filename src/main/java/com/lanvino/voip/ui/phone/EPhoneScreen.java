package com.lanvino.voip.ui.phone;

import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import android.app.Dialog;

import com.lanvino.common.util.Log;

import java.util.HashMap;

/**
 * Constructor arguments: parent screen type, whether tabs are visible, and whether this is an
 * in-call screen.
 */
public enum EPhoneScreen		
{
//----------------------------------------------------------------------------------
	// all enum elements may contain PhoneScreen objects which are initialized on-demand
	// via getPhoneScreen() f-on. Otherwise (if all objects will be initialized in the
	// constructor) it may cause a memory leak if one of clients refers to one of these
	// objects, for example if View belonging to one of PhoneScreen-s is assigned to
	// local variable in a temporary f-on, and if that f-on executed on inactive tab then
	// this temporary View will be leaked to that moment when the next tab goes UI-active.
    
    // If you add new PhoneScreen derivateves - change the getPhoneScreen() function accordingly 
//----------------------------------------------------------------------------------
    
    eIdlePhoneScreen(            null, true,  false),
    eInCallPhoneScreen(          null, false, true),
    eInCallKeypadPhoneScreen(    null, false, true),
    eInCallAddPhoneScreen(       null, true,  true),
    eInCallVideoPhoneScreen(     null, false, true),
    eIncomingVoipCallPhoneScreen(null, false, true),
    eOutgoingCallPhoneScreen(    null, false, true),
    /**
     * Both quick-start types build a QuickStartPhoneScreen but keep separate cached instances, one
     * in each constant.
     */
    eQuickStartPhoneScreen(      eIdlePhoneScreen, true, false),
    eQuickStartInCallPhoneScreen(eInCallAddPhoneScreen, true, true);
    
	private final static String LOG_TAG = "EPhoneScreen";
    
	/**
	 * Static state shared by all constants; it starts at the idle screen.
	 */
	public static EPhoneScreen smLastVisitedPhoneScreen = EPhoneScreen.eIdlePhoneScreen;
    public static Object smParamOfLastVisitedPhoneScreen = null;

	// tab that owns the currently created phone screens
	private static PhoneTab smPhoneTab;	
	

	// When smPhoneTab changes then this f-on is called, this prevents
	// leaking these elements
	private static void clearReferences()
	{
		// By this point onDestroyUI() is expected to have nulled every screen, so a non-null one
		// is logged. It is dropped either way.
		for( EPhoneScreen eScreenI : EPhoneScreen.values())
		{
			if( eScreenI.mPhoneScreen != null)
				Log.e(LOG_TAG, "error: in this f-on all mPhoneScreen-s should be null, eScreenI==" + eScreenI);
			
			eScreenI.mPhoneScreen = null;
		}
	}// end of clearReferences()
	
	
	
	// Correspondence between PhoneScreen-s and Dialog-s, if several screen types
	// have the same dialog, then the value will correspond to the first one that showed it.
	private static HashMap<Integer, EPhoneScreen> smRoutingDlgMap = new HashMap<Integer, EPhoneScreen>();

    private PhoneScreen mPhoneScreen;
    private Object mParamOfPhoneScreen;
    private EPhoneScreen mParentScreenType;
    private boolean mbTabsAreVisible;
    private boolean mbIsIncall;

    EPhoneScreen( EPhoneScreen parentScreenType,
    				boolean bTabsAreVisible, boolean bIsIncallScreen)
    {
        mParentScreenType = parentScreenType;
        mbTabsAreVisible = bTabsAreVisible;
        mbIsIncall = bIsIncallScreen;
    }


    // The f-on will return the corresponding phone screen instance,
    // each instance is held in one of enum members. The instances are lazy-initialized.
    public PhoneScreen getPhoneScreen(PhoneTab phoneTab)
    {
    	// A null tab is only logged. Execution continues, so screens may be built with a null tab.
    	if( phoneTab == null)
    	{
    		Log.e(LOG_TAG, "unexpected case: phoneTab==null");
    	}
    	
    	// A different tab drops every cached screen so none keeps views belonging to the old tab.
    	if( smPhoneTab != phoneTab)
    	{
    		clearReferences();
    		smPhoneTab = phoneTab;
    	}
    		
    	PhoneScreen newPhoneScreen;
    	
    	if(mPhoneScreen != null)  // if already created
    	{
    		newPhoneScreen = mPhoneScreen;
    	}
    	else
    	{
    		switch(this)
    		{
			case eIdlePhoneScreen:
				mPhoneScreen = new IdlePhoneScreen(phoneTab);
				break;
			case eInCallPhoneScreen:
				mPhoneScreen = new IncallPhoneScreen2(phoneTab);
				break;
			case eInCallKeypadPhoneScreen:
				mPhoneScreen = new DtmfKeypadPhoneScreen2(phoneTab);
				break;
			case eInCallAddPhoneScreen:
				mPhoneScreen = new AddCallPhoneScreen2(phoneTab);
				break;
			case eInCallVideoPhoneScreen:
				mPhoneScreen = new IncallVideoPhoneScreen2(phoneTab);
				break;
			case eIncomingVoipCallPhoneScreen:
				mPhoneScreen = new IncomingCallPhoneScreen2(phoneTab);
				break;
			case eOutgoingCallPhoneScreen:
				mPhoneScreen = new OutgoingCallPhoneScreen2(phoneTab);
				break;
			case eQuickStartPhoneScreen:
                			
			// Intentional fall-through: eQuickStartPhoneScreen shares this constructor.
			case eQuickStartInCallPhoneScreen:
				mPhoneScreen = new QuickStartPhoneScreen(phoneTab);
				break;
				
			default:
				Log.e(LOG_TAG, "unexpected value of EPhoneScreen, this = " + toString());
				break;
    		}
	
    		newPhoneScreen = mPhoneScreen;
    	}	
 		
    	return newPhoneScreen;
    	
    }//end of getPhoneScreen()



    /**
     * The screen of a phone UI state; null for the call ended state, which has no layout.
     */
    public static EPhoneScreen sGetRelatedScreen(IPhoneUIEvents.EPhoneUIState uiState)
    {
        switch (uiState)
        {
            case eIdle:             return eIdlePhoneScreen;
            case eQuickStart:       return eQuickStartPhoneScreen;
            case eIncomingVoipCall:
            case eRinging:          return eIncomingVoipCallPhoneScreen;
            case eInCall:           return eInCallPhoneScreen;
            case eInCallVideo:      return eInCallVideoPhoneScreen;
            default:                return null;
        }
    }

    public EPhoneScreen getParentScreenType()
    {
        return mParentScreenType;
    }


    public boolean isIncall()
    {
        return mbIsIncall;
    }


    
    public void setParam( Object param)
    {
    	mParamOfPhoneScreen = param;
    }
    
    public Object getParam()
    {
    	return mParamOfPhoneScreen;
    }

    
    /**
     * Nulling the cache makes the next getPhoneScreen() build a fresh instance.
     */
    public void onDestroyUI()
    {
    	if( mPhoneScreen != null)
    	{
    		mPhoneScreen.onDestroyUI();
    		mPhoneScreen = null;
    	}
    }
    
    
	/**
	 * Unlike onDestroyUI(), this keeps the cached instance.
	 */
	public void leaveScreen()
	{
    	if( mPhoneScreen != null)
    	{
    		mPhoneScreen.leaveScreen();
    	}
	}

    
    public void onDestroyPhoneUiCtrl()
    {
    	if( mPhoneScreen != null)
    	{
    		mPhoneScreen.onDestroyPhoneUiCtrl();
    	}
    }


    public boolean areTabsVisible()
    { return mbTabsAreVisible; }


	public void showDialog(int dlgId)
	{
		// Routing is recorded even when there is no tab to show the dialog.
		updateDlgRoutingMap(dlgId, this);
		
    	if( smPhoneTab ==null)
		{
			Log.e(LOG_TAG, "unexpected value: smPhoneTab==null");			
		}
    	else
    		smPhoneTab.showDialog(dlgId);
		
	}// end of showDialog()
	
	
	private void updateDlgRoutingMap(int dlgId, EPhoneScreen ePhoneScreen)
	{
		if( !smRoutingDlgMap.containsKey(dlgId))
		{
			smRoutingDlgMap.put(dlgId, ePhoneScreen);
		}

	}// end of updateDlgRoutingMap()


	static EPhoneScreen sGetCorrespondingScreenType(int dlgId)
	{
		EPhoneScreen ePhoneScreen = smRoutingDlgMap.get(dlgId);

		// An id never shown through showDialog() gives null, and the caller gets that null.
		if( ePhoneScreen == null)
			Log.e(LOG_TAG, "unexpected value, ePhoneScreen==null");

		return ePhoneScreen;
	}

	Dialog onCreateDialog(int dlgId)
	{
		// May lazily create the screen if it was destroyed after the dialog was shown.
		return getPhoneScreen(smPhoneTab).onCreateDialogMine(dlgId);
	}

	
	
	public void removeDialog(int dlgId)
	{
    	if( smPhoneTab ==null)
		{
			Log.e(LOG_TAG, "unexpected value: smPhoneTab==null");			
		}
    	else
    		smPhoneTab.removeDialog(dlgId);
	}
	

    
}// end of enum EPhoneScreen
