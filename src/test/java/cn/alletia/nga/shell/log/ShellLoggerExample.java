/*
 * Prints, under Robolectric, what android.util.Log receives when ShellLogger is set up the way a
 * caller would set it up. The tag is set to Example and the cn.alletia.nga prefix is configured at
 * DEBUG before anything is logged. After logging, the test prints the level name and the config
 * found for ShellLogger's own class.
 */
package cn.alletia.nga.shell.log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Example of a caller: run with mvn -q test -Dtest=ShellLoggerExample to print what Log receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellLoggerExample {

	@Test
	public void run() {
		// ShadowLog echoes each Log call to this stream only once it is set, so this must come
		// before any logging.
		ShadowLog.stream = System.out;
		ShellLogger.setTag("Example");
		final Map<String, String> config = new HashMap<String, String>();
		config.put("cn.alletia.nga", "DEBUG");
		ShellLogger.configure(config);
		logSome();
		System.out.println("level: " + ShellLogger.currentLevelName());
		// The name cn.alletia.nga.shell.log.ShellLogger starts with the configured key, so this
		// lookup should fall back to DEBUG.
		System.out.println("config for ShellLogger: " + ShellLogger.findLevelConfig(ShellLogger.class.getName()));
	}

	private void logSome() {
		ShellLogger.debug("loaded %d items from %s", 3, "cache");
		ShellLogger.trace("not shown: below DEBUG");
		ShellLogger.error(new IllegalStateException("disk full"), "saving %s failed", "notes.txt");
	}
}
