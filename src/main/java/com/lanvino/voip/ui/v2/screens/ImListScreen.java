/*
 * Shows each IM session known to the IM UI controller as one text row. For each session it uses
 * the nickname, or the remote address when there is no nickname.
 */
package com.lanvino.voip.ui.v2.screens;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.voip.ui.v2.presenters.SimpleScreenPresenter;
import com.solmetro.gd.R;

import java.util.List;

/**
 * The conversations of the IM tab.
 */
@Layout(R.layout.settings_screen_p)
public class ImListScreen extends IconizedListScreen<SimpleScreenPresenter>
{

    @Override
    public Class<? extends SimpleScreenPresenter> getPresenterClass()
    {
        return SimpleScreenPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return mContext.getString(com.google.android.gms.R.string.tIM);
    }

    @Override
    protected void fillItems(List<IconizedListItem> items)
    {
        // The context is cast to MainActivity, so this screen must be hosted by that activity.
        for (ImSession session : ((MainActivity) mContext).getUIController().getImUICBase().getUICtrlEvents().getAllSessions())
        {
            // A null or empty nickname falls back to the remote address. For example, a session
            // with nickname "" is listed under its address.
            String name = session.getNickname() == null || session.getNickname().isEmpty() ? session.getRemoteAddress() : session.getNickname();
            items.add(new IconizedListItem(session, name, 0));
        }
    }
}
