package com.lanvino.common.uiframework.presenters;

/**
 * A screen or fragment that gets its presenter from {@link PresenterManager} and receives its events.
 *
 * @param <Presenter> class of the observed presenter
 */
public interface IPresenterObserver<Presenter extends AbstractPresenter> {
    /** class instantiated by {@link PresenterManager#getPresenter(IPresenterObserver)} */
    Class<? extends Presenter> getPresenterClass();

    /** key of the presenter in {@link PresenterManager}'s cache */
    String getPresenterName();

    void onPresenterEvent(IPresenterEvent event);
}
