/*
 * Attaches one throwable as suppressed to another through the Kotlin platform implementations,
 * skipping the call when both are the same object.
 */
package c1;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.Intrinsics;

abstract class ExceptionsKt {
	
    public static void addSuppressed(Throwable target, Throwable exception) {
        Intrinsics.checkNotNullParameter(target, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (target != exception)
            PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(target, exception);
    }
}
