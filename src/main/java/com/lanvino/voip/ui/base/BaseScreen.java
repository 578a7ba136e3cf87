package com.lanvino.voip.ui.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.coloring.ColoringHelper.EColoringMode;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the main window (tabbed mode). The {@link ScreenManager} creates it for an
 * {@link EScreen} and runs its life: onCreate, onRestoreScreenState, onStart and refresh while
 * shown, then onSaveScreenState, onStop and onDestroy when another screen takes its place.
 */
public abstract class BaseScreen {
	protected final String LOG_TAG = getClass().getSimpleName();
	protected MainActivity mMainActivity;
	/** the screen's toolbar, when its layout has one */
	@Inject(id = R.id.screen_toolbar_left, back = ESetting.ColorNavBar)
	protected Toolbar mToolbarLeft;
	/** the same toolbar, for screens that look up its title view */
	@Inject(id = R.id.screen_toolbar_left, col = false)
	protected Toolbar mToolbar;
	private ViewGroup mScreenLayout;
	private ScreenStateStorage.ScreenKey mScreenKey;
	private BasePresenter mPresenter;
	private final List<ColoringData> mColoringData = new ArrayList<ColoringData>();

	public BaseScreen(MainActivity mainActivity) {
		mMainActivity = mainActivity;
		mScreenLayout = inflateLayout();
		AnnotationParser.parseViews(this, mScreenLayout, false);
		mPresenter = createPresenterInstance();
	}

	/** The screen's view: the layout of {@link #getLayoutResourceId()}. */
	protected ViewGroup inflateLayout() {
		return (ViewGroup) View.inflate(mMainActivity, getLayoutResourceId(), null);
	}

	protected abstract int getLayoutResourceId();

	public abstract EScreen getScreen();

	public abstract EScreenGroup getScreenGroup();

	/** The presenter of a screen that has one; created with the screen. */
	protected BasePresenter createPresenterInstance() {
		return null;
	}

	protected BasePresenter getPresenterOld() {
		return mPresenter;
	}

	public MainActivity getMainActivity() {
		return mMainActivity;
	}

	public ViewGroup getScreenLayout() {
		return mScreenLayout;
	}

	/** The key the screen was shown with; its instance ids tell the screen's mode. */
	public ScreenStateStorage.ScreenKey getScreenKey() {
		if (mScreenKey == null) {
			mScreenKey = new ScreenStateStorage.ScreenKey(getScreen().getScreenID());
		}
		return mScreenKey;
	}

	void setScreenKey(ScreenStateStorage.ScreenKey screenKey) {
		mScreenKey = screenKey;
	}

	protected void onCreate() {
		if (mPresenter != null) {
			mPresenter.create();
		}
		mapColoringViews();
		recolorScreen();
	}

	protected void onStart() {
		if (mPresenter != null) {
			mPresenter.start();
		}
	}

	protected void onStop() {
		if (mPresenter != null) {
			mPresenter.stop();
		}
	}

	protected void onDestroy() {
		if (mPresenter != null) {
			mPresenter.destroy();
		}
	}

	/** Redraws the screen from its data. */
	protected void onRefresh() {
	}

	public void refresh() {
		onRefresh();
	}

	/** Keeps what the screen needs to come back as it was (e.g. after going back to it). */
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	/** Called after onCreate with what onSaveScreenState kept, when there is something. */
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	protected boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	protected boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/** Lists the views to recolour with {@link #addColorViewMapping}. */
	protected void mapColoringViews() {
	}

	protected void addColorViewMapping(int viewId, ESetting foreground, ESetting background) {
		addColorViewMapping(viewId, foreground, background, EColoringMode.Simple);
	}

	protected void addColorViewMapping(int viewId, ESetting foreground, ESetting background, EColoringMode mode) {
		mColoringData.add(new ColoringData(viewId, foreground, background, mode));
	}

	/** Applies the colour settings to the views listed by mapColoringViews and to the injected views. */
	protected void recolorScreen() {
		ColoringHelper.colorViews(mScreenLayout, mColoringData);
		recolorAllInjected();
	}

	/** Applies the colour settings of their {@link Inject} annotations to the injected views. */
	protected void recolorAllInjected() {
		AnnotationParser.parseViews(this, mScreenLayout, true);
	}

	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mScreenLayout.getWindowToken(), 0);
	}

	public void showSoftKeyboard(EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/** Reports the event to analytics while the analytics feature is on. */
	protected void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents report) {
		IUIController uiController = mMainActivity.getUIController();
		if (uiController.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureAnalytics)) {
			uiController.getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(report);
		}
	}

	/** A toolbar icon in the contrast colour of the navigation bar. */
	protected Drawable recolorForToolbar(int drawableId) {
		Coloring coloring = Coloring.get();
		int barColor = coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorNavBar));
		return coloring.colorDrawable(mMainActivity.getResources().getDrawable(drawableId), coloring.getContrastColor(barColor));
	}
}
