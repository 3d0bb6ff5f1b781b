package c1;

public final class n_2 {

	public static final n_2 a;

	public String toString() {
		return "kotlin.Unit";
	}

	private n_2() {
	}

	static {
		// The one shared instance; toString always gives "kotlin.Unit".
		n_2 instance = new n_2();
		a = instance;
	}
}
