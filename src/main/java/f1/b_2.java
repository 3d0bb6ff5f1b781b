package f1;

public class b_2 {

	/**
	 * The shared instance that c1.b_2 calls through.
	 */
	public static final b_2 a = new b_2();

	/**
	 * Attaches exception as suppressed to target.
	 */
	public void a(Throwable target, Throwable exception) {
		target.addSuppressed(exception);
	}
}
