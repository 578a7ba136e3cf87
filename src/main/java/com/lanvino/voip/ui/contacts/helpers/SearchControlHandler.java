/*
 * Slides a search bar out of view when the list moves to later items and back in when it moves to
 * earlier ones, using a 200 ms vertical slide. It also hides the soft keyboard when a finger
 * touches the list or a slide starts. onScroll compares the first visible item with the last one
 * seen. The animation callbacks keep the animating flag and the bar's visibility, focusability and
 * clickability in step. Show and hide requests made while a slide is running are dropped.
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;

import com.lanvino.common.customelements.internal.views.ObservableListView;
import com.lanvino.common.customelements.internal.views.ScrollCallback;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;

/**
 * Slides the search bar out of view when the list scrolls down and back in when it scrolls up. It
 * adds itself to the list's callbacks and installs itself as its scroll listener, replacing any set earlier.
 */
public class SearchControlHandler implements ScrollCallback, AbsListView.OnScrollListener, Animation.AnimationListener
{
	/**
	 * All three arguments are required; any null throws IllegalArgumentException before the list
	 * is touched.
	 */
	public SearchControlHandler(ViewGroup searchView, ObservableListView list, MainActivity mainActivity) {
		if(searchView==null || list==null || mainActivity==null)
			throw new IllegalArgumentException("All params must be non-null values!");
		
		
		this.searchView = searchView;
		this.list = list;
		this.mainActivity = mainActivity;
		this.list.addCallback(this);
		this.list.setOnScrollListener(this);
		
		// Offsets are fractions of the bar's own height: show moves from -1 (fully above its slot)
		// to 0, and hide moves from 0 to -1.
		showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0); 
		showAnimation.setDuration(ANIM_DURATION);
		showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		showAnimation.setAnimationListener(this);
		
		hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1); 
		hideAnimation.setDuration(ANIM_DURATION);
		hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		hideAnimation.setAnimationListener(this);
		
		// The bar is revealed at start only when the adapter already has rows; an empty or missing
		// adapter leaves its visibility unchanged.
		if(list!=null && list.getAdapter()!=null && list.getAdapter().getCount()>0)
			showSearchBar();
	}
	
	@Override
	public void onFingerDown() {
		mainActivity.forceHideKeyboard();
	}

	@Override
	public void onFingerUp() {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onScrollChanged(int deltaY) {
	}



	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: starting at 0, a first visible item of 3 hides the bar, then 1 shows it, and
		// repeated reports of 1 do nothing.
		if(lastFirstVisibleIndex != firstVisibleItem){
			if(lastFirstVisibleIndex <= firstVisibleItem){
				hideSearchBar();
			}
			else{
				showSearchBar();
			}
			
			// The index is recorded even when the show or hide request was dropped during a
			// running slide.
			lastFirstVisibleIndex = firstVisibleItem;
		}
	}



	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == SCROLL_STATE_IDLE){
			Log.i("MMMM", "Stopped scrolling");
		}
		else{
			Log.i("MMMM", "Started scrolling");
		}
		
	}
	
	private void showSearchBar(){
		// Shows only when no slide is running and the bar is anything other than VISIBLE.
		if(nothingIsAnimating() && !isSearchVisible() && showAnimation!=null){
			// Both animations are reset so the shared Animation objects restart from their first
			// frame.
			hideAnimation.cancel();
			hideAnimation.reset();
			showAnimation.cancel();
			showAnimation.reset();
			searchView.startAnimation(showAnimation);
		}
	}
	
	private void hideSearchBar(){
		if(nothingIsAnimating() && isSearchVisible() && hideAnimation!=null){
			hideAnimation.cancel();
			hideAnimation.reset();
			showAnimation.cancel();
			showAnimation.reset();
			searchView.startAnimation(hideAnimation);
		}
	}
	
	private boolean isSearchVisible(){
		return searchView.getVisibility()==View.VISIBLE; 
	}
	
	private boolean nothingIsAnimating(){
		return !animating;
	}
		
	
	/**
	 * Set in onAnimationStart and cleared in onAnimationEnd; both show and hide check it.
	 */
	private boolean animating;
	
	private ObservableListView list;
	
	private MainActivity mainActivity;
	private ViewGroup searchView;	
	private final int ANIM_DURATION = 200; 
	
	/**
	 * Starts at 0, so the first move to any later item counts as scrolling down.
	 */
	private int lastFirstVisibleIndex;
	private Animation showAnimation;
	private Animation hideAnimation;
	
	

	@Override
	public void onAnimationStart(Animation animation) {
		animating = true;
		// The bar is made visible for either slide so it is drawn while moving; a hide sets GONE
		// only when it ends.
		searchView.setVisibility(View.VISIBLE);
		mainActivity.forceHideKeyboard();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		animating = false;
		if(animation==hideAnimation){
			// After hiding, the bar leaves the layout and takes no focus or clicks until a show
			// animation finishes.
			searchView.setVisibility(View.GONE);
			searchView.setFocusable(false);
			searchView.setClickable(false);
		}
		else if(animation==showAnimation){
			searchView.setFocusable(true);
			searchView.setClickable(true);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
