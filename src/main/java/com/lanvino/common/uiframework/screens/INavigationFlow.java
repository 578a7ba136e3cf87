package com.lanvino.common.uiframework.screens;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Moves between screens of a coordinator.
 */
public interface INavigationFlow {
    /** shows the screen before the current one; null when there is none */
    AbstractScreen<? extends AbstractPresenter> goBack(AbstractScreen<? extends AbstractPresenter> currentScreen);

    AbstractScreen<? extends AbstractPresenter> goTo(IScreenEnum screen);
}
