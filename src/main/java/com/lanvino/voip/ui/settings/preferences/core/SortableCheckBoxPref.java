/*
 * Shows a codec checkbox with up and down arrows, so that the user can reorder codecs whose
 * ranking is stored in a codec priority map read through the settings UI controller.
 * sPrepareSortableCheckBoxPrefs walks a preference tree and gives each instance its parent group
 * and the controller. It also sets each instance's display order from the stored priority. An
 * arrow click then swaps order with the adjacent sibling and writes both new priorities back. The
 * click handling depends on that preparation step having run first, because it uses the parent
 * group and controller it stores.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.Map;

/**
 * CheckboxPreference with two up/down arrows for sorting purposes, working for SettingsCtrl settings of type Map<ECodecType, Integer> 
 * only - used below as codec priorities.
 */
public class SortableCheckBoxPref extends CheckBoxPreference implements OnClickListener
{
	private static final String LOG_TAG = "SortChkBoxPref";

    public SortableCheckBoxPref(Context context) {
        super(context);
    }

    public SortableCheckBoxPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SortableCheckBoxPref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Looks up the codec setting tag behind the preference key and picks that codec's priorities
     * map. Cellular audio uses CodecPrioritiesCell, other audio uses CodecPrioritiesWifi, and any
     * video uses VideoCodecPriorities. It then returns the codec's entry from that map. If either
     * the map or the entry is missing, it returns 100, which updateOrder turns into order -100.
     */
    private static int _sReadCodecPriority (String sPrefKey, ISettingsUiCtrlActions uiCtrl)
    {
    	ESetting codecMapType = (ESetting) ClientConfig.get().getGuiKeyMap().getGuiKeyByPrefName(sPrefKey).getTag();
    	
    	final Map<ECodecType, Integer> priorities = uiCtrl.getMap( 
    			ECodecType.isCell(codecMapType) ? ECodecType.isAudio(codecMapType) ? ESetting.CodecPrioritiesCell : ESetting.VideoCodecPriorities 
    					: ECodecType.isAudio(codecMapType) ? ESetting.CodecPrioritiesWifi : ESetting.VideoCodecPriorities, 
    					ECodecType.class, Integer.class);
    	if (priorities != null) 
    	{
    		final Integer priority = priorities.get(ECodecType.getCodecType(codecMapType));
    		if (priority != null) 
    		{
    			return priority;
    		}
    	}
    	
    	return 100;
    }
    
    /**
     * Stores the negated order as the codec's priority, so an order of -7 is saved as priority 7.
     * It writes to the same map that _sReadCodecPriority selects, replacing the whole map with a
     * single set call.
     */
    private static void _sUpdateCodecPriority (String sPrefKey, int priorityNew, ISettingsUiCtrlActions uiCtrl)
    {
    	ESetting codecMapType = (ESetting) ClientConfig.get().getGuiKeyMap().getGuiKeyByPrefName(sPrefKey).getTag();
    	
    	// same priorities setting as the one the order was read from
    	final ESetting prioritiesSetting = ECodecType.isCell(codecMapType) ? ECodecType.isAudio(codecMapType) ? ESetting.CodecPrioritiesCell : ESetting.VideoCodecPriorities 
    			: ECodecType.isAudio(codecMapType) ? ESetting.CodecPrioritiesWifi : ESetting.VideoCodecPriorities;
    	
    	// the whole map is read, as only one of its entries changes:
    	final Map<ECodecType, Integer> priorities = uiCtrl.getMap( 
    			prioritiesSetting, 
    					ECodecType.class, Integer.class);
    	priorities.put(ECodecType.getCodecType(codecMapType), -priorityNew);
    	
        uiCtrl.set(prioritiesSetting, priorities);
    }
    
	/**
	 * Swaps this preference's order with its nearest sibling above or below and persists both new
	 * priorities. Nothing happens when there is no neighbour in that direction. The click relies
	 * on mParentPref and mSettingsUiCtrl having been set by sPrepareSortableCheckBoxPrefs.
	 */
	@Override
	public void onClick (View v)
	{
		if (v.getId() == R.id.ivArrowUp)
		{
			SortableCheckBoxPref previousPref = findPreviousSortableCheckBoxPref();
			if (previousPref != null)
			{
				// Example: this item has order -3 and the previous one has -5. After the swap this
				// item has -5 (priority 5) and the previous one has -3 (priority 3), so this item
				// moves up one place.
				final int previosOrder = previousPref.getOrder();
				previousPref.setOrder(this.getOrder());
				this.setOrder(previosOrder);
				_sUpdateCodecPriority(this.getKey(), this.getOrder(), mSettingsUiCtrl);
				_sUpdateCodecPriority(previousPref.getKey(), previousPref.getOrder(), mSettingsUiCtrl);
			}
			
		}
		else if (v.getId() == R.id.ivArrowDown)
		{
			SortableCheckBoxPref nextPref = findNextSortableCheckBoxPref();
			if (nextPref != null)
			{
				final int nextOrder = nextPref.getOrder();
				nextPref.setOrder(this.getOrder());
				this.setOrder(nextOrder);
				_sUpdateCodecPriority(this.getKey(), this.getOrder(), mSettingsUiCtrl);
				_sUpdateCodecPriority(nextPref.getKey(), nextPref.getOrder(), mSettingsUiCtrl);
			}
			
		}
    }

	/**
	 * The bound layout must contain the ivArrowUp and ivArrowDown image views, and both of them
	 * send their clicks to this object's onClick.
	 */
	@Override
	protected void onBindView (View view)
	{
		super.onBindView(view);
		
		ImageView arrowUp = (ImageView) view.findViewById(R.id.ivArrowUp);
		arrowUp.setOnClickListener(this);
		
		ImageView arrowDown = (ImageView) view.findViewById(R.id.ivArrowDown);
		arrowDown.setOnClickListener(this);
	}
	

	private PreferenceGroup mParentPref;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	
	private void setParentPref (PreferenceGroup parentPref)
	{
		mParentPref = parentPref;
	}

	/**
	 * The order lives in the codec priority map, so the checkbox value is not written to shared
	 * preferences.
	 */
	@Override
	protected boolean shouldPersist ()
	{
		// we read & store order like that, don't need the SP for that:
		return false;
	}
	
	/**
	 * Negating the priority makes a higher priority get a lower order value, and a PreferenceGroup
	 * lists lower order values first. This method also stores the controller that later clicks
	 * write through.
	 */
	private void updateOrder(ISettingsUiCtrlActions uiCtrl)
    {
		mSettingsUiCtrl = uiCtrl;
		int codecPriority = _sReadCodecPriority(this.getKey(), uiCtrl);
        setOrder(-codecPriority);
    }
	
	/**
	 * Goes through the group depth-first and recurses into nested groups. Each
	 * SortableCheckBoxPref therefore gets its direct parent group as the set of siblings it can
	 * swap with. Non-sortable leaves are skipped.
	 */
	public static void sPrepareSortableCheckBoxPrefs (PreferenceGroup category, ISettingsUiCtrlActions uiCtrl)
	{
		final int prefCount = category.getPreferenceCount();
		for (int iPref = 0; iPref < prefCount; iPref++)
		{
			final Preference codecPref = category.getPreference(iPref);
			
			if (codecPref instanceof PreferenceGroup)
			{
				// recurse:
				sPrepareSortableCheckBoxPrefs((PreferenceGroup)codecPref, uiCtrl);
			}
			else if (codecPref instanceof SortableCheckBoxPref) 
			{
				((SortableCheckBoxPref)codecPref).setParentPref(category);
				((SortableCheckBoxPref)codecPref).updateOrder(uiCtrl);
			}
		}
	}
	
	
	/**
	 * Returns the sibling with the largest order strictly below this one, which is the item shown
	 * just above. A sibling with an equal order is never picked, and null means there is no
	 * sibling above.
	 */
	private SortableCheckBoxPref findPreviousSortableCheckBoxPref()
	{
		SortableCheckBoxPref result = null;
		    
	    final int currentOrder = getOrder();
	    int minimalOrder = Integer.MIN_VALUE;
	    
	    final int prefCount = mParentPref.getPreferenceCount();
	    for (int iPref = 0; iPref < prefCount; iPref++)
		{
	    	final Preference codecPref = mParentPref.getPreference(iPref);
	    	if( codecPref instanceof SortableCheckBoxPref)
			{
	    		final SortableCheckBoxPref checkBoxPref = (SortableCheckBoxPref)codecPref;
	    		if (minimalOrder < codecPref.getOrder() && codecPref.getOrder() < currentOrder) 
	    		{
	    			result = checkBoxPref;
	    			minimalOrder = codecPref.getOrder();
	    		}
	    	}
		}
		
	    return result;
	}
	
	/**
	 * Mirrors the search above: returns the smallest sibling order strictly greater than this one,
	 * which is the item shown just below, or null when none exists.
	 */
	private SortableCheckBoxPref findNextSortableCheckBoxPref()
	{
		SortableCheckBoxPref result = null;
		    
	    final int currentOrder = getOrder();
	    int maximalOrder = Integer.MAX_VALUE;
	    Log.i(LOG_TAG, "mParentPref=="+mParentPref.getTitle());
	    final int prefCount = mParentPref.getPreferenceCount();
	    for (int iPref = 0; iPref < prefCount; iPref++)
		{
	    	final Preference codecPref = mParentPref.getPreference(iPref);
	    	if( codecPref instanceof SortableCheckBoxPref)
			{
	    		final SortableCheckBoxPref checkBoxPref = (SortableCheckBoxPref)codecPref;
	    		if (currentOrder < codecPref.getOrder() && codecPref.getOrder() < maximalOrder) 
	    		{
	    			result = checkBoxPref;
	    			maximalOrder = codecPref.getOrder();
	    		}
	    	}
		}
		
	    return result;
	}
	
}
