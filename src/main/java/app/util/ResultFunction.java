package app.util;

/**
 * Single-method mapping from an A to a B, usable as a lambda.
 */
public interface ResultFunction<A, B> {
    B apply(A a);
}
