package com.lanvino.voip.ui.navigation.screen;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.core.INavigationControlDataModel;
import com.lanvino.voip.ui.navigation.core.INavigationControlDataModelObserver;
import com.lanvino.voip.ui.navigation.core.INavigationDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tab bar of the main window: the {@link NavigationControlView} of the main layout, fed with the
 * {@link ENavigation} tabs. Selecting a tab shows that tab's screens.
 */
public class NavigationScreen extends BaseScreen implements INavigationControlDataModel {

	private final List<TabDescriptor> mTabs = new ArrayList<TabDescriptor>();
	private INavigationControlDataModelObserver mObserver;
	private ENavigation mSelectedTab;
	private int mUnreadIms;

	public NavigationScreen(MainActivity mainActivity) {
		super(mainActivity);
		// The IM tab needs the IMPS feature plus either presence or SMS.
		boolean im = Controllers.get().settings.getBool(ESetting.FeatureImps)
				&& (Controllers.get().settings.getBool(ESetting.ImPresence) || Controllers.get().settings.getBool(ESetting.Sms));
		for (ENavigation tab : ENavigation.values()) {
			mTabs.add(new TabDescriptor(tab, tab != ENavigation.Im || im));
		}
	}

	/** The tab bar is the navigation container of the main layout itself. */
	@Override
	protected ViewGroup inflateLayout() {
		return (ViewGroup) getMainActivity().findViewById(EScreenContainer.NavigationScreen.getLayoutId());
	}

	@Override
	protected int getLayoutResourceId() {
		return 0;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.NavigationScreen;
	}

	/** The tab bar belongs to no tab. */
	@Override
	public EScreenGroup getScreenGroup() {
		return null;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		((NavigationControlView) getScreenLayout()).setDataModel(this);
		setSelectedTab(ENavigation.Phone);
	}

	public ENavigation getSelectedTab() {
		return mSelectedTab;
	}

	/** Selects the tab as if the user did; nothing happens when it is selected already. */
	public void setSelectedTab(ENavigation tab) {
		if (mObserver != null) {
			mObserver.onSelectedTabChanged(mTabs.get(tab.ordinal()), true);
		}
	}

	/** Marks the group's tab selected without showing the tab's screens (one of them is being shown). */
	public void showSelectedTab(EScreenGroup group) {
		for (ENavigation tab : ENavigation.values()) {
			if (tab.getScreenGroup() == group && mObserver != null) {
				mSelectedTab = tab;
				mObserver.onSelectedTabChanged(mTabs.get(tab.ordinal()), false);
			}
		}
	}

	/** Shows the number of unread IMs on the IM tab; 0 shows none. */
	public void updateNotificationInIMTab(int unreadIms) {
		mUnreadIms = unreadIms;
		if (mObserver != null) {
			mObserver.onTabDescriptorChanged(mTabs.get(ENavigation.Im.ordinal()));
		}
	}

	public void hideNavigationScreen() {
		getScreenLayout().setVisibility(View.GONE);
	}

	public void showNavigationScreen() {
		getScreenLayout().setVisibility(View.VISIBLE);
	}

	public boolean isNavigationScreenHidden() {
		return getScreenLayout().getVisibility() != View.VISIBLE;
	}

	@Override
	public List<? extends INavigationDescriptor> getTabDescriptors() {
		return mTabs;
	}

	@Override
	public void onTabSelected(INavigationDescriptor descriptor) {
		mSelectedTab = ((TabDescriptor) descriptor).mTab;
		getMainActivity().getScreenManager().showTab(mSelectedTab);
	}

	@Override
	public void attachDataModelObserver(INavigationControlDataModelObserver observer) {
		mObserver = observer;
	}

	private class TabDescriptor implements INavigationDescriptor {
		private final ENavigation mTab;
		private final boolean mVisible;

		TabDescriptor(ENavigation tab, boolean visible) {
			mTab = tab;
			mVisible = visible;
		}

		@Override
		public boolean isVisible() {
			return mVisible;
		}

		/** the tab icon, its selected variant while pressed or selected */
		@Override
		public Drawable getIcon() {
			Drawable selected = getMainActivity().getResources().getDrawable(mTab.getSelectedIconId());
			return Coloring.get().createMultiStateDrawable(getMainActivity().getResources().getDrawable(mTab.getIconId()),
					selected, selected, false);
		}

		@Override
		public String getNotification() {
			return mTab == ENavigation.Im && mUnreadIms > 0 ? String.valueOf(mUnreadIms) : null;
		}

		@Override
		public Drawable getNotificationIcon() {
			return null;
		}

		@Override
		public Map<Integer, Integer> getCustomViews() {
			return null;
		}
	}
}
