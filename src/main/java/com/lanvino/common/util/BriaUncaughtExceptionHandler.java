/*
 * An uncaught-exception handler that writes the crash's stack trace to the log and sets a one-line
 * flag file in the app's files directory to "yes", so the next start can offer to send logs. It
 * then passes the exception to the default handler that was in place when it was constructed.
 * ReadSettingAndResetIfSet reads the flag and turns "yes" back to "no", so the offer is made once
 * per crash.
 */
package com.lanvino.common.util;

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
	private static final int bufSize = 16384;
	private Thread.UncaughtExceptionHandler defaultUEH;
	private static final String LOG_TAG = "BriaExceptionHandler";
	private static final String filename = "sendLogs";

	public BriaUncaughtExceptionHandler()
	{
		// The handler is captured at construction, not at crash time.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// Note: if we don't switch to the native exception handler,
		// we won't be able to see stacktraces in DDMS/LogCat
		Log.w(LOG_TAG, "########## Bria unexpected exception ###########");
		// log stacktrace
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		String stacktrace = result.toString();
		Log.w(LOG_TAG, stacktrace);
		printWriter.close();

		// A missing or unreadable file reads as "no" and is set to "yes"; any other content is
		// left as it is.
		if (readSettingFromFile().contentEquals("no"))
		{
			String AppDataDir = Utils.getFilesDirectory();
			String sendLogsFileName = AppDataDir + "/" + filename;
			writeSettingToFile("yes", sendLogsFileName);
		}

		// Passing the exception on keeps the platform's usual crash handling after the flag is
		// written.
		defaultUEH.uncaughtException(thread, ex);
	}

	private static void writeSettingToFile(String askToSendLogs,
			String filename)
	{
		BufferedWriter bos;
		try
		{
			// FileWriter replaces the file, so it holds only the one word written.
			bos = new BufferedWriter(new FileWriter(filename), bufSize);
			bos.write(askToSendLogs);
			bos.flush();
			bos.close();
			if (askToSendLogs.contentEquals("yes"))
			{
				Log.d(LOG_TAG,
						"User will be asked to send logs on next application start");
			}

		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Unable to write settings to file: " + filename, e);
		}
	}

	public static String ReadSettingAndResetIfSet()
	{
		String AppDataDir = Utils.getFilesDirectory();
		String sendLogsFileName = AppDataDir + "/" + filename;
		String value = readSettingFromFile();
		// After the reset, a second call returns "no" until another crash sets the flag again.
		if (value.contentEquals("yes"))
		{
			writeSettingToFile("no", sendLogsFileName);
		}
		return value;
	}

	private static String readSettingFromFile()
	{
		String askToSendLogs = "no";

		String AppDataDir = Utils.getFilesDirectory();
		String sendLogsFileName = AppDataDir + "/" + filename;
		File sendLogsFile = new File(sendLogsFileName);
		if (sendLogsFile.exists())
		{
			try (BufferedReader bis = new BufferedReader(
					new FileReader(sendLogsFileName), bufSize))
			{
				askToSendLogs = bis.readLine();
				// An empty file has no first line, so it also reads as "no".
				if (askToSendLogs == null)
				{
					askToSendLogs = "no";
				}
				bis.close();

			}
			catch (IOException e)
			{
				askToSendLogs = "no";
				Log.w(LOG_TAG, "Unable to read settings file: "
						+ sendLogsFileName);
			}
		}

		return askToSendLogs;
	}

}
