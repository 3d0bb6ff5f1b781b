package c1;

abstract class b_2 {
	
    public static void a(Throwable $this$addSuppressed, Throwable exception) {
        l1.f_2.e($this$addSuppressed, "<this>");
        l1.f_2.e(exception, "exception");
        // Adding an exception as suppressed to itself is skipped, so the same throwable is never
        // attached to itself.
        if ($this$addSuppressed != exception)
            f1.b_2.a.a($this$addSuppressed, exception);
    }
}
