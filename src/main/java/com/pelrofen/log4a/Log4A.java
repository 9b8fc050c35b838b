/*
 * Sends every logged line to logcat and, unless the file side is off, appends it to one shared
 * file. Logger methods call log, which prints to logcat without a lock, and then write, which
 * works under the class lock: it opens the file on demand, formats the line with the shared date
 * format and flushes it. close and reopen turn the file side off and on through mClosed, and a
 * failed open turns it off as well.
 */
package com.pelrofen.log4a;

import android.util.Log;

import com.pelrofen.util.AppUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Text log of the program. Every named logger writes to logcat and appends the same lines to one
 * file under AppUtil.LOG_PATH, the file that the feedback dialog zips. The file is opened on the
 * first line written; between close() and reopen() lines go to logcat only, so the file can be
 * copied while nothing writes to it.
 */
public class Log4A {
	private static final String TAG = "Log4A";
	private static final String LOG_FILE_NAME = "camdict.log";

	/**
	 * Filled only by getLogger, under the class lock.
	 */
	private static final HashMap<String, Logger> mLoggers = new HashMap<String, Logger>();
	/**
	 * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized write.
	 */
	private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static BufferedWriter mWriter = null;
	private static boolean mClosed = false;

	/**
	 * One logger per name; asking twice for a name gives the same logger.
	 */
	public static synchronized Logger getLogger(String name) {
		Logger logger = mLoggers.get(name);
		if (logger == null) {
			logger = new Logger(name);
			mLoggers.put(name, logger);
		}
		return logger;
	}

	public static String getLogFile() {
		return AppUtil.LOG_PATH + LOG_FILE_NAME;
	}

	/**
	 * Flushes and closes the file. Lines logged until reopen() are not written to it.
	 */
	public static synchronized void close() {
		// Set first so that write, which takes the same lock, skips the file until reopen()
		// instead of opening it again because mWriter is null.
		mClosed = true;
		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (IOException e) {
				Log.e(TAG, "close log file", e);
			}
			mWriter = null;
		}
	}

	/**
	 * Lets the file be written again; it is opened, for appending, by the next line logged.
	 */
	public static synchronized void reopen() {
		mClosed = false;
	}

	static void log(int priority, String name, String tag, String msg, Throwable tr) {
		if (msg == null) {
			msg = "";
		}
		if (tr != null) {
			String trace = Log.getStackTraceString(tr);
			// With no message the trace alone goes to logcat, so no empty first line comes before
			// it.
			Log.println(priority, tag, msg.length() == 0 ? trace : msg + '\n' + trace);
		} else {
			Log.println(priority, tag, msg);
		}
		write(priority, name, tag, msg, tr);
	}

	private static synchronized void write(int priority, String name, String tag, String msg, Throwable tr) {
		if (mClosed) {
			return;
		}
		if (mWriter == null && !open()) {
			return;
		}
		try {
			// Each line is the date and time to milliseconds, the level letter, the logger name,
			// the tag and the message, as in "… D/net/Http: sent".
			mWriter.write(mDateFormat.format(new Date()) + " " + levelChar(priority) + "/" + name + "/" + tag + ": " + msg);
			mWriter.newLine();
			if (tr != null) {
				StringWriter sw = new StringWriter();
				tr.printStackTrace(new PrintWriter(sw));
				mWriter.write(sw.toString());
			}
			// Flushed after every line, so the file is complete for copying even if the process
			// ends without close().
			mWriter.flush();
		} catch (IOException e) {
			Log.e(TAG, "write log file", e);
		}
	}

	/**
	 * A file that cannot be opened is given up until the next reopen(), so each line does not try
	 * again.
	 */
	private static boolean open() {
		File dir = new File(AppUtil.LOG_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(getLogFile());
		try {
			mWriter = new BufferedWriter(new FileWriter(file, true));
			return true;
		} catch (IOException e) {
			Log.e(TAG, "open log file " + file.getAbsolutePath(), e);
			mClosed = true;
			return false;
		}
	}

	/**
	 * Any priority other than debug, info and warn, such as verbose, is marked E.
	 */
	private static char levelChar(int priority) {
		switch (priority) {
		case Log.DEBUG:
			return 'D';
		case Log.INFO:
			return 'I';
		case Log.WARN:
			return 'W';
		default:
			return 'E';
		}
	}
}
