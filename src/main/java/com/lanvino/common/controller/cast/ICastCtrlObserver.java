/*
 * Adds no members to IRealCtrlObserver; it only serves as a separate type.
 */
package com.lanvino.common.controller.cast;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ICastCtrlObserver extends IRealCtrlObserver
{
}
