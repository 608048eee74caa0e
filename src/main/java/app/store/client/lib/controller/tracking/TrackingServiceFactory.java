package app.store.client.lib.controller.tracking;

/** Builds the host app's tracking services. */
public class TrackingServiceFactory {
}
