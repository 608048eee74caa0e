package app.store.client.core.logging.debug;

/** Builds the host app's debug log events. */
public class DebugLogEventFactory {
}
