/*
 * Turns the backend's reply to an event upload into calls on the wrapped SendCallback, handing
 * back the uploaded event set and context unchanged. Both handlers raise failures by throwing
 * inside a try block, so a single catch reports every error to onSendFailure, including any error
 * from PlotUtil.parseReply.
 */
package app.analytics.upload;

import app.trigger.state.ErrorInfo;
import app.exception.OptionalMessageException;
import app.logging.core.ApiClient;
import app.util.Optional;

import app.util.PlotUtil;

import java.util.Set;

/**
 * Handles the backend's response to an event upload.
 */
public class EventUploadCallback implements StringResponseCallback {
    public final ApiClient.SendCallback callback;
    public final Set events;
    public final Optional context;

    public EventUploadCallback(ApiClient.SendCallback callback, Set events, Optional tag) {
        this.callback = callback;
        this.events = events;
        this.context = tag;
    }
    @Override
    public void onSuccess(Response<String> response) {
        // The try also covers onSendSuccess, so an exception thrown by that call is delivered to
        // onSendFailure as well.
        try {
            String value = response.body;
            // A null or empty body counts as success and is not parsed.
            if (value != null && !value.isEmpty()) {
                ErrorInfo errorInfo = PlotUtil.parseReply(value);
                if (!errorInfo.success) {
                    String msg = OptionalMessageException.formatDetail(errorInfo.message, errorInfo.code);
                    // Thrown only so that the catch below reports the parsed message and code.
                    throw new OptionalMessageException(msg);
                }
            }
            this.callback.onSendSuccess(events, context);
        } catch (Exception exception) {
            this.callback.onSendFailure(events, exception, context);
        }
    }
    @Override
    public void onFailure(Optional<Response<String>> maybeErrorResponse,
                          Optional<Exception> maybeException) {

        Exception exception;

        try {
            // An error response takes precedence over the exception, and its body supplies the
            // message and code.
            if (!maybeErrorResponse.isAbsent()) {
                Response<String> errorResponse = maybeErrorResponse.get();
                String value = errorResponse.body;
                ErrorInfo errorInfo = PlotUtil.parseReply(value);
                String msg = OptionalMessageException.formatDetail(errorInfo.message, errorInfo.code);
                throw new OptionalMessageException(msg);
            } else {
                // With no response, the transport exception is rethrown so the same catch delivers
                // it.
                exception = maybeException.get();
                throw exception;
            }
        } catch (Exception failure) {
            this.callback.onSendFailure(events, failure, context);
        }
    }
}
