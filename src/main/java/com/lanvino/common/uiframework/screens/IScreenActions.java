/*
 * Setters let the owner fill in a screen's context, coordinator, descriptor, name, parent, state,
 * flags and child fragment manager after construction, and getters read them back along with
 * layout, title, toolbar and presenter. The on* methods mirror Activity's lifecycle and result
 * callbacks.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen.EScreenState;

/**
 * Lifecycle and properties of a screen, driven by {@link UiManager}.
 *
 * @param <Presenter> class of the screen's presenter
 */
public interface IScreenActions<Presenter extends AbstractPresenter> {
    boolean destroyPresenter();

    ICoordinator getCoordinator();

    IScreenEnum getDescriptor();

    ViewGroup getLayout();

    int getLayoutId();

    String getName();

    /**
     * Descriptor that up-navigation returns to, null for a root screen, as in IScreenEnum.
     */
    IScreenEnum getParent();

    Presenter getPresenter();

    EScreenState getState();

    String getTitle();

    Toolbar getToolbar();

    /**
     * Cached in the IScreenEnum sense, where the instance is kept after it is hidden; setCached
     * can change this per instance.
     */
    boolean isCached();

    boolean isShown();

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onCreate(Bundle savedInstanceState);

    void onDestroy(boolean finishing);

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onPause(boolean finishing);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onRestart();

    void onResume();

    /**
     * Unlike Activity.onStart, it receives the saved-instance bundle, as onCreate does.
     */
    void onStart(Bundle savedInstanceState);

    void onStop(boolean finishing);

    void setCached(boolean cached);

    void setChildFragmentManager(FragmentManager fm);

    void setContext(Context context);

    void setCoordinator(ICoordinator coordinator);

    void setDescriptor(IScreenEnum descriptor);

    void setIsShown(boolean isShown);

    void setName(String name);

    void setParent(IScreenEnum parent);

    void setState(EScreenState state);

    void updateTitle();
}
