package com.lanvino.common.util.hfsm;

/**
 * A state of a hierarchical state machine that works on a context of type TContext.
 */
public abstract class BaseState<TContext>
{
}
