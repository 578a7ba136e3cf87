/*
 * Shows a horizontal row of tab buttons built from a navigation data model and keeps it in step
 * with that model as its observer. setDataModel registers the view, clears the selection and
 * inflates one button per descriptor, splitting the screen width evenly among the visible ones. A
 * click selects that tab, marks it as selected and passes the choice to the model. The model calls
 * back to select a tab or to redraw one button's icon, notification text and custom views.
 */
package com.lanvino.voip.ui.navigation.screen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.navigation.core.INavigationControlDataModel;
import com.lanvino.voip.ui.navigation.core.INavigationControlDataModelObserver;
import com.lanvino.voip.ui.navigation.core.INavigationDescriptor;

public class NavigationControlView extends LinearLayout implements
        INavigationControlDataModelObserver {
    private int mTabButtonLayoutId;
    private int mTabButtonId;
    private int mTabButtonIndicatorId;
    /**
     * Pixel height read from layout_height; it defaults to -1 when the attribute is absent and is
     * used as each button's height.
     */
    private int mTabButtonHeight;
    /**
     * Screen width in pixels, read once in the two-argument constructor and divided among the
     * visible buttons.
     */
    private int mWidth;

    /**
     * Button root views, indexed the same way as the model's descriptor list.
     */
    private View[] mButtons;

    /**
     * -1 means no tab is selected; setDataModel resets it to -1.
     */
    private int mSelectedTabIndex = -1;
    private INavigationControlDataModel mDataModel;

    /**
     * Stops createChildren from building the buttons again until setDataModel clears it.
     */
    private boolean initialized;

    /**
     * Only the attribute constructor reads the resource ids, height and width, so here they stay
     * at 0.
     */
    public NavigationControlView(Context context) {
        super(context);
    }

    public NavigationControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.tab);

            // Indices follow the attribute order of R.styleable.tab
            mTabButtonLayoutId = a.getResourceId(R.styleable.tab_tab_button_layout_id, 0);
            mTabButtonId = a.getResourceId(R.styleable.tab_tab_button_button_id, 0);
            mTabButtonIndicatorId = a.getResourceId(R.styleable.tab_sidetab_tab_button_indicator_id, 0);
            a.recycle();

            // A one-element attribute array, so index 0 below refers to layout_height.
            a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_height });
            mTabButtonHeight = a.getDimensionPixelSize(0, -1);
            a.recycle();

            // All three ids are needed to inflate a button and find its parts, so a missing one
            // fails at inflation time.
            if (mTabButtonLayoutId == 0)
                throw new IllegalArgumentException(
                        "Please set tab_button_layout_id attribute to side tab control.");
            if (mTabButtonId == 0)
                throw new IllegalArgumentException(
                        "Please set tab_button_button_id attribute to side tab control.");
            if (mTabButtonIndicatorId == 0)
                throw new IllegalArgumentException(
                        "Please set sidetab_tab_button_indicator_id attribute to side tab control.");
        }

        setOrientation(HORIZONTAL);
        // Takes the default display's size, not the parent's size, so each button's width follows
        // the whole screen width.
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point(0, 0);
        display.getSize(size);
        mWidth = size.x;
    }

    private void createChildren() {
        // Buttons are built only once a model with a descriptor list is set.
        if (!initialized && mDataModel != null && mDataModel.getTabDescriptors() != null) {
            // Clears the buttons of any earlier model before the array is replaced.
            removeAllViews();
            int tabsCount = mDataModel.getTabDescriptors().size();
            mButtons = new View[tabsCount];

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < tabsCount; i++) {
                mButtons[i] = createTabButton(inflater, i);
                addView(mButtons[i]);
            }

            initialized = true;
            invalidate();
        }
    }

    private View createTabButton(LayoutInflater inflater, final int index) {
        INavigationDescriptor descriptor = (INavigationDescriptor) mDataModel.getTabDescriptors()
                .get(index);

        // The width is recounted for each button, for example 1080 px with 3 of 4 descriptors
        // visible gives 360 px each, while the hidden one is GONE.
        LayoutParams lp = new LayoutParams(getButtonWidth(), mTabButtonHeight);

        // Inflated with no parent, so the layout params are set by hand on the next line.
        View buttonRoot = inflater.inflate(mTabButtonLayoutId, null);
        buttonRoot.setLayoutParams(lp);
        View b = buttonRoot.findViewById(mTabButtonId);
        TextView t = (TextView) buttonRoot.findViewById(mTabButtonIndicatorId);

        if (descriptor.isVisible()) {
            buttonRoot.setVisibility(View.VISIBLE);
        } else {
            buttonRoot.setVisibility(View.GONE);
        }

        // The notification indicator starts hidden; only refreshTabButton can show it.
        t.setVisibility(View.GONE);

        if (b instanceof ImageButton)
            ((ImageButton) b).setImageDrawable(descriptor.getIcon());

        // The listener goes on the inner button, not the root, and captures the tab's index.
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTab(index);
            }
        });

        return buttonRoot;
    }

    private int getButtonWidth() {
        int visibleButtonCount = 0;
        for (INavigationDescriptor descriptor : mDataModel.getTabDescriptors()) {
            if (descriptor.isVisible())
                visibleButtonCount++;
        }

        // With no visible tabs the width is 0, which avoids dividing by zero.
        if (visibleButtonCount != 0)
            return mWidth / visibleButtonCount;
        else
            return 0;
    }

    private void refreshTabButton(int index) {

        // Returns without effect for a negative or out-of-range index, or when there is no model
        // or list.
        if (index < 0 || mDataModel == null || mDataModel.getTabDescriptors() == null
                || mDataModel.getTabDescriptors().size() <= index)
            return;

        INavigationDescriptor d = (INavigationDescriptor) mDataModel.getTabDescriptors().get(index);
        View buttonRoot = mButtons[index];

        View b = buttonRoot.findViewById(mTabButtonId);
        if (d.isVisible()) {
            buttonRoot.setVisibility(View.VISIBLE);
        } else {
            buttonRoot.setVisibility(View.GONE);
        }

        if (b instanceof ImageButton)
            ((ImageButton) b).setImageDrawable(d.getIcon());

        TextView t = (TextView) buttonRoot.findViewById(mTabButtonIndicatorId);

        // The indicator shows if there is notification text or a notification icon; null text is
        // shown as an empty string.
        boolean b1 = !TextUtils.isEmpty(d.getNotification());
        boolean b2 = d.getNotificationIcon() == null ? false : true;
        t.setVisibility((b1 || b2) ? TextView.VISIBLE : TextView.GONE);
        t.setText(d.getNotification() == null ? "" : d.getNotification());

        t.setCompoundDrawablesWithIntrinsicBounds(null, null, d.getNotificationIcon(), null);

        // Each entry maps a view id inside the button to a visibility constant that is applied as
        // given.
        if (d.getCustomViews() != null) {
            for (Integer id : d.getCustomViews().keySet()) {
                buttonRoot.findViewById(id).setVisibility(d.getCustomViews().get(id));
            }
        }
    }

    /**
     * Finds the descriptor by reference identity, not equals, and refreshes only the first match.
     */
    private void refreshTabButton(INavigationDescriptor descriptor) {
        if (mDataModel != null) {
            for (int i = 0; i < mDataModel.getTabDescriptors().size(); i++) {
                if (descriptor == mDataModel.getTabDescriptors().get(i)) {
                    refreshTabButton(i);
                    return;
                }
            }
        }
    }

    private void setSelectedTab(int tab) {
        setSelectedTab(tab, true);
    }

    /**
     * A tab of -1 does nothing. Clicking the selected tab again only re-checks a ToggleButton and
     * does not notify the model. Otherwise an ImageButton on the old tab is re-enabled and
     * unselected, and one on the new tab is selected and disabled so it can't be clicked again.
     * The model is told only when notify is true.
     */
    private void setSelectedTab(int tab, boolean notify) {
        if ((tab != -1)) {
            if (mSelectedTabIndex == tab && notify) {
                View button = mButtons[tab].findViewById(mTabButtonId);
                if (button instanceof ToggleButton)
                    ((ToggleButton) button).setChecked(true);
            } else {
                if (mSelectedTabIndex != -1) {
                    View button = mButtons[mSelectedTabIndex].findViewById(mTabButtonId);
                    if (button instanceof ImageButton) {
                        button.setSelected(false);
                        button.setEnabled(true);
                    }
                }

                mSelectedTabIndex = tab;
                View button = mButtons[tab].findViewById(mTabButtonId);
                if (button instanceof ImageButton) {
                    button.setSelected(true);
                    button.setEnabled(false);
                }

                if (notify) {
                    mDataModel
                            .onTabSelected((INavigationDescriptor) mDataModel.getTabDescriptors()
                                    .get(mSelectedTabIndex));
                }
            }
        }
    }

    /**
     * Has no break, so every index holding this same descriptor instance is selected in turn, and
     * the last one is kept.
     */
    @Override
    public void onSelectedTabChanged(INavigationDescriptor descriptor, boolean notify) {
        if (mDataModel != null) {
            for (int i = 0; i < mDataModel.getTabDescriptors().size(); i++) {
                if (descriptor == mDataModel.getTabDescriptors().get(i))
                    setSelectedTab(i, notify);
            }
        }
    }

    @Override
    public void onTabDescriptorChanged(INavigationDescriptor descriptor) {
        refreshTabButton(descriptor);
    }

    /**
     * Refreshes only visible tabs, so hidden ones keep their old icon and indicator.
     */
    public void refreshTabs() {
        if (mDataModel != null) {
            for (int i = 0; i < mDataModel.getTabDescriptors().size(); i++) {
                if (mDataModel.getTabDescriptors().get(i).isVisible())
                    refreshTabButton(i);
            }
        }
    }

    /**
     * The observer is attached before the buttons are built, and initialized is cleared so
     * createChildren rebuilds them for the new model.
     */
    public void setDataModel(INavigationControlDataModel dataModel) {
        mDataModel = dataModel;
        mDataModel.attachDataModelObserver(this);
        initialized = false;
        mSelectedTabIndex = -1;
        createChildren();
    }
}
