/*
 * Sends tagged messages to Android logcat and appends them with a timestamp to a log file. Two tag
 * sets decide which messages reach logcat and which reach the file, and setEnabled turns every tag
 * on or off in both at once. File output also needs a path from setLogFile. verbose, debug and
 * error each log to logcat under the tag "CHAHOO <tag name>" and then call writeToFile, while v,
 * d, e and logException forward to them.
 */
package com.talvovia.icookie;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

/**
 * 调试日志工具
 */
public class CookieLogger {

	public enum LogTag {
		CS, S, U, TO, SEARCH, UPDATE, COOKIE_STATUS
	}

	/**
	 * Short names for the LogTag constants, used with e, v and d.
	 */
	public static final class Tag {
		public static final LogTag CS = LogTag.CS, S = LogTag.S, TO = LogTag.TO;
	}

	private static String logFilePath;
	private static SimpleDateFormat logDateFormat;

	/**
	 * Both sets start empty, so nothing is logged until setEnabled(true) is called.
	 */
	private static EnumSet<LogTag> logcatTags = EnumSet.noneOf(LogTag.class);
	private static EnumSet<LogTag> fileTags = EnumSet.noneOf(LogTag.class);

	public static void setEnabled(boolean enable) {
		if (enable) {
			logcatTags = EnumSet.allOf(LogTag.class);
			fileTags = EnumSet.allOf(LogTag.class);
		} else {
			logcatTags = EnumSet.noneOf(LogTag.class);
			fileTags = EnumSet.noneOf(LogTag.class);
		}
	}

	/**
	 * file is a directory, and the name is appended with a slash, so "/x" and "icookie.log" give
	 * "/x/icookie.log"; a null directory clears the path, which stops file output.
	 */
	public static void setLogFile(File file, String logFileName) {
		if (file == null) {
			logFilePath = null;
		} else {
			logFilePath = file.getAbsolutePath() + "/" + logFileName;
		}
	}

	public static void verbose(LogTag logTag, String message) {
		if (logcatTags.contains(logTag)) {
			Log.v("CHAHOO " + logTag.name(), message);
		}

		writeToFile(logTag, message);
	}

	public static void debug(LogTag logTag, String message) {
		if (logcatTags.contains(logTag)) {
			Log.d("CHAHOO " + logTag.name(), message);
		}

		writeToFile(logTag, message);
	}

	public static void error(LogTag logTag, String message) {
		if (logcatTags.contains(logTag)) {
			Log.e("CHAHOO " + logTag.name(), message);
		}

		writeToFile(logTag, message);
	}

	public static void v(LogTag logTag, String message) {
		verbose(logTag, message);
	}

	public static void d(LogTag logTag, String message) {
		debug(logTag, message);
	}

	public static void e(LogTag logTag, String message) {
		error(logTag, message);
	}

	/**
	 * The stack trace text follows errorMsg directly with no separator, and the whole text is
	 * logged at error level.
	 */
	public static void logException(LogTag logTag, String errorMsg, Exception e) {
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		e.printStackTrace(pWriter);

		error(logTag, errorMsg + sWriter.toString());
	}

	/**
	 * Writes only when the tag is enabled for file output and a path is set; an IOException is
	 * printed and never reaches the caller.
	 */
	private static void writeToFile(LogTag logTag, String message) {
		if (fileTags.contains(logTag) && logFilePath != null) {
			if (logDateFormat == null) {
				// Created on first use; each line reads "<time> - <message>" and ends with CR LF.
				logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
			}

			// Write log time vs. message to log file
			FileOutputStream file = null;
			try {
				Date curDate = new Date();
				String msgLine = String.format(Locale.US, "%s - %s\r\n", logDateFormat.format(curDate), message);
				// The file is opened in append mode and closed again for every message, so earlier
				// lines are kept and no stream stays open between calls.
				file = new FileOutputStream(logFilePath, true);
				file.write(msgLine.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
