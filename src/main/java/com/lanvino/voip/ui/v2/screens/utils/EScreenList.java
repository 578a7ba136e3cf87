/*
 * Lists the app's screens, binding each constant to a screen class, an optional parent constant, a
 * caching flag and a screen set, all exposed through IScreenEnum. Constant names act as stored
 * identifiers: ScreenHolderFragment saves name() and restores it with valueOf.
 */
package com.lanvino.voip.ui.v2.screens.utils;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.v2.screens.AccountListScreen;
import com.lanvino.voip.ui.v2.screens.CallLogListScreen;
import com.lanvino.voip.ui.v2.screens.ContactDisplayScreen;
import com.lanvino.voip.ui.v2.screens.ContactListScreen;
import com.lanvino.voip.ui.v2.screens.DialerScreen;
import com.lanvino.voip.ui.v2.screens.ImListScreen;
import com.lanvino.voip.ui.v2.screens.PreferencesScreen;
import com.lanvino.voip.ui.v2.screens.SettingsScreen;
import com.lanvino.voip.ui.v2.screens.coordinator.CoordinatorScreen;

/**
 *
 * !!! Don't modify textual IDs, they are used by storage !!!
 *
 * List of UI screens for named access.
 */
public enum EScreenList implements IScreenEnum {
    /**
     * CoordinatorScreen has neither parent nor screen set; DialerScreen and ContactListScreen are
     * the only constants created with caching on.
     */
    CoordinatorScreen           (CoordinatorScreen.class,           null,               false,  null),

    DialerScreen                (DialerScreen.class,                null,                true,  EScreenSet.DIALER),

    ContactListScreen           (ContactListScreen.class,           null,                true,  EScreenSet.CONTACTS),
    /**
     * A parent can only name a constant declared above it, since a forward reference in enum
     * constant arguments does not compile; ContactListScreen and SettingsScreen therefore precede
     * their children.
     */
    ContactDisplayScreen        (ContactDisplayScreen.class,        ContactListScreen,  false,  EScreenSet.CONTACTS),

    CallLogListScreen           (CallLogListScreen.class,           null,               false,  EScreenSet.CALL_LOG),
    ImListScreen                (ImListScreen.class,                null,               false,  EScreenSet.IM),

    SettingsScreen              (SettingsScreen.class,              null,               false,  EScreenSet.SETTINGS),
    AccountListScreen           (AccountListScreen.class,           SettingsScreen,     false,  EScreenSet.SETTINGS),
    PreferencesScreen           (PreferencesScreen.class,           SettingsScreen,     false,  EScreenSet.SETTINGS);

    private Class<? extends AbstractScreen<? extends AbstractPresenter>> mClass;
    private EScreenList mParent;
    /**
     * The false initializer is always overwritten by the constructor's isCached argument.
     */
    private boolean mIsCached = false;
    private EScreenSet mScreenSet;

    private EScreenList(Class<? extends AbstractScreen<? extends AbstractPresenter>> screenClass, EScreenList parent, boolean isCached, EScreenSet screenSet) {
        mClass = screenClass;
        mIsCached = isCached;
        mParent = parent;
        mScreenSet = screenSet;
    }

    @Override
    public IScreenEnum getParent() {
        return mParent;
    }

    @Override
    public Class<? extends AbstractScreen<? extends AbstractPresenter>> getScreenClass() {
        return mClass;
    }

    @Override
    public IScreenSetEnum getScreenSet() {
        return mScreenSet;
    }

    @Override
    public boolean isCached() {
        return mIsCached;
    }

    @Override
    public String toString() {
        // Because toString is overridden, storage must use name(): DialerScreen prints "Screen
        // name: DialerScreen | Class: DialerScreen", which valueOf would reject.
        return "Screen name: " + this.name() + " | Class: " + mClass.getSimpleName();
    }
}
