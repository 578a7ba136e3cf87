package com.lanvino.voip.ui.v2.screens;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A coordinator screen that lists rows of text, read again each time the screen starts. Its layout
 * (given by the subclass) holds the settings list.
 */
public abstract class IconizedListScreen<Presenter extends AbstractPresenter> extends AbstractScreen<Presenter>
        implements ISimpleDataProvider<IconizedListItem>
{
    @Inject(col = false, id = R.id.settings_screen_list) private RecyclerView mList;
    private final List<IconizedListItem> mItems = new ArrayList<IconizedListItem>();
    private IconizedListAdapter mAdapter;

    /** Adds the rows to show. */
    protected abstract void fillItems(List<IconizedListItem> items);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mList.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new IconizedListAdapter(mList);
        mAdapter.setShowIcons(false);
        mAdapter.setDataProvider(this);
        mList.setAdapter(mAdapter);
    }

    /** The rows are read before the title is shown, so it can depend on them. */
    @Override
    public void onStart(Bundle savedInstanceState)
    {
        mItems.clear();
        fillItems(mItems);
        super.onStart(savedInstanceState);
        mAdapter.notifyDataChanged();
    }

    @Override
    public void onPresenterEvent(IPresenterEvent event)
    {
    }

    @Override
    public int getItemsCount()
    {
        return mItems.size();
    }

    @Override
    public IconizedListItem getItemAt(int position)
    {
        return mItems.get(position);
    }

    @Override
    public void clean()
    {
    }
}
