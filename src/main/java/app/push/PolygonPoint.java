package app.push;

import java.nio.ByteBuffer;

/**
 * A corner of a polygon region. Slots: 4 latitude, 6 longitude, 8 matchRange (int).
 */
public final class PolygonPoint extends PushTable {

    public PolygonPoint init(int i, ByteBuffer bb) {
        assign(i, bb);
        return this;
    }

    public double latitude() { return float64(4, 0.0); }

    public double longitude() { return float64(6, 0.0); }

    /**
     * Reads 0 when absent, just as the coordinates read 0.0.
     */
    public int matchRange() { return int32(8, 0); }
}
