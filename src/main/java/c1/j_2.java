package c1;

public abstract class j_2 {

    /**
     * Wraps the exception into the failure form that i_2.b() recognizes.
     */
    public static final Object a(Throwable exception) {
        l1.f_2.e(exception, "exception");
        return new i_2.b_2(exception);
    }
    
}
