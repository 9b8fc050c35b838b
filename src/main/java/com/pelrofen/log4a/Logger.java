/*
 * Gives a name to calls into Log4A: each method passes its level, this logger's name, the tag, the
 * message and the throwable to Log4A.log, which writes to logcat and to the shared file. The
 * overloads without a message pass null, which Log4A logs as an empty message followed by the
 * trace.
 */
package com.pelrofen.log4a;

import android.util.Log;

/**
 * A named logger from Log4A.getLogger: each call goes to logcat and to the log file.
 */
public class Logger {
	private final String mName;

	/**
	 * Package-private, so loggers come only from Log4A.getLogger, one per name.
	 */
	Logger(String name) {
		mName = name;
	}

	public void debug(String tag, String msg) {
		Log4A.log(Log.DEBUG, mName, tag, msg, null);
	}

	public void debug(String tag, Throwable tr) {
		Log4A.log(Log.DEBUG, mName, tag, null, tr);
	}

	public void debug(String tag, String msg, Throwable tr) {
		Log4A.log(Log.DEBUG, mName, tag, msg, tr);
	}

	public void info(String tag, String msg) {
		Log4A.log(Log.INFO, mName, tag, msg, null);
	}

	public void info(String tag, String msg, Throwable tr) {
		Log4A.log(Log.INFO, mName, tag, msg, tr);
	}

	public void warn(String tag, String msg) {
		Log4A.log(Log.WARN, mName, tag, msg, null);
	}

	public void warn(String tag, Throwable tr) {
		Log4A.log(Log.WARN, mName, tag, null, tr);
	}

	public void warn(String tag, String msg, Throwable tr) {
		Log4A.log(Log.WARN, mName, tag, msg, tr);
	}

	public void error(String tag, String msg) {
		Log4A.log(Log.ERROR, mName, tag, msg, null);
	}

	public void error(String tag, Throwable tr) {
		Log4A.log(Log.ERROR, mName, tag, null, tr);
	}

	public void error(String tag, String msg, Throwable tr) {
		Log4A.log(Log.ERROR, mName, tag, msg, tr);
	}
}
