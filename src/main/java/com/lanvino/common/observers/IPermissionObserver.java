package com.lanvino.common.observers;

/**
 * An activity that can ask the user for a permission on behalf of code without an activity.
 */
public interface IPermissionObserver {
	/**
	 * showRationale true: request the permission (with the explanation); false: only tell the
	 * user it is missing.
	 */
	void onPermissionRequest(String permission, int requestCode, String explanation, boolean showRationale);
}
