package com.lanvino.common.uiframework.presenters;

/**
 * An event a presenter fires to its observer.
 *
 * @param <Type> event type
 * @param <Data> data passed with the event
 */
public interface IPresenterEvent<Type extends IPresenterEventTypeEnum, Data> {
    Type getType();

    Data getData();
}
