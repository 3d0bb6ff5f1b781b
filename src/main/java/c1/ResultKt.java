package c1;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultKt {

    /**
     * Wraps the exception into the failure form that Result.isFailure() recognizes.
     */
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Unlike success, a failure is always wrapped, so it never reads as a plain value.
        return new Result.Failure(exception);
    }
    
}
