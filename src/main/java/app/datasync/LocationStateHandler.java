/*
 * Reacts to a reported location mode by comparing its label with the one last saved under
 * PLOT_LOCATION_SERVICES_ENABLED_V2. On a change it logs a location_services_state analytics event
 * and then saves the new label, so repeated reports of the same mode log nothing.
 */
package app.datasync;

import app.database.SettingsStore;
import app.database.SqlEventStore;
import app.util.Optional;
import app.util.ResultCallback;
import plot.location.LocationMode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LocationStateHandler implements ResultCallback<LocationMode> {
    @Override
    public void onResult(final LocationMode state) {
        final Optional<String> previous =
                ((SettingsStore) owner.preferences).getStringSetting("PLOT_LOCATION_SERVICES_ENABLED_V2");
        final String label = state.label;
        // Example: saved "a" and reported "b" logs current=b, previous=a; with nothing saved,
        // previous is logged as "unknown".
        if (previous.isAbsent() || !previous.get().equals(label)) {
            Map<String, String> eventProps = new HashMap<String, String>(2);
            eventProps.put("current", label);
            eventProps.put("previous", previous.isAbsent() ? "unknown" : previous.get());
            ((SqlEventStore) owner.analytics).logEvent("location_services_state", new Date(), eventProps);
            ((SettingsStore) owner.preferences).putSetting("PLOT_LOCATION_SERVICES_ENABLED_V2", label);
        }
    }

public LocationStateHandler(final MatchConfig owner) {
        super();
        this.owner = owner;
    }

    public final MatchConfig owner;


}
