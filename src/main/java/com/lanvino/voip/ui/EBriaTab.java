/*
 * Fixed set of five main tabs, each holding a 1-based position, a tag string, a label string
 * resource and grey and coloured icon resources. A tab can be found by its tag. A static table
 * routes dialog ids to the tab that owns them; updateDlgRoutingMap fills it and getRelatedTab
 * reads it.
 */
package com.lanvino.voip.ui;

import android.text.TextUtils;

import com.lanvino.common.ui.ETabBase;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.HashMap;

/**
 * ETab employs Singleton pattern, there exists no other ETab objects
 */
public enum EBriaTab implements ETabBase {

    ePhoneTab	 (1, "PhoneTab", 	   R.string.tPhone, 	R.drawable.tab_icon_phone, 		 R.drawable.tab_icon_phone_selected),
	eBuddyListTab(2, "BuddyListTab",  R.string.tContacts, R.drawable.tab_icon_contacts, 	 R.drawable.tab_icon_contacts_selected),
	eCallLogTab	 (3, "CallLogTab",    R.string.tCallLog,  R.drawable.tab_icon_call_log,	 R.drawable.tab_icon_call_log_selected),
	eImTab		 (4, "ImTab", 		   R.string.tIM, 	   R.drawable.tab_icon_im,			 R.drawable.tab_icon_im_selected),
    eMoreTab	 (5, "MoreTab", 	   R.string.tMore, 	R.drawable.tab_icon_more, 		 R.drawable.tab_icon_more_selected);
	
	private static final String LOG_TAG = "EBriaTab";

	/**
	 * The 1-based position given in the constant list, e.g. 3 for eCallLogTab, whereas ordinal()
	 * would give 2.
	 */
	private int mTabOrdinal;
	private String mTabTag;
	private int mStrResId;
	private int mGreyDrawableResId; // Resource Icons non colored 
	private int mColoredDrawableResId; // Resource Icons with color
		
	private EBriaTab( int aTabOrdinal, String tabTag, int strResId, int greyDrawableResId, int coloredDrawableResId )
	{
	    mTabOrdinal = aTabOrdinal;
		mTabTag = tabTag;
		mStrResId = strResId;
		mGreyDrawableResId = greyDrawableResId;
		mColoredDrawableResId = coloredDrawableResId;
	}
	
	public int getStrResId() 
	{
		return mStrResId;
	}

	/**
	 * Changes the label on the shared constant, so the change reaches every user of that tab for
	 * the rest of the process.
	 */
	public void setStrResId( int mStrResId ) 
	{
		this.mStrResId = mStrResId;
	}
	    
	public int getTabIndex()
	{
	    return mTabOrdinal;
	}
		
	public String getTabIndicator()
	{
		return LocalString.getStr(mStrResId);
	}
	
	public String getTabTag()
	{
		return mTabTag;
	}
	
	/** The tab's icon (not selected). */
	public int getDrawableResId()
	{
		return mGreyDrawableResId;
	}

	public int getGreyDrawableResId()
	{
		return mGreyDrawableResId;
	}
	
	public int getColoredDrawableResId()
	{
		return mColoredDrawableResId;
	}
	
	/**
	 * Linear search; an unknown or null tag matches no constant, logs an error and returns null.
	 */
	static EBriaTab sGetTabFromTag( String tabTag )
	{
	    final EBriaTab[] values = EBriaTab.values();
	    final int count = values.length;
	    
	    for( int i=0; i<count; i++ ) 
		{
	    	EBriaTab eBriaTab = values[i];
			if( TextUtils.equals( eBriaTab.getTabTag(), tabTag) )
			    return eBriaTab;
		}

		Log.e(LOG_TAG, "unexpected case: tabTab = "  + tabTag);
		return null;
	}
	
	// mapping of the dialog id with a tab
	private static HashMap<Integer, EBriaTab > mTabRoutingDlgMap = new HashMap<Integer, EBriaTab >();
	
	public static void updateDlgRoutingMap(int dlgId, EBriaTab eBriaTab )
	{
		// The first tab registered for a dialog id wins: after (7, ePhoneTab), a call with (7,
		// eImTab) is ignored.
		if( !mTabRoutingDlgMap.containsKey(dlgId) )
			mTabRoutingDlgMap.put(dlgId, eBriaTab );
	}
	
	static EBriaTab getRelatedTab( int dlgId )
	{
		EBriaTab eBriaTab = mTabRoutingDlgMap.get(dlgId);
		// An unregistered id logs an error and returns null, so callers must handle null.
		if( eBriaTab == null )
		{
			Log.e(LOG_TAG, "unexpected value: eBriaTab==null");
		}
		
		return eBriaTab;
	}
}
