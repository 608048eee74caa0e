/*
 * Receives a parsed response on success, or the optional response and error on failure.
 */
package app.analytics.upload;

import app.util.Optional;

public interface ResponseCallback<T> {
    void onSuccess(Response<T> resp);

    void onFailure(Optional<Response<T>> response, Optional<Exception> error);
}
