package com.lanvino.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime permissions: checks, requests with an explanation shown first when the system asks for
 * one, and routing of the results to the requester.
 *
 * Code without an activity (controllers) calls notify(); the attached activity (an
 * IPermissionObserver) then makes the request. Activities pass their onRequestPermissionsResult
 * on to permissionResultCallback, which hands the result to a requester that is not itself an
 * activity.
 */
public class PermissionHandler
{
    private static final String TAG = "PermissionHandler";

    private static final SyncObservableDelegate<IPermissionObserver> sObservers =
            new SyncObservableDelegate<IPermissionObserver>();
    private static final Map<Integer, IPermissionCallback> sPending = new HashMap<Integer, IPermissionCallback>();
    private static AlertDialog sExplanation;

    public static boolean checkPermission(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return the permissions of the list that are not granted (empty when all are)
     */
    public static List<String> checkMultiplePermissions(Context context, String[] permissions)
    {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions)
        {
            if (!checkPermission(context, permission))
                missing.add(permission);
        }
        return missing;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode,
            String explanation, IPermissionCallback callback)
    {
        requestMultiplePermissions(activity, new String[]{permission}, requestCode, explanation, callback);
    }

    /**
     * Asks for the missing ones among the permissions. When the system wants a rationale for one
     * of them, the explanation is shown first and the request follows only if the user goes on.
     */
    public static void requestMultiplePermissions(final Activity activity, String[] permissions,
            final int requestCode, String explanation, final IPermissionCallback callback)
    {
        final String[] missing = checkMultiplePermissions(activity, permissions).toArray(new String[0]);
        if (missing.length == 0)
        {
            int[] granted = new int[permissions.length];
            deliver(callback, requestCode, permissions, granted);
            return;
        }
        synchronized (sPending)
        {
            sPending.put(requestCode, callback);
        }

        boolean rationale = false;
        for (String permission : missing)
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        if (!rationale || explanation == null || activity.isFinishing())
        {
            ActivityCompat.requestPermissions(activity, missing, requestCode);
            return;
        }

        dismissExplanation(activity);
        sExplanation = new AlertDialog.Builder(activity)
                .setMessage(explanation)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sExplanation = null;
                        if (callback != null)
                            callback.onExplanationDialogResult(requestCode, true);
                        ActivityCompat.requestPermissions(activity, missing, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sExplanation = null;
                        synchronized (sPending)
                        {
                            sPending.remove(requestCode);
                        }
                        if (callback != null)
                            callback.onExplanationDialogResult(requestCode, false);
                    }
                })
                .show();
    }

    /**
     * Tells the user the permission is missing and offers the application's system settings page,
     * where it can be granted.
     */
    public static void showMissingPermissionAlert(final Activity activity, String permission, String explanation)
    {
        Log.d(TAG, "Missing permission " + permission);
        if (activity.isFinishing())
            return;
        dismissExplanation(activity);
        sExplanation = new AlertDialog.Builder(activity)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sExplanation = null;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sExplanation = null;
                    }
                })
                .show();
    }

    public static boolean isExplanationShown()
    {
        return sExplanation != null && sExplanation.isShowing();
    }

    public static void dismissExplanation(Activity activity)
    {
        if (sExplanation != null)
        {
            if (sExplanation.isShowing())
                sExplanation.dismiss();
            sExplanation = null;
        }
    }

    public static void attachObserver(IPermissionObserver observer)
    {
        sObservers.attachObserver(observer);
    }

    public static void detachObserver(IPermissionObserver observer)
    {
        sObservers.detachObserver(observer);
    }

    /**
     * Asks the attached activities to request a permission on behalf of code without an activity.
     *
     * @param showRationale true to request it (with the explanation), false only to tell the user
     *                      it is missing
     */
    public static void notify(final String permission, final int requestCode, final String explanation,
            final boolean showRationale)
    {
        sObservers.notifyObserver(new INotificationAction<IPermissionObserver>()
        {
            @Override
            public void execute(IPermissionObserver observer)
            {
                observer.onPermissionRequest(permission, requestCode, explanation, showRationale);
            }
        });
    }

    /**
     * Called by activities from onRequestPermissionsResult. The requester gets the result here
     * unless it is an activity, which already got it from the system.
     */
    public static void permissionResultCallback(int requestCode, String[] permissions, int[] grantResults)
    {
        // A cancelled or overlapping request gets empty results; the answer to the one asked follows.
        if (grantResults.length == 0)
            return;
        IPermissionCallback callback;
        synchronized (sPending)
        {
            callback = sPending.remove(requestCode);
        }
        if (!(callback instanceof Activity))
            deliver(callback, requestCode, permissions, grantResults);
    }

    private static void deliver(IPermissionCallback callback, int requestCode, String[] permissions, int[] grantResults)
    {
        if (callback != null)
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
