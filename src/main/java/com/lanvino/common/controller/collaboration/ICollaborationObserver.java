/*
 * Observer type for the collaboration controller; it adds no callbacks of its own.
 */
package com.lanvino.common.controller.collaboration;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ICollaborationObserver extends IRealCtrlObserver
{
}
