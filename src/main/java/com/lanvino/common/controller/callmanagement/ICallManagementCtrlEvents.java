package com.lanvino.common.controller.callmanagement;

/**
 * Call management pages and which of their rules is active.
 */
public interface ICallManagementCtrlEvents {
	CallManagementItem getItem(String key);

	boolean hasActiveRule();
}
