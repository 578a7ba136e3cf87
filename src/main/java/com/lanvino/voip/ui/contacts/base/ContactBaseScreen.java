/*
 * Abstract base for contact list screens that finds a per-screen search box and routes typed text
 * to a filter or a search. The constructor picks the search layout id from the concrete subclass
 * type, looks up the search views inside it, and then attaches listeners. Each keystroke toggles
 * the clear button and filters the adapter from getCurrentAdapter when it is Filterable, or
 * otherwise calls searchContacts. Subclasses supply both of those methods. The base also shows the
 * groups button only where it applies and recolors filter tabs.
 */
package com.lanvino.voip.ui.contacts.base;

import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.contacts.buddies.BuddiesListScreen;
import com.lanvino.voip.ui.contacts.directory.BroadworksContactsScreen;
import com.lanvino.voip.ui.contacts.directory.LdapContactListScreen;
import com.lanvino.voip.ui.contacts.genband.GBDirectoryContactListScreen;
import com.lanvino.voip.ui.contacts.genband.GBFriendsContactListScreen;
import com.lanvino.voip.ui.contacts.groups.FavouritesListScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

public abstract class ContactBaseScreen extends BaseScreen implements IAccountsUiCtrlObserver {

    //-----------------Search Layout-----------------------
    private ImageView mSearchClear, mSearchClose;
    private EditText mSearchEdit;
    private ViewGroup mSearchLayout;
    private boolean mUseElevatedSearch;
    /**
     * Runs a search only when the keyboard action key is pressed, not on each keystroke, and
     * returns false so the action is not consumed.
     */
    protected TextView.OnEditorActionListener mLdapWatcher = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            searchContacts(getSearchBox().getText().toString().trim());
            return false;
        }
    };
    protected TextWatcher mSearchWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Text is trimmed before every check, so typing only spaces hides the clear button and
        // runs the filter with an empty string.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (getSearchClear() != null) {
                if (s.toString().trim().isEmpty()) {
                    getSearchClear().setVisibility(View.GONE);
                } else {
                    getSearchClear().setVisibility(View.VISIBLE);
                }
            }
            if (getCurrentAdapter() instanceof Filterable) {
                ((Filterable) getCurrentAdapter()).getFilter().filter(s.toString().trim());
            } else {
                searchContacts(s.toString().trim());
            }
            // Without elevated search, an empty box keeps its text centered, and once text is
            // entered it aligns to the start edge.
            if (!getUseElevatedSearch() && getSearchBox() != null) {
                if (getSearchBox().getText().toString().trim().isEmpty()) {
                    getSearchBox().setGravity(Gravity.CENTER);
                } else {
                    getSearchBox().setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
                }
            }
        }

        public void afterTextChanged(Editable s) {

        }
    };
    private IContactsUICtrlEvents mContactUICtrl;
    private IBuddyUICtrlEvents mBuddyUICtrl;
    protected ImageButton mSyncContactsBtn;
    protected RelativeLayout mGroupsButton;
    protected TextView mGroupsTextView;
    /**
     * Holds -1 until the constructor reads it from the maxIndexLetterSize dimension; subclasses
     * read it afterwards.
     */
    protected int mMaxLetterSize = -1;

    //-----------------------------------------------------

    public ContactBaseScreen(MainActivity mainActivity) {
        super(mainActivity);
        mContactUICtrl = mainActivity.getUIController().getContactsUICBase()
                .getUICtrlEvents();
        mBuddyUICtrl = mainActivity.getUIController().getBuddyUICBase()
                .getUICtrlEvents();

        mMaxLetterSize = getMainActivity().getResources().getDimensionPixelSize(R.dimen.maxIndexLetterSize);

        // Each subclass's layout uses its own id for the search box container. A subclass matching
        // none of these checks keeps -1 (View.NO_ID), for which findViewById returns null, so all
        // search setup below is skipped.
        int id = -1;
        if (this instanceof BuddiesListScreen) {
            id = R.id.buddy_screen_search_box_layout;
        } else if (this instanceof GBFriendsContactListScreen) {
            id = R.id.gb_search_box_layout;
        } else if (this instanceof GBDirectoryContactListScreen) {
            id = R.id.gb_directory_search_box_layout;
        } else if (this instanceof BroadworksContactsScreen) {
            id = R.id.broadworks_contacts_search_box_layout;
        } else if (this instanceof LdapContactListScreen) {
            id = R.id.ldap_screen_search_box_layout;
        } else if (this instanceof FavouritesListScreen) {
            id = R.id.favourite_screen_search_box_layout;
        } else if (this instanceof ContactScreen) {
            id = R.id.contact_screen_search_box_layout;
        }

        setSearchLayout((ViewGroup) getScreenLayout().findViewById(id));

        // Field initializers such as mSearchWatcher have already run once super() returns, so the
        // listeners attached here are non-null. Subclass fields are not yet initialized at this
        // point.
        if (getSearchLayout() != null) {
            mSyncContactsBtn = (ImageButton) getSearchLayout().findViewById(R.id.sync_contacts);
            mGroupsButton = (RelativeLayout) getSearchLayout().findViewById(R.id.search_box_groups_layout);
            mGroupsTextView = (TextView) getSearchLayout().findViewById(R.id.search_box_groups_tv);

            initScrollingSearchViews();
            configureSearchView();
        }

        boolean groupsEnabled = mainActivity.getUIController().getSettingsUICBase().
                getUICtrlEvents().getBool(ESetting.FeatureContactGroups);
        // The groups button is visible only on the plain contact screen when the
        // FeatureContactGroups setting is on; every other screen hides it.
        boolean isContactScreen = this instanceof ContactScreen;

        if (mGroupsButton != null) {
            if (isContactScreen && groupsEnabled) {
                mGroupsButton.setVisibility(View.VISIBLE);
            } else {
                mGroupsButton.setVisibility(View.GONE);
            }
        }
        if(MdmUtils.isCopyPasteRestricted())
        {
            MdmUtils.blockCopyPasteOnEditText(getSearchBox());
        }

    }

    /**
     * Elevated search is always turned off here and no close view is set, so configureSearchView
     * skips the close-button branch.
     */
    private void initScrollingSearchViews() {
        boolean useElevatedSearch = false;
        setUseElevatedSearch(useElevatedSearch);
        if (getSearchLayout() != null) {
            setSearchBox((EditText) getSearchLayout().findViewById(R.id.search_edit));
            setSearchClear((ImageView) getSearchLayout().findViewById(R.id.search_cancel));
            setSearchClose(null);
        }
    }

    /**
     * Expects the search box and clear view to exist whenever the search layout does. LDAP screens
     * search only on the editor action, and all other screens react to every text change.
     */
    protected void configureSearchView() {
        if (getSearchLayout() != null) {
            if (this instanceof LdapContactListScreen) {
                getSearchBox().setOnEditorActionListener(mLdapWatcher);
            } else {
                getSearchBox().addTextChangedListener(mSearchWatcher);
            }

            // Clears the stored search string and empties the box. Emptying the box fires
            // mSearchWatcher again, which hides the clear button and reruns the filter with an
            // empty string.
            getSearchClear().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (getSearchBox() != null) {
                        getContactUICtrl().setSearchString("");
                        getSearchBox().setText("");
                        getMainActivity().forceHideKeyboard();
                    }
                }
            });


            if (getUseElevatedSearch()) {
                getSearchClose().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getSearchLayout() != null) {
                            getSearchClear().performClick();
                            // The reveal animation is centered on the close button, e.g. a button
                            // at x=100, y=20 with size 40x40 gives the point (120, 40).
                            Point revealPoint = new Point((int)v.getX() + v.getWidth() / 2, (int)v.getY() + v.getHeight() / 2);
                            AnimationUtils.revealHideView(getSearchLayout(), revealPoint);
                        }
                        if(getMainActivity() != null) {
                            getMainActivity().forceHideKeyboard();
                        }
                    }
                });
            }
        }
    }

    public IBuddyUICtrlEvents getBuddyUICtrl() {
        return mBuddyUICtrl;
    }

    @Deprecated
    public IContactsUICtrlEvents getContactUICtrl() {
        return mContactUICtrl;
    }

    protected abstract BaseAdapter getCurrentAdapter();

    public EditText getSearchBox() {
        return mSearchEdit;
    }

    public ImageView getSearchClear() {
        return mSearchClear;
    }

    public ImageView getSearchClose() {
        return mSearchClose;
    }

    public ViewGroup getSearchLayout() {
        return mSearchLayout;
    }

    public boolean getUseElevatedSearch() {
        return mUseElevatedSearch;
    }

    /**
     * The active filter is made non-clickable so tapping it again does nothing, and the inactive
     * ones stay clickable. Padding is reset to zero after each recolor because the new background
     * can bring its own padding.
     */
    protected void recolorFilters(TextView newActive, TextView[] newInactive) {

        //loop through array of objects to share this functionality
        for (TextView inactiveView : newInactive) {
            ColoringHelper.recolorInactiveFilter(inactiveView, R.drawable.btn_filter_normal);
            inactiveView.setPadding(0, 0, 0, 0);
            inactiveView.setClickable(true);
        }

        ColoringHelper.recolorActiveFilter(newActive, R.drawable.btn_filter_normal);
        newActive.setPadding(0, 0, 0, 0);
        newActive.setClickable(false);
    }

    protected abstract void searchContacts(CharSequence txt);

    public void setSearchBox(EditText searchBox) {
        mSearchEdit = searchBox;
    }

    public void setSearchClear(ImageView searchClear) {
        mSearchClear = searchClear;
    }

    public void setSearchClose(ImageView searchClose) {
        mSearchClose = searchClose;
    }

    public void setSearchLayout(ViewGroup searchLayout) {
        mSearchLayout = searchLayout;
    }

    public void setUseElevatedSearch(boolean useElevatedSearch) {
        mUseElevatedSearch = useElevatedSearch;
    }

}
