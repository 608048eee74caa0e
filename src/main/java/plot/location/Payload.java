package plot.location;

/**
 * Marker type for sink data.
 */
public interface Payload {
}
