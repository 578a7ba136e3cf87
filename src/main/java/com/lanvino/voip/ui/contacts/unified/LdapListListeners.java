/*
 * Handles taps on the LDAP directory results. The entry at the position is converted to a full
 * contact and stored in the UI controller, and the details view then opens with the LDAP view
 * type. Only plain taps are handled, so there is no dialog for dismissDialogs() to close.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.view.View;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;

/**
 * Clicks on the LDAP directory results of the unified contacts screen: a click shows the entry.
 */
public class LdapListListeners implements OnRecyclerItemClickListener
{
    private final MainActivity mMainActivity;
    private final AbstractRecyclerAdapter mAdapter;

    public LdapListListeners(MainActivity aMainActivity, AbstractRecyclerAdapter aAdapter)
    {
        mMainActivity = aMainActivity;
        mAdapter = aAdapter;
    }

    @Override
    public void onItemClick(View v, int position)
    {
        LdapContactDataObject entry = (LdapContactDataObject) mAdapter.getDataProvider().getItemAt(position);
        // A null item at the position leaves the screen as it is.
        if (entry == null)
            return;
        // The contact is stored before the screen is shown, the same order the other list handlers
        // follow.
        mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents()
                .setContactForScreens(LdapContactDataConversion.getDirectoryContactFullInfo(entry));
        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Ldap));
    }

    /** The LDAP list opens no dialogs of its own. */
    public void dismissDialogs()
    {
    }
}
