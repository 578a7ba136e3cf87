package com.lanvino.voip.ui.v2.screens.utils;

import com.lanvino.common.uiframework.screens.IScreenSetEnum;

/**
 * The tabs of the coordinator, in page order; each holds the screens of one {@link EScreenList}
 * set. The names are the tab labels and identify the tabs.
 */
public enum EScreenSet implements IScreenSetEnum {
    DIALER("Dialer"),
    CONTACTS("Contacts"),
    CALL_LOG("Call log"),
    IM("IM"),
    SETTINGS("Settings");

    private final String mName;

    private EScreenSet(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getOrdinal() {
        return ordinal();
    }
}
