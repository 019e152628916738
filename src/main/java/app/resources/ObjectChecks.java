package app.resources;

/**
 * No-op check and log hooks; each accepts its argument and does nothing.
 */
public class ObjectChecks {

	public static void requireValid(Object obj) {
	}
	
	/**
	 * Null passes through silently; callers get no exception from this hook.
	 */
	public static void requireNonNull(Object obj) {
	}

	public static void check(int value) {
	}

	public static void logMessage(String message) {
	}

	public static void logValue(int value) {
	}

}
