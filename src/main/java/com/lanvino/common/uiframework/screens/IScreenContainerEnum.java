package com.lanvino.common.uiframework.screens;

/**
 * A place in the activity's content view that screens are shown into.
 */
public interface IScreenContainerEnum {
    /** id of the container view */
    int getLayoutId();
}
