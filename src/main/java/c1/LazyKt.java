package c1;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

public abstract class LazyKt extends LazyJVMKt {
    /**
     * Builds a lazily computed value from the initializer; see SynchronizedLazyImpl for the locking rules.
     */
    public static Lazy lazy(Function0 initializer) {
        // This always returns the synchronized form.
        return LazyJVMKt.lazy(initializer);
    }
}
