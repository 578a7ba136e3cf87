package com.lanvino.common.uiframework.screens;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Descriptor of a screen that {@link UiManager} can create and show.
 */
public interface IScreenEnum {
    String name();

    Class<? extends AbstractScreen<? extends AbstractPresenter>> getScreenClass();

    /** screen that up-navigation returns to, null for a root screen */
    IScreenEnum getParent();

    /** a cached screen keeps its instance after it is hidden */
    boolean isCached();

    IScreenSetEnum getScreenSet();
}
