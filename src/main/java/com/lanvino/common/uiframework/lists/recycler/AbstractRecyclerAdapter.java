package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.solmetro.gd.R;

import java.lang.ref.WeakReference;

/**
 * Abstract recyclerAdapter which holds {@link ISimpleDataProvider} to populate list and controls selection events.
 *
 * @see #setOnItemClickListener(OnRecyclerItemClickListener)
 */
public abstract class AbstractRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
        extends RecyclerView.Adapter<VH> implements OnRecyclerItemClickListener {
    protected ISimpleDataProvider<DataType> mDataProvider;
    protected OnRecyclerItemClickListener mClickListener;
    protected OnRecyclerItemLongClickListener mLongClickListener;
    protected int mLayoutId;
    /**
     * -1 means nothing selected; getSelected() also reports -1 whenever keep-selection is off,
     * whatever is stored here.
     */
    protected int mSelectedPosition = -1;
    /**
     * Held weakly so the adapter does not keep the list or its context alive; the constructor
     * dereferences it at once, so a null RecyclerView throws there.
     */
    protected WeakReference<RecyclerView> mRecyclerView;
    protected WeakReference<Context> mContext;
    /**
     * Keyed by the adapter position at bind time. A recycled holder rebound elsewhere is put under
     * the new key and can stay under its old key too.
     */
    protected SparseArrayCompat<VH> mViewHolders;
    protected boolean mKeepSelection;


    /**
     * Constructor.
     *
     * @param recyclerView {@link RecyclerView} object.
     * @param layoutId     Resource id of layout of the list item.
     */
    public AbstractRecyclerAdapter(RecyclerView recyclerView, int layoutId) {
        mRecyclerView = new WeakReference<RecyclerView>(recyclerView);
        mContext = new WeakReference<Context>(mRecyclerView.get().getContext());

        mLayoutId = layoutId;
        mViewHolders = new SparseArrayCompat<VH>();
    }

    /**
     * Empty constructor is disallowed; always throws.
     */
    private AbstractRecyclerAdapter() {
        // Subclasses must call the two-argument constructor.
        throw new RuntimeException("Empty constructor is disallowed here.");
    }

    /**
     * Class for general view holder, which will wrap provided layout to this layout, adding coloring for selection.
     *
     * @see {@link #AbstractViewHolder(View)}
     */
    public static abstract class AbstractViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Opaque ARGB values used to restore a holder when its selector or highlight is removed.
         */
        private static final int DEFAULT_BACK = 0xFFF6F6F6;
        private static final int DEFAULT_FORE = 0xFF202020;

        private WeakReference<Drawable> mBackgroundSelector;
        private WeakReference<OnRecyclerItemClickListener> mClickListener;
        private WeakReference<OnRecyclerItemLongClickListener> mLongClickListener;
        private boolean mHasSelector;
        private boolean mKeepSelection;
        private boolean mIsSelected;
        private int mTextColor = DEFAULT_FORE;
        private int mSelectorBack = DEFAULT_BACK;
        private View mSelectorView;

        /**
         * Encapsulating view holder constructor. If itemView is a ViewGroup with more than one child, throws.
         *
         * @param itemView item layout holding a single container
         */
        protected AbstractViewHolder(View itemView) {
            super(itemView);
            // Only rejects several top-level children; the container lookup below then casts it to
            // ViewGroup and takes child 0, which onCreateViewHolder fills with the inflated item
            // layout.
            if (itemView instanceof ViewGroup && ((ViewGroup) itemView).getChildCount() > 1) {
                throw new IllegalArgumentException("itemView must be in a single container");
            }

            View container = itemView.findViewById(R.id.recycler_item_container);
            mSelectorView = ((ViewGroup) container).getChildAt(0);

            mBackgroundSelector = new WeakReference<>(createBackgroundSelector());
        }

        private Drawable createBackgroundSelector() {
            String background_pattern = Controllers.get().settings.getStr(ESetting.ColorSelection);
            // OR-ing in full alpha makes the colour opaque, e.g. 0x3366CC becomes 0xFF3366CC.
            int color = Coloring.get().decodeColor(background_pattern) | 0xFF000000;
            // Bounds come from the selector view's own background, otherwise the item view's; one
            // of the two must have a background or this throws.
            Rect bounds = mSelectorView.getBackground() == null
                    ? itemView.getBackground().getBounds()
                    : mSelectorView.getBackground().getBounds();

            return Coloring.get().createBackgroundDrawable(0, color, 0, true, bounds);
        }

        private void recolorBackground() {
            if (mKeepSelection && mIsSelected) {
                mSelectorView.setBackgroundColor(mSelectorBack);
            } else {
                // Flip the flag so setHasSelector re-applies the original state
                mHasSelector = !mHasSelector;
                setHasSelector(!mHasSelector);
            }
        }

        /**
         * Walks the whole subtree, so every TextView gets either the contrast colour or
         * DEFAULT_FORE, replacing any text colour set in the item layout.
         */
        private void recolorTexts(View v) {
            if (v instanceof TextView) {
                if (mKeepSelection && mIsSelected) {
                    ((TextView) v).setTextColor(mTextColor);
                } else {
                    ((TextView) v).setTextColor(DEFAULT_FORE);
                }
            } else if (v instanceof ViewGroup) {
                int childCount = ((ViewGroup) v).getChildCount();
                for (int i = 0; i < childCount; i++) {
                    recolorTexts(((ViewGroup) v).getChildAt(i));
                }
            }
        }

        /**
         * Background first, then text colours, both from the current keep and selected flags.
         */
        private void updateSelection() {
            recolorBackground();
            recolorTexts(mSelectorView);
        }

        @Override
        public void onClick(View v) {
            // Highlights locally before notifying; the adapter's onItemClick then reconciles every
            // holder, and clears this again when keep-selection is off.
            setSelected(true);
            // getAdapterPosition() is -1 while the holder has no valid position, for example
            // during removal; such clicks are not forwarded.
            if (mClickListener != null && mClickListener.get() != null && getAdapterPosition() > -1) {
                mClickListener.get().onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            boolean result = false;
            // Reports the long click as consumed only when a listener actually received it.
            if (mLongClickListener != null && mLongClickListener.get() != null && getAdapterPosition() > -1) {
                mLongClickListener.get().onItemLongClick(v, getAdapterPosition());
                result = true;
            }
            return result;
        }

        /**
         * Acts only on a real change. Removing clears the listeners and resets the background
         * unless a kept highlight is showing. Adding installs the selector drawable unless a kept
         * highlight is showing, then wires both listeners.
         */
        public void setHasSelector(boolean hasSelector) {
            if ((mHasSelector && !hasSelector)) {
                mSelectorView.setOnClickListener(null);
                mSelectorView.setOnLongClickListener(null);
                if (!mKeepSelection || !mIsSelected) {
                    mSelectorView.setBackgroundColor(DEFAULT_BACK);
                }
            } else if (!mHasSelector && hasSelector) {
                if (!mKeepSelection || !mIsSelected) {
                    // API 16 and below use the older background setter.
                    Drawable selector = mBackgroundSelector.get();
                    if (selector == null) {
                        selector = createBackgroundSelector();
                        mBackgroundSelector = new WeakReference<>(selector);
                    }
                    if (Build.VERSION.SDK_INT <= 16) {
                        mSelectorView.setBackgroundDrawable(selector);
                    } else {
                        mSelectorView.setBackground(selector);
                    }
                    // Before API 21, jump to the current state so the state list shows the right
                    // state at once, without an animated transition.
                    if (Build.VERSION.SDK_INT < 21 && mSelectorView.getBackground() instanceof StateListDrawable) {
                        mSelectorView.getBackground().jumpToCurrentState();
                    }
                }
                mSelectorView.setOnClickListener(this);
                mSelectorView.setOnLongClickListener(this);
            }

            mHasSelector = hasSelector;
            // Clickability always follows the requested value, even when no transition happened.
            mSelectorView.setClickable(hasSelector);
        }

        /**
         * Only transitions matter. Turning it off drops the selection and resets both colours;
         * turning it on reads the selection colour and derives a readable text colour from it.
         */
        public void setKeepSelection(boolean keepSelection) {
            if (mKeepSelection && !keepSelection) {
                mIsSelected = false;
                mSelectorBack = DEFAULT_BACK;
                mTextColor = DEFAULT_FORE;
                mKeepSelection = false;
                updateSelection();
            } else if (!mKeepSelection && keepSelection) {
                String background_pattern = Controllers.get().settings.getStr(ESetting.ColorSelection);
                mSelectorBack = Coloring.get().decodeColor(background_pattern) | 0xFF000000;
                mTextColor = Coloring.get().getContrastColor(mSelectorBack);
                mKeepSelection = true;
                updateSelection();
            }
        }

        /**
         * Held weakly; whoever passes the listener must keep a strong reference to it.
         */
        protected void setOnClickListener(OnRecyclerItemClickListener clickListener) {
            mClickListener = new WeakReference<>(clickListener);
        }

        protected void setOnLongClickListener(OnRecyclerItemLongClickListener longClickListener) {
            mLongClickListener = new WeakReference<>(longClickListener);
        }

        public void setSelected(boolean selected) {
            // Recolours only when the state actually flips, so repeated binds to the same state do
            // no work.
            if (mIsSelected && !selected || !mIsSelected && selected) {
                mIsSelected = selected;
                updateSelection();
            }
        }
    }

    /**
     * Handling of clicks for AbstractViewHolder.
     *
     * @param v        Clicked view
     * @param position position which could or could NOT match {@link RecyclerView.ViewHolder#getAdapterPosition()} of clicked view
     * @see {@link #setOnItemClickListener(OnRecyclerItemClickListener)}
     */
    @Override
    public final void onItemClick(View v, int position) {
        // With keep-selection off, the clicked holder is deselected right away, which undoes the
        // highlight set in the holder's onClick.
        if (mKeepSelection) {
            mSelectedPosition = position;
        } else {
            mSelectedPosition = -1;
            VH clicked = mViewHolders.get(position);
            if (clicked != null) {
                clicked.setSelected(false);
            }
        }
        updateSelectionForViewHolders(position);
        // The user listener runs after the selection state of all holders is updated.
        if (mClickListener != null) {
            mClickListener.onItemClick(v, position);
        }

    }

    /**
     * <p/>
     *     Method, which provides your own {@link VH} for the given item view, since {@link AbstractViewHolder} has only knowledge of itemView.
     * </p>
     *
     * @param view     item view, already wrapping the inflated item layout
     * @param viewType itemViewType parameter from {@link #onCreateViewHolder(ViewGroup, int)}
     * @return New view holder
     */
    protected abstract VH provideNewViewHolder(View view, int viewType);

    /**
     * Called on every bind, after the selection state is applied and the holder is recorded under
     * its position.
     */
    protected abstract void onUpdateNeeded(VH holder, int position);

    /**
     * Called once per created holder, after its keep-selection, selector and listeners are set.
     */
    protected abstract void onNewViewHolderReady(VH holder, int viewType);

    /**
     * Method to inject specified dataProvider to this adapter.
     *
     * @param provider dataProvider to set
     */
    public final void setDataProvider(ISimpleDataProvider<DataType> provider) {
        mDataProvider = provider;
    }

    /**
     * See {@link #setDataProvider(ISimpleDataProvider)}.
     *
     * @return dataProvider previously provided by {@link #setDataProvider(ISimpleDataProvider)}.
     */
    public final ISimpleDataProvider<DataType> getDataProvider() {
        return mDataProvider;
    }

    /**
     * Sets the selector for each ViewHolder, which has created at {@link #onCreateViewHolder(ViewGroup, int)}
     *
     * @param keepSelection when true: Item of adapter's data will be selected always. When item is clicked, this item will be selected and fore- and backgrounds of this item will be recolored.
     *                      When false: Selected/clicked item will be unfocused and will return its origin backgrounds color.
     */
    public final void setKeepSelection(boolean keepSelection) {
        // No-op when the value does not change.
        if ((mKeepSelection && !keepSelection) || (!mKeepSelection && keepSelection)) {
            mKeepSelection = keepSelection;
            int size = mViewHolders.size();
            for (int i = 0; i < size; i++) {
                VH vh = mViewHolders.get(mViewHolders.keyAt(i));
                vh.setKeepSelection(keepSelection);
            }

            if (!mKeepSelection) {
                // Turning selection off also forgets the position, so the pass below deselects
                // every holder.
                mSelectedPosition = -1;
            }
            updateSelectionForViewHolders(mSelectedPosition);
        }
    }

    public final boolean getKeepSelection() {
        return mKeepSelection;
    }

    /**
     * This method traverses through all available ViewHolders and updates appropriate changes.
     *
     * @param position itemPosition to select.
     */
    private void updateSelectionForViewHolders(int position) {
        int size = mViewHolders.size();
        for (int i = 0; i < size; i++) {
            VH vh = mViewHolders.get(mViewHolders.keyAt(i));
            // Matches on each holder's current adapter position, not on the key it is stored
            // under.
            if (mKeepSelection && vh.getAdapterPosition() == position) {
                vh.setSelected(true);
            } else {
                vh.setSelected(false);
            }

            // On API 16 and below each holder's row is also rebound. The call is posted so it runs
            // after the current pass, with the position taken now, which may be -1.
            if (Build.VERSION.SDK_INT <= 16) {
                final int pos = vh.getAdapterPosition();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(pos);
                    }
                });
            }
        }

    }

    /**
     * Marks item with position as selected/highlighted.
     *
     * @param pos a position to mark as selected.
     */
    public final void setSelected(int pos) {
        // Stored even with keep-selection off; it only takes effect once keep-selection is on.
        mSelectedPosition = pos;
        updateSelectionForViewHolders(mSelectedPosition);
    }

    /**
     * @return the last set selected item position.
     */
    public final int getSelected() {
        return !mKeepSelection ? -1 : mSelectedPosition;
    }

    /**
     * Callback for list item click-event.
     *
     * @param listener A defined click listener to handle selection event.
     */
    public void setOnItemClickListener(OnRecyclerItemClickListener listener) {
        // Existing holders, like holders made later in onCreateViewHolder, get this adapter,
        // which routes clicks through onItemClick.
        mClickListener = listener;
        int size = mViewHolders.size();
        for (int i = 0; i < size; i++) {
            AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
            holder.setOnClickListener(mClickListener == null ? null : this);
        }
    }


    /**
     * Callback for list item long-click-event.
     *
     * @param listener A defined long click listener to handle selection event.
     */
    public void setOnItemLongClickListener(OnRecyclerItemLongClickListener listener) {
        mLongClickListener = listener;
        int size = mViewHolders.size();
        for (int i = 0; i < size; i++) {
            AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
            holder.setOnLongClickListener(mLongClickListener);
        }
    }

    /**
     * See {@link android.widget.ListAdapter#getCount()}.
     */
    @Override
    public int getItemCount() {
        // setDataProvider must be called before the list asks for its count.
        return getDataProvider().getItemsCount();
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The shared template is inflated first and the item layout is inserted at index 0 of its
        // container, where AbstractViewHolder expects it. Neither is attached, because
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(mContext.get()).inflate(R.layout.recycler_item_template, parent, false);
        View newView = LayoutInflater.from(mContext.get()).inflate(mLayoutId, parent, false);
        ViewGroup container = (ViewGroup) view.findViewById(R.id.recycler_item_container);
        container.addView(newView, 0);
        VH holder = provideNewViewHolder(view, viewType);

        // A selector is shown only when some listener exists. The keep-selection state is applied
        // first, so setHasSelector sees the final keep flag when choosing between highlight and
        // selector.
        boolean hasSelector = mClickListener != null || mLongClickListener != null;
        holder.setKeepSelection(mKeepSelection);
        holder.setHasSelector(hasSelector);
        holder.setOnClickListener(mClickListener == null ? null : this);
        holder.setOnLongClickListener(mLongClickListener == null ? null : mLongClickListener);

        onNewViewHolderReady(holder, viewType);

        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Holders are reused across positions, so the selection is worked out again on every bind.
        if (mKeepSelection && position == mSelectedPosition) {
            holder.setSelected(true);
        } else {
            holder.setSelected(false);
        }
        // The last holder bound to a position replaces any earlier one under that key.
        mViewHolders.put(position, holder);
        onUpdateNeeded(holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Detaching drops all tracked holders, both listeners and the provider's data.
        cleanup();
    }

    public void cleanup() {
        mViewHolders.clear();
        mClickListener = null;
        mLongClickListener = null;
        if (mDataProvider != null) {
            mDataProvider.clean();
        }
        System.gc();
    }

    public void notifyDataChanged() {
        // Listeners are pushed again to the tracked holders after the data change.
        super.notifyDataSetChanged();
        setOnItemClickListener(mClickListener);
        setOnItemLongClickListener(mLongClickListener);
    }
}
