package app.util;

/**
 * Single-method callback that receives a result of type T.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
