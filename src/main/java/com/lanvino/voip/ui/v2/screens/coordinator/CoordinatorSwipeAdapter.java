/*
 * Supplies the coordinator's pager with one ScreenHolderFragment per page and caches each holder
 * by page index, so the coordinator can reach a page's holder and screen directly through getItem
 * and getScreen. The page count is set at construction and changes only through setCount.
 */
package com.lanvino.voip.ui.v2.screens.coordinator;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;

public class CoordinatorSwipeAdapter extends FragmentPagerAdapter
{
    private SparseArray<ScreenHolderFragment> mCache;
    private int mPageCount = 0;

    public CoordinatorSwipeAdapter(FragmentManager fm, int count)
    {
        super(fm);
        mPageCount = count;
        mCache = new SparseArray<>(mPageCount);
    }

    private void ensureFragmentAt(int i)
    {
        // Holders are made only when first asked for and are tagged with their page index; later
        // calls for the same index return the cached holder.
        ScreenHolderFragment holder = mCache.get(i);
        if (holder == null)
        {
            holder = new ScreenHolderFragment();
            holder.setPageIndex(i);
            mCache.put(i, holder);
        }
    }

    public ViewGroup getContainer(int i)
    {
        return getItem(i).getContainer();
    }

    @Override
    public int getCount()
    {
        return mPageCount;
    }

    @Override
    public ScreenHolderFragment getItem(int i)
    {
        ensureFragmentAt(i);
        return mCache.get(i);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The base class can return a fragment the fragment manager already holds instead of
        // calling getItem, so the cache is overwritten to point at the fragment actually attached
        // to this page.
        ScreenHolderFragment f = (ScreenHolderFragment) super.instantiateItem(container, position);
        mCache.put(position, f);
        return f;
    }

    public AbstractScreen<? extends AbstractPresenter> getScreen(int index)
    {
        ScreenHolderFragment f = getItem(index);
        return f.getScreen();
    }

    public void setCount(int count)
    {
        mPageCount = count;
        notifyDataSetChanged();
    }
}
