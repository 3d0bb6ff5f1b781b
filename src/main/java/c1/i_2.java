package c1;

import java.io.Serializable;

/**
 * A success is stored as the raw value, and a failure as a b_2 wrapper, so the two are told apart
 * by type alone.
 */
public abstract class i_2 implements Serializable {

    public static final a_2 d = new a_2(null);
	
    /**
     * Wraps the exception of a failed result; equality and hash follow the wrapped exception.
     */
    public static final class b_2 implements Serializable {
    	
        public final Throwable d;

        public b_2(Throwable exception) {
            l1.f_2.e(exception, "exception");
            this.d = exception;
        }
        
        public boolean equals(Object other) {
            return other instanceof b_2 && l1.f_2.a(d, ((b_2) other).d);
        }

        public int hashCode() {
            return d.hashCode();
        }

        public String toString() {
            return "Failure(" + d + ')';
        }
        
    }
    
    public static final class a_2 {

        public a_2(l1.d_2 marker) {
            this();
        }

        private a_2() {
        }
        
    }
    
    /**
     * Boxing a success is the identity, so a stored value that is itself a b_2 reads as a failure.
     */
    public static Object a(Object value) {
        return value;
    }

    /**
     * A value counts as failed exactly when it is a b_2 instance.
     */
    public static final boolean b(Object $this$isFailure) {
        return $this$isFailure instanceof i_2.b_2;
    }

    public static final boolean c(Object $this$isSuccess) {
        return !($this$isSuccess instanceof i_2.b_2);
    }
    
}
