/*
 * Fills an iconized list with one item per account, in the order the accounts controller returns
 * them.
 */
package com.lanvino.voip.ui.v2.screens;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.voip.ui.v2.presenters.SimpleScreenPresenter;
import com.solmetro.gd.R;

import java.util.List;

/**
 * The accounts with their registration status.
 */
@Layout(R.layout.settings_screen_p)
public class AccountListScreen extends IconizedListScreen<SimpleScreenPresenter>
{

    @Override
    public Class<? extends SimpleScreenPresenter> getPresenterClass()
    {
        return SimpleScreenPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return mContext.getString(com.google.android.gms.R.string.tAccounts);
    }

    @Override
    protected void fillItems(List<IconizedListItem> items)
    {
        for (Account account : mControllers.accounts.getAccounts())
        {
            // The label is the account name followed by its status in parentheses, so an account
            // named Office reads "Office (" plus its status plus ")"; the item's data is the
            // account itself.
            items.add(new IconizedListItem(account, account.getStr(EAccSetting.AccountName) + " (" + account.getAccountStatus() + ")", 0));
        }
    }
}
