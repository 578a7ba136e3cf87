package com.lanvino.voip.ui.base;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;

import java.util.EnumMap;
import java.util.Map;
import java.util.Stack;

/**
 * Shows the screens of the main window (tabbed mode) in its containers: the tab bar and, below it,
 * one screen of the selected tab. Each tab (screen group) keeps its own back stack of screen keys
 * and remembers its top screen while another tab is selected; showing a screen of another tab's
 * group selects that tab. A screen that leaves its container saves its state with the UI
 * controller and is destroyed; showing its key again re-creates it and restores that state.
 */
public class ScreenManager {
	private static final String TAG = "ScreenManager";

	private final MainActivity mActivity;
	private final Map<EScreenContainer, BaseScreen> mShownScreens = new EnumMap<EScreenContainer, BaseScreen>(EScreenContainer.class);
	private final Map<EScreenGroup, Stack<ScreenStateStorage.ScreenKey>> mBackStacks = new EnumMap<EScreenGroup, Stack<ScreenStateStorage.ScreenKey>>(EScreenGroup.class);
	private final Map<EScreenGroup, ScreenStateStorage.ScreenKey> mGroupTops = new EnumMap<EScreenGroup, ScreenStateStorage.ScreenKey>(EScreenGroup.class);
	private EScreenGroup mCurrentGroup = EScreenGroup.Phone;
	private boolean mActivityStarted;
	private boolean mForceGoingBackToIdleScreen;

	public ScreenManager(MainActivity activity) {
		mActivity = activity;
		for (EScreenGroup group : EScreenGroup.values()) {
			mBackStacks.put(group, new Stack<ScreenStateStorage.ScreenKey>());
		}
	}

	/** Shows the tab bar, which selects the first tab. */
	public void onActivityCreated() {
		showScreen(EScreenContainer.NavigationScreen, EScreen.NavigationScreen, false);
	}

	public void onActivityStarted() {
		mActivityStarted = true;
		for (BaseScreen screen : mShownScreens.values()) {
			screen.onStart();
			screen.refresh();
		}
	}

	public void onActivityStopped() {
		mActivityStarted = false;
		for (BaseScreen screen : mShownScreens.values()) {
			screen.onStop();
		}
	}

	public void onActivityDestroyed() {
		for (EScreenContainer container : EScreenContainer.values()) {
			BaseScreen screen = mShownScreens.remove(container);
			if (screen != null) {
				saveState(screen);
				screen.onDestroy();
			}
		}
	}

	/** The screen shown in the container, null when none. */
	public BaseScreen getScreen(EScreenContainer container) {
		return mShownScreens.get(container);
	}

	public boolean isScreenShowing(EScreenContainer container, EScreen screen) {
		BaseScreen shown = mShownScreens.get(container);
		return shown != null && shown.getScreen() == screen;
	}

	/** Keys of the screens that back goes through in the group, the last one first. */
	public Stack<ScreenStateStorage.ScreenKey> getScreenBackStack(EScreenGroup group) {
		return mBackStacks.get(group);
	}

	public void showScreen(EScreenContainer container, EScreen screen) {
		showScreen(container, screen, true);
	}

	/**
	 * @param addPreviousToBackStack put the screen shown so far on the back stack, so that back
	 *            returns to it
	 */
	public void showScreen(EScreenContainer container, EScreen screen, boolean addPreviousToBackStack) {
		showScreen(container, new ScreenStateStorage.ScreenKey(screen.getScreenID()), addPreviousToBackStack);
	}

	public void showScreen(EScreenContainer container, ScreenStateStorage.ScreenKey key) {
		showScreen(container, key, true);
	}

	public BaseScreen showScreen(EScreenContainer container, ScreenStateStorage.ScreenKey key, boolean addPreviousToBackStack) {
		EScreen screenType = EScreen.fromScreenID(key.getScreenID());
		Class<? extends BaseScreen> screenClass = screenType.getScreenClass();
		if (screenClass == null) {
			Log.e(TAG, "showScreen() - this version has no screen " + screenType);
			return null;
		}
		BaseScreen screen;
		try {
			screen = screenClass.getConstructor(MainActivity.class).newInstance(mActivity);
		} catch (Exception e) {
			throw new RuntimeException("Cannot create screen " + screenType, e);
		}
		screen.setScreenKey(key);
		return showScreen(container, screen, addPreviousToBackStack);
	}

	public void showScreen(EScreenContainer container, BaseScreen screen) {
		showScreen(container, screen, true);
	}

	private BaseScreen showScreen(EScreenContainer container, BaseScreen screen, boolean addPreviousToBackStack) {
		Log.d(TAG, "showScreen() " + screen.getScreen() + " in " + container);
		ViewGroup containerView = (ViewGroup) mActivity.findViewById(container.getLayoutId());
		BaseScreen previous = mShownScreens.get(container);
		BaseScreen tabBar = mShownScreens.get(EScreenContainer.NavigationScreen);
		boolean groupSwitched = false;
		if (container == EScreenContainer.DetailsScreen && screen.getScreenGroup() != null && tabBar != null) {
			groupSwitched = screen.getScreenGroup() != mCurrentGroup;
			mCurrentGroup = screen.getScreenGroup();
			((NavigationScreen) tabBar).showSelectedTab(mCurrentGroup);
		}
		if (previous != null) {
			if (addPreviousToBackStack && container == EScreenContainer.DetailsScreen && !groupSwitched) {
				mBackStacks.get(mCurrentGroup).push(previous.getScreenKey());
			}
			hide(previous, containerView);
		}
		if (screen.getScreenLayout() != containerView) {
			containerView.addView(screen.getScreenLayout(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mShownScreens.put(container, screen);
		if (container == EScreenContainer.DetailsScreen && screen.getScreenGroup() == mCurrentGroup) {
			mGroupTops.put(mCurrentGroup, screen.getScreenKey());
		}
		screen.onCreate();
		ScreenStateStorage.ScreenState state = mActivity.getUIController().restoreScreenState(screen.getScreenKey());
		if (state != null) {
			screen.onRestoreScreenState(state);
		}
		if (mActivityStarted) {
			screen.onStart();
			screen.refresh();
		}
		mActivity.supportInvalidateOptionsMenu();
		return screen;
	}

	private void hide(BaseScreen screen, ViewGroup containerView) {
		saveState(screen);
		if (mActivityStarted) {
			screen.onStop();
		}
		screen.onDestroy();
		if (screen.getScreenLayout() != containerView) {
			containerView.removeView(screen.getScreenLayout());
		}
	}

	private void saveState(BaseScreen screen) {
		ScreenStateStorage.ScreenState state = new ScreenStateStorage.ScreenState();
		screen.onSaveScreenState(state);
		mActivity.getUIController().saveScreenState(screen.getScreenKey(), state);
	}

	/**
	 * Goes back to the last screen on the selected tab's back stack.
	 *
	 * @return the screen now shown, null when the back stack was empty
	 */
	public BaseScreen removeScreen(EScreenContainer container, boolean addPreviousToBackStack) {
		Stack<ScreenStateStorage.ScreenKey> backStack = mBackStacks.get(mCurrentGroup);
		if (backStack.isEmpty()) {
			return null;
		}
		return showScreen(container, backStack.pop(), addPreviousToBackStack);
	}

	/** Drops what the group remembers, so its tab opens on its first screen again. */
	public void removeScreenPerGroup(EScreenGroup group) {
		mBackStacks.get(group).clear();
		mGroupTops.remove(group);
	}

	/** Makes the tab's group current and shows its top screen, or its first screen. */
	public void showTab(ENavigation tab) {
		mCurrentGroup = tab.getScreenGroup();
		ScreenStateStorage.ScreenKey top = mGroupTops.get(mCurrentGroup);
		if (top == null) {
			top = new ScreenStateStorage.ScreenKey(tab.getDefaultScreen().getScreenID());
		}
		showScreen(EScreenContainer.DetailsScreen, top, false);
	}

	/** Back from the account list goes to the dialer (e.g. after the first account was made). */
	public boolean getForceGoingBackToIdleScreen() {
		return mForceGoingBackToIdleScreen;
	}

	public void setForceGoingBackToIdleScreen(boolean force) {
		mForceGoingBackToIdleScreen = force;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseScreen screen = mShownScreens.get(EScreenContainer.DetailsScreen);
		return screen != null && screen.onKeyDown(keyCode, event);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		BaseScreen screen = mShownScreens.get(EScreenContainer.DetailsScreen);
		return screen != null && screen.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		BaseScreen screen = mShownScreens.get(EScreenContainer.DetailsScreen);
		return screen != null && screen.onOptionsItemSelected(item);
	}
}
