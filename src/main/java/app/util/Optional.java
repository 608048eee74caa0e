package app.util;

/**
 * A value that may be absent. Present and Absent are its only kinds; two optionals are equal when
 * both are absent or both hold equal values.
 */
public abstract class Optional<T> {

    public abstract boolean isPresent();

    /** Throws IllegalStateException when absent. */
    public abstract T get();

    public boolean isAbsent() {
        return !isPresent();
    }

    public T orElse(T other) {
        // When absent, other is returned as it is, even if it is null.
        return isPresent() ? get() : other;
    }

    @SuppressWarnings("unchecked")
    public Optional<T> or(Optional<? extends T> other) {
        // The cast holds because other only yields values of a subtype of T.
        return isPresent() ? this : (Optional<T>) other;
    }
}
