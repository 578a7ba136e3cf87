package com.lanvino.common.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.BriaTabActivity;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.v2.call.ProximityHandler;

public abstract  class MainActBase<TBriaServiceConcrete extends BriaService<TUiControllerConcrete>, TUiControllerConcrete extends IUIControllerBase>
															 extends BriaTabActivity<TBriaServiceConcrete, TUiControllerConcrete>
															 implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {
	
	
	

	private static final String LOG_TAG = "common.UI";
	private static final String LOG_CLASS = "MainActBase::";
	
	// Abstract enums for the various strings and string-arrays that will be referenced in algorythms.
	public enum ERscIDs {ERscNone};
	public enum EStringIDs {EStringNone, 
		EPHONE_TYPE_MOBILE,
		EPHONE_TYPE_HOME,
		EPHONE_TYPE_HOME_FAX,
		EPHONE_TYPE_WORK,
		EPHONE_TYPE_WORK_FAX,
		EPHONE_TYPE_MAIN,
		EPHONE_TYPE_OTHER,
		EPHONE_TYPE_WORK_MOBILE,
		EPHONE_TYPE_PAGER,
		EPHONE_TYPE_EXTENSION,
		EUNKNOWN
		};

	
	private boolean mbIsInForeground = false;
	
	protected ETabBase mTabTemporarilyMarkedWithSpecialBackground = null;
	private Drawable mMarkedTabOriginalBackground;
	
	//
	// Static singleton instance
	//
	protected static MainActBase theMainAct = null;
	public static MainActBase getTheMainAct() { return theMainAct; }
	
	protected abstract void initializeTabs(); 
	
	public boolean isInForeground() {
		return mbIsInForeground;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
   Log.d(LOG_TAG, LOG_CLASS+"onCreate()");		
		super.onCreate(savedInstanceState);
		

   // Acquire the application context and set this to our Singleton LocalString instance
   LocalString.setContext(getApplicationContext());

   beforeTabInitialization();

		initializeTabs();
		getTabHost().setOnTabChangedListener(this);
	}			// ...end of onCreate()

	protected void beforeTabInitialization() {
		
	}
	
	public View createTabContent(String tag) {
		final TextView tv = new TextView(this);
		tv.setText("Initializing  "+tag);
		FrameLayout fl =  new FrameLayout(this);
		fl.addView(tv);
		return fl;        	
	}

	@Override
	protected void onConnected(TUiControllerConcrete controller)
	{
		
		TabBase[] tabs = getTabs();
		for(TabBase tabI : tabs)
		{
			tabI.onConnectedToService();
		}
		
	}


	
	abstract public TabBase[] getTabs();
	
	
	/**
	 * Set the active tab based on a TabBase.
	 * @param eTab Enumerated value for the Tab which should be brought into focus.
	 */
	public void setActiveTab(ETabBase eTab) {
	  // Fetch the TabHost
	  TabHost tabHost = getTabHost();
   	  // Fetch the tag of the currently active tab
	  String strCurrentTabTag = tabHost.getCurrentTabTag();
	  if(strCurrentTabTag.equals(eTab.getTabTag())==false){
  	  	  // Call the TabHost to set the active ETab
		  tabHost.setCurrentTabByTag(eTab.getTabTag());
	  }
		
	}
	
	boolean isTabInForeground(ETabBase eTab){
		return isInForeground() && TextUtils.equals(getTabHost().getCurrentTabTag(), eTab.getTabTag());
	}


	/**
	 * Access the active Tab
	 * @return the active Tab's TabBase object
	 */
	public TabBase getActiveTab(){
		// Fetch the TabHost
		TabHost tabHost = getTabHost();
		// Fetch the active tab using the current tab index
		TabBase actTab = getTabs()[tabHost.getCurrentTab()];
		// Return the active tab
		return actTab;
  }
	

	/**
	 * Check whether the Tab identified by the ETab parameter is the active one
	 * @param eTab  Enumerated value for a Tab
	 * @return true if the requested Tab is currently active
	 */
  public boolean isActiveTab(ETabBase eTab){
     	  // Fetch the active tab and compare its ETab
      return (getTabs()[getTabHost().getCurrentTab()].getETab()==eTab);
  }
  

  /**
   * Mark a Tab with a special background, signifying that its new screen needs the user's
   * attention. 
   * @param tab  ETab, referring to the Tab which is to be marked
   */
  public void markTabTemporaryWithSpecialBackground(ETabBase tab){
	  if(mTabTemporarilyMarkedWithSpecialBackground==null){
		  mTabTemporarilyMarkedWithSpecialBackground = tab;
		  mMarkedTabOriginalBackground = getTabHost().getTabWidget().getChildAt(tab.getTabIndex()).getBackground();
		  getTabHost().getTabWidget().getChildAt(tab.getTabIndex()).setBackgroundColor(0xffff0000);
    }
  }




  /**
   * This method will be invoked whenever the TabHost's active tab is changed.
   */
@Override
public void onTabChanged(String tabId) {
	  if(mTabTemporarilyMarkedWithSpecialBackground!=null){
		  getTabHost().getTabWidget().getChildAt(mTabTemporarilyMarkedWithSpecialBackground.getTabIndex()).setBackgroundDrawable(mMarkedTabOriginalBackground);
		  mTabTemporarilyMarkedWithSpecialBackground = null;
		  mMarkedTabOriginalBackground = null;
	  }
  }




	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Return true to continue displaying the menu. 
		return true;
	}
	
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

  /**
   * Callback for the Activity to resume itself
   */
	protected void onResume() {
		super.onResume();
		mbIsInForeground  =  true;
	}
	
	
  /**
   * Callback for the Activity to pause itself
   */
	protected void onPause() {
		super.onPause();
		mbIsInForeground =  false;
	}
	
			
    protected void onDestroy() {
		TabBase[] tabs = getTabs();
		for(TabBase tabI : tabs)
		{
			tabI.onDestroyUI();
		}

    	super.onDestroy();
    }
	
    protected void onStart() {
		super.onStart();
    }
    protected void onStop() {
    	super.onStop();
    }
    protected void onRestart() {
    	super.onRestart();
    }
    
    private final ProximityHandler mProximityHandler = new ProximityHandler((ProximityHandler.Darkener) null) {};

    /** Turns the screen off while the phone is held to the ear. */
    public void activateProximitySensor() {
    	mProximityHandler.activateProximitySensor();
    }

    public void deactivateProximitySensor() {
    	mProximityHandler.deactivateProximitySensor();
    }

    public void shutDown() {
        com.lanvino.common.util.Log.d(LOG_TAG, "shutdown()");		
    	finish();
    }


    /**
	 * This is how Screen-Manager objects will retrieve their String IDs in a way that 
	 * the main Activity can redirect the lookup of those IDs to the proper Resource file.
	 * 
	 * @param iReq Enumerated value for the String Resource whose int-ID value is queried.
	 * @return The integer value of the Resource ID, or -1 if there is no main activity
	 */
	public static int getStringId(EStringIDs iReq){
		if(theMainAct!=null)
			return theMainAct.getTheStringId(iReq);
		else
			return -1;
	}



	/**
	 * Get the ID integer corresponding to the specified String identifier.
	 * @param eStrID enumerated value for the String resource
	 * @return  integer ID associated with the specified String resource
	 */
	protected abstract int getTheStringId(EStringIDs eStrID);
	
	/**
	 * Method which returns the Singleton of the Main Application Activity.
	 * @return reference to the Singleton of the app's Main Activity
	 */
	public abstract <TMainActConcrete extends MainActBase<TBriaServiceConcrete, TUiControllerConcrete>>TMainActConcrete getMainAct();


}
