package com.lanvino.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.R;

import java.io.File;

/**
 * Call recording files. Recordings live in the "Recordings" folder of the application's folder
 * on external storage; while a call is recorded its file is "tmp_<key>.wav" (key: the call id),
 * and when the call is logged it becomes "rec_<call log id>.wav".
 */
public class RecordingUtils
{
    private static final String LOG_TAG = "RecordingUtils";
    private static final String FOLDER = "Recordings";
    private static final String TEMP_PREFIX = "tmp_";
    private static final String PREFIX = "rec_";
    private static final String EXTENSION = ".wav";

    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The recordings folder of the given application, e.g. ".../AppName/Recordings".
     */
    private static File getFolder(String appName)
    {
        return new File(new File(Environment.getExternalStorageDirectory(), appName), FOLDER);
    }

    private static File getFolder()
    {
        return getFolder(Utils.getApplicationName());
    }

    /**
     * @return true when the folder exists afterwards
     */
    public static boolean createRecordingFolder()
    {
        File folder = getFolder();
        return folder.isDirectory() || folder.mkdirs();
    }

    public static String getTempFileAbsolutePath(int key)
    {
        return new File(getFolder(), TEMP_PREFIX + key + EXTENSION).getAbsolutePath();
    }

    public static String recordingFilePathFromCallLog(int callLogId)
    {
        return new File(getFolder(), PREFIX + callLogId + EXTENSION).getAbsolutePath();
    }

    public static boolean recordingFileExistsFromCallLog(int callLogId)
    {
        return new File(recordingFilePathFromCallLog(callLogId)).isFile();
    }

    /**
     * The temporary recording made under the key becomes the recording of the call log entry.
     *
     * @return true when there was such a recording
     */
    public static boolean renameTempRecordingFile(int key, int callLogId)
    {
        File temp = new File(getTempFileAbsolutePath(key));
        return temp.isFile() && temp.renameTo(new File(recordingFilePathFromCallLog(callLogId)));
    }

    public static boolean deleteRecordingFileFromCallLog(int callLogId)
    {
        return new File(recordingFilePathFromCallLog(callLogId)).delete();
    }

    /**
     * @param fileName a file name in the recordings folder, as stored in the call log
     * @return null for an empty name
     */
    public static String getAbsolutePath(String fileName)
    {
        if (TextUtils.isEmpty(fileName))
            return null;
        return new File(getFolder(), fileName).getAbsolutePath();
    }

    public static boolean fileExists(String fileName)
    {
        String path = getAbsolutePath(fileName);
        return path != null && new File(path).isFile();
    }

    public static boolean deleteFile(String fileName)
    {
        String path = getAbsolutePath(fileName);
        return path != null && new File(path).delete();
    }

    /**
     * Deletes every recording, temporary ones included.
     *
     * @return the number of files deleted
     */
    public static int deleteAllRecordings()
    {
        File[] files = getFolder().listFiles();
        int deleted = 0;
        if (files != null)
        {
            for (File f : files)
            {
                if (f.isFile() && f.getName().endsWith(EXTENSION) && f.delete())
                    deleted++;
            }
        }
        Log.d(LOG_TAG, "Deleted " + deleted + " recordings");
        return deleted;
    }

    /**
     * Moves the recordings of an earlier installation (another application name) into this
     * application's folder; files already present are kept.
     *
     * @return true when there was nothing to move or everything was moved
     */
    public static boolean upgradeFromBria(String oldAppName)
    {
        if (TextUtils.isEmpty(oldAppName) || !isStorageAvailable())
            return false;
        File oldFolder = getFolder(oldAppName);
        File[] files = oldFolder.listFiles();
        if (files == null || oldFolder.equals(getFolder()))
            return true;
        if (!createRecordingFolder())
            return false;
        boolean ok = true;
        for (File f : files)
        {
            File target = new File(getFolder(), f.getName());
            if (f.isFile() && !target.exists())
                ok &= f.renameTo(target);
        }
        return ok;
    }

    public static void showErrorOfStartingRecord(Context context)
    {
        Toast.makeText(context, LocalString.getStr(R.string.msgCouldNotStartRecording), Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the recordings folder in an application that can show it.
     */
    public static void viewAll(Activity activity)
    {
        createRecordingFolder();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(getFolder()), "resource/folder");
        try
        {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e)
        {
            Log.w(LOG_TAG, "No application shows folders", e);
            Toast.makeText(activity, getFolder().getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the user, then deletes every recording.
     */
    public static void deleteAll(Activity activity)
    {
        new AlertDialog.Builder(activity)
                .setMessage(LocalString.getStr(R.string.tAreYouSureToDeleteCallRecording))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteAllRecordings();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
