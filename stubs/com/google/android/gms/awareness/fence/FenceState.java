// Stand-in for Google Play services Awareness (play-services-awareness, not served by the Maven
// registry): the state of a fence delivered by intent. Without an Awareness service no fence
// state is ever delivered, so every intent reads as UNKNOWN.
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {
    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    private final int currentState;

    private FenceState(int currentState) {
        this.currentState = currentState;
    }

    public static FenceState extract(Intent intent) {
        return new FenceState(UNKNOWN);
    }

    public int getCurrentState() {
        return currentState;
    }
}
