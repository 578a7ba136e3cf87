package com.lanvino.common.util.hfsm;

/**
 * Told about the transitions of a state machine whose states work on a TContext.
 */
public interface IStateMachineObserver<TContext>
{
    <P, T extends BaseState<TContext>> void onCurrentStateChanged(T newState, P extraData);

    <T, P, K extends BaseState<TContext>> void onNewStateEntered(K newState, T onEnterData, P extraData);

    void onStateExited(BaseState<TContext> state);

    void onNewStateCreated(BaseState<TContext> newState);

    /** No state handled the event. */
    <T> void onEventNotHandled(T event);
}
