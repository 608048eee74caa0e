// Part of the HMS stand-in (not a Huawei class): the device the stand-in's clients answer for. A test or a run sets
// what the device reports (HMS availability, last location, nearby messages, a failure for the next call) and fires
// back, through the PendingIntents the code registered, the geofence conversions and activity conversions it wants.
// Every call of a stand-in client completes its task at once: with the failure set by failNextCall if there is one,
// otherwise successfully.
package com.huawei.hms.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.StandInTask;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.ActivityConversionInfo;
import com.huawei.hms.location.ActivityConversionRequest;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HmsDevice {

    public static final String EXTRA_LOCATIONS = "com.huawei.hms.standin.LOCATIONS";
    public static final String EXTRA_GEOFENCE_ERROR = "com.huawei.hms.standin.GEOFENCE_ERROR";
    public static final String EXTRA_GEOFENCE_CONVERSION = "com.huawei.hms.standin.GEOFENCE_CONVERSION";
    public static final String EXTRA_GEOFENCE_IDS = "com.huawei.hms.standin.GEOFENCE_IDS";
    public static final String EXTRA_ACTIVITY_TYPES = "com.huawei.hms.standin.ACTIVITY_TYPES";
    public static final String EXTRA_CONVERSION_TYPES = "com.huawei.hms.standin.CONVERSION_TYPES";
    public static final String EXTRA_MESSAGE_FOUND = "com.huawei.hms.standin.MESSAGE_FOUND";
    public static final String EXTRA_MESSAGE_LOST = "com.huawei.hms.standin.MESSAGE_LOST";

    /** HMS status reported by HuaweiApiAvailability; a run may set it with -Dhms.standin.availability=0. */
    private static int availability = Integer.getInteger("hms.standin.availability", 1);
    private static Context context;
    private static Exception nextFailure;
    private static Location lastLocation;
    private static int lastLocationQueries;
    private static final Map<LocationCallback, Looper> locationCallbacks = new LinkedHashMap<>();
    private static final Set<PendingIntent> locationIntents = new LinkedHashSet<>();
    private static final Map<String, PendingIntent> geofences = new LinkedHashMap<>();
    private static final Map<PendingIntent, List<ActivityConversionInfo>> activityIntents = new LinkedHashMap<>();
    private static final Set<PendingIntent> messageIntents = new LinkedHashSet<>();
    private static final List<byte[]> messages = new ArrayList<>();
    private static final Set<String> topics = new LinkedHashSet<>();
    private static final Map<String, String> config = new HashMap<>();
    private static boolean autoInitEnabled = false;
    private static String token = "stand-in-token";

    private HmsDevice() {
    }

    // ---- what a test or run sets and fires

    public static synchronized void setAvailability(int status) {
        availability = status;
    }

    public static synchronized int getAvailability() {
        return availability;
    }

    /** The next call of any stand-in client fails with this exception. */
    public static synchronized void failNextCall(Exception e) {
        nextFailure = e;
    }

    /** Sets the device's location and delivers it to every registered location callback and PendingIntent. */
    public static void setLastLocation(Location location) {
        Map<LocationCallback, Looper> callbacks;
        List<PendingIntent> intents;
        synchronized (HmsDevice.class) {
            lastLocation = location;
            callbacks = new LinkedHashMap<>(locationCallbacks);
            intents = new ArrayList<>(locationIntents);
        }
        for (Map.Entry<LocationCallback, Looper> entry : callbacks.entrySet()) {
            deliver(entry.getKey(), entry.getValue(), location);
        }
        for (PendingIntent intent : intents) {
            deliver(intent, location);
        }
    }

    public static synchronized Location getLastLocation() {
        return lastLocation;
    }

    /** A query for the last location, as a client makes it; returns the location (null when none is set). */
    public static synchronized Location queryLastLocation() {
        lastLocationQueries++;
        return lastLocation;
    }

    /** How many times a client asked for the last location. */
    public static synchronized int getLastLocationQueryCount() {
        return lastLocationQueries;
    }

    /** Sends a geofence conversion to the PendingIntents registered for these ids; returns how many were sent. */
    public static int fireGeofence(int conversion, String... ids) {
        Map<PendingIntent, ArrayList<String>> byIntent = new LinkedHashMap<>();
        synchronized (HmsDevice.class) {
            for (String id : ids) {
                PendingIntent intent = geofences.get(id);
                if (intent != null) {
                    if (!byIntent.containsKey(intent)) {
                        byIntent.put(intent, new ArrayList<String>());
                    }
                    byIntent.get(intent).add(id);
                }
            }
        }
        int sent = 0;
        // Ids that share a PendingIntent go out in one intent, and ids without a registration are
        // skipped and not counted. No error extra is set, so GeofenceData.isFailure is false for
        // every fired conversion.
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : byIntent.entrySet()) {
            Intent data = new Intent();
            data.putExtra(EXTRA_GEOFENCE_CONVERSION, conversion);
            data.putStringArrayListExtra(EXTRA_GEOFENCE_IDS, entry.getValue());
            sent += send(entry.getKey(), data) ? 1 : 0;
        }
        return sent;
    }

    /** Sends an activity conversion to the PendingIntents registered for it; returns how many were sent. */
    public static int fireActivityConversion(int activityType, int conversionType) {
        List<PendingIntent> targets = new ArrayList<>();
        synchronized (HmsDevice.class) {
            for (Map.Entry<PendingIntent, List<ActivityConversionInfo>> entry : activityIntents.entrySet()) {
                for (ActivityConversionInfo info : entry.getValue()) {
                    if (info.getActivityType() == activityType && info.getConversionType() == conversionType) {
                        targets.add(entry.getKey());
                        // A PendingIntent gets only one intent, even when several of its
                        // registrations match.
                        break;
                    }
                }
            }
        }
        int sent = 0;
        for (PendingIntent target : targets) {
            Intent data = new Intent();
            data.putExtra(EXTRA_ACTIVITY_TYPES, new int[]{activityType});
            data.putExtra(EXTRA_CONVERSION_TYPES, new int[]{conversionType});
            sent += send(target, data) ? 1 : 0;
        }
        return sent;
    }

    /** A nearby message appears (e.g. an iBeacon id: 16-byte UUID, 2-byte major, 2-byte minor). */
    public static void putMessage(byte[] content) {
        List<PendingIntent> targets;
        synchronized (HmsDevice.class) {
            messages.add(content);
            targets = new ArrayList<>(messageIntents);
        }
        for (PendingIntent target : targets) {
            sendMessage(target, EXTRA_MESSAGE_FOUND, content);
        }
    }

    /** A nearby message put earlier disappears. */
    public static void removeMessage(byte[] content) {
        List<PendingIntent> targets;
        synchronized (HmsDevice.class) {
            for (int i = 0; i < messages.size(); i++) {
                if (Arrays.equals(messages.get(i), content)) {
                    messages.remove(i);
                    break;
                }
            }
            targets = new ArrayList<>(messageIntents);
        }
        for (PendingIntent target : targets) {
            // The lost message is sent even when it was never put or was already removed.
            sendMessage(target, EXTRA_MESSAGE_LOST, content);
        }
    }

    public static synchronized Set<String> getGeofenceIds() {
        return new LinkedHashSet<>(geofences.keySet());
    }

    public static synchronized int getLocationRegistrationCount() {
        return locationCallbacks.size() + locationIntents.size();
    }

    public static synchronized int getActivityRegistrationCount() {
        return activityIntents.size();
    }

    public static synchronized int getMessageSubscriptionCount() {
        return messageIntents.size();
    }

    public static synchronized Set<String> getTopics() {
        return new LinkedHashSet<>(topics);
    }

    public static synchronized void setConfigValue(String key, String value) {
        config.put(key, value);
    }

    public static synchronized void reset() {
        availability = Integer.getInteger("hms.standin.availability", 1);
        context = null;
        nextFailure = null;
        lastLocation = null;
        lastLocationQueries = 0;
        locationCallbacks.clear();
        locationIntents.clear();
        geofences.clear();
        activityIntents.clear();
        messageIntents.clear();
        messages.clear();
        topics.clear();
        config.clear();
        autoInitEnabled = false;
        token = "stand-in-token";
    }

    // ---- used by the stand-in's clients

    /** The latest client's application context sends the PendingIntents. */
    public static synchronized void attach(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    /** A completed task: failed with the exception set by failNextCall, otherwise successful with this result. */
    public static <T> Task<T> answer(T result) {
        Exception failure;
        synchronized (HmsDevice.class) {
            failure = nextFailure;
            nextFailure = null;
        }
        StandInTask<T> task = new StandInTask<>();
        if (failure != null) {
            task.fail(failure);
        } else {
            task.complete(result);
        }
        return task;
    }

    /** Like answer, but the change is made only when the call succeeds. */
    public static Task<Void> call(Runnable change) {
        // answer has already cleared the failure, so failNextCall affects exactly one call,
        // whether or not the change is made.
        Task<Void> task = answer((Void) null);
        if (task.isSuccessful()) {
            synchronized (HmsDevice.class) {
                change.run();
            }
        }
        return task;
    }

    public static Task<Void> requestLocationUpdates(final LocationCallback callback, final Looper looper) {
        Task<Void> task = call(new Runnable() {
            @Override
            public void run() {
                locationCallbacks.put(callback, looper);
            }
        });
        // A successful request gets the current last location at once, before any later
        // setLastLocation.
        Location location = getLastLocation();
        if (task.isSuccessful() && location != null) {
            deliver(callback, looper, location);
        }
        return task;
    }

    public static Task<Void> requestLocationUpdates(final PendingIntent intent) {
        Task<Void> task = call(new Runnable() {
            @Override
            public void run() {
                locationIntents.add(intent);
            }
        });
        Location location = getLastLocation();
        if (task.isSuccessful() && location != null) {
            deliver(intent, location);
        }
        return task;
    }

    public static Task<Void> removeLocationUpdates(final Object callbackOrIntent) {
        return call(new Runnable() {
            @Override
            public void run() {
                locationCallbacks.remove(callbackOrIntent);
                locationIntents.remove(callbackOrIntent);
            }
        });
    }

    public static Task<Void> addGeofences(final List<Geofence> list, final PendingIntent intent) {
        return call(new Runnable() {
            @Override
            public void run() {
                for (Geofence geofence : list) {
                    // A repeated id moves to the new PendingIntent.
                    geofences.put(geofence.getUniqueId(), intent);
                }
            }
        });
    }

    public static Task<Void> removeGeofences(final PendingIntent intent) {
        return call(new Runnable() {
            @Override
            public void run() {
                geofences.values().removeAll(Collections.singleton(intent));
            }
        });
    }

    public static Task<Void> addActivityConversions(final ActivityConversionRequest request, final PendingIntent intent) {
        return call(new Runnable() {
            @Override
            public void run() {
                // A second request on the same PendingIntent replaces its earlier conversions.
                activityIntents.put(intent, new ArrayList<>(request.getActivityConversions()));
            }
        });
    }

    public static Task<Void> removeActivityConversions(final PendingIntent intent) {
        return call(new Runnable() {
            @Override
            public void run() {
                activityIntents.remove(intent);
            }
        });
    }

    /** Subscribes the PendingIntent; the messages already present are delivered to it. */
    public static Task<Void> subscribe(final PendingIntent intent) {
        Task<Void> task = call(new Runnable() {
            @Override
            public void run() {
                messageIntents.add(intent);
            }
        });
        List<byte[]> present;
        synchronized (HmsDevice.class) {
            present = new ArrayList<>(messages);
        }
        if (task.isSuccessful()) {
            for (byte[] content : present) {
                sendMessage(intent, EXTRA_MESSAGE_FOUND, content);
            }
        }
        return task;
    }

    public static Task<Void> unsubscribe(final PendingIntent intent) {
        return call(new Runnable() {
            @Override
            public void run() {
                messageIntents.remove(intent);
            }
        });
    }

    public static Task<Void> subscribeTopic(final String topic) {
        return call(new Runnable() {
            @Override
            public void run() {
                topics.add(topic);
            }
        });
    }

    public static Task<Void> unsubscribeTopic(final String topic) {
        return call(new Runnable() {
            @Override
            public void run() {
                topics.remove(topic);
            }
        });
    }

    public static synchronized boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public static synchronized void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static synchronized String getToken() {
        return token;
    }

    public static synchronized void deleteToken() {
        // nanoTime makes each replacement token differ, and getToken returns it at once.
        token = "stand-in-token-" + System.nanoTime();
    }

    public static synchronized String getConfigValue(String key) {
        return config.get(key);
    }

    private static void deliver(final LocationCallback callback, Looper looper, Location location) {
        final LocationResult result = new LocationResult(Collections.singletonList(location));
        // The result is posted, so it arrives only when that Looper runs its queue.
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                callback.onLocationResult(result);
            }
        });
    }

    private static void deliver(PendingIntent intent, Location location) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(EXTRA_LOCATIONS, new ArrayList<>(Collections.singletonList(location)));
        send(intent, data);
    }

    private static void sendMessage(PendingIntent intent, String extra, byte[] content) {
        Intent data = new Intent();
        data.putExtra(extra, content);
        send(intent, data);
    }

    /** A cancelled PendingIntent is dropped from every registration, as the platform does. */
    private static boolean send(PendingIntent intent, Intent data) {
        Context target;
        synchronized (HmsDevice.class) {
            target = context;
        }
        try {
            intent.send(target, 0, data);
            return true;
        } catch (PendingIntent.CanceledException e) {
            synchronized (HmsDevice.class) {
                locationIntents.remove(intent);
                geofences.values().removeAll(Collections.singleton(intent));
                activityIntents.remove(intent);
                messageIntents.remove(intent);
            }
            return false;
        }
    }
}
