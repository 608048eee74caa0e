/*
 * Empty marker interface with no methods, identified only by type.
 */
package plot.location;

public interface LocationMarker {
}
