package plot.location;

/**
 * Marker type for the receiver of push payloads.
 */
public interface PushReceiver {
}
