/*
 * A ResponseCallback fixed to String bodies that adds no methods of its own.
 */
package app.analytics.upload;

public interface StringResponseCallback extends ResponseCallback<String> {
}
