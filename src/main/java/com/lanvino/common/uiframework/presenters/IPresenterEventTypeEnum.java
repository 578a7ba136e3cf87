package com.lanvino.common.uiframework.presenters;

/**
 * Type of an {@link IPresenterEvent}; each presenter lists its own types in an enum.
 */
public interface IPresenterEventTypeEnum {
    IPresenterEventTypeEnum getType();
}
