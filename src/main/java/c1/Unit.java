/*
 * Holds one shared instance, built once at class load, printing as kotlin.Unit.
 */
package c1;

public final class Unit {

	public static final Unit INSTANCE;

	public String toString() {
		return "kotlin.Unit";
	}

	private Unit() {
	}

	static {
		INSTANCE = new Unit();
	}
}
