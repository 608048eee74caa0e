// Stand-in for Google Play services Nearby Messages (play-services-nearby, not served by the
// Maven registry): an iBeacon id read from a message of type MESSAGE_TYPE_I_BEACON_ID, whose 20
// content bytes are the proximity UUID, the major and the minor, big-endian.
package com.google.android.gms.nearby.messages;

import com.google.android.gms.common.internal.Preconditions;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconId {
    private final UUID proximityUuid;
    private final short major;
    private final short minor;

    IBeaconId(UUID proximityUuid, short major, short minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public static IBeaconId from(Message message) {
        Preconditions.checkArgument(Message.MESSAGE_TYPE_I_BEACON_ID.equals(message.getType()),
                "Message type '" + message.getType() + "' is not Message.MESSAGE_TYPE_I_BEACON_ID");
        byte[] bytes = message.getContent();
        Preconditions.checkArgument(bytes.length == 20,
                "iBeacon ID must be a UUID, a major, and a minor (20 total bytes).");
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new IBeaconId(new UUID(buffer.getLong(), buffer.getLong()), buffer.getShort(), buffer.getShort());
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }
}
