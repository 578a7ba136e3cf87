/*
 * Hosts the main tabs as a TabsLayout above a ViewPager whose pages are ScreenHolderFragment
 * holders from CoordinatorSwipeAdapter, and serves as the ICoordinator other screens navigate
 * through. onStart builds four or five tabs and binds the adapter. onResume restores the last tab
 * and fills each page with its root screen plus the top of that section's stack, and onPause saves
 * the current page. Pager scrolling keeps the tab strip and the screen manager's stack in step.
 * flow() moves forward by section page and back by popping the stack.
 */
package com.lanvino.voip.ui.v2.screens.coordinator;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.TabsLayout;
import com.lanvino.common.customelements.internal.views.TabsLayout.OnTabClickedListener;
import com.lanvino.common.customelements.internal.views.TabsLayout.Tab;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.helpers.MainActivityIntentHandler;
import com.lanvino.voip.ui.v2.presenters.CoordinatorPresenter;
import com.lanvino.voip.ui.v2.presenters.CoordinatorPresenter.Events;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenSet;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.coordinator_screen_p)
public class CoordinatorScreen extends AbstractScreen<CoordinatorPresenter>
        implements ViewPager.OnPageChangeListener, OnTabClickedListener, ICoordinator
{
    public static final String TAG = CoordinatorScreen.class.getSimpleName();

    /**
     * Tab names come from EScreenSet so that putScreensIntoPager can match each tab back to its
     * screen set by name.
     */
    public static final String TAB_DIALER = EScreenSet.DIALER.getName();
    public static final String TAB_CONTACTS = EScreenSet.CONTACTS.getName();
    public static final String TAB_CALL_LOG = EScreenSet.CALL_LOG.getName();
    public static final String TAB_IM = EScreenSet.IM.getName();
    public static final String TAB_SETTINGS = EScreenSet.SETTINGS.getName();

    @Inject(id = R.id.main_navigation_tabs) private TabsLayout mTabsLayout;
    @Inject(col = false, id = R.id.main_details_container) private ViewPager mPager;
    /**
     * Created once in onStart with the tab count at that time, and kept across later starts.
     */
    private CoordinatorSwipeAdapter mSwipeAdapter;

    /**
     * Key under which onPause saves the current page index and restoreLastTab reads it back.
     */
    public static final int ID_LAST_TAB = 5278822;

    /**
     * putScreensIntoPager indexes this array by a tab's position in EScreenSet.values(), not by
     * the tab's pager position.
     */
    public static final IScreenEnum[] ROOT_SCREENS =
    {
        // MUST BE IN SYNC WITH EScreenSet
        EScreenList.DialerScreen,
        EScreenList.ContactListScreen,
        EScreenList.CallLogListScreen,
        EScreenList.ImListScreen,
        EScreenList.SettingsScreen
    };

    private MainActivity mActivity;
    private MainActivityIntentHandler mIntentHandler;

    @Override public Class<? extends CoordinatorPresenter> getPresenterClass() { return CoordinatorPresenter.class; }
    @Override public String getTitle() { return "Coordinator - REPORT THIS BUG"; }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mActivity = (MainActivity)mContext;
        mScreenManager.setDefaultMenu(android.support.v7.recyclerview.R.menu.menu_default, this);
        mIntentHandler = new MainActivityIntentHandler(mActivity, UiManager.get(), this);
    }

    @Override
    public void onDestroy(boolean finishing)
    {
        super.onDestroy(finishing);

        mScreenManager.clearStack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The screen manager gets the key first; an unhandled BACK becomes goBack for the screen
        // on the current page, and any other unhandled key returns false.
        if (!mScreenManager.onKeyDown(keyCode, event))
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                flow().goBack(mSwipeAdapter.getScreen(mPager.getCurrentItem()));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.default_menu_switch_manager:
            {
                // Only this menu item is handled here; every other item goes to the base class.
                Controllers.get().settings.set(ESetting.UseNewWindowManager, false);
                return true;
            }
        }

        return super.onMenuItemClick(item);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // The work waits until the pager settles, so a swipe across several pages updates the tab
        // and the stack once, for the page it ends on.
        if (state == ViewPager.SCROLL_STATE_IDLE)
        {
            mTabsLayout.setSelectedTab(mPager.getCurrentItem());
            AbstractScreen<?> anyScreen = mSwipeAdapter.getScreen(mPager.getCurrentItem());
            // Pushes the settled page's screen descriptor onto the screen manager's stack, or null
            // when the page holds no screen.
            mScreenManager.push(anyScreen == null ? null : anyScreen.getDescriptor());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Each scroll offset is forwarded so the tab indicator follows the pager between tabs;
        // invalidate redraws it.
        mTabsLayout.onPagerMoved(position, positionOffset, positionOffsetPixels);
        mTabsLayout.invalidate();
    }

    @Override public void onPageSelected(int i) {}

    @Override
    public void onPause(boolean finishing)
    {
        super.onPause(finishing);

        // Saved so that the next onResume, through restoreLastTab, reopens the same tab.
        save(ID_LAST_TAB, mPager.getCurrentItem());
        mScreenManager.cleanStack();
    }

    @Override
    public void onPresenterEvent(IPresenterEvent event)
    {
        switch ((Events) event.getType())
        {
            case WINDOW_MANAGER_CHANGED:
            {
                CustomToast.makeCustText(mContext, "Window manager changed! Value: " + event.getData(), Toast.LENGTH_SHORT).show();

                // The event data is the new Boolean setting value; only false restarts the app,
                // 3500 ms later, after the second toast.
                if (!(Boolean) event.getData())
                {
                    CustomToast.makeCustText(mContext, "Bye bye... :(", Toast.LENGTH_SHORT).show();
                    restartApp(3500);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The tab strip is measured and redrawn before the last tab is restored, and then every
        // tab's page is refilled from the screen manager's stacks.
        mTabsLayout.requestLayout();
        mTabsLayout.updateTabsSize();
        mTabsLayout.invalidate();
        restoreLastTab();
        List<Tab> tabs = mTabsLayout.getTabs();
        putScreensIntoPager(tabs, null);
    }

    @Override
    public void onStart(Bundle savedInstanceState)
    {
        super.onStart(savedInstanceState);

        // Subscribing here and unsubscribing in onStop means presenter events arrive only while
        // the screen is started.
        getPresenter().subscribe(this);

        // Tabs must exist before the adapter is built, because the adapter's page count is taken
        // from the tab count.
        createTabs();

        if (mSwipeAdapter == null)
        {
            mSwipeAdapter = new CoordinatorSwipeAdapter(mScreenManager.getFragmentManager(), mTabsLayout.getTabCount());
        }
        mTabsLayout.setOnTabClickListener(this);
        // A limit of tabCount - 1 keeps every page alive; with five tabs the limit is 4, so no
        // page is destroyed while swiping.
        mPager.setOffscreenPageLimit(mTabsLayout.getTabCount() - 1);
        mPager.addOnPageChangeListener(this);
        // On a restart the same adapter is already set, and setting it again would make the pager
        // tear down and rebuild its pages.
        if (mPager.getAdapter() != mSwipeAdapter)
        {
            mPager.setAdapter(mSwipeAdapter);
        }
    }

    @Override
    public void onStop(boolean finishing)
    {
        super.onStop(finishing);

        getPresenter().unsubscribe();
        // Pairs with addOnPageChangeListener in onStart, so restarts do not register this listener
        // twice.
        mPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onTabClicked(int tabIndex)
    {
        // Smooth scroll; the tab and stack updates follow from onPageScrollStateChanged once the
        // pager is idle.
        mPager.setCurrentItem(tabIndex, true);
    }

    private Tab createTab(int resIdIcon, int resIdSelectedIcon, String text)
    {
        Drawable idleDr = mContext.getResources().getDrawable(resIdIcon);
        Drawable selectedDr = mContext.getResources().getDrawable(resIdSelectedIcon);
        return new Tab(idleDr, selectedDr, text, null);
    }

    private List<Tab> createTabs()  // May or may not have IM tab (4 or 5 tabs)
    {
        boolean isImps = Controllers.get().settings.getBool(ESetting.FeatureImps);
        boolean isPresence = Controllers.get().settings.getBool(ESetting.ImPresence);
        boolean isSms = Controllers.get().settings.getBool(ESetting.Sms);
        // Example: IMPS on, presence off and SMS on gives five tabs, while IMPS off gives four
        // whatever the other two settings are.
        boolean createIm = (isImps && (isPresence || isSms));

        // First tab creation
        if (mTabsLayout.getTabCount() == 0)
        {
            initializeTabs(createIm);
        }
        else if (createIm && !mTabsLayout.hasTab(CoordinatorScreen.TAB_IM))  // Add IM tab if necessary
        {
            Tab imTab = createTab(R.drawable.tab_icon_im, R.drawable.tab_icon_im_selected, CoordinatorScreen.TAB_IM);
            // initializeTabs puts IM at index 3, after dialer, contacts and call log, so adding
            // and removing at 3 keep the same order.
            mTabsLayout.addTab(imTab, 3);
        }
        else if (!createIm && mTabsLayout.hasTab(CoordinatorScreen.TAB_IM)) // Remove IM tab if necessary
        {
            mTabsLayout.removeTab(3);
        }

        return mTabsLayout.getTabs();
    }

    private void initializeTabs(boolean createIm)
    {
        Tab dialerTab = createTab(R.drawable.tab_icon_phone, R.drawable.tab_icon_phone_selected, TAB_DIALER);
        Tab contactsTab = createTab(R.drawable.tab_icon_contacts, R.drawable.tab_icon_contacts_selected, TAB_CONTACTS);
        Tab callLogTab = createTab(R.drawable.tab_icon_call_log, R.drawable.tab_icon_call_log_selected, TAB_CALL_LOG);
        Tab imTab = createTab(R.drawable.tab_icon_im, R.drawable.tab_icon_im_selected, TAB_IM);
        Tab moreTab = createTab(R.drawable.tab_icon_more, R.drawable.tab_icon_more_selected, TAB_SETTINGS);

        List<Tab> tabs = new ArrayList<>();
        tabs.add(dialerTab);
        tabs.add(contactsTab);
        tabs.add(callLogTab);
        if (createIm) { tabs.add(imTab); }
        tabs.add(moreTab);
        mTabsLayout.addAll(tabs);
    }

    /**
     * @param tabs tabs whose root screens are shown in the pager
     * @param bundle bundle passed to the initial tab screens
     */
    private void putScreensIntoPager(List<Tab> tabs, Bundle bundle)
    {
        for (int i = 0; i < tabs.size(); i++)
        {
            // Page i holds tab i, while index below is the tab's position among the screen sets,
            // and the two can differ; e.g. if SETTINGS is fifth in EScreenSet, then without IM the
            // settings tab is page 3 but index 4, which selects ROOT_SCREENS[4].
            ScreenHolderFragment f = mSwipeAdapter.getItem(i);

            EScreenSet screenSet = null;
            int index = -1;

            // Find the screen set matching this tab
            for (int j = 0; j < EScreenSet.values().length; j++)
            {
                if (tabs.get(i).name.equals(EScreenSet.values()[j].getName()))
                {
                    screenSet = EScreenSet.values()[j];
                    index = j;
                    break;
                }
            }

            // A tab whose name matches no EScreenSet name stops the whole refill with a
            // RuntimeException.
            if (screenSet == null || index == -1)
            {
                throw new RuntimeException("Cannot iterate over invalid set index. Check your tabs constants.");
            }

            IScreenEnum screen = mScreenManager.peek(screenSet);
            // Only the first pass creates a bundle; that same bundle, carrying ORIGIN, is then
            // passed to every tab.
            bundle = bundle == null ? new Bundle(1) : bundle;
            bundle.putString("ORIGIN", "CoordinatorScreen#putScreensIntoPager()");

            // The root screen is always shown first, and the top of that set's stack second when
            // there is one; a page with an empty stack keeps its root.
            f.showScreen(ROOT_SCREENS[index], bundle);
            if (screen != null)
            {
                f.showScreen(screen, bundle);
            }
        }
    }

    private void restartApp(int delayMsec)
    {
        // Schedules MainActivity to launch delayMsec from now through an RTC alarm, then exits the
        // current activity. The request code is the hash of the class's simple name, and
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same code and intent.
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intentCoordinate = new Intent(mContext, MainActivity.class);
        String appName = MainActivity.class.getSimpleName();
        int startCode = appName.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, startCode, intentCoordinate, PendingIntent.FLAG_CANCEL_CURRENT);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delayMsec, pendingIntent);
        mActivity.doExitOperation();
    }

    private void restoreLastTab()
    {
        Integer lastTabIndex = (Integer)restore(ID_LAST_TAB);
        // restore returns null when nothing was saved, e.g. on the first resume, and then tab 0 is
        // used; the pager and the tab strip are set together without animation.
        if (lastTabIndex == null) { lastTabIndex = 0; }
        mPager.setCurrentItem(lastTabIndex, false);
        mTabsLayout.setSelectedTab(lastTabIndex);
    }

    /**
     * flow() makes a new Navigation on each call from the current pager, adapter and activity; it
     * also uses the outer mScreenManager and useBundle.
     */
    private class Navigation implements INavigationFlow
    {
        private ViewPager mPager;
        private CoordinatorSwipeAdapter mAdapter;
        private Activity mActivity;

        public Navigation(ViewPager pager, CoordinatorSwipeAdapter adapter, Activity activity)
        {
            mPager = pager;
            mActivity = activity;
            mAdapter = adapter;
        }

        @Override
        public AbstractScreen<? extends AbstractPresenter> goBack(AbstractScreen<? extends AbstractPresenter> currentScreen)
        {
            // The current screen is popped first, so peek then gives the screen to go back to.
            mScreenManager.pop();
            IScreenEnum screen = mScreenManager.peek();
            boolean previousWasNull = (screen == null);
            // A null current screen counts as the bottom of the tab, so going back from a
            // first-level screen or from an empty stack finishes the activity.
            boolean atTabBottom = (currentScreen == null || mScreenManager.getHierarchyLevel(currentScreen.getDescriptor()) == 1);

            if (atTabBottom || previousWasNull)
            {
                // Finish the activity when at the bottom of the tab hierarchy or the stack is empty
                mActivity.finish();
                return null;
            }
            else
            {
                // Else go to the specified screen (peek from stack) using same navigation as going forward
                Bundle bundle = new Bundle();
                bundle.putBoolean("ADD_TO_STACK", false);  // DON'T add to stack
                // useBundle hands this bundle to the screen manager before goTo runs, and the
                // screen that goTo shows is returned.
                return useBundle(bundle).flow().goTo(screen);
            }
        }

        @Override
        public AbstractScreen<? extends AbstractPresenter> goTo(IScreenEnum screen)
        {
            // The page index is the screen set's ordinal, so a screen opens on its section's page;
            // it is shown in that holder before the pager moves there.
            int index = screen.getScreenSet().getOrdinal();
            ScreenHolderFragment frag = mAdapter.getItem(index);

            Bundle bundle = UiManager.get().getCurrentBundle();
            AbstractScreen<? extends AbstractPresenter> result = frag.showScreen(screen, bundle);
            mPager.setCurrentItem(index);
            return result;
        }
    };

    @Override
    public INavigationFlow flow()
    {
        return new Navigation(mPager, mSwipeAdapter, mActivity);
    }

    @Override
    public AbstractIntentHandler getIntentHandler()
    {
        return mIntentHandler;
    }

    @Override
    public ICoordinator useBundle(Bundle bundle)
    {
        mScreenManager.useBundle(bundle);
        return this;
    }
}
