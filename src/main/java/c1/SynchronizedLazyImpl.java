/*
 * Computes a value on the first getValue call and caches it, using double-checked locking on a
 * volatile field so concurrent readers share one successful result. After a successful computation
 * the initializer reference is dropped. If the initializer throws, the sentinel stays in place and
 * the next read tries again.
 */
package c1;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl implements Lazy, Serializable {

	private Function0 initializer;

	private volatile Object value;

	private final Object lock;

	public SynchronizedLazyImpl(Function0 initializer, Object ref) {
		Intrinsics.checkNotNullParameter(initializer, "initializer");
		this.initializer = initializer;
		// UninitializedValue.INSTANCE marks "not computed yet", so a computed null still counts as
		// initialized.
		this.value = UninitializedValue.INSTANCE;
		this.lock = ref == null ? this : ref;
	}

	public SynchronizedLazyImpl(Function0 initializer, Object ref, int mask, DefaultConstructorMarker marker) {
		// Bit 2 of mask means ref was left at its default, so null is passed and the instance
		// locks on itself.
		this(initializer, (mask & 2) != 0 ? null : ref);
	}

	public boolean isInitialized() {
		return this.value != UninitializedValue.INSTANCE;
	}

	@Override
	public Object getValue() {
		Object current = this.value;
		if (current != UninitializedValue.INSTANCE) {
			return current;
		}

		synchronized (this.lock) {
			Object result = this.value;
			// The value is checked again under the lock, so a thread that waited while another
			// computed returns that result and does not run the initializer again.
			if (result == UninitializedValue.INSTANCE) {
				Intrinsics.checkNotNull(this.initializer);
				result = this.initializer.invoke();
				this.value = result;
				this.initializer = null;
			}
			return result;
		}
	}

	public String toString() {
		return this.isInitialized() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
	}

}
