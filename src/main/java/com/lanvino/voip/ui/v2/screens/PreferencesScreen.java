/*
 * Shows the preferences screen for PreferencesPresenter, titles it from a string resource, and
 * ignores every presenter event. Its only logic runs on stop, when the fragment in
 * screen_fragment_preferences is taken out through UiManager's fragment manager so it does not
 * stay behind after the screen leaves.
 */
package com.lanvino.voip.ui.v2.screens;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.v2.presenters.PreferencesPresenter;
import com.solmetro.gd.R;

@Layout(R.layout.preferences_screen_p)
public class PreferencesScreen extends AbstractScreen<PreferencesPresenter>
{
    private final static String TAG = PreferencesScreen.class.getSimpleName();

    @Override
    public Class<? extends PreferencesPresenter> getPresenterClass()
    {
        return PreferencesPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return mContext.getString(com.google.android.gms.R.string.tPreferences);
    }

    @Override
    public void onPresenterEvent(IPresenterEvent event) {

    }

    /** Removes the preferences fragment through the app level fragment manager. */
    @Override
    public void onStop(boolean isOrientationChanging)
    {
        super.onStop(isOrientationChanging);

        FragmentManager fragmentMgr = UiManager.get().getNewFragmentManager();
        // On an orientation change the fragment is left in place, and nothing is removed once the
        // activity state is DESTROYED.
        if (!isOrientationChanging && UiManager.get().getActivityState() != UiManager.EActivityState.DESTROYED)
        {
            FragmentTransaction transaction = fragmentMgr.beginTransaction();
            Fragment fragment = fragmentMgr.findFragmentById(R.id.screen_fragment_preferences);
            if (fragment == null)
            {
                Log.e(TAG, "Cannot find Fragment");
            } else
            {
                transaction.remove(fragment);
                if (ClientConfig.get().isDebugMode())
                {
                    Log.d(TAG, "Removing fragment " + fragment.getClass().getSimpleName());
                }
            }
            // A plain commit() throws IllegalStateException after the activity has saved its
            // state, which onStop can follow, so commitAllowingStateLoss is used; the transaction
            // is committed even when no fragment was found, in which case it is empty.
            transaction.commitAllowingStateLoss();
        }
        // This runs whichever branch was taken, so a removal just committed takes effect before
        // onStop returns.
        fragmentMgr.executePendingTransactions();
    }
}
