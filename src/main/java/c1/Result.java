package c1;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A success is stored as the raw value, and a failure as a Failure wrapper, so the two are told apart
 * by type alone.
 */
public abstract class Result implements Serializable {

    public static final Companion Companion = new Companion(null);
	
    /**
     * Wraps the exception of a failed result; equality and hash follow the wrapped exception.
     */
    public static final class Failure implements Serializable {
    	
        /**
         * Never null, because the constructor rejects null.
         */
        public final Throwable exception;

        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }
        
        public boolean equals(Object other) {
            // This compares by the throwable's equals, which for a plain exception is identity.
            return other instanceof Failure && Intrinsics.areEqual(exception, ((Failure) other).exception);
        }

        public int hashCode() {
            return exception.hashCode();
        }

        public String toString() {
            return "Failure(" + exception + ')';
        }
        
    }
    
    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            // The marker only selects this constructor, which delegates to the private one.
            this();
        }

        private Companion() {
        }
        
    }
    
    /**
     * Boxing a success is the identity, so a stored value that is itself a Failure reads as a failure.
     */
    public static Object success(Object value) {
        return value;
    }

    /**
     * A value counts as failed exactly when it is a Failure instance.
     */
    public static final boolean isFailure(Object result) {
        return result instanceof Result.Failure;
    }

    /**
     * This is the exact negation of isFailure, so null counts as success.
     */
    public static final boolean isSuccess(Object result) {
        return !(result instanceof Result.Failure);
    }
    
}
