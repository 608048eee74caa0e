package app.store.client.core.logging.crash;

/** Builds the host app's crash log events. */
public class CrashLogEventFactory {
}
