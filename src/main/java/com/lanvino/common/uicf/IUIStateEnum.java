package com.lanvino.common.uicf;

/**
 * Common type of the state enums of UI controllers.
 */
public interface IUIStateEnum
{
}
