/*
 * Gates Android logcat output behind one static numeric threshold: each public logging method
 * passes its level to isLoggable, fills in printf-style arguments, adds the caller's simple class,
 * method and line, and writes through android.util.Log. The threshold starts at no-logging and is
 * changed by setLevel, or by configure when a configured key is a prefix of this class's own name.
 * configure also stores every class-to-level pair in a shared map that findLevelConfig searches,
 * but the logging methods read only the threshold.
 */
package cn.alletia.nga.shell.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal logger with a global log level and a per-class level configuration.
 */
public final class ShellLogger {

	/**
	 * Levels rise with severity, and a call logs when its level is at least currentLevel; with
	 * currentLevel at INFO (4), warn (8) logs and debug (2) is skipped.
	 */
	private static final int LEVEL_ALL   = 0;
	private static final int LEVEL_TRACE = 1;
	private static final int LEVEL_DEBUG = 2;
	private static final int LEVEL_INFO  = 4;
	private static final int LEVEL_WARN  = 8;
	private static final int LEVEL_ERROR = 16;
	private static final int LEVEL_FATAL = 32;
	private static final int LEVEL_NONE  = 255;

	private static final String LABEL_TRACE = "TRACE";
	private static final String LABEL_DEBUG = "DEBUG";
	private static final String LABEL_INFO  = "INFO";
	private static final String LABEL_WARN  = "WARN";
	private static final String LABEL_ERROR = "ERROR";
	private static final String LABEL_FATAL = "FATAL";
	private static final String LABEL_NO_LOG = "NO_LOG";

	/**
	 * Starts at LEVEL_NONE (255), above fatal's 32, so nothing is logged until a level is set.
	 */
	private static int currentLevel = LEVEL_NONE;
	private static String tag = "ShellLogger";
	/**
	 * Maps a trimmed class or package name to a level label; each access locks the map itself, so
	 * writes in configure and reads in findLevelConfig do not overlap.
	 */
	private static final Map<String, String> levelConfigs = new HashMap<String, String>();

	public static String currentLevelName() {
		return levelName(currentLevel);
	}

	/**
	 * Matching is exact and case-sensitive; any other string, null included, gives -1, which is
	 * below every level, so setLevel with it lets every call log.
	 */
	private static int parseLevel(String logLevelTag) {
		if (LABEL_TRACE.equals(logLevelTag)) {
			return LEVEL_TRACE;
		}
		if (LABEL_DEBUG.equals(logLevelTag)) {
			return LEVEL_DEBUG;
		}
		if (LABEL_INFO.equals(logLevelTag)) {
			return LEVEL_INFO;
		}
		if (LABEL_WARN.equals(logLevelTag)) {
			return LEVEL_WARN;
		}
		if (LABEL_ERROR.equals(logLevelTag)) {
			return LEVEL_ERROR;
		}
		if (LABEL_FATAL.equals(logLevelTag)) {
			return LEVEL_FATAL;
		}
		if (LABEL_NO_LOG.equals(logLevelTag)) {
			return LEVEL_NONE;
		}
		return -1;
	}

	public static boolean isDebugEnabled() {
		// Agrees with isLoggable(LEVEL_DEBUG): true for the ALL, TRACE and DEBUG thresholds and
		// for -1.
		return currentLevel <= LEVEL_DEBUG;
	}

	public static void setTag(String tag) {
		ShellLogger.tag = tag;
	}

	public static void info(String message, Object... args) {
		if (isLoggable(LEVEL_INFO)) {
			message = format(message, args);
			Log.i(tag, String.format("%s %s", callerInfo(), message));
		}
	}

	public static void verbose(String message, Object... args) {
		if (isLoggable(LEVEL_TRACE)) {
			message = format(message, args);
			// Unlike info, verbose, trace and fatal use the caller string as the Log tag rather
			// than the configured tag.
			Log.v(callerInfo(), message);
		}
	}

	public static void trace(String message, Object... args) {
		if (isLoggable(LEVEL_TRACE)) {
			message = format(message, args);
			Log.v(callerInfo(), message);
		}
	}

	public static void warn(String message, Object... args) {
		if (isLoggable(LEVEL_WARN)) {
			message = format(message, args);
			Log.w(tag, String.format("%s %s", callerInfo(), message));
		}
	}

	/**
	 * Returns the configured level for the given class name, falling back to the
	 * first configured key that it starts with, such as its package.
	 */
	public static String findLevelConfig(String clazz) {
		synchronized (levelConfigs) {
			String level = levelConfigs.get(clazz);
			// An exact-name hit wins; only a missing entry falls through to the prefix search, and
			// null comes back when no key is a prefix.
			if (TextUtils.isEmpty(level)) {
				for (Map.Entry<String, String> entry : levelConfigs.entrySet()) {
					// HashMap iteration order is unspecified, so when clazz starts with several
					// keys, which one wins is not fixed.
					if (clazz.startsWith(entry.getKey())) {
						level = entry.getValue();
						break;
					}
				}
			}
			return level;
		}
	}

	public static void setLevel(String levelTag) {
		currentLevel = parseLevel(levelTag);
		// Written at debug priority straight through Log, so the notice appears even when the new
		// threshold filters debug.
		Log.d(tag, "new log level = " + levelTag);
	}

	private static String format(String message, Object... args) {
		if (message == null) {
			return "";
		}
		// With no arguments the message is returned as is, so a literal percent sign needs no
		// escaping; only with arguments is it used as a format template.
		if (args == null || args.length <= 0) {
			return message;
		}
		try {
			return String.format(message, args);
		} catch (Exception e) {
			Log.w(tag, e);
			return message;
		}
	}

	public static void setLevel(int logLevel) {
		currentLevel = logLevel;
		Log.d(tag, "new log level = " + levelName(logLevel));
	}

	public static void fatal(String message, Object... args) {
		if (isLoggable(LEVEL_FATAL)) {
			message = format(message, args);
			Log.e(callerInfo(), message);
		}
	}

	public static boolean configure(Map<String, String> config) {
		final String loggerClassName = ShellLogger.class.getName();
		// False only for a null or empty map; a non-empty map returns true even if every entry is
		// skipped.
		if (config == null || config.isEmpty()) {
			return false;
		}
		for (Map.Entry<String, String> entry : config.entrySet()) {
			final String clazz = entry.getKey().trim();
			final String level = entry.getValue().trim();
			if (!TextUtils.isEmpty(clazz) && !TextUtils.isEmpty(level)) {
				// A key such as "cn.alletia" or the full class name is a prefix of this class's
				// name and so also sets the global threshold; with several such keys the last one
				// iterated wins.
				if (loggerClassName.startsWith(clazz)) {
					ShellLogger.setLevel(level);
				}
				synchronized (levelConfigs) {
					levelConfigs.put(clazz, level);
				}
			}
		}
		return true;
	}

	public static void warn(Throwable throwable) {
		if (isLoggable(LEVEL_WARN)) {
			Log.w(tag, String.format("%s Throwable:\n%s", callerInfo(), Log.getStackTraceString(throwable)));
		}
	}

	public static void warn(Throwable throwable, String message, Object... args) {
		if (isLoggable(LEVEL_WARN)) {
			message = format(message, args);
			Log.w(tag, String.format("%s %s\nThrowable:\n%s", callerInfo(), message, Log.getStackTraceString(throwable)));
		}
	}

	public static void error(String message, Object... args) {
		if (isLoggable(LEVEL_ERROR)) {
			message = format(message, args);
			Log.e(tag, String.format("%s %s", callerInfo(), message));
		}
	}

	/**
	 * Frame 4 is the original caller: 0 is VMStack.getThreadStackTrace, 1 is Thread.getStackTrace,
	 * 2 is callerInfo, 3 is the public logging method.
	 */
	private static String callerInfo() {
		StackTraceElement element = Thread.currentThread().getStackTrace()[4];
		final String className = element.getClassName();
		return className.substring(className.lastIndexOf('.') + 1)
				+ "." + element.getMethodName()
				+ "#" + element.getLineNumber();
	}

	private static boolean isLoggable(int level) {
		return level >= currentLevel;
	}

	public static void debug(String message, Object... args) {
		if (isLoggable(LEVEL_DEBUG)) {
			message = format(message, args);
			Log.d(tag, String.format("%s %s", callerInfo(), message));
		}
	}

	public static void error(Throwable throwable) {
		if (isLoggable(LEVEL_ERROR)) {
			Log.e(tag, String.format("%s Throwable:\n%s", callerInfo(), Log.getStackTraceString(throwable)));
		}
	}

	public static void error(Throwable throwable, String message, Object... args) {
		if (isLoggable(LEVEL_ERROR)) {
			message = format(message, args);
			Log.e(tag, String.format("%s %s\nThrowable:\n%s", callerInfo(), message, Log.getStackTraceString(throwable)));
		}
	}

	private static String levelName(int level) {
		// LEVEL_ALL (0) has no label of its own and reports as TRACE; an unlisted value such as
		// the -1 from an unknown label gives an empty string.
		if (level == LEVEL_ALL || level == LEVEL_TRACE) {
			return LABEL_TRACE;
		}
		if (level == LEVEL_DEBUG) {
			return LABEL_DEBUG;
		}
		if (level == LEVEL_INFO) {
			return LABEL_INFO;
		}
		if (level == LEVEL_WARN) {
			return LABEL_WARN;
		}
		if (level == LEVEL_ERROR) {
			return LABEL_ERROR;
		}
		if (level == LEVEL_FATAL) {
			return LABEL_FATAL;
		}
		if (level == LEVEL_NONE) {
			return LABEL_NO_LOG;
		}
		return "";
	}
}
