/*
 * Routes the edit action of the contact details screen and leaves its search, list adapter and
 * account callbacks empty. The chosen contact is stored on the contact UI controller before the
 * editor screen is shown in the details container.
 */
package com.lanvino.voip.ui.contacts.all;

import android.widget.BaseAdapter;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

/**
 * The contact details screen (EScreen.ViewContacts). Its edit action opens the friend editor for
 * a network friend, and the contact editor otherwise; an LDAP entry is copied into a new device
 * contact.
 */
public class ContactViewScreen extends ContactDetailsScreen
{
    public ContactViewScreen( MainActivity aMainActivity )
    {
        super( aMainActivity );
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.ViewContacts;
    }

    /** The details screen has no search box and no list adapter. */
    @Override
    protected void searchContacts( CharSequence aText )
    {
    }

    @Override
    protected BaseAdapter getCurrentAdapter()
    {
        return null;
    }

    @Override
    public void onAccountStatusChanged( Account aAccount )
    {
    }

    @Override
    public void onAccountsChanged( AccountsChangeInfo aInfo )
    {
    }

    @Override
    public void onPrimaryAccountChanged( Account aAccount )
    {
    }

    @Override
    public void onAccountVMNumberChanged( VoiceMail aVoiceMail )
    {
    }

    @Override
    public void onEditContactClicked( ContactFullInfo aContact )
    {
        // A null contact opens no editor.
        if( aContact == null )
            return;
        if( aContact.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND )
        {
            // The contact is stored on the controller before the friend editor is shown, so it is
            // in place when the screen opens.
            getContactUICtrl().setContactForScreens( aContact );
            getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen );
            return;
        }
        ContactFullInfo contact = aContact;
        if( aContact.getType() == ContactFullInfo.ContactFullInfoType.LDAP )
        {
            // The id and type changes act on this new object, so the LDAP entry passed in keeps
            // its own id and type.
            contact = new ContactFullInfo( aContact );
            // An id of -1 and type LOCAL mark the copy as a contact not yet stored on the device.
            contact.setId( -1 );
            contact.setType( ContactFullInfo.ContactFullInfoType.LOCAL );
        }
        getContactUICtrl().setContactForScreens( contact );
        // Every non-friend contact, copied or not, opens the editor in NORMAL mode.
        getContactUICtrl().setContactType( ContactEditScreen.ContactEditScreenType.NORMAL );
        getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.ContactEditScreen );
    }
}
