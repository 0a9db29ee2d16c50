/*
 * Checks ShellLogger's output through Robolectric's ShadowLog, which records each Log call as a
 * LogItem with a type, tag and message. ShellLogger's level and tag are static, so setUp resets
 * them to level 0 and tag T, and clears the recorded items, before each test. Most checks read
 * only the newest item, so each assertion follows right after the call it verifies. Tests that
 * count items clear the log after changing the level.
 */
package cn.alletia.nga.shell.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShellLoggerTest {

	/**
	 * Caller prefix: word characters or $, a dot, a method name that may contain angle brackets,
	 * then # and an optionally negative integer.
	 */
	private static final String CALLER = "[\\w$]+\\.[\\w$<>]+#-?\\d+";

	@Before
	public void setUp() {
		// Level 0 reads back as TRACE, so every call is recorded unless a test raises the level.
		ShellLogger.setLevel(0);
		ShellLogger.setTag("T");
		ShadowLog.clear();
	}

	private static List<LogItem> logs() {
		return ShadowLog.getLogs();
	}

	/**
	 * Fails with an IndexOutOfBoundsException when nothing was logged, so a dropped message still
	 * fails the test.
	 */
	private static LogItem last() {
		final List<LogItem> logs = logs();
		return logs.get(logs.size() - 1);
	}

	private static void assertItem(int type, String message, LogItem item) {
		assertEquals(type, item.type);
		assertEquals("T", item.tag);
		// (?s) lets the match span the newlines of stack traces, and Pattern.quote keeps % and
		// other regex characters in the expected text literal.
		assertTrue(item.msg, item.msg.matches("(?s)" + CALLER + " " + java.util.regex.Pattern.quote(message)));
	}

	@Test
	public void messagesGoUnderTheTagAfterTheCallerPrefix() {
		ShellLogger.debug("d %d", 1);
		assertItem(Log.DEBUG, "d 1", last());
		ShellLogger.info("i %s", "x");
		assertItem(Log.INFO, "i x", last());
		ShellLogger.warn("w");
		assertItem(Log.WARN, "w", last());
		ShellLogger.error("e");
		assertItem(Log.ERROR, "e", last());
	}

	@Test
	public void traceAndFatalTakeTheCallerAsTag() {
		ShellLogger.trace("t %s", "1");
		assertEquals(Log.VERBOSE, last().type);
		// Unlike the other methods, trace and fatal put the caller in the tag and leave the
		// message without a prefix.
		assertTrue(last().tag, last().tag.matches(CALLER));
		assertEquals("t 1", last().msg);
		ShellLogger.fatal("f");
		assertEquals(Log.ERROR, last().type);
		assertTrue(last().tag, last().tag.matches(CALLER));
		assertEquals("f", last().msg);
	}

	private static void traceAndVerbose() {
		// Both calls share one method and one source line, so every part of the caller tag should
		// come out the same.
		ShellLogger.trace("t"); ShellLogger.verbose("v");
	}

	@Test
	public void verboseTakesTheSameCallerTagAsTrace() {
		traceAndVerbose();
		assertEquals(2, logs().size());
		assertEquals(logs().get(0).tag, logs().get(1).tag);
		assertEquals("v", last().msg);
	}

	@Test
	public void formatKeepsPercentWithoutArgsRawOnFailureAndEmptyForNull() {
		// With no args, a lone % passes through. A %d given a String cannot be formatted, so the
		// raw pattern is logged. A null message becomes empty.
		ShellLogger.info("100%");
		assertItem(Log.INFO, "100%", last());
		ShellLogger.info("%d items", "many");
		assertItem(Log.INFO, "%d items", last());
		ShellLogger.info(null);
		assertItem(Log.INFO, "", last());
	}

	@Test
	public void throwablesCarryMessageAndStackTrace() {
		final Throwable t = new IllegalStateException("boom");
		final String trace = Log.getStackTraceString(t);
		ShellLogger.warn(t);
		assertItem(Log.WARN, "Throwable:\n" + trace, last());
		ShellLogger.error(t);
		assertItem(Log.ERROR, "Throwable:\n" + trace, last());
		ShellLogger.error(t, "at %s", "x");
		// A formatted message comes first on its own line, then "Throwable:" and the stack trace.
		assertItem(Log.ERROR, "at x\nThrowable:\n" + trace, last());
		ShellLogger.setLevel("ERROR");
		// Cleared after the level change so that isEmpty sees only the warn call below it.
		ShadowLog.clear();
		ShellLogger.warn(t, "at %s", "y");
		assertTrue(logs().isEmpty());
		ShellLogger.setLevel("WARN");
		ShellLogger.warn(t, "at %s", "y");
		assertItem(Log.WARN, "at y\nThrowable:\n" + trace, last());
	}

	@Test
	public void levelDropsWhatIsBelowIt() {
		ShellLogger.setLevel("WARN");
		ShadowLog.clear();
		ShellLogger.info("dropped");
		assertTrue(logs().isEmpty());
		ShellLogger.warn("w");
		ShellLogger.error("e");
		assertEquals(2, logs().size());
		// NO_LOG is above ERROR, so even fatal, which logs at Log.ERROR, is dropped.
		ShellLogger.setLevel("NO_LOG");
		ShadowLog.clear();
		ShellLogger.fatal("dropped");
		assertTrue(logs().isEmpty());
	}

	@Test
	public void levelNameAndDebugFollowNameAndNumber() {
		ShellLogger.setLevel("WARN");
		assertEquals("WARN", ShellLogger.currentLevelName());
		assertFalse(ShellLogger.isDebugEnabled());
		// Numeric level 2 reads back as DEBUG, which enables debug, while WARN does not.
		ShellLogger.setLevel(2);
		assertEquals("DEBUG", ShellLogger.currentLevelName());
		assertTrue(ShellLogger.isDebugEnabled());
		ShellLogger.setLevel(0);
		assertEquals("TRACE", ShellLogger.currentLevelName());
	}

	@Test
	public void unknownLevelNameIsEmptyAndLetsEverythingThrough() {
		// An unrecognised name gives an empty level name and filters nothing, so even trace gets
		// through.
		ShellLogger.setLevel("LOUD");
		assertEquals("", ShellLogger.currentLevelName());
		ShadowLog.clear();
		ShellLogger.trace("t");
		assertEquals(1, logs().size());
	}

	@Test
	public void configureTrimsSkipsEmptyAndSetsGlobalLevelForOwnPrefix() {
		final Map<String, String> config = new HashMap<String, String>();
		// Keys and values are trimmed. The key for ShellLogger's own prefix also sets the global
		// level, while entries with a blank value or a blank key are skipped.
		config.put(" cn.alletia.nga ", " INFO ");
		config.put(" com.example.Foo ", "DEBUG");
		config.put("com.example.Skipped", " ");
		config.put(" ", "ERROR");
		assertTrue(ShellLogger.configure(config));
		assertEquals("INFO", ShellLogger.currentLevelName());
		assertEquals("INFO", ShellLogger.findLevelConfig("cn.alletia.nga"));
		assertEquals("DEBUG", ShellLogger.findLevelConfig("com.example.Foo"));
		assertNull(ShellLogger.findLevelConfig("com.example.Skipped"));
		assertNull(ShellLogger.findLevelConfig(" "));
	}

	@Test
	public void findLevelConfigFallsBackToAKeyTheNameStartsWith() {
		final Map<String, String> config = new HashMap<String, String>();
		config.put("org.sample", "WARN");
		ShellLogger.configure(config);
		// There is no exact key, so the lookup falls back to org.sample, which the name starts
		// with. "org" is shorter than the key, so it finds nothing.
		assertEquals("WARN", ShellLogger.findLevelConfig("org.sample.Bar"));
		assertNull(ShellLogger.findLevelConfig("org"));
	}

	@Test
	public void configureWithNullOrEmptyMapReturnsFalse() {
		// A null or empty map is reported as false rather than as a successful configuration.
		assertFalse(ShellLogger.configure(null));
		assertFalse(ShellLogger.configure(new HashMap<String, String>()));
	}
}
