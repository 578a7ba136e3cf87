/*
 * Logs each uncaught exception it receives, with its stack trace. It then marks the one-line flag
 * file sendLogs in the files directory as "yes", so a later start can ask the user to send logs.
 * Last, it passes the exception to the handler that was default when this object was built.
 * ReadSettingAndResetIfSet reads that flag once and turns "yes" back to "no". A missing, empty or
 * unreadable file reads as "no".
 */
package com.lanvino.voip.util;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class BriaUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler 
{
    private static final String LOG_TAG = "BriaExceptionHandler";    
    private static final String filename = "sendLogs";
    private static final int bufSize = 16384;
    private Thread.UncaughtExceptionHandler defaultUEH;

    public BriaUncaughtExceptionHandler()
    {
        // Remembers the default at construction time so the crash still reaches it after this
        // handler has logged.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread thread, Throwable ex) 
    {
        Log.w(LOG_TAG, " ########## Bria unexpected exception ###########");

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        String stacktrace = result.toString();
        Log.w(LOG_TAG, stacktrace);
        printWriter.close();

        // Writes only when the read value is exactly "no", which includes a missing file; a "yes"
        // left by an earlier crash, or any other content, is kept as it is.
        if(readSettingFromFile().equals("no"))  //don't overwrite "yes" if it's set
        {
            writeSettingToFile("yes", Utils.getFilesDirectory()+"/"+filename);
        }
 
        defaultUEH.uncaughtException(thread, ex);
    }
    
    /**
     * Replaces the whole file with the value; an IOException is logged and swallowed so the crash
     * path still goes on to the chained handler.
     */
    private static void writeSettingToFile(String askToSendLogs, String filename)
    {
        try 
        {
            final BufferedWriter bos = new BufferedWriter(new FileWriter(filename), bufSize);
            bos.write(askToSendLogs);
            bos.flush();
            bos.close();
            if(askToSendLogs.contentEquals("yes"))
            {
                Log.d(LOG_TAG, "User will be asked to send logs on next application start");
            }
        } 
        catch (IOException e) 
        {
            Log.e(LOG_TAG, "Unable to write settings to file: " + filename, e);
        }
    }
    
    /**
     * Returns the stored value and writes "no" back when it is "yes", so callers see "yes" only
     * once per recorded crash.
     */
    public static String ReadSettingAndResetIfSet()
    {
        String filename = Utils.getFilesDirectory() + "/" + BriaUncaughtExceptionHandler.filename;
        String setting = readSettingFromFile();
        if(setting.contentEquals("yes"))
        {
            writeSettingToFile("no", filename);
        }
        return setting;
    }    
    
    private static String readSettingFromFile()
    {
        String askToSendLogs = "no";  //default is to not ask
        String filename = Utils.getFilesDirectory() + "/" + BriaUncaughtExceptionHandler.filename;
        File settingsFile = new File(filename);
        if(settingsFile.exists())
        {
            try (BufferedReader bis = new BufferedReader(new FileReader(filename), bufSize))
            {
                // Only the first line counts; an empty file yields null, which is mapped to "no".
                askToSendLogs = bis.readLine();
                if(askToSendLogs == null)
                {
                    askToSendLogs = "no";
                }
            } 
            catch (IOException e) 
            {
                Log.w(LOG_TAG, "Unable to read settings file: " + filename);
                askToSendLogs = "no";
            }
        }
        return askToSendLogs;
    }    
}
