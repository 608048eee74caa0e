/*
 * Records an internal broadcast as an "attribution" event. dispatch reads the action name and an
 * optional string map from the intent and passes them to sendAttributionEvent.
 * sendAttributionEvent checks the enabled setting, adds the action name to a copy of the
 * properties, and logs the event under a new foreground context. It closes that context right
 * after the event is stored. It then requests a location, whose listener logs the result under the
 * same context and expires it. The method also expires the context itself after its debug log.
 */
package app.datasync;

import android.content.Context;
import android.content.Intent;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import app.database.SettingsStore;
import app.database.SqlEventStore;
import plot.location.LocationResultListener;
import plot.location.LocationRequester;
import app.plot.model.GeoPoint;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.logging.core.EventStore;
import app.logging.core.Preferences;
import app.system.UtcClock;
import app.util.Absent;
import app.util.Optional;

import app.util.PlotUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AttributionEventHandler implements ReceiverRegistry {

  public final Context context;
  public final EventStore eventStore;
  public final Marker contextTracker;
  public final Preferences settings;
  public final LocationRequester locationRequester;
  public final UtcClock clock;

  public AttributionEventHandler(Context context, EventStore eventStore,
      Marker contextTracker, LocationRequester locationRequester,
      UtcClock clock, Preferences settings) {
    this.context = context;
    this.eventStore = eventStore;
    this.contextTracker = contextTracker;
    this.locationRequester = locationRequester;
    this.clock = clock;
    this.settings = settings;
  }

  @Override
  public Collection<String> getActions() {
    // This is the only action this registry answers, and dispatch checks for it again before doing
    // any work.
    return Collections.singletonList("com.calravik.internal.send_attribution_event");
  }

  @Override
  public void dispatch(Intent intent, BeaconCallback eventLogger) {
    // Intents with any other action are ignored without logging.
    if ("com.calravik.internal.send_attribution_event"
        .equals(intent.getAction())) {
      String actionName = intent.getStringExtra("actionName");

      //noinspection unchecked
      HashMap<String, String> extra = (HashMap<String, String>)
          intent.getSerializableExtra("extra");
      // A missing "extra" becomes an empty map, so sendAttributionEvent never gets null. With no
      // extra, the stored properties hold only "action_name".
      if (extra != null) {
        sendAttributionEvent(actionName, extra);
      } else {
        sendAttributionEvent(actionName, Collections.<String, String>emptyMap());
      }
    }
  }

  public final void sendAttributionEvent(String actionName, Map<String, String> props) {
    // An unset setting counts as true, so events are skipped only when the setting is stored as
    // false.
    if (!((SettingsStore) settings).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(true)) {
      PlotUtil.logDebug(context, Absent.INSTANCE, "EventInformation",
          "Not sending attribution event. Plot is disabled.");
      return;
    }

    // Work on a copy because props may be the immutable empty map from dispatch. The put then
    // overwrites any "action_name" key the caller supplied.
    HashMap<String, String> propsCopy = new HashMap<>(props);
    propsCopy.put("action_name", actionName);

    // One foreground context, tagged with this class, is shared by the event, the location log and
    // the debug log that follow.
    Optional<PlotContext> contextOption = ((TriggerContextStore) contextTracker)
        .createContext(TriggerSource.TRIGGER_FOREGROUND, AttributionEventHandler.class);

    ((SqlEventStore) eventStore).logEventWithContext("attribution", new Date(), propsCopy,
        contextOption);

    ((TriggerContextStore) contextTracker).closeContext(contextOption);

    // The listener logs the location even when it is absent, reusing the context captured from
    // this call, and then expires that context.
    locationRequester.requestLocation(new LocationResultListener() {
      @Override
      public void onLocation(Optional<GeoPoint> optionalLocation) {
        ((SqlEventStore) eventStore).logLocation(new Date(), optionalLocation, contextOption);
        ((TriggerContextStore) contextTracker).expireContexts(contextOption);
      }
    }, contextOption);

    // The debug text shows the caller's original props, which do not include the added
    // action_name.
    PlotUtil.logDebug(context, contextOption, "EventInformation",
        "Sending attribution event '%s' with properties %s", actionName, PlotUtil.toText(props));
    ((TriggerContextStore) contextTracker).expireContexts(contextOption);
  }
}
