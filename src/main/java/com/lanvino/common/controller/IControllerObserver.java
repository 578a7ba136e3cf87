/*
 * Adds nothing to IRealCtrlObserver; Controller sends its shutdown notifications to observers of
 * this type.
 */
package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRealCtrlObserver;

@SuppressWarnings("UnusedDeclaration")
public interface IControllerObserver extends IRealCtrlObserver
{
}
