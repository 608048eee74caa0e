/*
 * Contract: dispatch an intent with a completion callback, and list the handled actions.
 */
package plot.core;

import android.content.Intent;

import java.util.Collection;

public interface ReceiverRegistry {
    public void dispatch(Intent intent, BeaconCallback callback);
    public Collection<String> getActions();
}
