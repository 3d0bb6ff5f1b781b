package c1;

import java.io.Serializable;

public final class h_2 implements Serializable {

	private final Object d;
	
	private final Object e;

	public h_2(Object first, Object second) {
		this.d = first;
		this.e = second;
	}

	/**
	 * a() and c() both return the first value, b() and d() the second.
	 */
	public final Object a() {
		return this.d;
	}

	public final Object b() {
		return this.e;
	}

	public final Object c() {
		return this.d;
	}

	public final Object d() {
		return this.e;
	}

	/**
	 * Two pairs are equal only when both components match in order.
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof h_2)) {
			return false;
		}
		h_2 pair = (h_2) other;
		if (l1.f_2.a(this.d, pair.d) && l1.f_2.a(this.e, pair.e)) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		Object first = this.d;
		int secondHash = 0;
		int firstHash;
		if (first == null) {
			firstHash = 0;
		} else {
			firstHash = first.hashCode();
		}

		// Multiplying the first hash by 31 before adding the second makes (a, b) and (b, a)
		// usually hash differently; a null component counts as 0.
		int result = firstHash * 0x1F;
		Object second = this.e;
		if (second != null) {
			secondHash = second.hashCode();
		}

		return result + secondHash;
	}

	public String toString() {
		return "(" + this.d + ", " + this.e + ')';
	}
}
