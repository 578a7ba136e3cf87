/*
 * Reads the contact id that ContactListScreen saved, loads the full contact and adds one item per
 * phone number; the title is set as a side effect of fillItems.
 */
package com.lanvino.voip.ui.v2.screens;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.voip.ui.v2.presenters.ContactListPresenter;
import com.solmetro.gd.R;

import java.util.List;

/**
 * The contact chosen in the contact list: its name and phone numbers.
 */
@Layout(R.layout.settings_screen_p)
public class ContactDisplayScreen extends IconizedListScreen<ContactListPresenter>
{
    private String mTitle;

    @Override
    public Class<? extends ContactListPresenter> getPresenterClass()
    {
        return ContactListPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return mTitle;
    }

    @Override
    protected void fillItems(List<IconizedListItem> items)
    {
        // Cleared first, so a contact that cannot be loaded keeps no title from an earlier fill.
        mTitle = null;
        Integer id = (Integer) restore(ContactListScreen.SELECTED_CONTACT_ID);
        // No saved id or no contact data gives an empty list and a null title.
        ContactFullInfo contact = id == null ? null : mControllers.contacts.getFullContactData(id);
        if (contact != null)
        {
            mTitle = contact.getDisplayName();
            for (PhoneNumber number : contact.getPhones())
            {
                // The label is the subtype label, a colon, then the number.
                items.add(new IconizedListItem(number, number.getSubtypeLabel() + ": " + number.getNumber(), 0));
            }
        }
    }
}
