package app.exception;

/**
 * Carries a checked exception out of code that cannot declare it.
 */
public class WrappedException extends RuntimeException {

    /**
     * The checked exception is kept as the cause, so callers can unwrap it with getCause.
     */
    public WrappedException(Throwable cause) {
        super(cause);
    }
}
