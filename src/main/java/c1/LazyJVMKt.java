package c1;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

abstract class LazyJVMKt {
    /**
     * The null lock argument makes the new SynchronizedLazyImpl synchronize on itself.
     */
    public static Lazy lazy(Function0 initializer) {
        // A null initializer fails here rather than on the first read.
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SynchronizedLazyImpl(initializer, null);
    }
}
