/*
 * Holds the data for one status bar notification; bParamsHaveMeaning starts false, and the icon
 * defaults to the not-registered drawable.
 */
package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.EBriaTab;

class NotificationParams
{
    boolean bParamsHaveMeaning = false;
    
    String  action          = null;
    int     iconResId       = R.drawable.ic_stat_notify_notregistered;
    EBriaTab  eBriaTab        = null;
    String  tickerText      = null;
    String  contentTitle    = null;
    String  contentText     = null;
    long    now             = 0;
}
