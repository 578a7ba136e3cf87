package com.lanvino.common.permission;

/**
 * Receives the outcome of a permission request made through PermissionHandler.
 */
public interface IPermissionCallback
{
    /**
     * Same arguments as Activity.onRequestPermissionsResult.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Called when the explanation shown before a request is closed.
     *
     * @param accepted true when the user chose to go on (the request follows), false when declined
     */
    void onExplanationDialogResult(int requestCode, boolean accepted);
}
