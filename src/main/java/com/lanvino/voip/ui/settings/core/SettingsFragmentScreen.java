package com.lanvino.voip.ui.settings.core;

import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.voip.ui.MainActivity;

/**
 * A settings screen that shows a preference fragment while it is shown: the fragment is added when
 * the screen starts and removed (which stops it, so it saves its settings) when it stops.
 */
public abstract class SettingsFragmentScreen extends AbstractSettingsScreen {
	private SettingsFragmentBase mFragment;

	public SettingsFragmentScreen(MainActivity activity) {
		super(activity);
	}

	/** the fragment to show; a new one each time the screen starts */
	protected abstract SettingsFragmentBase createFragment();

	/** A plain frame that holds the fragment. */
	@Override
	protected ViewGroup inflateLayout() {
		FrameLayout frame = new FrameLayout(getMainActivity());
		frame.setId(View.generateViewId());
		return frame;
	}

	@Override
	protected int getLayoutResourceId() {
		return 0;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mFragment = createFragment();
		FragmentManager fm = getMainActivity().getFragmentManager();
		fm.beginTransaction().add(getScreenLayout().getId(), mFragment).commitAllowingStateLoss();
		fm.executePendingTransactions();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FragmentManager fm = getMainActivity().getFragmentManager();
		fm.beginTransaction().remove(mFragment).commitAllowingStateLoss();
		fm.executePendingTransactions();
		mFragment = null;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}
}
