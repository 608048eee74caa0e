package app.logging.core;

/**
 * Groups the opened and closed event marker types.
 */
public interface LogEvents {
	public interface Opened {}

	public interface Closed {}
}
