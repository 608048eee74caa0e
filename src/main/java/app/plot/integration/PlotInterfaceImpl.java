/*
 * Implements Engine mostly by turning each call into an explicit intent for PlotBroadcastHandler,
 * built by createIntent and sent through PlotUtil.sendInternal. Settings-style calls put their
 * values in a "keys" bundle. List queries instead go through fetchList's Builder, which sends a
 * request action and returns the collected response. The contextual page request uses an
 * asynchronous capture receiver. The location-services date is kept directly in the
 * ServiceSettings preferences. enable and disable also record the requested state locally, and
 * isEnabled prefers that record over the stored setting.
 */
package app.plot.integration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import app.logging.core.PluginSettings;
import app.plot.model.ExternalRegionRequest;
import app.system.ServiceSettings;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

import app.util.PlotUtil;
import com.calravik.retail.android.AsynchronousBroadcastCaptureReceiver;
import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.DebugLogProvider;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.RequestContextualPageCallback;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.broadcast.Builder;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlotInterfaceImpl implements Engine {
    public final Context context;
    public final PluginSettings settings;
    /**
     * Absent until enable or disable is called; until then isEnabled falls back to the stored
     * setting.
     */
    public Optional<Boolean> serviceRunningState = Absent.INSTANCE;
    /**
     * Copied into every configure bundle as debug_enabled. It also lets sendDebugLog proceed.
     */
    public final boolean debugEnabled;

    /**
     * A null settings or context throws a NullPointerException here (throw null), so the other
     * methods use both fields without checks.
     */
    public PlotInterfaceImpl(PluginSettings settings, Context context, boolean debugEnabled) {
        if (settings == null) {
            throw null;
        }
        if (context == null) {
            throw null;
        }
        this.settings = settings;
        this.context = context;
        this.debugEnabled = debugEnabled;
    }

    @Override
    public void clearSentNotifications() {
        // Only the action tells the handler what to do here; no extras are attached.
        Intent intent = createIntent();
        intent.setAction("com.calravik.internal.clear_sent_notifications");
        PlotUtil.sendInternal("BasicPlotInterface", context, intent);
    }

    @Override
    public void clearSentGeotriggers() {
        Intent intent = createIntent();
        intent.setAction("com.calravik.internal.clear_sent_geotriggers");
        PlotUtil.sendInternal("BasicPlotInterface", context, intent);
    }

    @Override
    public void setLocationServicesRequestedDate(long dateInMillis) {
        // Casts settings to ServiceSettings. A PluginSettings of any other type fails with
        // ClassCastException, and so do getLocationServicesRequestedDate and isEnabled.
        SharedPreferences preferences = ((ServiceSettings) settings).getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // The value goes under the same key that getLocationServicesRequestedDate reads back.
        editor.putLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", dateInMillis);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate read returns the new date.
        editor.apply();
    }

    @Override
    public void sendDebugLog() {
        // Proceeds when debug is on or when the test app package is installed. Otherwise only a
        // long toast is shown and nothing is sent.
        if (!debugEnabled && !PlotUtil.isPackageInstalled(context, "com.calravik.retail.android.testapp")) {
            Toast.makeText(context, "This feature is only available when debug is enabled.", Toast.LENGTH_LONG).show();
            return;
        }

        // the debug log provider only counts as available when it is exported
        PackageManager packageManager = context.getPackageManager();
        // Stays false on every failure path, so any error ends in the missing-provider toast
        // rather than a send.
        boolean providerExported = false;
        try {
            Class[] parameterTypes = {ComponentName.class, int.class};
            // Called through reflection. A NameNotFoundException means the provider is not there
            // and is not logged.
            Object providerInfo = PackageManager.class.getMethod("getProviderInfo", parameterTypes)
                    .invoke(packageManager, new ComponentName(context, DebugLogProvider.class), PackageManager.GET_META_DATA);
            if (providerInfo != null) {
                // The exported flag is read by field name from whatever object getProviderInfo
                // returned.
                providerExported = providerInfo.getClass().getField("exported").getBoolean(providerInfo);
            }
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps the exception thrown inside getProviderInfo, so the
            // wrapped type is what gets tested.
            if (!(e.getTargetException() instanceof PackageManager.NameNotFoundException)) {
                PlotUtil.logError(context, "DebugSettingsHelper", "Cannot determine whether provider is available", e);
            }
        } catch (Exception e) {
            PlotUtil.logError(context, "DebugSettingsHelper", "Cannot determine whether provider is available", e);
        }

        if (!providerExported) {
            Toast toast = Toast.makeText(context, "Missing provider: " + PlotUtil.packageScopedName(context, "plot.debuglogprovider"), Toast.LENGTH_LONG);
            toast.show();
        } else {
            // The send-log broadcast goes out only when the provider was found and is exported.
            Intent intent = createIntent();
            intent.setAction("com.calravik.sendlog");
            PlotUtil.sendInternal("BasicPlotInterface", context, intent);
        }
    }

    @Override
    public void updateLocation(Location location) {
        Intent intent = createIntent();
        // The Location travels as a parcelable extra under "location", paired with the
        // test-location action.
        intent.setAction("com.calravik.test_location");
        intent.putExtra("location", location);
        PlotUtil.sendInternal("BasicPlotInterface", context, intent);
    }

    @Override
    public void configure(String publicToken, Optional<Integer> smallIcon, Optional<Integer> accentColor,
                          String smallIconName, String accentColorName, String notificationChannelName,
                          Integer geofenceLimit, boolean forceUpdateToken, boolean startPlotEngine,
                          Boolean emulatorTesting, Optional<Boolean> enableCombinedMonitoring, Optional<Boolean> enableBackgroundLocation) {
        // No action is set, so the intent keeps the default settings action from createIntent, and
        // every option travels in the "keys" bundle. setAdvertisingId and setUserProperty work the
        // same way.
        Intent intent = createIntent();
        Bundle bundle = new Bundle();
        // Null or absent options are left out of the bundle. Only force_update, start_plot and
        // debug_enabled are written on every call.
        if (publicToken != null) {
            bundle.putString("public_token", publicToken);
        }

        // An explicit resource id wins over a name. A name is looked up first in the app's
        // R$drawable class, then in android.R$drawable.
        if (smallIcon.isPresent()) {
            bundle.putInt("small_icon", smallIcon.get());
        } else if (smallIconName != null) {
            Context cachedContext = this.context;
            int smallIconResourceId = PlotUtil.resourceId(cachedContext, cachedContext. getPackageName() + ".R$drawable", smallIconName);
            if (smallIconResourceId == 0) {
                // Try Android small icon
                smallIconResourceId = PlotUtil.resourceId(cachedContext, "android.R$drawable", smallIconName);
            }
            // If both lookups return 0, small_icon is still written, with the value 0.
            bundle.putInt("small_icon", smallIconResourceId);
        }

        // An explicit colour int wins. A name is tried first as a colour string through
        // Color.parseColor, where "#FF0000" gives 0xFFFF0000. Only when parsing throws
        // IllegalArgumentException is the name looked up as an app colour resource, then as a
        // framework one.
        if (accentColor.isPresent()) {
            bundle.putInt("accent_color", accentColor.get());
        } else if (accentColorName != null) {
            Context cachedContext = this.context;
            int accentColorInt = 0;
            try {
                accentColorInt = Color.parseColor(accentColorName);
            } catch (IllegalArgumentException e) {
                boolean resolved = false;
                int colorResourceId = PlotUtil.resourceId(cachedContext, cachedContext.getPackageName() + ".R$color", accentColorName);
                if (colorResourceId != 0) {
                    try {
                        accentColorInt = cachedContext.getResources().getColor(colorResourceId);
                        resolved = true;
                    } catch (Exception ignored) {
                    }
                }
                // resolved becomes true only after the app resource is read successfully. A
                // missing or unreadable app colour therefore falls through to the android.R$color
                // lookup.
                if (!resolved) {
                    // fall back to the Android framework colours
                    colorResourceId = PlotUtil.resourceId(cachedContext, "android.R$color", accentColorName);
                    if (colorResourceId != 0) {
                        try {
                            accentColorInt = cachedContext.getResources().getColor(colorResourceId);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // When every step fails, accent_color is written as 0.
            bundle.putInt("accent_color", accentColorInt);
        }

        if (geofenceLimit != null) {
            bundle.putInt("max_geofences_monitored", geofenceLimit);
        }

        bundle.putBoolean("force_update", forceUpdateToken);
        bundle.putBoolean("start_plot", startPlotEngine);

        if (notificationChannelName != null) {
            bundle.putString("notification_channel_name", notificationChannelName);
        }

        if (emulatorTesting != null) {
            bundle.putBoolean("emulator_testing", emulatorTesting);
        }

        if (enableBackgroundLocation.isPresent()) {
            bundle.putBoolean("enable_background_location", enableBackgroundLocation.get());
        }

        if (enableCombinedMonitoring.isPresent()) {
            bundle.putBoolean("enable_combined_monitoring", enableCombinedMonitoring.get());
        }

        // Written last, from the constructor flag, so a caller cannot choose this value.
        bundle.putBoolean("debug_enabled", debugEnabled);
        intent.putExtra("keys", bundle);
        PlotUtil.sendInternal("BasicPlotInterface", context, intent);
    }

    @Override
    public void enable() {
        Intent intent = createIntent();
        intent.setAction("com.calravik.internal.start_service");

        PlotUtil.sendInternal("BasicPlotInterface", context, intent);
        // The local state records the request once sendInternal returns, whatever the handler does
        // with it afterwards. isEnabled reports it from then on.
        serviceRunningState = new Present<>(true);
    }

    @Override
    public void disable() {
        Intent intent = createIntent();
        intent.setAction("com.calravik.internal.stop_service");

        PlotUtil.sendInternal("BasicPlotInterface", context, intent);
        // Stored as a present false, which differs from absent: isEnabled no longer consults the
        // stored setting.
        serviceRunningState = new Present<>(false);
    }

    @Override
    public boolean isEnabled() {
        // An explicit enable or disable wins over the persisted setting, which in turn defaults to
        // false.
        return serviceRunningState.orElse(((ServiceSettings) settings).isServiceEnabled().orElse(false));
    }

    @Override
    public Optional<Long> getLocationServicesRequestedDate() {
        SharedPreferences preferences = ((ServiceSettings) settings).getPreferences();

        // contains is checked first, so a stored 0 comes back as Present(0) rather than being
        // taken for getLong's default.
        if (!preferences.contains("PLOT_DATE_LOCATION_SERVICES_REQUESTED")) {
            return Absent.INSTANCE;
        } else {
            return new Present<>(preferences.getLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", 0L));
        }
    }

    @Override
    public Collection<SentGeotrigger> getSentGeotriggers() {
        // The description appears only in the failure log; the two actions pick the request and
        // the response the Builder waits for.
        return fetchList(
                "sent geotriggers",
                "com.calravik.internal.list_sent_geotriggers",
                "com.calravik.internal.list_sent_geotriggers_response"
        );
    }

    @Override
    public Collection<SentNotification> getSentNotifications() {
        return fetchList(
                "sent notifications",
                "com.calravik.internal.list_sent_notifications",
                "com.calravik.internal.list_sent_notifications_response"
        );
    }

    @Override
    public Collection<BaseTrigger> getTriggers() {
        return fetchList(
                "nearest notifications",
                "com.calravik.internal.list_nearest_notifications",
                "com.calravik.internal.list_nearest_notifications_response"
        );
    }

    @Override
    public void setAdvertisingId(String advertisingId, boolean optOut) {
        // A null id is logged and dropped; no broadcast is sent.
        if (advertisingId == null) {
            PlotUtil.logError(context, "Plot", "Advertising id cannot be null");
            return;
        }

        // Like configure, this sets no action, so the advertiser id and opt-out flag reach the
        // handler under the default settings action inside "keys".
        Intent intent = createIntent();
        Bundle args = new Bundle();
        args.putString("advertiser_id", advertisingId);
        args.putBoolean("advertiser_opt_out", optOut);
        intent.putExtra("keys", args);
        PlotUtil.sendInternal("BasicPlotInterface", context, intent);
    }

    @Override
    public void setUserProperty(String key, String value) {
        if (key == null || value == null) {
            PlotUtil.logError(context, "Plot", "Segmentation property and/or value is set to null");
            return;
        }

        // Key and value go as a two-element array under "property", with the key first.
        String[] formattedArgs = {key, value};
        Intent intent = createIntent();
        Bundle args = new Bundle();
        args.putStringArray("property", formattedArgs);
        intent.putExtra("keys", args);
        PlotUtil.sendInternal("BasicPlotInterface", context, intent);
    }

    @Override
    public void sendAttributionEvent(String event, String label) {
        Intent intent = createIntent();
        intent.setAction("com.calravik.internal.send_attribution_event");
        intent.putExtra("actionName", event);
        // A null or empty label sends the event with no extra.
        if (label != null && !label.isEmpty()) {
            final HashMap<String, String> extra = new HashMap<>();
            extra.put("item_id", label);
            intent.putExtra("extra", extra);
        }
        PlotUtil.sendInternal("BasicPlotInterface", context, intent);
    }

    @Override
    public void trackTrigger(Collection<Map<String, String>> filters, TriggerType triggerType, Map<String, String> properties) {
        Intent intent = createIntent();
        intent.setAction("com.calravik.internal.external-region-trigger");
        // The filters, trigger type and properties are wrapped together as one
        // ExternalRegionRequest extra under "request".
        intent.putExtra("request", new ExternalRegionRequest(filters, triggerType, properties));
        PlotUtil.sendInternal("BasicPlotInterface", context, intent);
    }

    /**
     * Every command starts from this explicit intent addressed to PlotBroadcastHandler in this
     * app, carrying the settings action. Callers overwrite the action where they need another one.
     */
    public final Intent createIntent() {
        return new Intent(
            "com.calravik.settings",
            null,
            context,
            PlotBroadcastHandler.class
        );
    }

    /**
     * Sends requestAction through a Builder that waits for responseAction and returns its result
     * wrapped as an unmodifiable list. Any exception is logged with the description and yields an
     * empty list. A null result also makes unmodifiableList throw inside the try, so this method
     * never returns null. The unchecked cast means element types are not checked here.
     */
    public final <T> Collection<T> fetchList(String description, String requestAction, String responseAction) {
        try {
            Intent sendIntent = createIntent();
            sendIntent.setAction(requestAction);
            Builder requestBuilder = new Builder(context, responseAction, sendIntent);
            return Collections.unmodifiableList((List) requestBuilder.build());
        } catch (Exception e) {
            PlotUtil.logError(context, "BasicPlotInterface", "Failed to retrieve " + description, e);
            return Collections.emptyList();
        }
    }

    @Override
    public void requestContextualPage(RequestContextualPageCallback requestContextualPageCallback) {
        Intent intent = createIntent();
        intent.setAction("com.calravik.internal.get_contextual_page");
        ContextualPageCallbackAdapter callback = new ContextualPageCallbackAdapter(requestContextualPageCallback);
        // The capture receiver listens for the response action and passes what it receives to the
        // adapter. The adapter then calls either the page-response or the not-found method on the
        // caller's callback.
        new AsynchronousBroadcastCaptureReceiver(context, "com.calravik.internal.get_contextual_page_response", intent, callback).registerReceiverAndSendIntent();
    }
}
