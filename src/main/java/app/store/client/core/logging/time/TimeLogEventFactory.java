package app.store.client.core.logging.time;

/** Builds the host app's timing log events. */
public class TimeLogEventFactory {
}
