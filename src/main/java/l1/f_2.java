package l1;

public abstract class f_2 {

	/**
	 * Rejects a null argument, naming the parameter in the message.
	 */
	public static void e(Object value, String paramName) {
		if (value == null) {
			throw new NullPointerException("Parameter specified as non-null is null: parameter " + paramName);
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, otherwise equals() of the first decides.
	 */
	public static boolean a(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

	public static void b(Object value) {
		if (value == null) {
			throw new NullPointerException();
		}
	}
}
