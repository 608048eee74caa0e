/*
 * Declares debug, error and warn logging, each taking a tag, message and optional throwable.
 */
package app.logging.core;

import app.util.Optional;

public interface Logger {
	void debug(String tag, String message, Optional<Throwable> throwable);

	void error(String tag, String message, Optional<Throwable> throwable);

	void warn(String tag, String message, Optional<Throwable> throwable);
}
