package app.exception;

import app.util.Optional;

/** A failure reported by the backend, with its message and code when it gave them. */
public class OptionalMessageException extends Exception {

    public OptionalMessageException(String message) {
        super(message);
    }

    /**
     * Absent values print as "(no message)" and "none", so the text always has both parts.
     */
    public static String formatDetail(Optional<String> message, Optional<String> code) {
        return "Error: " + message.orElse("(no message)") + " (code: " + code.orElse("none") + ")";
    }
}
