package app.resources;

/**
 * No-op check hooks; both methods accept any object and do nothing.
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

}
