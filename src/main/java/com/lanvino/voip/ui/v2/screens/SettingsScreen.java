/*
 * Lists the settings entries supplied by SettingsScreenPresenter in a RecyclerView and routes
 * taps. The accounts and preferences entries open their screens through the coordinator's
 * navigation flow, and any other entry only shows a toast with its name. Each lifecycle callback
 * first runs the base class version and then writes the state it has reached into the toolbar
 * title. onItemClick reads items back by position from the adapter that onCreate builds.
 */
package com.lanvino.voip.ui.v2.screens;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;
import com.lanvino.voip.ui.v2.presenters.SettingsScreenPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.solmetro.gd.R;

@Layout(R.layout.settings_screen_p)
public class SettingsScreen extends AbstractScreen<SettingsScreenPresenter> implements OnRecyclerItemClickListener
{
    public static final String TAG = SettingsScreen.class.getSimpleName();

    /**
     * Built in onCreate, which also registers the click listener, so onItemClick can only run
     * after this field is set.
     */
    private IconizedListAdapter mAdapter;

    @Override
    public Class<? extends SettingsScreenPresenter> getPresenterClass()
    {
        return SettingsScreenPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return mContext.getString(com.google.android.gms.R.string.tSettings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final RecyclerView list = (RecyclerView) mLayout.findViewById(R.id.settings_screen_list);
        list.setLayoutManager(new LinearLayoutManager(mContext));

        mAdapter = new IconizedListAdapter(list);
        mAdapter.setIconColor(0xFF656565);
        mAdapter.setUseColoredIcons(true);
        // The presenter itself is the list's data source, so it must implement ISimpleDataProvider
        // or this cast throws ClassCastException.
        mAdapter.setDataProvider((ISimpleDataProvider) getPresenter());
        mAdapter.setIconPadding(mContext.getResources().getDimensionPixelSize(R.dimen.spacing_normal));
        mAdapter.setShowIcons(true);
        // Taps reach onItemClick with the adapter position of the tapped row.
        mAdapter.setOnItemClickListener(this);

        list.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy(boolean isOrientationChanging)
    {
        super.onDestroy(isOrientationChanging);

        getToolbar().setTitle("DESTROYED");
    }

    @Override
    public void onItemClick(View v, int position)
    {
        IconizedListItem item = mAdapter.getDataProvider().getItemAt(position);
        // Each row's id holds its ESettingsListItemType, which picks the branch below; an id of
        // any other type would fail this cast.
        ESettingsListItemType settingItem = (ESettingsListItemType) item.id;

        switch (settingItem)
        {
            case ACCOUNTS:
            {
                mCoordinator.flow().goTo(EScreenList.AccountListScreen);
                break;
            }
            case PREFS:
            {
                mCoordinator.flow().goTo(EScreenList.PreferencesScreen);
                break;
            }
            default:
                // Every other entry type ends here; reading the name from the presenter by the
                // same position gives the tapped item, because the presenter is also the adapter's
                // data provider.
                String itemSelected = "Clicked " + getPresenter().getItemAt(position).name;
                CustomToast.makeCustText(mContext, itemSelected, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onPause(boolean isOrientationChanging)
    {
        super.onPause(isOrientationChanging);

        // The title always names the last lifecycle step reached, e.g. after a pause and then a
        // resume it reads RESUMED.
        getToolbar().setTitle("PAUSED");
    }

    @Override
    public void onPresenterEvent(final IPresenterEvent event)
    {
        Log.d(TAG, "Presenter Event! " + event.toString());
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        getToolbar().setTitle("RESTARTED");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getToolbar().setTitle("RESUMED");
    }

    @Override
    public void onStart(Bundle savedInstanceState)
    {
        super.onStart(savedInstanceState);

        getToolbar().setTitle("STARTED");
    }

    @Override
    public void onStop(boolean isOrientationChanging)
    {
        super.onStop(isOrientationChanging);

        getToolbar().setTitle("STOPPED");
    }
}
