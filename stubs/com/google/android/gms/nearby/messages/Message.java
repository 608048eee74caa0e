// Stand-in for Google Play services Nearby Messages (play-services-nearby, not served by the
// Maven registry): a message's type and content bytes.
package com.google.android.gms.nearby.messages;

public class Message {
    public static final String MESSAGE_TYPE_I_BEACON_ID = "__i_beacon_id";

    private final byte[] content;
    private final String type;

    public Message(byte[] content, String type) {
        this.content = content;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
