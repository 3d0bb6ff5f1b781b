/*
 * Singleton sentinel, compared by identity, meaning no value has been computed yet.
 */
package c1;

public final class UninitializedValue {
	public static final UninitializedValue INSTANCE = new UninitializedValue();

	private UninitializedValue() {
	}
}
