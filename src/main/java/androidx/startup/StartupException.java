package androidx.startup;

/**
 * Wraps any failure met while discovering or creating components.
 */
public final class StartupException extends RuntimeException {

    /**
     * The cause is kept, so callers can walk getCause to the original failure.
     */
    public StartupException(Throwable throwable) {
        super(throwable);
    }
}
