package plot.location;

/**
 * Marker type for the listener set through RegionMonitor.setListener, which region triggers go to.
 */
public interface LocationEvent {
}
