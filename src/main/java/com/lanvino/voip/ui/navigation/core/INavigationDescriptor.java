package com.lanvino.voip.ui.navigation.core;

import android.graphics.drawable.Drawable;

import java.util.Map;

/**
 * One tab of a {@link com.lanvino.voip.ui.navigation.screen.NavigationControlView}.
 */
public interface INavigationDescriptor {
    boolean isVisible();

    Drawable getIcon();

    /** badge text, null or empty for none */
    String getNotification();

    /** badge icon, null for none */
    Drawable getNotificationIcon();

    /** view id in the tab button layout to View visibility; null for none */
    Map<Integer, Integer> getCustomViews();
}
