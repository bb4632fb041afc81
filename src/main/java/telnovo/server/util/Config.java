/*
 * Holds one shared key/value map, reached through a lazily created instance, with readers that
 * fall back to 0 or "" when a value is missing or unparsable. debug prints a message only if its
 * level passes both the instance's global threshold and the per-class threshold stored under
 * "debug-" plus the class's simple name.
 */
package telnovo.server.util;

import java.util.HashMap;

public class Config {

	public static int DEBUG_ALL = 0;
	public static int DEBUG_EXCEPTION = 1;
	public static int DEBUG_NONE = 2;

	/**
	 * Singleton
	 */
	private static Config singleton = null;

	public static Config getInstance() {
		if (singleton == null) {
			singleton = new Config();
		}
		return singleton;
	}

	private int debug = DEBUG_ALL;
	private HashMap<String, Object> values = new HashMap<String, Object>();

	/**
	 * Singleton
	 */
	protected Config() {
	}

	public void set(String column, Object value) {
		values.put(column, value);
	}

	public Object get(String column) {
		return values.get(column);
	}

	public int getInt(String column) {
		try {
			// A missing key becomes "null" here, and a non-numeric value also fails to parse; both
			// are caught and yield 0.
			return Integer.parseInt(get(column) + "");
		} catch (Exception nfe) {
		}
		return 0;
	}

	public String getString(String column) {
		Object value = get(column);
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	public static void debug(Class<?> c, int level, Object obj) {
		if (level >= getInstance().debug) {
			// An unset per-class key reads as 0, so it lets every level through. Example: with
			// "debug-Foo" set to 2, a level 1 message from Foo is suppressed.
			if (level >= getInstance().getInt("debug-" + c.getSimpleName())) {
				System.out.println(c.getSimpleName() + "|" + obj);
			}
		}
	}
}
