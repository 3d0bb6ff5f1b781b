package common;

/**
 * The outcome of a connection attempt, as an error code.
 */
public final class ConnectionStatus {

    private final int errorCode;

    public ConnectionStatus(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
