package com.lanvino.voip.ui.base;

import com.lanvino.voip.R;

/**
 * Places of the main window that the {@link ScreenManager} shows screens in.
 */
public enum EScreenContainer {
	/** the tab bar */
	NavigationScreen(R.id.main_navigation_tabs),
	/** the content of the selected tab */
	DetailsScreen(R.id.main_details_container);

	private final int mLayoutId;

	private EScreenContainer(int layoutId) {
		mLayoutId = layoutId;
	}

	/** id of the container view in the main activity's layout */
	public int getLayoutId() {
		return mLayoutId;
	}
}
