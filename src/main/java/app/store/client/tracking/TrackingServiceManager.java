package app.store.client.tracking;

/** Keeps the host app's tracking services. */
public class TrackingServiceManager {
}
