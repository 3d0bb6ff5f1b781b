/*
 * Immutable holder of two values in a fixed order, with null allowed in either slot; equality,
 * hash and text form all use both values.
 */
package c1;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {

	private final Object first;
	
	private final Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * component1() and getFirst() both return the first value, component2() and getSecond()
	 * the second.
	 */
	public final Object component1() {
		return this.first;
	}

	public final Object component2() {
		return this.second;
	}

	public final Object getFirst() {
		return this.first;
	}

	public final Object getSecond() {
		return this.second;
	}

	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Pair)) {
			return false;
		}
		Pair pair = (Pair) other;
		if (Intrinsics.areEqual(this.first, pair.first) && Intrinsics.areEqual(this.second, pair.second)) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		Object first = this.first;
		int secondHash = 0;
		int firstHash;
		if (first == null) {
			firstHash = 0;
		} else {
			firstHash = first.hashCode();
		}

		// Order matters. If first hashes to 1 and second to 2, the result is 1*31+2 = 33; swapped,
		// it is 2*31+1 = 63. A null value contributes 0.
		int result = firstHash * 31;
		Object second = this.second;
		if (second != null) {
			secondHash = second.hashCode();
		}

		return result + secondHash;
	}

	public String toString() {
		// Prints as (first, second), and string concatenation turns a null value into the text
		// null.
		return "(" + this.first + ", " + this.second + ')';
	}
}
