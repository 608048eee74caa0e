/*
 * Each debug, error and warn call is forwarded to every logger in the held collection, in
 * iteration order, with tag, message and error unchanged.
 */
package app.logging.core;

import app.util.Optional;

import java.util.Collection;

public final class CompositeLogger implements Logger {
	public Collection<Logger> loggers;

	public CompositeLogger(final Collection<Logger> loggers) {
		// The collection is stored as passed, not copied, so later changes to it change which
		// loggers receive calls.
		this.loggers = loggers;
	}

	@Override
	public void debug(
			final String tag,
			final String message,
			final Optional<Throwable> error) {
		for (final Logger log : this.loggers) {
			log.debug(tag, message, error);
		}
	}

	@Override
	public void error(
			final String tag,
			final String message,
			final Optional<Throwable> error) {
		for (final Logger log : this.loggers) {
			log.error(tag, message, error);
		}
	}

	@Override
	public void warn(
			final String tag,
			final String message,
			final Optional<Throwable> error) {
		for (final Logger log : this.loggers) {
			log.warn(tag, message, error);
		}
	}
}
