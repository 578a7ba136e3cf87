/*
 * Quick contact badge that, on each click, first notifies an optional BadgeClickListener, then
 * forces the CallIntercept setting to Always through the settings controller, and only then runs
 * the platform click handling. The setting's value from before the first forcing is kept in a
 * static field that all badges share. A settings controller must be set before a click for the
 * setting to change; otherwise only a warning is logged.
 */
package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.QuickContactBadge;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.util.Log;

public class BriaQuickContactBadge extends QuickContactBadge {
    private final String LOG = BriaQuickContactBadge.class.getSimpleName();

    /**
     * Shared by every badge instance and filled once, by the first turnIntercepting call that
     * finds settings available; later calls never overwrite it.
     */
    public static EInterceptType initialValue = null;
    private BadgeClickListener   mBadgeClickListener;
    private ISettingsCtrlActions mSettings;

    public BriaQuickContactBadge(Context context) {
        this(context, null);
    }

    public BriaQuickContactBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BriaQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View v) {
        if(mBadgeClickListener != null){
            mBadgeClickListener.onBadgeClick(v);
        }
        // Runs before super.onClick, so the setting is already changed when the platform handles
        // the badge click.
        turnIntercepting(true);
        super.onClick(v);
    }

    public void setBadgeClickListener(BadgeClickListener anBadgeClickListener) {
        mBadgeClickListener = anBadgeClickListener;
    }

    public void setSettingsController(ISettingsCtrlActions theSettings) {
        mSettings = theSettings;
    }

    public void turnIntercepting(boolean anOn) {
        if (mSettings == null) {
            Log.w(LOG, "Settings is unavailable.");
            return;
        }
        if (initialValue == null) {
            initialValue = (EInterceptType) mSettings.getEnum(ESetting.CallIntercept, EInterceptType.class);
        }

        mSettings.set(ESetting.CallIntercept, EInterceptType.Always);
    }

    public interface BadgeClickListener {
        void onBadgeClick(View theBadge);
    }
}
