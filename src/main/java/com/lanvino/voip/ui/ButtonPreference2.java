package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

/**
 * This is a custom preference widget containing a single button.
 * It is meant for use in a Preferences activity 
 * 
 */

public class ButtonPreference2 extends Preference implements View.OnClickListener {
    private final static String LOG_TAG = ButtonPreference2.class.getSimpleName() ;
	private ViewGroup mInflatedLayout;
	private Button mButton;
	IButtonPreferenceListener mListener = null;
	
	public ButtonPreference2(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Inflated once here. onCreateView() returns this same layout every time.
        mInflatedLayout = (ViewGroup)View.inflate(context,
                R.layout.button_pref, null);
       
        mButton = (Button) mInflatedLayout.findViewById(R.id.btnPreference);
        mButton.setOnClickListener(this);
       
        // The label is taken from the title at construction. Later changes go through setText().
        mButton.setText(getTitle());
    }
	
	@Override 
	protected View onCreateView(ViewGroup parent) 
	{
	    return mInflatedLayout;
	}
	
	public void setText(String text){
		mButton.setText(text);
	}
	
	@Override 
	public void onClick(View v) {
		// The standard click listener runs first, then the custom listener with this preference's
		// key.
		Preference.OnPreferenceClickListener onClickListener = getOnPreferenceClickListener();
	    if (onClickListener != null)
	        onClickListener.onPreferenceClick(this);
	    
	    if (mListener != null) {
	    	mListener.onButtonPreferenceClick(getKey());
	    }
	
	    Log.d(LOG_TAG, LOG_TAG + " clicked");
	}
	
	@Override
	protected boolean shouldPersist()
	{
		// return false to disable our ability to persist any data since we are not putting any in the system
	    return false;
	}
	
	/**
	 * Only one custom listener is kept. A new call replaces it, and null clears it.
	 */
	public void setOnPreferenceButtonClick(IButtonPreferenceListener aoListener) {
		mListener = aoListener;
	}
	
}
