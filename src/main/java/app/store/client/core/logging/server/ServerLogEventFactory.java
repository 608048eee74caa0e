package app.store.client.core.logging.server;

/** Builds the host app's server log events. */
public class ServerLogEventFactory {
}
