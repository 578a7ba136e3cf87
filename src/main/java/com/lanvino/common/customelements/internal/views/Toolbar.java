/*
 * Extends the support Toolbar with a drop-down spinner that colors itself from the toolbar's
 * background color and the brand color in settings. The spinner is found in onFinishInflate,
 * filled by setSpinner, and shown or hidden through setSpinnerVisible. The toolbar is the
 * spinner's own selection listener: it recolors the selected item first, then passes each event on
 * to the caller's listener.
 */
package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.solmetro.gd.R;

import java.util.List;

public class Toolbar extends android.support.v7.widget.Toolbar implements OnItemSelectedListener
{
	private static final String TAG = Toolbar.class.getSimpleName();

	/**
	 * Caller's listener, stored by setSpinner; it may be null, and then selection events end in
	 * this class.
	 */
	private OnItemSelectedListener mSpinnerListener;
	private Spinner mSpinner;
	/**
	 * Requested visibility; updateSpinnerVisibility turns it into a showSpinner or hideSpinner
	 * call.
	 */
	private boolean mIsSpinnerVisible;

	public Toolbar(Context context) {
		super(context);
		init();
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		Log.d(TAG, "Initializing customized Toolbar");		
	}
	
	/*
	 * Spinner related
	 */
	private Drawable makeSpinnerLayers(Drawable colored, int backgroundColor, int brandColor)
	{
		// Swaps the spinner_background_layer inside the spinner_background layer list for colored;
		// returns null when that lookup gives null, and callers pass that null on to
		// setBackground.
		LayerDrawable layer   = (LayerDrawable) getResources().getDrawable(R.drawable.spinner_background);
		Drawable      drawable = null;
		
		if(layer == null)
			Log.d(TAG, "Spinner drawable can't be found! Not coloring the background..");
		else {
			layer.setDrawableByLayerId(R.id.spinner_background_layer, colored);
			drawable = layer;
		}
		
		return drawable;
	}
	
	private void recolorSpinnerItem(int toolbarColor, TextView item, boolean isDropDown) {
		if( item != null ) {
			// The brand color is read from settings on each call, so a changed ColorBrandDefault
			// applies the next time an item is recolored.
			int brandColor  = Coloring.get().decodeColor( Controllers.get().settings.getStr(ESetting.ColorBrandDefault) );
			int toolbarText = Coloring.get().getContrastColor( toolbarColor );
			Drawable colored         = Coloring.get().createBackgroundDrawable( toolbarColor, brandColor, brandColor, true );
			ColorStateList textColor = Coloring.get().createContrastStateColors( toolbarText, brandColor );
			
			// Gives the selected item both the colored background and the contrast text states;
			// the other path sets only the layered background, only on API 18 and up, and keeps
			// the layout's text color.
			if(!isDropDown) {
				item.setBackground( colored );
				item.setTextColor( textColor );
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				item.setBackground( makeSpinnerLayers(colored, toolbarColor, brandColor) );
		}
	}
	
	private void updateSpinnerVisibility() {
		if(mIsSpinnerVisible)
			showSpinner();
		else
			hideSpinner();
		
		// Visibility and, when shown, the layout params have changed, so layout is requested and
		// the view is redrawn.
		requestLayout();
		invalidate();
	}

	/**
	 * Returns the spinner for external use
	 */
	public Spinner getSpinner()
	{
		return mSpinner;
	}
	
	public void hideSpinner() {
		// GONE rather than INVISIBLE, so the toolbar lays out as if the spinner were not there.
		mSpinner.setVisibility(View.GONE);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// This is the only place mSpinner is assigned, so every spinner method needs the inflated
		// layout to hold screen_toolbar_left_spinner and must run after inflation.
		mSpinner = (Spinner) findViewById(R.id.screen_toolbar_left_spinner);
	}

	/**
	 * Implementation of {@link AdapterView#OnItemSelectedListener}
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Child 0 is the view showing the current selection; it is recolored only when the toolbar
		// background is a plain ColorDrawable, whose color is the base.
		TextView item = (TextView) parent.getChildAt(0);
		
		if( getBackground() instanceof ColorDrawable )
			recolorSpinnerItem( ((ColorDrawable) getBackground()).getColor(), item, false );
		
		if(mSpinnerListener != null)
			mSpinnerListener.onItemSelected( parent, view, position, id);
	}

	/**
	 * Implementation of {@link AdapterView#OnItemSelectedListener}
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		if(mSpinnerListener != null)
			mSpinnerListener.onNothingSelected( parent );
	}
	
	public void recolorSpinner() {
		// Below API 18, or when the background is not a ColorDrawable, nothing changes and the
		// spinner keeps its current background.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getBackground() instanceof ColorDrawable) {
			int         color       = ((ColorDrawable) getBackground()).getColor();
			int         brandColor  = Coloring.get().decodeColor( Controllers.get().settings.getStr(ESetting.ColorBrandDefault) );
			Drawable    colored     = Coloring.get().createBackgroundDrawable(0, brandColor, brandColor, true);

			Drawable drawable  = makeSpinnerLayers(colored, color, brandColor);
		
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    mSpinner.setBackground(drawable);
			}
			else {
				mSpinner.setBackgroundDrawable(drawable);
			}
		}
	}
	
	/**
	 * Sets up the left main spinner in the toolbar
	 * @param context Context for the spinner
	 * @param options List of spinner items
	 * @param listener Listener that will be notified of changes in spinner selection
	 */
	public void setSpinner(Context context, List<String> options, OnItemSelectedListener listener)
	{
		mSpinnerListener = listener;
		
		// An empty list still stores the new listener but leaves the adapter, visibility and
		// colors as they were.
		if(options.isEmpty())
			return;
		
		// The color is captured once here, so later changes to the toolbar background never reach
		// views built by this adapter.
		final int toolbarColor = (getBackground() instanceof ColorDrawable) ?
				((ColorDrawable) getBackground()).getColor()
				: Color.WHITE;
		
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, R.layout.toolbar_spinner_item, options) {
			// Each view this adapter builds goes through recolorSpinnerItem with the drop-down
			// flag set.
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				recolorSpinnerItem(toolbarColor, (TextView) view, true);

				return view;
			}
		};
		spinnerAdapter.setDropDownViewResource(R.layout.toolbar_spinner_item_dropdown);

		mSpinner.setAdapter( spinnerAdapter );
		// The toolbar listens to its own spinner so it can recolor the selection before forwarding
		// to mSpinnerListener.
		mSpinner.setOnItemSelectedListener(this);
		setSpinnerVisible( true );
		recolorSpinner();
	}
	
	/**
	 * Sets whether the spinner should be visible or not
	 * @param isVisible New visibility for the spinner
	 */
	public void setSpinnerVisible(boolean isVisible) {
		mIsSpinnerVisible = isVisible;
		updateSpinnerVisibility();
		recolorSpinner();
	}
	
	public void showSpinner() {
		mSpinner.setVisibility( View.VISIBLE );
		// Uses the support Toolbar's own LayoutParams and replaces any set in XML each time,
		// pinning the spinner to the end side at full height.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL);
		mSpinner.setLayoutParams(params);
	}
}
