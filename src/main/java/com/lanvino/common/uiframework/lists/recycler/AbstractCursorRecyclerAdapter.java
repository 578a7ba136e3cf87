package com.lanvino.common.uiframework.lists.recycler;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;

/**
 * {@link AbstractRecyclerAdapter} whose rows come from a {@link Cursor} instead of a data provider.
 */
public abstract class AbstractCursorRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
        extends AbstractRecyclerAdapter<DataType, VH> {

    protected Cursor mCursor;
    private ContentObserver mContentObserver;

    public AbstractCursorRecyclerAdapter(RecyclerView recyclerView, int layoutId) {
        super(recyclerView, layoutId);
    }

    /**
     * Replaces the cursor (the old one is not closed: its loader owns it) and redraws the list.
     *
     * @param observeChanges call {@link #onContentChanged()} when the cursor's data changes
     */
    public void setCursor(Cursor cursor, boolean observeChanges) {
        if (mCursor != null && mContentObserver != null) {
            mCursor.unregisterContentObserver(mContentObserver);
        }
        mCursor = cursor;
        mContentObserver = null;
        if (cursor != null && observeChanges) {
            mContentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };
            cursor.registerContentObserver(mContentObserver);
        }
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
    }

    @Override
    protected final void onUpdateNeeded(VH holder, int position) {
        if (mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(position)) {
            onUpdateNeeded(holder, mCursor);
        }
    }

    /** Binds the row the cursor stands on. */
    protected abstract void onUpdateNeeded(VH holder, Cursor cursor);

    /** The cursor's data changed (only when observed, see {@link #setCursor}). */
    protected abstract void onContentChanged();
}
