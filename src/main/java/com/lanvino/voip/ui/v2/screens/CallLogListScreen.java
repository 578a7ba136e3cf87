/*
 * Builds one list item per call log entry by index, and each item carries its entry object.
 */
package com.lanvino.voip.ui.v2.screens;

import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.voip.ui.v2.presenters.SimpleScreenPresenter;
import com.solmetro.gd.R;

import java.util.List;

/**
 * The call log, as the call log controller orders it.
 */
@Layout(R.layout.settings_screen_p)
public class CallLogListScreen extends IconizedListScreen<SimpleScreenPresenter>
{

    @Override
    public Class<? extends SimpleScreenPresenter> getPresenterClass()
    {
        return SimpleScreenPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return mContext.getString(com.google.android.gms.R.string.tCallLog);
    }

    @Override
    protected void fillItems(List<IconizedListItem> items)
    {
        // The size is read from the local comm log controller again on each pass.
        for (int i = 0; i < mControllers.localCommLog.getListSize(); i++)
        {
            CallLogDataObject call = mControllers.localCommLog.getCommLogItem(i);
            // A null or empty name shows the number instead, so an unnamed entry with number 100
            // is listed as 100.
            String name = call.getName() == null || call.getName().isEmpty() ? call.getNumber() : call.getName();
            items.add(new IconizedListItem(call, name, 0));
        }
    }
}
