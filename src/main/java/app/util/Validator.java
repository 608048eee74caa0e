package app.util;

public interface Validator {
    /**
     * Default declares nothing beyond what Validator itself declares.
     */
    final class Default implements Validator {
    }
}
