package com.lanvino.common.util;

import android.content.Context;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.IOFactory;
import com.lanvino.common.mdm.nomdm.DefaultIOFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Logging library, LogCat compatible
 */
public class Log
{
	private static final String optHeaderLine = Utils.repeatString("#", 132);
	
	private static boolean optFileFlush = true;
	private static boolean optFileClose = false;
	private static boolean optVerbose = true;
	/**
	 * Default mask: Logcat plus the main log file. The simplified file is off until its bit is
	 * added.
	 */
	private static int optDestination = Log.LOG_DEST_ANDROID | Log.LOG_DEST_FILE;
	private static String optRemoteTcpHost = "192.168.1.1";
	private static int optRemoteTcpPort = 9999;
	private static boolean optAutoTrace = true;
	private static boolean optAutoDivider = true;
	
	// Log file names
	private static String logDirectory = null;
	private static String logFileName = null;
	private static String logSystemFileName = null;

	// Simplified log file name
	private static String logSimplifiedFileName = null;
	
	private static OutputStream fos = null;
	private static OutputStreamWriter osw = null;
	private static double lastLogTime = 0.0;
	private static double lastLogTime_ = 0.0;  // for simplified file
	// Simplified log output streams
	private static  OutputStream fos_ = null;
	private static  OutputStreamWriter osw_  = null;
	
	
	public static final int LOG_DEST_ANDROID   = 0x00000001; // should be mirrored to Logcat
	public static final int LOG_DEST_FILE      = 0x00000002; // written to the log file
	public static final int LOG_DEST_SIMPLIFIED_FILE  = 0x00000004; // send to simplified bria log file
	 
	private static final int LOG_DEST_CONSOLE   = 0x00000008; // standard output
	private static final int LOG_DEST_STDERR   = 0x00000010; // standard error
    
    private static Log instance;
 
    static{
		instance = new Log();
	}
    
	/**
	 * @param destination Destination mask
	 */
	public static synchronized void addDestination(int destination)
	{
		// Streams are not opened here; a file opens lazily on the next line written to it.
		optDestination |= destination;
	}
	
	private static boolean appendLineToFile(String text)
	{
		boolean ok = true;
		try // file log
		{
			double timerBeg = Utils.getTimer();
			if (osw == null)
			{
				IOFactory ioFactory = Factories.getIOFactory();
				boolean existing = ioFactory.newFile(Log.getFilePath()).exists();
				fos = ioFactory.openOutputStream(Utils.getContext(), Log.getFileName(), getFileCreationMode());
				osw = new OutputStreamWriter(fos);
				// A brand new file is not created for an empty line. This keeps a divider from
				// being the first write that creates the file.
				if (existing || text.equals("")==false)
				{
					if (Utils.isGoodDynamicsBuild() == false) // check if log file doesn't exceed 2MB
					{
						// Outside Good Dynamics builds the IO factory must return a
						// FileOutputStream. Any other stream type throws here, and the catch turns
						// that into a false return.
						FileChannel fc = ((FileOutputStream) fos).getChannel();
						long fileSize = fc.size();
						// 2097152 bytes is 2 * 1024 * 1024, i.e. 2 MB. The check runs before the
						// write, so a file can pass 2 MB by one line before it is rotated.
						if (fileSize >= 2097152) // 2MB
						{
							doLogRotation();
						}
					}
					
					osw.write(text + "\r\n");
				}
			}
			else
			{
				if (Utils.isGoodDynamicsBuild() == false) // check if log file doesn't exceed 2MB
				{
					FileChannel fc = ((FileOutputStream) fos).getChannel();
					long fileSize = fc.size();
					if (fileSize >= 2097152) // 2MB
					{
						doLogRotation();
					}
				}
				
				osw.write(text + "\r\n");
			}
			if (optFileFlush)
				osw.flush();
			// With optFileClose set, every line closes the file, and the next call reopens it in
			// append mode.
			if (optFileClose)
			{
				closeFile();
			}
			double timerEnd = Utils.getTimer();
			double execTime = timerEnd - timerBeg;
			if (execTime >= 0.1)
			{
				// Sent straight to AndroidLog rather than println, so the slow-write warning is
				// not written back into the file being timed.
				AndroidLog.w("Log", String.format("appendLineToFile() elapsedTime = %.6f sec", execTime)); // debugging of slow IO
			}
		}
		catch (Exception e)
		{
			// Unable to append to file
			AndroidLog.e("Log", "Unable to write to log file", e);
			ok = false;
		}
		return ok;
	}

	private static boolean appendLineToSimplifiedFile(String text)
	{
		boolean ok = true;
		try // file log
		{
			double timerBeg = Utils.getTimer();
			if (osw_ == null)
			{
				IOFactory ioFactory = Factories.getIOFactory();
				boolean existing = ioFactory.newFile(Log.getSimplifiedFilePath()).exists();
				fos_ = ioFactory.openOutputStream(Utils.getContext(), Log.getSimplifiedFileName(), getFileCreationMode());
				osw_ = new OutputStreamWriter(fos_);
				if (existing || text.equals("")==false)
				{
					if (Utils.isGoodDynamicsBuild() == false) // check if log file doesn't exceed 2MB
					{
						FileChannel fc = ((FileOutputStream) fos_).getChannel();
						long fileSize = fc.size();
						if (fileSize >= 2097152) // 2MB
						{
							doSimplifiedLogRotation();
						}
					}
					
					osw_.write(text + "\r\n");
				}
			}
			else
			{
				if (Utils.isGoodDynamicsBuild() == false) // check if log file doesn't exceed 2MB
				{
					FileChannel fc = ((FileOutputStream) fos_).getChannel();
					long fileSize = fc.size();
					if (fileSize >= 2097152) // 2MB
					{
						doSimplifiedLogRotation();
					}
				}
				
				osw_.write(text + "\r\n");
			}
			if (optFileFlush)
				osw_.flush();
			double timerEnd = Utils.getTimer();
			double execTime = timerEnd - timerBeg;
			if (execTime >= 0.1)
			{
				AndroidLog.w("Log", String.format("appendLineToSimplifiedFile() elapsedTime = %.6f sec", execTime)); // debugging of slow IO
			}
		}
		catch (Exception e)
		{
			// Unable to append to file
			AndroidLog.e("Log", "Unable to write to log file", e);
			ok = false;
		}
		return ok;
	}
	
	public static void assertNotNull(Object object, String tag, String message)
	{
		assertTrue(object != null, tag, message);
	}

	public static void assertTrue(boolean value, String tag, String message)
	{
		if (value == false)
		{
			fail(tag, "Assertion failed: " + message);
		}
	}
	
	/**
	 * Close log file
	 * @return False on failure
	 */
	public static synchronized boolean closeFile()
	{
		boolean ok = true;
		if (osw != null)
		{
			// flushFile does nothing when LOG_DEST_FILE is cleared, so closing after
			// removeDestination relies on close() to write out buffered text.
			ok &= flushFile();
			try
			{
				osw.close();
				fos.close();
			}
			catch (Exception e)
			{
				// Unable to close
				AndroidLog.e("Log", "Unable to close log file", e);
				ok = false;
			}
			// The streams are cleared even when close fails, so the next append always opens a
			// fresh stream.
			osw = null;
			fos = null;
		}
		return ok;
	}
	
	/**
	 * Close simplified log file
	 * @return False on failure
	 */
	public static synchronized boolean closeSimplifiedFile()
	{
		boolean ok = true;
		if (osw_ != null)
		{
			ok &= flushSimplifiedFile();
			try
			{
				osw_.close();
				fos_.close();
			}
			catch (Exception e)
			{
				// Unable to close
				AndroidLog.e("Log", "Unable to close log file", e);
				ok = false;
			}
			osw_ = null;
			fos_ = null;
		}
		return ok;
	}
	
	/**
	 * Debug
	 * @param msg Message
	 * @return Success code
	 */
	public static int d(String msg)
	{
		final int level = android.util.Log.DEBUG;
		String tag = "Bria";
		String text = msg != null ? msg : "null";
		text += Log.getCallerStackStr(0);
		return println(level, tag, text);
	}
	
	/**
	 * Debug
	 * @param tag Tag
	 * @param msg Message
	 * @return Success code
	 */
	public static int d(String tag, String msg)
	{
		final int level = android.util.Log.DEBUG;
		// A null tag is logged as "null" and an empty tag as "Bria".
		if (tag == null)
		{
			tag = "null";
		}
		else if (tag.length() == 0)
		{
			tag = "Bria";
		}
		String text = msg != null ? msg : "null";
		text += Log.getCallerStackStr(0);
		return println(level, tag, text);
	}
	
	/**
	 * Debug, one line per element
	 * @param tag Tag
	 * @param lines Messages
	 * @return Success code of the last line
	 */
	public static int d(String tag, String[] lines)
	{
		int result = 0;
		for (String line : lines)
		{
			result = d(tag, line);
		}
		return result;
	}

	/**
	 * Debug
	 * @param tag Tag
	 * @param msg Message
	 * @param ex Exception
	 * @return Success code
	 */
	public static int d(String tag, String msg, Throwable ex)
	{
		final int level = android.util.Log.DEBUG;
		if (tag == null)
		{
			tag = "null";
		}
		else if (tag.length() == 0)
		{
			tag = "Bria";
		}
		// A null message is logged as "null" and an empty one as "Exception", so the line is never
		// blank.
		if (msg == null)
		{
			msg = "null";
		}
		else if (msg.length() == 0)
		{
			msg = "Exception";
		}
		String text = msg + Log.getCallerStackStr(0);
		int ret = println(level, tag, text);
		// ex must not be null: the message has already been written when printStackTrace runs. The
		// trace goes to standard error, not to the log file.
		ex.printStackTrace();
		return ret;
	}

	public static synchronized boolean deleteFile()
	{
		// Make sure that the file is not in use
		boolean ok = true;
		// Both streams are closed first so none of the files is held open while it is deleted.
		closeFile();
		closeSimplifiedFile();

		// Remove existing files
		File file = Factories.getIOFactory().newFile(Log.getFilePath());
		// A missing main log file makes the result false; missing backup, system or simplified
		// files do not.
		if (file.isFile())
			ok &= file.delete();
		else
			ok&= false;
		
		File file0 = Factories.getIOFactory().newFile(Log.getFilePath() + ".01");
		if (file0.isFile() == true)
			ok &= file0.delete();
		

		File file1 = Factories.getIOFactory().newFile(Log.getSystemFilePath());
		if (file1.isFile() == true)
			ok &= file1.delete();
		
		File file2 = Factories.getIOFactory().newFile(Log.getSimplifiedFilePath());
		if (file2.isFile() == true)
			ok &= file2.delete();
		
		File file3 = Factories.getIOFactory().newFile(Log.getSimplifiedFilePath() + ".01");
		if (file3.isFile() == true)
			ok &= file3.delete();
		
		return ok;
	}

	/**
	 * Close all destinations
	 */
	public static synchronized void disable()
	{
		if (isDestination(LOG_DEST_FILE) == true)
			closeFile();
		if (isDestination(LOG_DEST_SIMPLIFIED_FILE) == true)
			closeSimplifiedFile();
	}

	private static boolean doLogRotation()
	{
		boolean renamedLog = true;
		boolean newLog = false;
		try
		{
			// rotation must start from a closed stream so the file can be renamed. closeFile nulls
			// fos and osw even when it fails, so the caller's following write fails, and the next
			// append reopens the file.
			if (closeFile() == false)
			{
				AndroidLog.e("Log", "Unable to close file");
			}
			else
			{
				// Rename log file
				IOFactory ioFactory = Factories.getIOFactory();
				File fLog = ioFactory.newFile(getFilePath());
				File f0Log = ioFactory.newFile(getBackupFilePath());
				// The current log becomes the single ".01" backup. Only one generation is kept.
				if (fLog.renameTo(f0Log) == false)
				{
					AndroidLog.e("Log", "Unable to rename file");
					renamedLog = false;
				}
				// Open new log
				fos = ioFactory.openOutputStream(Utils.getContext(), Log.getFileName(), getFileCreationMode());
				osw = new OutputStreamWriter(fos);
				newLog = renamedLog;
			}
		}
		catch (Exception e)
		{
			// Unable to logrotate
			AndroidLog.e("Log", "Unable to logrotate", e);
		}
		// True only when the rename succeeded and a new file was opened.
		return newLog;
	}
	
	private static boolean doSimplifiedLogRotation()
		{
			boolean renamedLog = true;
			boolean newLog = false;
			try
			{
				if (closeSimplifiedFile() == false)
				{
					AndroidLog.e("Log", "Unable to close file");
				}
				else
				{
					// Rename log file
					IOFactory ioFactory = Factories.getIOFactory();
					File fLog = ioFactory.newFile(getSimplifiedFilePath());
					File f0Log = ioFactory.newFile(getBackupSimplifiedFilePath());
					if (fLog.renameTo(f0Log) == false)
					{
						AndroidLog.e("Log", "Unable to rename file");
						renamedLog = false;
					}
					// Open new log
					fos_ = ioFactory.openOutputStream(Utils.getContext(), Log.getSimplifiedFileName(), getFileCreationMode());
					osw_ = new OutputStreamWriter(fos_);
					newLog = renamedLog;
				}
			}
			catch (Exception e)
			{
				// Unable to logrotate
				AndroidLog.e("Log", "Unable to logrotate", e);
			}
			return newLog;
		}
	
	/**
	 * Error
	 * @param msg Message
	 * @return Success code
	 */
	public static int e(String msg)
	{
		final int level = android.util.Log.ERROR;
		String tag = "Bria";
		String text = msg != null ? msg : "null";
		text += Log.getCallerStackStr(0);
		return println(level, tag, text);
	}
	
	/**
	 * Error
	 * @param ex Exception, logged with its stack trace
	 * @return Success code
	 */
	public static int e(Throwable ex)
	{
		final int level = android.util.Log.ERROR;
		String text = String.valueOf(ex) + Log.getCallerStackStr(0);
		int ret = println(level, "Bria", text);
		ex.printStackTrace();
		return ret;
	}

	/**
	 * Error that the application cannot recover from; logged, then thrown as RuntimeException.
	 * @param tag Tag
	 * @param msg Message
	 */
	public static void fatalError(String tag, String msg)
	{
		e(tag, msg);
		throw new RuntimeException(msg);
	}

	/**
	 * Error
	 * @param tag Tag
	 * @param msg Message
	 * @return Success code
	 */
	public static int e(String tag, String msg)
	{
		final int level = android.util.Log.ERROR;
		if (tag == null)
		{
			tag = "null";
		}
		else if (tag.length() == 0)
		{
			tag = "Bria";
		}
		String text = msg != null ? msg : "null";
		text += Log.getCallerStackStr(0);
		return println(level, tag, text);
	}
	
	/**
	 * Error
	 * @param tag Tag
	 * @param msg Message
	 * @param ex Exception
	 * @return Success code
	 */
	public static int e(String tag, String msg, Throwable ex)
	{
		final int level = android.util.Log.ERROR;
		if (tag == null)
		{
			tag = "null";
		}
		else if (tag.length() == 0)
		{
			tag = "Bria";
		}
		if (msg == null)
		{
			msg = "null";
		}
		else if (msg.length() == 0)
		{
			msg = "Exception";
		}
		String text = msg + Log.getCallerStackStr(0);
		int ret = println(level, tag, text);
		ex.printStackTrace();
		return ret;
	}
	
	public static void fail(String tag, String msg)
	{
		Log.e(tag, msg);
	}
	
	public static void fail(String tag, String msg, Throwable e)
	{
		Log.e(tag, msg, e);
	}
	
	/**
	 * Flush log file 
	 * @return False on failure
	 */
	public static synchronized boolean flushFile()
	{
		boolean ok = true;
		if (isDestination(LOG_DEST_FILE) == false)
		{
			return ok;
		}
		if (osw != null)
		{
			try
			{
				osw.flush();
			}
			catch (Exception e)
			{
				// Unable to flush
				AndroidLog.e("Log", "Unable to flush log file", e);
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Flush simplified log file 
	 * @return False on failure
	 */
	public static synchronized boolean flushSimplifiedFile()
	{
		boolean ok = true;
		if (isDestination(LOG_DEST_SIMPLIFIED_FILE) == false)
		{
			return ok;
		}
		if (osw_ != null)
		{
			try
			{
				osw_.flush();
			}
			catch (Exception e)
			{
				// Unable to flush
				AndroidLog.e("Log", "Unable to flush simplified log file", e);
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Get backup log file name
	 * @return Backup log file name
	 */
	public static synchronized String getBackupFileName()
	{
		return Log.getFileName() + ".01";
	}
	
	/**
	 * Get backup log file path
	 * @return Backup log file path
	 */
	public static synchronized String getBackupFilePath()
	{
		return Log.getFilePath() + ".01";
	}
	
	public static synchronized String getBackupSimplifiedFilePath()
	{
		return Log.getSimplifiedFilePath() + ".01";
	}
	
	private static String getCallerStackStr(int skipFrames)
	{
		String callerStr;
		if (optAutoTrace == true)
		{
			// Index 4 is the first frame below the public level method: the stack capture frames
			// come first, then this method, then d/e/i/v/w. skipFrames counts any extra wrapper
			// frames between that method and the real caller; every call shown passes 0.
			int caller = 4 + skipFrames;
			String callerFullClass = "Unknown";
			String callerMethod = "?()";
			int callerLine = -1;
			StackTraceElement[] st = Thread.currentThread().getStackTrace(); 
			if (st.length > caller)
			{
				callerFullClass = st[caller].getClassName();
				callerMethod = st[caller].getMethodName();
				callerLine = st[caller].getLineNumber();
				StringBuilder stringBuilder = new StringBuilder(80);
				stringBuilder.append('\t').append('[');
				if (callerFullClass.startsWith("com.lanvino."))
				{
					int startIndex = "com.lanvino.".length();
					stringBuilder.append(callerFullClass.substring(startIndex));
				}
				else
				{
					stringBuilder.append(callerFullClass);
				}
				stringBuilder.append('.').append(callerMethod);
				// A line of -1 means the frame has no line number, so the ":line" part is left
				// out.
				if (callerLine != -1)
				{
					stringBuilder.append(':').append(callerLine);
				}
				stringBuilder.append(']');
				callerStr = stringBuilder.toString();
			}
			else
			{
				callerStr = "\t[Unknown]";
			}
		}
		else
		{
			callerStr = "";
		}
		return callerStr;
	}
	
	/**
	 * Get log file directory
	 * @return Log file directory
	 */
	public static synchronized String getDirectory()
	{
		if (logDirectory == null)
		{
			logDirectory = Utils.getFilesDirectory();
		}
		return logDirectory;
	}
	
	/**
	 * Get recommended file creation mode
	 * @return Creation mode
	 */
	private static int getFileCreationMode()
	{
		// Append mode, so reopening after a close or restart continues the existing file instead
		// of truncating it.
		return Context.MODE_APPEND;
	}
	
	/**
	 * Get list of log file names
	 * @return List of Names
	 */
	public static synchronized List<String> getFileList()
	{
		List<String> fileList = new ArrayList<String>(5);
		File file = Factories.getIOFactory().newFile(Log.getFilePath());
		if (file.isFile() == true)
		{
			fileList.add(Log.getFileName());
		}
		File file0 = Factories.getIOFactory().newFile(Log.getBackupFilePath());
		if (file0.isFile() == true)
		{
			fileList.add(Log.getBackupFileName());
		}
		// The system log is checked with DefaultIOFactory and a plain directory path, matching how
		// saveSystemLog writes it with java.io.File. Simplified log files are not listed.
		File file1 = new DefaultIOFactory().newFile(Log.getSystemFilePath());
		if (file1.isFile() == true)
		{
			fileList.add(Log.getSystemFileName());
		}
		return fileList;
	}
	
	/**
	 * Get log file name
	 * @return Log file name
	 */
	public static synchronized String getFileName()
	{
		if (logFileName == null)
		{
			logFileName = "Bria.log";
		}
		return logFileName;
	}
	
	/**
	 * Get log file path
	 * @return Log file path
	 */ 
	public static synchronized String getFilePath()
	{
		// In Good Dynamics builds the bare file name is passed to the IO factory; otherwise it is
		// joined to the files directory.
		return Utils.isGoodDynamicsBuild() == true ? getFileName() : getDirectory() + File.separatorChar + getFileName();
	}
	
	/**
	 * Get simplified log file path
	 * @return Simplified log file path
	 */
	public static synchronized String getSimplifiedFilePath()
	{
		return Utils.isGoodDynamicsBuild() == true ? getSimplifiedFileName() : getDirectory() + File.separatorChar + getSimplifiedFileName();
	}
	
	/**
	 * Get simplified log file name
	 * @return Simplified log file name
	 */
	public static synchronized String getSimplifiedFileName()
	{
		if (logSimplifiedFileName == null)
		{
			logSimplifiedFileName = "BriaSimplified.log";
		}
		return logSimplifiedFileName;
	}
	
	/**
	 * Get system log file name
	 * @return Log file name
	 */
	public static synchronized String getSystemFileName()
	{
		if (logSystemFileName == null)
		{
			logSystemFileName = "System.log";
		}
		return logSystemFileName;
	}
	
	/**
	 * Get system log file path
	 * @return System log file path
	 */
	public static synchronized String getSystemFilePath()
	{
		// Always a plain directory path, even in Good Dynamics builds, because logcat writes this
		// file directly.
		return getDirectory() + File.separatorChar + getSystemFileName();
	}
	
	public static synchronized String getSystemLogAsString(int lines)
	{
		String data;
		// Returns an empty string when the dump fails, rather than an old file.
		if (saveSystemLog(lines) == true)
		{
			String path = getSystemFilePath();
			data = Utils.loadTextFile(path);
		}
		else
		{
			data = "";
		}
		return data;
	}
	
	/**
	 * Information
	 * @param msg Message
	 * @return Success code
	 */
	public static int i(String msg)
	{
		final int level = android.util.Log.INFO;
		String tag = "Bria";
		String text = msg != null ? msg : "null";
		text += Log.getCallerStackStr(0);
		return println(level, tag, text);
	}

	/**
	 * Information
	 * @param tag Tag
	 * @param msg Message
	 * @return Success code
	 */
	public static int i(String tag, String msg)
	{
		final int level = android.util.Log.INFO;
		if (tag == null)
		{
			tag = "null";
		}
		else if (tag.length() == 0)
		{
			tag = "Bria";
		}
		String text = msg != null ? msg : "null";
		text += Log.getCallerStackStr(0);
		return println(level, tag, text);
	}
	
	/**
	 * Information
	 * @param tag Tag
	 * @param msg Message
	 * @param ex Exception
	 * @return Success code
	 */
	public static int i(String tag, String msg, Throwable ex)
	{
		final int level = android.util.Log.INFO;
		if (tag == null)
		{
			tag = "null";
		}
		else if (tag.length() == 0)
		{
			tag = "Bria";
		}
		if (msg == null)
		{
			msg = "null";
		}
		else if (msg.length() == 0)
		{
			msg = "Exception";
		}
		String text = msg + Log.getCallerStackStr(0);
		int ret = println(level, tag, text);
		ex.printStackTrace();
		return ret;
	}
	
	/**
	 * Check if destination is set
	 * @param destination Destination mask
	 * @return True if set
	 */
	public static synchronized boolean isDestination(int destination)
	{
		return (optDestination & destination) != 0;
	}
	
	public static void logNative(int level,String msg)
	{
		int logLevel = android.util.Log.VERBOSE;
		// Native levels 4 to 0 map to Debug, Info, Warn, Error, Error. Any other value stays
		// Verbose.
		switch (level)
		{
			case 4: logLevel = android.util.Log.DEBUG;
				break;
			case 3: logLevel = android.util.Log.INFO;
				break;
			case 2: logLevel = android.util.Log.WARN;
				break;
			case 1:
			case 0: logLevel = android.util.Log.ERROR;
				break;
		}
		String text = msg != null ? msg : "null";
		println(logLevel, "BriaStack", text);
		
		// Native lines also go to the simplified file, but only when that destination is set and
		// the filter accepts the text. println never writes the simplified file itself.
		if(isDestination(LOG_DEST_SIMPLIFIED_FILE) && SimplifiedLogFilter.filterPasses(text))
		{
			printlnSimplified(logLevel, "Log", text);
		}
	}
	
	public static synchronized int println(int priority, String tag, String msg)
	{
		int success = 0;
		boolean ok = false;
		
		if (AndroidLog.isLoggingEnabled() == true)
		{
			// A tag of exactly "-" is logged with an empty tag.
			if (tag.length() != 0 && tag.equals("-") == true)
			{
				tag = "";
			}
			if (isDestination(LOG_DEST_ANDROID) == true)
			{
				AndroidLog.println(priority, tag, msg, null);
			}
			// Before Utils is initialized the line reaches Logcat only, and the return value is 0
			// even though Logcat got it.
			if (Utils.isInitialized() == true)
			{
				ok = true;
				// Any destination other than Logcat
				if (isDestination(~LOG_DEST_ANDROID) == true)
				{
					StringBuilder stringBuilder = new StringBuilder();
					switch (priority)
					{
						case android.util.Log.VERBOSE:
							stringBuilder.append("Verbose");
							break;
						case android.util.Log.INFO:
							stringBuilder.append("Info");
							break;
						case android.util.Log.WARN:
							stringBuilder.append("Warn");
							break;
						case android.util.Log.ERROR:
							stringBuilder.append("Error");
							break;
						case android.util.Log.DEBUG:
							stringBuilder.append("Debug");
							break;
						case android.util.Log.ASSERT:
							stringBuilder.append("Assert");
							break;
					}
					stringBuilder.append('\t').append(Thread.currentThread().getName()).append('\t').append(tag).append('\t').append(msg);
					int lineLength = stringBuilder.length();
					if (isDestination(LOG_DEST_FILE) == true)
					{
						// Determine if we should write the header and a blank line before the main statement
						boolean linesAbove = false;
						boolean linesBelow = false;
						if (optAutoDivider == true)
						{
							double now = Utils.getTimer();
							// lastLogTime of 0.0 means nothing has been written to the main file
							// in this process. The first line gets a blank line and a header
							// block; after a gap of more than 300 seconds only a blank line is
							// added.
							if (lastLogTime == 0.0)
							{
								linesAbove = true;
								linesBelow = true;
							}
							else if (now - lastLogTime > 300.0) // More than five minutes
							{
								linesBelow = true;
							}
							// Updated on every file line, so the 300-second gap is measured from
							// the previous line, not from the last header.
							lastLogTime = now;
						}
						
						// Build the full log statement
						StringBuilder buffer = new StringBuilder(lineLength + 26);
						buffer.append(Utils.getTimestamp());
						buffer.append('\t');
						buffer.append(stringBuilder);

						if (linesAbove == true)
						{
							if (linesBelow == true)
							{
								ok &= appendLineToFile("");
							}
							
							// Written only for the first line of the process, framed by two lines
							// of 132 '#' characters.
							String header = String.format("%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
									Utils.getProjectName(), Utils.getFullVersion(),
									Utils.isDebug() == true ? "debug" : "release", Utils.getBuildDate(),
									Utils.getBuildJobName(), Utils.getBuildPlatform(), Utils.getDeviceModel(),
									Utils.getDevice().getFirmwareVersion(),
									Utils.getDevice().getScreen().getScreenWidthInPixels(),
									Utils.getDevice().getScreen().getScreenHeightInPixels(),
									Utils.getDevice().getScreen().getScreenDensityDpi(),
									Utils.isDisplayResolutionSupported());
							
							ok &= appendLineToFile(optHeaderLine);
							ok &= appendLineToFile("# " + header);
							ok &= appendLineToFile(optHeaderLine);
						}

						if (linesBelow == true)
						{
							ok &= appendLineToFile("");
						}
						ok &= appendLineToFile(buffer.toString());
					}
					if (isDestination(LOG_DEST_CONSOLE) == true)
					{
						System.out.println(stringBuilder);
					}
					if (isDestination(LOG_DEST_STDERR) == true)
					{
						System.err.println(stringBuilder);
					}
				}
			}
			// 1 only when logging is enabled, Utils is initialized and every file append in this
			// call succeeded.
			success = ok ? 1 : 0;
		}
		return success;
	}

	public static synchronized int printlnSimplified(int priority, String tag, String msg)
	{
		int success = 0;
		boolean ok = false;
		
		if (AndroidLog.isLoggingEnabled() && isDestination(LOG_DEST_SIMPLIFIED_FILE))
		{			
			if (tag.length() != 0 && tag.equals("-") == true)
			{
				tag = "";
			}

			StringBuilder builder = new StringBuilder();
			switch (priority)
			{
				case android.util.Log.VERBOSE:
					builder.append("[V]");
					break;
				case android.util.Log.INFO:
					builder.append("[I]");
					break;
				case android.util.Log.WARN:
					builder.append("[W]");
					break;
				case android.util.Log.ERROR:
					builder.append("[E]");
					break;
				case android.util.Log.DEBUG:
					builder.append("[D]");
					break;
				case android.util.Log.ASSERT:
					builder.append("[A]");
					break;
			}
			builder.append('\t').append("[" + tag + "]").append('\t').append(msg);		
			ok = true;

			boolean linesAbove = false;
			boolean linesBelow = false;
			double now = 0;
			if (optAutoDivider == true)
			{
				now = Utils.getTimer();
				// The simplified file keeps its own timer, lastLogTime_, so its header and
				// dividers do not depend on the main file.
				if (lastLogTime_ == 0.0)
				{
					linesAbove = true;
					linesBelow = true;
				}
				else if (now - lastLogTime_ > 300.0) // More than five minutes
				{
					linesBelow = true;
				}
			}
			
			// Build the full log statement
			StringBuilder buffer = new StringBuilder(builder.length() + 26);
			buffer.append(Utils.getTimestamp());
			buffer.append('\t');
			buffer.append(builder);

			if (linesAbove == true)
			{
				if (linesBelow == true)
				{
					ok &= appendLineToSimplifiedFile("");
				}
				
				String header = String.format("%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
						Utils.getProjectName(), Utils.getFullVersion(),
						Utils.isDebug() == true ? "debug" : "release", Utils.getBuildDate(),
						Utils.getBuildJobName(), Utils.getBuildPlatform(), Utils.getDeviceModel(),
						Utils.getDevice().getFirmwareVersion(),
						Utils.getDevice().getScreen().getScreenWidthInPixels(),
						Utils.getDevice().getScreen().getScreenHeightInPixels(),
						Utils.getDevice().getScreen().getScreenDensityDpi(),
						Utils.isDisplayResolutionSupported());
				
				ok &= appendLineToSimplifiedFile(optHeaderLine);
				ok &= appendLineToSimplifiedFile("# " + header);
				ok &= appendLineToSimplifiedFile(optHeaderLine);
			}

			if (linesBelow == true)
			{
				ok &= appendLineToSimplifiedFile("");
			}
			
			ok &= appendLineToSimplifiedFile(buffer.toString());
			
			// Unlike println, the timer is stored only after the lines are written, and only when
			// dividers are on; otherwise now stays 0.
			if (optAutoDivider == true)
			{
				lastLogTime_ = now;
			}
			
			success = ok ? 1 : 0;
		}
		return success;
	}

	
	/**
	 * Remove destination
	 * @param destination Destination mask
	 */
	public static synchronized void removeDestination(int destination)
	{
		// Clearing a file bit also closes that file's stream, so it is released at once rather
		// than on the next write.
		optDestination &= (~destination);
		if (isDestination(LOG_DEST_FILE) == false)
		{
			closeFile();
		}

		if (isDestination(LOG_DEST_SIMPLIFIED_FILE) == false)	
		{
			closeSimplifiedFile();
		}
	}
	
	/**
	 * Save system log
	 * @return False on failure
	 */
	public static synchronized boolean saveSystemLog()
	{
		return saveSystemLog(0);
	}
	
	/**
	 * Save system log
	 * @param lines Number of lines or zero for everything
	 * @return False on failure
	 */
	public static synchronized boolean saveSystemLog(int lines)
	{
		AndroidLog.d("Log", "saveSystemLog() executing logcat");
		
		boolean ok = true;
		String path = getSystemFilePath();
		// Any earlier dump is removed before logcat runs. A failed delete is ignored.
		try // delete old file if exists
		{
			File file = new File(path);
			file.delete();
		}
		catch (Exception ex)
		{
			// Unable to delete log file from possible previous execution
		}

		// -d dumps the buffer and exits, so waitFor returns; -t keeps only the last N lines. Zero
		// lines means the whole buffer.
		String cmd = "logcat -d -v threadtime -f " + path;
		if (lines != 0)
		{
			cmd += " -t " + lines;
		}
		try
		{
			Process process = Runtime.getRuntime().exec(cmd); 
			if (process != null)
			{
				int exitValue = process.waitFor();
				// A nonzero exit code from logcat makes the result false.
				if (exitValue == 0)
				{
					long fileLength = 0L;
					try
					{
						File file = new File(path);
						fileLength = file.length();
					}
					catch (Exception ex)
					{
						// Ignore
					}
					AndroidLog.d("Log", "saveSystemLog() success, log size: " + fileLength);
				}
				else
				{
					ok = false;
					AndroidLog.d("Log", "saveSystemLog() failed");
				}
			}
			else
			{
				AndroidLog.e("Log", "Unable to get System log - exec failed");
				ok = false;
			}
		}
		catch (Exception e)
		{ 
			AndroidLog.e("Log", "Unable to get System log", e);
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Set log destination
	 * @param destination Destination mask
	 */
	public static synchronized void setDestination(int destination)
	{
		// Replaces the whole mask. Any file whose bit is not in the new mask is closed.
		optDestination = destination;
		if (isDestination(LOG_DEST_FILE) == false)
		{
			closeFile();
		}

		if (isDestination(LOG_DEST_SIMPLIFIED_FILE) == false)
		{
			closeSimplifiedFile();
		}
	}
	
	/**
	 * Set log file name
	 * @param name Log file name
	 */
	public static synchronized void setFileName(String name)
	{
		closeFile();
		logFileName = name;
		closeSimplifiedFile();
		// Both files are closed first so the next write reopens them under the new names.
		// "Debug.log" becomes "DebugSimplified.log" and "a.b.log" becomes "a.bSimplified.log"; a name
		// without ".log" just gets "Simplified" appended, e.g. "trace" becomes "traceSimplified".
		if ( name.endsWith(".log") )
		{
			logSimplifiedFileName = name.substring(0, name.length() - 4) + "Simplified.log";
		}
		else
		{
			logSimplifiedFileName = logFileName + "Simplified";
		}
	}
	
	/**
	 * Set whether verbose logging should be enabled
	 * @param verbose True if we want all logs to be documented
	 */
	public static synchronized void setVerbose(boolean verbose)
	{
		optVerbose = verbose;
		// The flag is always stored, but Logcat output is switched only after Utils is initialized
		// and only when logs may be disabled or it is a Good Dynamics build.
		if (Utils.isInitialized() == true)
		{
			if (Utils.canDisableLogs() == true || Utils.isGoodDynamicsBuild() == true)
			{
				AndroidLog.setEnabled(optVerbose);
			}
		}
	}
	
	/**
	 * Verbose
	 * @param tag Tag
	 * @param msg Message
	 * @return Success code
	 */
	public static int v(String tag, String msg)
	{
		final int level = android.util.Log.VERBOSE;
		if (tag == null)
		{
			tag = "null";
		}
		else if (tag.length() == 0)
		{
			tag = "Bria";
		}
		String text = msg != null ? msg : "null";
		text += Log.getCallerStackStr(0);
		return println(level, tag, text);
	}
	
	/**
	 * Warning
	 * @param msg Message
	 * @return Success code
	 */
	public static int w(String msg)
	{
		final int level = android.util.Log.WARN;
		String tag = "Bria";
		String text = msg != null ? msg : "null";
		text += Log.getCallerStackStr(0);
		return println(level, tag, text);
	}
	
	/**
	 * Warning
	 * @param tag Tag
	 * @param msg Message
	 * @return Success code
	 */
	public static int w(String tag, String msg)
	{
		final int level = android.util.Log.WARN;
		if (tag == null)
		{
			tag = "null";
		}
		else if (tag.length() == 0)
		{
			tag = "Bria";
		}
		String text = msg != null ? msg : "null";
		text += Log.getCallerStackStr(0);
		return println(level, tag, text);
	}
	
	/**
	 * Warning
	 * @param tag Tag
	 * @param msg Message
	 * @param ex Exception
	 * @return Success code
	 */
	public static int w(String tag, String msg, Throwable ex)
	{
		final int level = android.util.Log.WARN;
		if (tag == null)
		{
			tag = "null";
		}
		else if (tag.length() == 0)
		{
			tag = "Bria";
		}
		if (msg == null)
		{
			msg = "null";
		}
		else if (msg.length() == 0)
		{
			msg = "Exception";
		}
		String text = msg + Log.getCallerStackStr(0);
		int ret = println(level, tag, text);
		ex.printStackTrace();
		return ret;
	}
	
	public static int wtf(String tag, String msg)
	{
		return Log.e(tag, msg);
	}
	
	public static int wtf(String tag, String msg, Throwable e)
	{
		return Log.e(tag, msg, e);
	}

}
