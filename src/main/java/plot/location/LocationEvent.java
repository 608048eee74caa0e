package plot.location;

/**
 * Marker type for events passed to onResult.
 */
public interface LocationEvent {
}
