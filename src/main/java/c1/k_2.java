package c1;

import java.io.Serializable;

/**
 * Computes the value once, on first read, under a lock on the object passed in, or on itself when
 * that is null.
 */
final class k_2 implements d_2, Serializable {

	private k1.a_2 d;

	private volatile Object e;

	private final Object f;

	public k_2(k1.a_2 initializer, Object ref) {
		l1.f_2.e(initializer, "initializer");
		this.d = initializer;
		// m_2.a marks "not computed yet", so a computed null still counts as initialized.
		this.e = m_2.a;
		Object lockTarget = ref == null ? this : ref;
		this.f = lockTarget;
	}

	public k_2(k1.a_2 initializer, Object ref, int mask, l1.d_2 marker) {
		// Bit 2 of the mask drops the passed lock, which falls back to this instance.
		this(initializer, (mask & 2) != 0 ? null : ref);
	}

	public boolean a() {
		return this.e != m_2.a;
	}

	@Override
	public Object getValue() {
		Object current = this.e;
		// The fast path reads the volatile field without locking once a value is stored.
		if (current != m_2.a) {
			return current;
		}

		synchronized (this.f) {
			// Checked again under the lock so two racing threads never both run the initializer.
			Object result = this.e;
			if (result == m_2.a) {
				l1.f_2.b(this.d);
				result = this.d.a();
				this.e = result;
				// The initializer is dropped after use so whatever it references can be released.
				this.d = null;
			}
			return result;
		}
	}

	public String toString() {
		// Calls getValue only when already computed, so toString never triggers the initializer.
		return this.a() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
	}

}
