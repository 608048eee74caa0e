// Stand-in for Google Play services Nearby Messages (play-services-nearby, not served by the
// Maven registry): told of messages found and lost.
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
