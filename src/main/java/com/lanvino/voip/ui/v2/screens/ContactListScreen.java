/*
 * Shows a cursor of device contacts in a RecyclerView: onCreate wires the adapter, onStart
 * subscribes to the presenter and asks for a cursor, and presenter events then hand the cursor to
 * the adapter or clear it, until onStop unsubscribes. A tap stores the contact id in UI storage
 * and moves to ContactDisplayScreen, which reads it back.
 */
package com.lanvino.voip.ui.v2.screens;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.controller.contact.local.provider.ContactListAdapter;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.ui.v2.presenters.ContactListPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.solmetro.gd.R;

/**
 * The device contacts of the coordinator's contacts tab; tapping one shows it.
 */
@Layout(R.layout.settings_screen_p)
public class ContactListScreen extends AbstractScreen<ContactListPresenter> implements OnRecyclerItemClickListener
{
    /** UI storage key of the contact the display screen shows */
    public static final String SELECTED_CONTACT_ID = "SELECTED_CONTACT_ID";

    /**
     * Injected from the layout before onCreate uses it.
     */
    @Inject(col = false, id = R.id.settings_screen_list) private RecyclerView mList;
    private ContactListAdapter mAdapter;

    @Override
    public Class<? extends ContactListPresenter> getPresenterClass()
    {
        return ContactListPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return mContext.getString(com.google.android.gms.R.string.tContacts);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mList.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter is made once per creation, with the presenter's image loader.
        mAdapter = new ContactListAdapter(mList, getPresenter().getImageLoader());
        mAdapter.setOnItemClickListener(this);
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onStart(Bundle savedInstanceState)
    {
        super.onStart(savedInstanceState);
        // Subscribes before requesting, so the CURSOR_LOADED event for this request reaches the
        // screen.
        getPresenter().subscribe(this);
        getPresenter().requestCursor();
    }

    @Override
    public void onStop(boolean finishing)
    {
        super.onStop(finishing);
        // Ends the subscription made in onStart.
        getPresenter().unsubscribe();
    }

    @Override
    public void onPresenterEvent(IPresenterEvent event)
    {
        switch ((ContactListPresenter.Events) event.getType())
        {
            case CURSOR_LOADED:
                // The adapter takes the presenter's current cursor.
                mAdapter.setCursor(getPresenter().getCursor(), false);
                break;
            case CURSOR_RESET:
                // On reset the adapter gets a null cursor, and onItemClick then finds no cursor
                // and does nothing.
                mAdapter.setCursor(null, false);
                break;
        }
    }

    @Override
    public void onItemClick(View v, int position)
    {
        Cursor cursor = mAdapter.getCursor();
        // A position the cursor cannot move to is ignored.
        if (cursor != null && cursor.moveToPosition(position))
        {
            // Column 0 of the contacts cursor is the contact id.
            save(SELECTED_CONTACT_ID, (int) cursor.getLong(0));
            // Navigates only after saving, because the display screen reads the id while it fills
            // its list.
            mCoordinator.flow().goTo(EScreenList.ContactDisplayScreen);
        }
    }
}
