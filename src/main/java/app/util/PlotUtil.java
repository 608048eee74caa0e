package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.datasync.NotificationsLoadedListener;
import app.datasync.UpdateListener;
import app.logging.core.Logger;
import app.logging.core.Preferences;
import app.logging.files.FileLogger;
import app.plot.integration.AbstractPlotBase;
import app.plot.integration.ServiceRegistry;
import app.plot.model.Coordinates;
import app.plot.model.GeoPoint;
import app.plot.model.GeoRegion;
import app.plot.model.PlotContext;
import app.plot.model.Region;
import app.push.PushPayload;
import app.response.model.EventPayload;
import app.response.model.EventRecord;
import app.trigger.state.ErrorInfo;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.StickyNotificationValue;
import plot.core.BeaconCallback;
import plot.core.BroadcastCallTask;
import plot.core.ReceiverRegistry;

/**
 * The SDK's shared static helpers: logging, internal intent dispatch, action names, distances,
 * formats and the request bodies.
 */
public final class PlotUtil {

    /** Today's log file; set when the registry is built. */
    public static FileLogger fileLogger;
    /** Debug lines are written only when this is on. */
    public static boolean debugMode;

    private static final String HOST_TAG = "Storefront/";
    /**
     * Mean Earth radius in metres, used by the haversine distance below.
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private PlotUtil() {
    }

    // ---- logging -------------------------------------------------------------------------------

    private static Logger sink() {
        ServiceRegistry registry = ServiceRegistry.instance;
        // Null before the registry is built; callers then fall back to Logcat or skip the line.
        return registry == null ? null : registry.compositeLogger;
    }

    private static String format(String format, Object... args) {
        // Without args the text is returned untouched, so a literal % in a plain message never
        // goes through String.format.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps 1.5 from becoming 1,5 on devices with other locales.
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // A bad pattern or mismatched arguments logs the raw format instead of throwing from
            // inside a logging call.
            return format;
        }
    }

    private static void error(String tag, String message, Optional<Throwable> cause) {
        Logger logger = sink();
        if (logger != null) {
            logger.error(tag, message, cause);
        } else {
            // Only this Logcat fallback adds the Plot/ prefix to the tag.
            Log.e("Plot/" + tag, message, cause.orElse(null));
        }
        // Errors always reach the file log, whatever debugMode is.
        if (fileLogger != null) {
            fileLogger.error(tag, message, cause);
        }
    }

    /** An error with its cause; a "%s" in the message takes the cause's message. */
    public static void logError(Context context, String tag, String message, Throwable t) {
        // Only messages containing %s are formatted, with the throwable as the argument. %s prints
        // its toString, such as "java.io.IOException: timeout".
        error(tag, message.contains("%s") ? format(message, t) : message, new Present<Throwable>(t));
    }

    /** An error without a cause. */
    @SuppressWarnings("unchecked")
    public static void logError(Context context, String tag, String format, Object... args) {
        error(tag, format(format, args), Absent.INSTANCE);
    }

    /** A debug line of a trigger run: kept in the run's log and, in debug mode, in the log file. */
    @SuppressWarnings("unchecked")
    public static void logDebug(Context context, Optional<?> traceContext, String tag, String format, Object... args) {
        String message = format(format, args);
        if (traceContext.isPresent()) {
            // The present value must be a PlotContext, or this cast throws.
            PlotContext plotContext = (PlotContext) traceContext.get();
            if (plotContext.logContext.isEnabled()) {
                // The builder is shared by the run, so appends hold its lock and lines from
                // different threads don't interleave.
                synchronized (plotContext.logContext.lock) {
                    plotContext.logContext.contents.append(tag).append(": ").append(message).append('\n');
                }
            }
        }
        Logger logger = sink();
        if (logger != null) {
            logger.debug(tag, message, Absent.INSTANCE);
        }
        // Debug lines reach the file only in debug mode, unlike errors.
        if (debugMode && fileLogger != null) {
            fileLogger.debug(tag, message, Absent.INSTANCE);
        }
    }

    /** Host-app log line. */
    public static void logHost(String tag, String message, boolean info) {
        if (info) {
            Log.i(HOST_TAG + tag, message);
        } else {
            Log.d(HOST_TAG + tag, message);
        }
    }

    public static void logHostDebug(String tag, String message) {
        Log.d(HOST_TAG + tag, message);
    }

    public static void logHostInfo(String tag, String message) {
        Log.i(HOST_TAG + tag, message);
    }

    // ---- intents, actions, packages, configuration ---------------------------------------------

    /** Delivers an internal intent to the SDK's broadcast handler. */
    public static void sendInternal(String tag, Context context, Intent intent) {
        // An explicit component is kept. Otherwise the intent is aimed at this app's SDK handler.
        if (intent.getComponent() == null) {
            intent.setClass(context, PlotBroadcastHandler.class);
        }
        context.sendBroadcast(intent);
    }

    /** Runs the intent through the handler registered for its action. */
    public static void dispatchToHandler(String tag, Intent intent, AbstractPlotBase receiver, BeaconCallback completion) {
        // ServiceRegistry.instance must be built before this runs.
        ReceiverRegistry handler = ServiceRegistry.instance.handlers.get(intent.getAction());
        if (handler == null) {
            // An action with no handler is logged and dropped, and completion is not called.
            logError((Context) null, tag, "No handler for action %s", intent.getAction());
            return;
        }
        handler.dispatch(intent, completion);
    }

    /**
     * Delivers an intent to the app's own receiver class while the handle is held, or broadcasts it
     * when the app has none.
     */
    public static void deliverToAppReceiver(String tag, BeaconCallback handle, Intent intent, Optional<?> receiverClass, Context context) {
        // Without a receiver class the intent goes out as a plain broadcast and handle is not
        // begun.
        if (receiverClass.isAbsent()) {
            context.sendBroadcast(intent);
            return;
        }
        try {
            android.content.BroadcastReceiver receiver =
                    (android.content.BroadcastReceiver) ((Class<?>) receiverClass.get()).getConstructor().newInstance();
            // Begun before posting, so the handle stays open until the posted task runs. The task
            // receives the handle and the tag.
            handle.begin(tag);
            new android.os.Handler(context.getMainLooper()).post(new BroadcastCallTask(receiver, context, intent, handle, tag));
        } catch (ReflectiveOperationException e) {
            logError(context, tag, "Failed to create receiver", e);
        }
    }

    /** The package-scoped name of an action or authority. */
    public static String packageScopedName(Context context, String suffix) {
        // For example, package com.example with suffix plot.OpenNotification gives
        // com.example.plot.OpenNotification.
        return context.getPackageName() + "." + suffix;
    }

    /** How many receivers of this app open notifications. */
    public static int countOpenReceivers(Context context) {
        Intent intent = new Intent(packageScopedName(context, "plot.OpenNotification"));
        // Limited to this package, so receivers in other apps are not counted.
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(intent, 0).size();
    }

    /** Whether the package is installed. */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the app is debuggable. */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Reads the configuration from assets/plotconfig.json. */
    public static PlotConfiguration readConfiguration(Context context) throws IOException, JSONException {
        // Throws IOException when the asset is missing. Keys that are absent keep the
        // configuration's defaults.
        InputStream in = context.getAssets().open("plotconfig.json");
        String text;
        try {
            text = new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(text);
        // publicToken is required; getString throws JSONException when it is missing.
        PlotConfiguration configuration = new PlotConfiguration(json.getString("publicToken"));
        configuration.setDebug(json.optBoolean("debug", configuration.isDebug()));
        configuration.setEnableOnFirstRun(json.optBoolean("enableOnFirstRun", configuration.getEnableOnFirstRun()));
        configuration.setApiBaseUrl(json.optString("apiBaseUrl", configuration.getApiBaseUrl()));
        configuration.setFallback(json.optBoolean("fallback", configuration.usingFallback()));
        configuration.setEmulatorTesting(json.optBoolean("emulatorTesting", configuration.isEmulatorTesting()));
        configuration.setAddMainActivityToBackStack(json.optBoolean("addMainActivityToBackStack", configuration.isAddMainActivityToBackStack()));
        configuration.setEnableCombinedMonitoring(json.optBoolean("enableCombinedMonitoring", configuration.isEnableCombinedMonitoring()));
        configuration.setShowOnGoingNotification(StickyNotificationValue.buildStickyNotification(
                json.optString("showOnGoingNotification", configuration.getShowOnGoingNotification())));
        configuration.setOnGoingNotificationText(json.optString("onGoingNotificationText", configuration.getOnGoingNotificationText()));
        configuration.setEnableTransitionRecognition(json.optBoolean("enableTransitionRecognition", configuration.isEnableTransitionRecognition()));
        JSONArray activities = json.optJSONArray("transitionRecognitionActivities");
        // Appended to the configuration's list; a missing key adds nothing.
        for (int i = 0; activities != null && i < activities.length(); i++) {
            configuration.getTransitionRecognitionActivities().add(activities.getString(i));
        }
        return configuration;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Opens a notification when the app handles none itself: its data as a link, else the app. */
    public static void openNotification(Context context, FilterableNotification notification, Preferences settings) {
        String data = notification.getData();
        Intent intent = null;
        // Only data with a URI scheme is opened as a link; plain text falls back to launching the
        // app.
        if (data != null && Uri.parse(data).getScheme() != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        }
        // Also falls back when no activity can handle the link.
        if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        // Null when the app has no launch activity, and then nothing opens.
        if (intent == null) {
            return;
        }
        // Required when starting an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The payload of a plot_v2 push message (Base64 of the FlatBuffers bytes). */
    @SuppressWarnings("unchecked")
    public static Optional<PushPayload> decodePushPayload(Context context, String plotV2) {
        try {
            // Bad Base64 throws IllegalArgumentException and a truncated buffer throws while
            // reading; both are caught below.
            return new Present<>(PushPayload.fromBytes(Base64.decode(plotV2, Base64.DEFAULT)));
        } catch (RuntimeException e) {
            logError(context, "PushPayload", "Invalid push payload", e);
            return Absent.INSTANCE;
        }
    }

    /** A resource id by name, 0 when the class or field is missing. */
    public static int resourceId(Context context, String className, String fieldName) {
        try {
            // A static field, hence the null target. Any reflection failure yields 0, which is
            // never a valid resource id.
            return Class.forName(className).getField(fieldName).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- geometry ------------------------------------------------------------------------------

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // Haversine term. For example, points 1 degree of latitude apart give about 111.2 km.
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // min(1, ...) keeps rounding just above 1 from turning asin into NaN near antipodal
        // points.
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Distance to a region's centre; 0 when it has none. */
    public static double distance(Coordinates point, Optional<? extends Coordinates> center) {
        if (center.isAbsent()) {
            // A region without a centre counts as distance 0, as if the point were at it.
            return 0;
        }
        return distance(point.latitude, point.longitude, center.get().latitude, center.get().longitude);
    }

    // ---- text, JSON ----------------------------------------------------------------------------

    public static SimpleDateFormat dateFormat(String pattern) {
        // A new instance on every call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.US);
    }

    /** One row of the console's status table. */
    public static String tableRow(String label, Object value) {
        return "<tr><td>" + label + "</td><td>" + value + "</td></tr>";
    }

    /** The SQL with its PARAMETERS token replaced by n placeholders. */
    public static String withPlaceholders(String sql, int n) {
        // Replaces every occurrence. For example, "id IN (PARAMETERS)" with n = 3 gives "id IN
        // (?,?,?)".
        return sql.replace("PARAMETERS", placeholders(n));
    }

    /** n comma-separated placeholders. */
    public static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        // n of 0 or less gives an empty string.
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * Collections pick this overload over the generic checkNotNull below.
     */
    public static <C extends Collection<?>> C checkNotNull(C collection) {
        if (collection == null) {
            throw new NullPointerException();
        }
        return collection;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> fromNullable(T value) {
        return value == null ? Absent.INSTANCE : new Present<T>(value);
    }

    public static String toText(Map<?, ?> map) {
        return String.valueOf(map);
    }

    public static String toText(Optional<?> optional) {
        return optional.isPresent() ? String.valueOf(optional.get()) : "(absent)";
    }

    /** Whether only the message of this exception is worth logging (network and I/O trouble). */
    public static boolean isNetworkError(Throwable t) {
        // instanceof also matches subclasses; other IOExceptions do not count.
        return t instanceof UnknownHostException || t instanceof SocketTimeoutException || t instanceof java.net.ConnectException;
    }

    /** The body of storeEventsAndLoadNotifications. */
    public static String requestBody(EventPayload payload) {
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", payload.id);
            body.put("events", toJson(new ArrayList<>(payload.events)));
            JSONObject location = new JSONObject();
            location.put("latitude", payload.location.latitude);
            location.put("longitude", payload.location.longitude);
            location.put("accuracy", (double) payload.accuracy);
            body.put("location", location);
            // Optional fields are written only when present, so their keys are left out rather
            // than set to null.
            if (payload.beaconNotificationVersion.isPresent()) {
                body.put("beaconNotificationVersion", payload.beaconNotificationVersion.get());
            }
            if (payload.advertisingId.isPresent()) {
                body.put("advertisingId", payload.advertisingId.get());
            }
            if (payload.advertisingOptOut.isPresent()) {
                body.put("advertisingOptOut", payload.advertisingOptOut.get());
            }
            body.put("segmentationProperties", toJson(payload.segmentationProperties));
            body.put("features", new JSONArray(payload.features));
            JSONObject device = new JSONObject();
            device.put("unmetered", payload.device.unmetered);
            device.put("networkType", payload.device.networkType);
            device.put("charging", payload.device.charging);
            device.put("trigger", payload.device.trigger);
            device.put("batteryPercent", payload.device.batteryPercent);
            device.put("roaming", payload.device.roaming);
            body.put("device", device);
            JSONArray geohashes = new JSONArray();
            for (GeoRegion region : payload.geohashes) {
                JSONObject geohash = new JSONObject();
                geohash.put("geohash", region.geohash);
                geohash.put("version", region.version);
                geohashes.put(geohash);
            }
            body.put("geohashes", geohashes);
            return body.toString();
        } catch (JSONException e) {
            // put throws JSONException for a NaN or infinite double, such as a NaN latitude; it is
            // rethrown unchecked. toJson below does the same.
            throw new IllegalStateException(e);
        }
    }

    /** Why a task failed. */
    public static String failureReason(Throwable t) {
        // Never null: a missing throwable or message gives "Unknown".
        return t == null || t.getMessage() == null ? "Unknown" : t.getMessage();
    }

    /** The backend's JSON reply: {"success": bool, "message": ..., "code": ...}. */
    public static ErrorInfo parseReply(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        // An invalid body throws JSONException. success defaults to false when missing.
        return new ErrorInfo(json.optBoolean("success", false), optString(json, "message"), optString(json, "code"));
    }

    @SuppressWarnings("unchecked")
    private static Optional<String> optString(JSONObject json, String key) {
        // has alone is not enough: for a JSON null, optString would return the text "null".
        return json.has(key) && !json.isNull(key) ? new Present<>(json.optString(key)) : Absent.INSTANCE;
    }

    /** The events of a request. */
    public static JSONArray toJson(List<EventRecord> records) {
        try {
            JSONArray events = new JSONArray();
            for (EventRecord record : records) {
                JSONObject event = new JSONObject();
                event.put("id", record.id);
                event.put("name", record.name);
                event.put("age", record.age);
                event.put("properties", toJson(record.properties));
                events.put(event);
            }
            return events;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject toJson(Map<String, String> map) {
        // A null map is written as {}.
        return new JSONObject(map == null ? java.util.Collections.<String, String>emptyMap() : map);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static <T> T checkNotNull(T o) {
        if (o == null) {
            throw new NullPointerException();
        }
        return o;
    }

    // ---- async ---------------------------------------------------------------------------------

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        // Uses the parallel pool, not the serial executor that execute would use.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    // ---- matching bookkeeping ------------------------------------------------------------------

    /** A triggered region is entered; dwell regions wait for their dwell time, the rest are offered. */
    public static void addEntered(Region region, Collection<Region> offer, Set<Region> entered, Set<Region> dwell) {
        entered.add(region);
        // A dwell time above 0 holds the region back, while 0 or less offers it at once. It is
        // added to entered either way.
        if (region.dwellTime > 0) {
            dwell.add(region);
        } else {
            offer.add(region);
        }
    }

    public static List<Region> toList(Collection<Region> regions) {
        return new ArrayList<>(regions);
    }

    public static UpdateListener notificationsLoadedListener(Context context, BeaconCallback handle) {
        // The handle is begun here, before the listener exists, and then handed to it.
        handle.begin("NotificationsLoaded");
        return new NotificationsLoadedListener(context, handle);
    }

    /** Logs the loaded regions. */
    @SuppressWarnings("unchecked")
    public static void logLoadedRegions(List<Region> regions, Context context, BeaconCallback handle) {
        // Only logs; handle is not touched.
        logDebug(context, Absent.INSTANCE, "NotificationsLoaded", "Loaded %d notifications.", regions.size());
    }

    /** Run after a match with the device's fix. */
    @SuppressWarnings("unchecked")
    public static void logMatchLocation(Optional<GeoPoint> location, Context context, BeaconCallback handle) {
        if (location.isPresent()) {
            logDebug(context, Absent.INSTANCE, "Matching", "Matched at %s.", location.get());
        }
    }
}
