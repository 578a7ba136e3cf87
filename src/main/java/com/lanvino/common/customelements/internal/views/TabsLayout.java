package com.lanvino.common.customelements.internal.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Auto-sizing tabs layout, designed to work with ViewPager. In XML use like:
 * <ul> <li><com.lanvino.common.customelements.internal.views.TabsLayout android:layout_width="match_parent"
 * android:layout_height="wrap_content" /></li> </ul>
 * <p/>
 * R.styleable.TabsLayout attributes are the styles that should be supplied by XML
 */
public class TabsLayout extends LinearLayout implements View.OnClickListener {

    private static final String TAG = TabsLayout.class.getSimpleName();

    private int mIconColorNormal = 0;
    private int mIconColorActive = 0;
    private int mIconHighlight = Color.LTGRAY;
    private int mSelectorLineH = 0;
    private int mSelectedTab = 0;
    private int mHeight = 0;
    private OnTabClickedListener mOnTabClickListener;
    private List<Tab> mTabList;
    private Drawable mHintBackground;
    private int mSelectorLineLeft = 0;
    private int mSelectorLineW = 0;
    private Paint mSelectorLinePaint;

    // Constructors //////////////////////////////////////////////////////////////////////////////////////////
    public TabsLayout(Context context) {
        super(context);
        init(context, null,0,0);
    }

    public TabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs,0,0);
    }

    public TabsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle,0);
    }

    @TargetApi(21)
    public TabsLayout(Context context, AttributeSet attrs, int defStyle,int defStyleRes) {
        super(context, attrs, defStyle,defStyleRes);
        init(context, attrs, defStyle,defStyleRes);
    }

    // Methods //////////////////////////////////////////////////////////////////////////////////////////////////////
    private ViewGroup createTabView(Tab tab){
        FrameLayout v = new FrameLayout(getContext());
        v.setId(tab.id);
        v.setTag(tab.name);
        v.setOnClickListener(this);

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ImageView icon = new ImageView(getContext());
        icon.setContentDescription(tab.name);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        v.addView(icon, p);
        updateTabView(v,tab);

        return v;
    }

    private void doLayout() {
        // Edit mode only: five sample tabs and a fixed height so the layout previews with content.
        if(isInEditMode()){
            int[] icons = new int[]{android.R.drawable.ic_media_play,android.R.drawable.ic_media_pause,
                    android.R.drawable.ic_media_rew, android.R.drawable.ic_media_next, android.R.drawable.ic_media_ff};
            for(int i = 0; i < icons.length; i++){
               Drawable d = getContext().getResources().getDrawable(icons[i]);
               mTabList.add(new Tab(d,d,"TAB_"+i,"h"+i));
            }
            mHeight = 144;
            setBackgroundColor(Color.RED);
        }

        // Tabs with no child view yet get one; the rest are refreshed in place.
        for (int i = 0; i < mTabList.size(); i++) {
            Tab t = mTabList.get(i);
            ViewGroup v = (ViewGroup) super.findViewById(t.id);
            if (v == null) {
                addView(createTabView(t), i);
            } else {
                updateTabView(v,t);
            }
        }

        // Each tab gets an equal share of the measured width, e.g. 1080 / 4 = 270. The width is 0
        // before the first measure, and onSizeChanged recomputes it.
        if(mTabList.size() != 0) {
            mSelectorLineW = getMeasuredWidth() / mTabList.size();
        }
    }

    /**
     * Gets android:layout_width and android:layout_height from XML and converts them into pixels
     */
    private Point getAndroidParams(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Missing layout_width defaults to WRAP_CONTENT (-2) and missing layout_height to
        // MATCH_PARENT (-1).
        int[] ATTRS_ANDROIDVIEWS = { android.R.attr.layout_width, android.R.attr.layout_height };
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS_ANDROIDVIEWS ,defStyle,defStyleRes);
        try {
            return new Point(a.getLayoutDimension(0, LayoutParams.WRAP_CONTENT),
                    a.getLayoutDimension(1, LayoutParams.MATCH_PARENT));
        } finally {
            a.recycle();
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        Log.d(TAG, "Constructing " + TAG);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabsLayout, defStyle, defStyleRes);

        // Indices follow the attribute order of R.styleable.TabsLayout
        mIconColorNormal = a.getColor(R.styleable.TabsLayout_iconColorNormal, mIconColorNormal);
        mIconColorActive = a.getColor(R.styleable.TabsLayout_iconColorActive, mIconColorActive);
        mIconHighlight = a.getColor(R.styleable.TabsLayout_iconHighlight, mIconHighlight);
        mSelectorLineH = a.getDimensionPixelSize(R.styleable.TabsLayout_selectorLineHeight, mSelectorLineH);
        int selectorLineColor = a.getColor(R.styleable.TabsLayout_selectorLineColor, Color.GRAY);
        mHintBackground = a.getDrawable(R.styleable.TabsLayout_hintBackground);

        if(isInEditMode()){
            mHintBackground = new ColorDrawable(Color.RED);
        } else if (mHintBackground == null){
            ShapeDrawable defBg =  new ShapeDrawable(new OvalShape());
            defBg.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            mHintBackground = defBg;
        }

        a.recycle();

        mSelectorLinePaint = new Paint();
        mSelectorLinePaint.setColor(selectorLineColor);
        mSelectorLinePaint.setAntiAlias(true);
        mSelectorLinePaint.setStyle(Paint.Style.FILL);

        mHeight = getAndroidParams(context, attrs, defStyle, defStyleRes).y;
        // -1 is MATCH_PARENT, also returned when no height is given; both fall back to the
        // list_item_size_smaller dimension.
        if (mHeight == LayoutParams.MATCH_PARENT) {
            mHeight = getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.list_item_size_smaller);
        }
        mTabList = new ArrayList<Tab>();
    }

    /**
     * The icon is always tinted with mIconColorActive first; colorNormal only reaches the state
     * drawable.
     */
    private Drawable recolorTabIcon(Drawable icon, int colorNormal) {
        icon = Coloring.get().colorDrawable(icon, mIconColorActive);
        return Coloring.get().createContrastStateDrawable(colorNormal, mIconHighlight, true, icon);
    }

    /**
     * Both indexes must be in range and their tab views must already exist. The new tab is painted
     * last, so old == new leaves it active.
     */
    private void switchSelectedView(int oldSelected, int newSelected){
        Tab t = mTabList.get(oldSelected);
        ViewGroup v = (ViewGroup) super.findViewById(t.id);
        Drawable icon = recolorTabIcon(t.iconNormal, mIconColorNormal);
        ((ImageView) v.getChildAt(0)).setImageDrawable(icon);

        t = mTabList.get(newSelected);
        v = (ViewGroup) super.findViewById(t.id);
        icon = recolorTabIcon(t.iconActive, mIconColorActive);
        ((ImageView) v.getChildAt(0)).setImageDrawable(icon);
    }

    private void updateTabView(ViewGroup v, Tab t){
        // Zero width with weight 1 splits the row equally between tabs, aligned to the bottom.
        LayoutParams lpg = new LayoutParams(0,mHeight,1);
        lpg.gravity = Gravity.BOTTOM;
        v.setLayoutParams(lpg);
        if(isInEditMode()){
            v.setBackgroundColor(Color.argb(255, (int)(Math.random()*255), (int)(Math.random()*255), (int)(Math.random()*255)));
        }else {
            Drawable bg = Coloring.get().createBackgroundDrawable(Color.TRANSPARENT, mIconHighlight, Color.TRANSPARENT, true);
            if(Build.VERSION.SDK_INT >= 16) {
                v.setBackground(bg);
            }else{
                //noinspection deprecation
                v.setBackgroundDrawable(bg);
            }
        }

        View child = v.getChildAt(0);
        ImageView icon = (ImageView) child;
        if(isInEditMode()){
            Drawable d;
            // Selection is matched by tab id through Tab.equals.
            if(mTabList.get(mSelectedTab).equals(t)) {
                t.iconActive.setColorFilter(mIconColorActive, PorterDuff.Mode.SRC_ATOP);
                d = t.iconActive;
            }else {
                t.iconNormal.setColorFilter(mIconColorNormal, PorterDuff.Mode.SRC_ATOP);
                d = t.iconNormal;
            }
            icon.setImageDrawable(d);
        }else{
            Drawable d = mTabList.get(mSelectedTab).equals(t) ? recolorTabIcon(t.iconActive, mIconColorActive)
                    : recolorTabIcon(t.iconNormal, mIconColorNormal);
            icon.setImageDrawable(d);
        }
        icon.setBackground(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Convenience for adding a Collection of tabs with a single call.
     * @param tabs Collection that must no be null.
     */
    public void addAll(Collection<Tab> tabs) {
        mTabList.addAll(tabs);
        doLayout();
        invalidate();
    }

    /**
     * Ads new single tab to the set of tabs.
     * @param tab New tab.
     * @param position Position at wich to add the tab.
     */
    public void addTab(Tab tab, int position) {
        // Position must be between 0 and the tab count, or List.add throws.
        mTabList.add(position, tab);
        doLayout();
        invalidate();
    }

    /**
     * Count of tabs in the control.
     */
    public int getTabCount(){
        return mTabList.size();
    }

    /**
     * Gives the tab list used by this control.
     */
    public List<Tab> getTabs(){
        // Returns the live list; changes made through it skip doLayout and the repaint.
        return mTabList;
    }

    /**
     * Check if given tab name already added on layout
     */
    public boolean hasTab(String tabName){
        // Uses the same id derivation as Tab, so any name whose hash gives the same id counts as
        // present.
        int needId = Math.abs(tabName.hashCode());
        for(int i=0;i<mTabList.size();i++){
            Tab tab = mTabList.get(i);
            if(tab.id == needId){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int i = 0;
        for (i = 0; i < mTabList.size(); i++) {
            Tab t = mTabList.get(i);
            if (t.id == v.getId()) {
                break;
            }
        }
        // Unknown view falls back to the first tab
        if (i >= mTabList.size()) {
            i = 0;
        }
        // The listener gets the index before the icons switch.
        if (mOnTabClickListener != null) {
            mOnTabClickListener.onTabClicked(i);
        }

        int old = mSelectedTab;
        mSelectedTab = i;
        switchSelectedView(old, mSelectedTab);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "Detaching from window: " + TAG);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The selector line sits at the top, from y 0 down to mSelectorLineH.
        canvas.drawRect(mSelectorLineLeft, 0, mSelectorLineLeft + mSelectorLineW, mSelectorLineH, mSelectorLinePaint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflated tabs get their views before sizes are applied from mHeight.
        doLayout();
        updateTabsSize();
        invalidate();
    }

    /**
     * Move selection indicator to match current pager position.
     */
    public void onPagerMoved(int position, float positionOffset,int positionOffsetPixels) {
        // move to current position (pager) and add a precise value based on position offset
        mSelectorLineLeft = (int) ((mSelectorLineW * position)+ Math.floor(mSelectorLineW * positionOffset));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        if (mTabList.size() != 0) {
            mSelectorLineW = w / mTabList.size();
        }
        updateTabsSize();
        // The position is only taken from the selected tab while still 0, so a position set by
        // onPagerMoved survives a resize.
        if (mSelectorLineLeft == 0) {
            mSelectorLineLeft = mSelectedTab * mSelectorLineW;
        }
        invalidate();
    }

    /**
     * Remove tab with given index. After removing, indexes of following tabs change.
     * (e.g. if there were 3 tabs, and tab with index 1 is removed, last tab
     * (former with index 2) becomes tab with index 1)
     * @param index Index of the tab that is to be removed.
     */
    public void removeTab(int index) {
        removeView(super.findViewById(mTabList.remove(index).id));
        // The selection keeps its tab; a removed last tab passes it to the one before.
        if (mSelectedTab > index || (mSelectedTab == mTabList.size() && mSelectedTab > 0)) {
            mSelectedTab--;
        }
        doLayout();
        invalidate();
    }

    /**
     * @param background Background for tab hints
     */
    public void setHintBackground(Drawable background) {
        mHintBackground = background;
    }

    /**
     * @param iconColorActive Color of selected icon
     */
    public void setIconColorActive(int iconColorActive) {
        mIconColorActive = iconColorActive;
    }

    /**
     * @param iconColorNormal Color of normal icon
     */
    public void setIconColorNormal(int iconColorNormal) {
        mIconColorNormal = iconColorNormal;
    }

    /**
     * @param iconHighlight Highlight color of tab
     */
    public void setIconHighlight(int iconHighlight) {
        mIconHighlight = iconHighlight;
    }

    /**
     * Setter for listener.
     */
    public void setOnTabClickListener(OnTabClickedListener onTabClickListener) {
        mOnTabClickListener = onTabClickListener;
    }

    /**
     * Indicates which tab is currently selected (for highlight purpose).
     * Resets to first tab in case of invalid index
     *
     * @param idx New selection index.
     */
    public void setSelectedTab(int idx) {
        // Out-of-range indexes, negative or past the end, select the first tab.
        idx = (idx > mTabList.size() - 1 || idx < 0) ? 0 : idx;
        int old = mSelectedTab;
        mSelectedTab = idx;
        switchSelectedView(old, mSelectedTab);
        invalidate();
    }

    /**
     * @param color Color of the selector line
     */
    public void setSelectorLineColor(int color) {
        mSelectorLinePaint.setColor(color);
        invalidate();
    }

    /**
     * @param size Height of the selector line
     */
    public void setSelectorLineSize(int size) {
        mSelectorLineH = size;
    }

    /**
     * Updates size of every tab in case size has changed
     */
    public void updateTabsSize(){
        for (int i = 0; i < mTabList.size(); i++) {
            // Only the height changes; tabs without a view are skipped.
            ViewGroup v = (ViewGroup) super.findViewById(mTabList.get(i).id);
            if(v != null){
                v.getLayoutParams().height = mHeight;
            }
        }
    }

    public interface OnTabClickedListener {
        public void onTabClicked(int selected);
    }

    /**
     * Wrapper for everything needed to display a tab
     */
    public static class Tab {

        /**
         * id is the absolute value of the name's hash. Equal names always give equal ids, distinct
         * names can collide, and the id doubles as the view id.
         */
        public String name = "UNKNOWN";
        public String hint;
        public Drawable iconNormal;
        public Drawable iconActive;
        public int id;

        /**
         * IconNormal / IconActive - Drawables used as tab icon in normal and selected state
         * Name - Name of tab
         * Hint - Hint text of tab
         */
        public Tab(Drawable iconNormal,Drawable iconActive, String name, String hint) {
            // name is needed in order to generate ID
            if (name == null) {
                throw new IllegalArgumentException("Name parameter must not be null.");
            }

            this.iconNormal = iconNormal;
            this.iconActive = iconActive;
            this.name = name;
            this.hint = hint;
            this.id = Math.abs(name.hashCode());
        }


        /**
         * Compares ids only; icons and hint are ignored.
         */
        public boolean equals(Object o) {
            return o instanceof Tab && this.id == ((Tab)o).id;
        }
    }
}
