/*
 * Groups static helpers used by push, notification, tracking, script-bridge and
 * dependency-injection code, together with a javassist toolkit that parses JVM descriptors and
 * generates constructor bytecode. The class holds no fields of its own. The descriptor helpers
 * build on one another: parseTypeDescriptor turns one descriptor entry into a CtClass and returns
 * the index after it. resolveClass, parseParameterTypes and getReturnType all drive that parser,
 * and countParameters sizes the result array. makeConstructor calls makeConstructorBody, which
 * uses buildMethodDescriptor and, for a wrapped body, getOrCreateProxyMethod, which reaches
 * non-public javassist members through invokeHidden; the only shared state is outside, in
 * AppConfig statics and the stores reached through ServiceLocator.instance.
 */
package app.push.util;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import app.util.PlotUtil;
import com.google.gson.Gson;
import com.telbero.android.app.SGAbstractApplication;
import com.storefront.android.app.R;
import com.storefront.android.app.bridge.storage.StorageService;
import com.storefront.android.common.config.AppConfig;
import com.storefront.android.common.prefs.PrefsStore;
import com.storefront.android.common.storage.StoredValue;
import com.storefront.android.core.ServiceLocator;
import com.storefront.android.tracking.Tracker;
import com.storefront.android.tracking.TrackingEvent;
import com.storefront.android.tracking.model.EventPayload;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.android.HasActivityInjector;
import dagger.android.HasFragmentInjector;
import dagger.android.HasServiceInjector;

import e.a.a.a.p.b.o;
import e.a.a.a.p.b.p;

import javassist.CannotCompileException;
import javassist.ClassMap;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtPrimitiveType;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.SyntheticAttribute;
import javassist.compiler.JvstCodeGen;

import javax.inject.Provider;

import kotlin.collections.EmptySet;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

public class PushUtils {


    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Adds elements in iteration order and returns the same destination instance, so a caller can
     * write addAllTo(list, new HashSet<>()) and use the result directly; the destination's own
     * rules decide what happens to duplicates.
     */
    public static <T, C extends Collection<? super T>> C addAllTo(Iterable<? extends T> iterable, C destination) {
        for (T v : iterable) {
            destination.add(v);
        }
        return destination;
    }

    /**
     * Returns false when no comparison is possible: either argument is null, or text1 is empty.
     * Otherwise the result is true only when the texts differ after case folding, so "Push" vs
     * "PUSH" gives false and "Push" vs "Pull" gives true. An empty text2 with text1 "a" gives
     * true.
     */
    public static boolean isDifferentIgnoreCase(String text1, String text2) {
        if (text1 == null || text2 == null || text1.equals("")) return false;
        return !text1.equalsIgnoreCase(text2);
    }

    /**
     * Casts Kotlin's shared immutable empty set, so every call returns the same instance for any
     * T, and that instance rejects additions.
     */
    public static final <T> Set<T> emptySet() {
        return (Set) EmptySet.INSTANCE;
    }

    /**
     * Joins with one slash and does not trim existing slashes: ("a","b") gives "a/b" and
     * ("a/","b") gives "a//b". A single non-null side is returned as is, and two nulls give an
     * empty string.
     */
    public static String joinPaths(String src, String dest) {
        if (src != null && dest != null) return src + "/" + dest;
        if (src != null && dest == null) return src;
        if (src == null && dest != null) return dest;
        return "";
    }

    /**
     * A null event name yields an empty string and a null array yields SGEvent.__call("name").
     * Otherwise the array is appended in its JSON text form, e.g. name "open" with [1,"x"] gives
     * SGEvent.__call("open",[1,"x"]).
     */
    public static String buildEventCall(String eventName, JSONArray jsonArray) {
        if (eventName != null) {
            if (jsonArray == null) {
                return "SGEvent.__call(\"" + eventName + "\")";
            } else {
                return new StringBuilder("SGEvent.__call(\"").append(eventName).append("\",").append(jsonArray.toString()).append(")").toString();
            }
        }
        return "";
    }

    /**
     * Collections.singleton gives an immutable one-element set; a null element is accepted and
     * gives a set that contains null.
     */
    public static final <T> Set<T> singletonSet(T element) {
        Set<T> set = Collections.singleton(element);
        return set;
    }

    // True when the value is neither null, blank nor the literal "null"
    public static boolean isPresent(String value) {
        // Trimming happens before both tests, so "   " and " NULL " both count as absent while " x
        // " counts as present.
        return value != null && value.trim().length() > 0 && !value.trim().equalsIgnoreCase("null");
    }

    public static String loadSavedPushToken() {
        // Looks up the entry stored under key "pushMessageDeviceToken" in the "pushTokenContext"
        // scope; the cast requires ServiceLocator's storage to be a StorageService.
        StoredValue storedToken = ((StorageService) ServiceLocator.instance.storage).store.load("pushMessageDeviceToken", "pushTokenContext");
        if (storedToken != null) {
            PlotUtil.logHost("SGPushUtil", "saved push token is found.", true);
            return storedToken.value;
        } else {
            PlotUtil.logHost("SGPushUtil", "No saved token is found.", true);
            // Null is returned only when no entry exists; an existing entry's value is returned
            // without further checks.
            return null;
        }
    }

    /**
     * Asks each parser in list order to identify the image and returns the first answer other than
     * UNKNOWN. A null stream, or a list where every parser answers UNKNOWN, gives UNKNOWN.
     */
    public static ImageHeaderParser.ImageType detectStreamFormat(List<ImageHeaderParser> imageFormats, InputStream stream, ArrayPool arrayPool) throws IOException {
        if (stream == null) return ImageHeaderParser.ImageType.UNKNOWN;

        // Rewinding between parsers needs mark/reset, so a stream without that support is wrapped
        // in Glide's buffered stream, which borrows its buffers from arrayPool.
        if (!stream.markSupported()) {
            stream = new RecyclableBufferedInputStream(stream, arrayPool);
        }

        // The mark limit is 5 MiB (5,242,880 bytes); a parser that reads past it before the reset
        // can make the reset fail.
        stream.mark(1024 * 1024 * 5);
        int formatCount = imageFormats.size();

        for (int typeIndex = 0; typeIndex < formatCount; ++typeIndex) {
            ImageHeaderParser imageFormat = imageFormats.get(typeIndex);

            ImageHeaderParser.ImageType type;
            try {
                type = imageFormat.getType(stream);
            } catch (Throwable e) {
                // Rewinds before rethrowing, so a failing parser still leaves the stream at the
                // marked start for the caller.
                stream.reset();
                throw e;
            }
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                // Resetting both on a hit and after each miss means every parser, and any later
                // reader, starts from the marked position.
                stream.reset();
                return type;
            }
            stream.reset();
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a whitespace-only string such as " " passes
     * and is returned.
     */
    public static String requireNonEmpty(String string) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Must not be null or empty");
        } else {
            return string;
        }
    }


    /**
     * Answers whether "api_key.txt" sits at the top level of the app's assets, and scans at most
     * once per stored preference. The answer is saved as the string "true" or "false", and later
     * calls parse that string instead of listing the assets.
     */
    public static boolean hasAmazonApiKey() {
        Context context = SGAbstractApplication.appContext;
        PrefsStore prefsStore = ServiceLocator.instance.prefs;
        String storedValue = prefsStore.getString("AMAZON_API_KEY", null);
        if (storedValue == null) {
            boolean found = false;
            try {
                // AssetManager.list("") lists only the top level of the assets folder, so a file
                // with this name inside a subfolder is not found.
                String[] files = context.getAssets().list("");
                int fileCount = files.length;

                for (int index = 0; index < fileCount; ++index) {
                    String file = files[index];
                    if (file.equals("api_key.txt")) {
                        found = true;
                        break;
                    }
                }
            } catch (IOException e) {
            }

            // An IOException while listing leaves found false, and that false is cached just like
            // a real miss, so the assets are not scanned again until the preference is cleared.
            prefsStore.putString("AMAZON_API_KEY", Boolean.toString(found));
            return found;
        } else {
            return Boolean.parseBoolean(storedValue);
        }
    }

    public static final ThreadFactory newThreadFactory(String name) {
        // Each call creates its own counter starting at 1 and hands it, with the name, to o;
        // factories made by separate calls share no counter.
        AtomicLong nextName = new AtomicLong(1L);
        return new o(name, nextName);
    }

    public static final void addShutdownHook(String serviceName, ExecutorService service) {
        TimeUnit unit = TimeUnit.SECONDS;
        // Registers a JVM shutdown hook thread whose runnable is built from the service name, the
        // executor and a two-second duration; the thread's name ends with the service name.
        Runtime.getRuntime().addShutdownHook(new Thread(new p(serviceName, service, 2L, unit),
                "Crashlytics Shutdown Hook for " + serviceName));
    }

    public static <K, V> LinkedHashMap<K, V> newLinkedHashMap(int expectedSize) {
        // Sizes the map through hashCapacity so that expectedSize entries fit without resizing
        // under the default 0.75 load factor; for example, 12 gives an initial capacity of 17.
        return new LinkedHashMap<>(hashCapacity(expectedSize));
    }

    public static <T> T requireNonNull(T obj) {
        // A null argument throws a NullPointerException without a message; any other argument is
        // returned unchanged so the check can be used inline.
        if (obj == null) {
            throw new NullPointerException();
        } else {
            return obj;
        }
    }

    public static CtClass resolveClass(String classSignature, ClassPool classPool) throws NotFoundException {
        CtClass[] type = new CtClass[1];
        int nextPos = parseTypeDescriptor(classPool, classSignature, 0, type, 0);
        if (nextPos >= 0) {
            return type[0];
        } else {
            return classPool.get(classSignature.replace('/', '.'));
        }
    }

    public static int countParameters(String desc) {
        int num = 0;
        int i = 1;

        while (true) {
            int c = desc.charAt(i);
            if (c == 41) {
                return num;
            }

            for (; c == 91; c = desc.charAt(i)) {
                ++i;
            }

            if (c == 76) {
                int next = desc.indexOf(59, i) + 1;
                if (next <= 0) {
                    throw new IndexOutOfBoundsException("bad descriptor");
                }

                i = next;
            } else {
                ++i;
            }

            ++num;
        }
    }

    public static CtConstructor makeConstructor(CtClass[] parameters, CtClass[] exceptions, CtClass declaring) throws CannotCompileException {
        try {
            CtConstructor constructor = new CtConstructor(parameters, declaring);
            constructor.setExceptionTypes(exceptions);
            Bytecode code = makeConstructorBody(declaring, declaring.getClassFile2(), 2, null, parameters);
            constructor.getMethodInfo2().setCodeAttribute(code.toCodeAttribute());
            return constructor;
        } catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }
    }

    public static String setRapidServerUrl(String url) {
        if (url != null) {
            if (url.trim().length() > 0) {
                url = url.trim();

                if (!url.contains("http")) {
                    if (url.equalsIgnoreCase("live")) {
                        url = "https://rapid2.storefront.example/";
                    } else if (url.equalsIgnoreCase("pg")) {
                        url = "https://rapid.storefront-pg.example/";
                    } else {
                        url = String.format("http://rapid-php.%s.localdev.example/php/storefront/", url);
                    }
                }
            }
        } else {
            url = "https://rapid2.storefront.example/";
        }
        AppConfig.rapidServerUrl = url;
        return url;
    }

    public static String setAppIdentifierOverride(String identifier) {
        if (identifier == null || identifier.trim().length() <= 0) return AppConfig.identifierOverride;
        AppConfig.identifierOverride = identifier;
        return identifier;
    }

    public static <T> T requireNonNullWithMessage(T obj, String message) {
        // Same check as requireNonNull, but the given message becomes the exception's message.
        if (obj == null) {
            throw new NullPointerException(message);
        } else {
            return obj;
        }
    }

    public static boolean isIntroLayoutEnabled() {
        // Reads the boolean resource introLayoutStatus through the application context, so the
        // value follows whatever resource qualifiers apply to that context.
        return SGAbstractApplication.appContext.getResources().getBoolean(R.bool.introLayoutStatus);
    }

    public static String descriptorToClassName(String desc) {
        // Converts one field descriptor to a source-style type name: "Ljava/lang/String;" gives
        // "java.lang.String" and "[[I" gives "int[][]". Leading brackets are counted as array
        // dimensions and appended back after the base name as "[]" pairs.
        int arrayDim = 0;
        int i = 0;
        char c = desc.charAt(0);
        for (; c == '['; c = desc.charAt(i)) {
            ++arrayDim;
            ++i;
        }

        String name;
        if (c == 'L') {
            int start = i + 1;
            // For a class entry, i moves to the terminator so that the increment below lands one
            // past it; a missing terminator makes substring throw.
            i = desc.indexOf(59, i);
            name = desc.substring(start, i).replace('/', '.');
        } else if (c == 'V') {
            name = "void";
        } else if (c == 'I') {
            name = "int";
        } else if (c == 'B') {
            name = "byte";
        } else if (c == 'J') {
            name = "long";
        } else if (c == 'D') {
            name = "double";
        } else if (c == 'F') {
            name = "float";
        } else if (c == 'C') {
            name = "char";
        } else if (c == 'S') {
            name = "short";
        } else {
            // Any character outside the primitive letters and the class marker is rejected with a
            // RuntimeException that names the descriptor.
            if (c != 'Z') {
                throw new RuntimeException("bad descriptor: " + desc);
            }

            name = "boolean";
        }

        ++i;
        // The descriptor must end right after its single entry, so input such as "II" is rejected
        // as multiple descriptors.
        if (i != desc.length()) {
            throw new RuntimeException("multiple descriptors?: " + desc);
        } else if (arrayDim == 0) {
            return name;
        } else {
            StringBuffer sbuf = new StringBuffer(name);

            do {
                sbuf = sbuf.append("[]");
                --arrayDim;
            } while (arrayDim > 0);

            return sbuf.toString();
        }
    }

    public static String toInternalName(String classname) {
        // Only swaps dots for slashes; an array name such as "int[]" is not turned into a
        // descriptor here, which the CtClass overload does.
        return classname.replace('.', '/');
    }

    public static boolean isMediaStoreUri(Uri uri) {
        // Matches only content-scheme URIs whose authority is the media store's authority; a null
        // URI gives false.
        return uri != null
                && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && MediaStore.AUTHORITY.equals(uri.getAuthority());
    }

    public static int readUnsignedShort(byte[] b, int pos) {
        // Reads two bytes big-endian and masks both, so the range is 0 to 65535; for example,
        // bytes FF 00 give 65280.
        return (b[pos] & 255) << 8 | b[pos + 1] & 255;
    }

    public static int readShort(byte[] b, int pos) {
        // Reads the bytes in the same order, but the high byte keeps its sign, so FF 00 gives -256
        // and the range is -32768 to 32767.
        return b[pos] << 8 | b[pos + 1] & 255;
    }

    public static boolean isVideoUri(Uri uri) {
        // True when any path segment equals "video" exactly, wherever it sits in the path; a
        // segment such as "videos" does not match.
        List pathSegments = uri.getPathSegments();
        return pathSegments.contains("video");
    }

    public static String getApiServerUrl() {
        // Returns "" when the preference is unset, so callers should test for emptiness rather
        // than null.
        return ServiceLocator.instance.prefs.getString("sg_sp_app_config_api_server_url", "");
    }

    public static String getAppIdentifier() {
        return ServiceLocator.instance.prefs.getString("sg_sp_app_config_app_identifier", "");
    }

    // Whether the tracker passes the black- or whitelist filter
    public static boolean isTrackerEnabled(TrackingEvent event, String trackerName, Map<String, Object> filter) {
        // Unlike filterTrackers, a null filter here means disabled, not all trackers enabled.
        boolean enabled = false;
        if (filter != null) {
            Boolean blacklist = (Boolean) filter.get("blacklist");
            List filteredTrackers = (List) filter.get("trackers");
            // With blacklist true, the listed trackers are excluded; with false, only listed
            // trackers pass.
            if (blacklist) {
                enabled = !filteredTrackers.contains(trackerName);
            } else {
                enabled = filteredTrackers.contains(trackerName);
            }
        }
        if (enabled) {
            PlotUtil.logHostInfo("SGTrackingUtil", "Log buffered event: " + event + " -> " + trackerName);
        }

        return enabled;
    }


    public static void injectFragment(Fragment fragment) {
        // Finds a fragment injector by walking upward: the nearest parent fragment that implements
        // HasFragmentInjector wins, then the hosting activity, then its application. If none of
        // them implements it, an IllegalArgumentException names the fragment class.
        checkNotNullParam(fragment, "fragment");

        HasFragmentInjector hasFragmentInjector = null;
        // The walk stops at the first matching ancestor, so a closer parent overrides one further
        // up.
        for (Fragment parentFragment = fragment.getParentFragment(); parentFragment != null; parentFragment = parentFragment.getParentFragment()) {
            if (parentFragment instanceof HasFragmentInjector) {
                hasFragmentInjector = (HasFragmentInjector) parentFragment;
                break;
            }
        }


        if (hasFragmentInjector == null) {
            Activity parentActivity = fragment.getActivity();
            if (parentActivity instanceof HasFragmentInjector) {
                hasFragmentInjector = (HasFragmentInjector) parentActivity;
            } else {
                Application application = parentActivity.getApplication();
                if (application instanceof HasFragmentInjector) {
                    hasFragmentInjector = (HasFragmentInjector) application;
                } else {
                    throw new IllegalArgumentException(String.format("No injector was found for %s", fragment.getClass().getCanonicalName()));
                }
            }
        }

        boolean isLoggable = Log.isLoggable("dagger.android", Log.DEBUG);
        if (isLoggable) {
            String.format("An injector for %s was found in %s", fragment.getClass().getCanonicalName(), hasFragmentInjector.getClass().getCanonicalName());
        }

        AndroidInjector<Fragment> fragmentInjector = hasFragmentInjector.fragmentInjector();
        // The chosen host's fragmentInjector() must not return null; if it does, the message names
        // the host class.
        checkNotNullWithFormat(fragmentInjector, "%s.fragmentInjector() returned null", hasFragmentInjector.getClass());
        fragmentInjector.inject(fragment);
    }

    public static void checkArgumentOnly(boolean expression) {
        // Same as checkArgument but the exception carries no message.
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static <T> T checkNotNullParam(T value, String name) {
        // The name becomes the exception message, so checkNotNullParam(null, "fragment") throws
        // with the message "fragment".
        if (value == null) {
            throw new NullPointerException(name);
        } else {
            return value;
        }
    }

    public static int readInt(byte[] b, int pos) {
        // Big-endian 32-bit read. Only the top byte is left unmasked, because shifting it by 24
        // already puts its sign bit in place; bytes 00 00 01 00 give 256 and FF FF FF FF give -1.
        return b[pos + 3] & 255 | (b[pos] << 24) | ((b[pos + 1] & 255) << 16) | ((b[pos + 2] & 255) << 8);
    }

    public static void createNotificationChannel(Context context, String id, String name) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are only created on API 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Default importance with vibration enabled; the id given here is the channel that
        // buildNotification's channelId refers to on API 26 and later.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
    }

    public static PendingIntent getPendingIntent(Context context, String requestKey, Intent intent) {
        // Equal keys give equal request codes, so matching intents built with the same key address
        // the same PendingIntent. Android 12+ requires FLAG_IMMUTABLE or FLAG_MUTABLE.
        return PendingIntent.getActivity(context, requestKey.hashCode(), intent, 1207959552 | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Notification buildNotification(Context context, String channelId, String title, String message, PendingIntent contentIntent) {
        // Builds a notification that dismisses itself when tapped. BigTextStyle shows the full
        // message when the notification is expanded, the collapsed text shows the same message,
        // and contentIntent fires on tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setDefaults(-1);
        builder.setAutoCancel(true);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        builder.setStyle(style);
        // decodeResource runs on every call, so each notification decodes the large icon bitmap
        // again.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.telbero_icon));
        int smallIcon = R.drawable.ic_shopping_cart_white_24dp;
        builder.setSmallIcon(smallIcon);
        builder.setColor(context.getResources().getColor(R.color.telbero_gray));
        builder.setContentIntent(contentIntent);
        return builder.build();
    }

    public static List<EventPayload> toEventList(List<Map<String, Object>> trackingEventMaps) {
        // Wraps each map in an EventPayload in list order; an empty input gives an empty, mutable
        // list.
        List<EventPayload> trackingEvents = new ArrayList<>();
        for (Map<String, Object> trackingEventMap : trackingEventMaps) {
            trackingEvents.add(new EventPayload(trackingEventMap));
        }
        return trackingEvents;
    }

    public static <T> T requireNonNullValue(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        } else {
            return obj;
        }
    }

    public static void writeInt(int value, byte[] b, int pos) {
        // Writes the value big-endian into four bytes starting at pos, and readInt(b, pos) returns
        // it unchanged.
        b[pos] = (byte) (value >>> 24);
        b[pos + 1] = (byte) (value >>> 16);
        b[pos + 2] = (byte) (value >>> 8);
        b[pos + 3] = (byte) value;
    }

    public static void writeShort(int value, byte[] b, int pos) {
        // Keeps only the low 16 bits, big-endian: 0x12345 is stored as 23 45 and reads back
        // through readUnsignedShort as 0x2345.
        b[pos] = (byte) (value >>> 8);
        b[pos + 1] = (byte) value;
    }


    public static <T> List<T> newArrayList(int size) {
        // A size of zero returns the shared immutable empty list, so callers must not add to it.
        // Any other size gives a new ArrayList with that initial capacity, and a negative size
        // throws.
        return size == 0 ? Collections.<T>emptyList() : new ArrayList<T>(size);
    }

    public static Intent getLaunchIntent(Context context, Bundle extras) {
        // Returns null when the package has no launcher activity. Extras are merged in first, and
        // setFlags then replaces any flags the package manager had put on the intent instead of
        // adding to them.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (launchIntent == null) {
            return null;
        }

        if (extras != null) {
            launchIntent.putExtras(extras);
        }

        // clear the activities above the launched one and reuse its running instance
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return launchIntent;
    }

    public static Map<String, Object> buildCallParams(Map<String, Object> intent, Map<String, Object> scope, String functionName, List<Object> jsParams) {
        // Builds the request map for a script call. "source" and "target" are shallow copies of
        // intent and scope, "functionName" is stored as given, and "params" is a new list holding
        // jsParams in order; later top-level changes to the inputs do not reach the result, but
        // nested objects are shared.
        Map paramsMap = new HashMap();
        Map callMap = new HashMap();
        for (String k : intent.keySet()) {
            callMap.put(k, intent.get(k));
        }
        paramsMap.put("source", callMap);

        callMap = new HashMap();
        for (String k : scope.keySet()) {
            callMap.put(k, scope.get(k));
        }
        paramsMap.put("target", callMap);
        paramsMap.put("functionName", functionName);
        List<Object> jsParamsList = new ArrayList<>();
        for (Object ev : jsParams) {
            jsParamsList.add(ev);
        }
        paramsMap.put("params", jsParamsList);

        return paramsMap;

    }

    public static <T> T checkNotNullWithFormat(T value, String errorMessageTemplate, Object arg) {
        // Fills exactly one "%s" in the template, using the canonical name when the argument is a
        // Class; template "%s.activityInjector() returned null" with MyApp.class in package a.b
        // gives "a.b.MyApp.activityInjector() returned null". A template with zero or several "%s"
        // is rejected with IllegalArgumentException, but only when value is null.
        if (value == null) {
            if (!errorMessageTemplate.contains("%s")) {
                throw new IllegalArgumentException("errorMessageTemplate has no format specifiers");
            }
            if (errorMessageTemplate.indexOf("%s") == errorMessageTemplate.lastIndexOf("%s")) {
                String argText = arg instanceof Class ? ((Class) arg).getCanonicalName() : String.valueOf(arg);
                throw new NullPointerException(errorMessageTemplate.replace("%s", argText));
            }
            throw new IllegalArgumentException("errorMessageTemplate has more than one format specifier");
        } else {
            return value;
        }
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, InputStream stream, ArrayPool arrayPool) throws IOException {
        // Uses the same probing and rewinding as detectStreamFormat, but asks for the orientation
        // value: the first parser returning something other than -1 wins. -1 comes back for a null
        // stream or when no parser knows.
        if (stream == null) return -1;
        if (!stream.markSupported()) {
            stream = new RecyclableBufferedInputStream(stream, arrayPool);
        }

        stream.mark(1024 * 1024 * 5);
        int parserCount = parsers.size();

        for (int index = 0; index < parserCount; ++index) {
            ImageHeaderParser parser = parsers.get(index);

            int orientation;
            try {
                orientation = parser.getOrientation(stream, arrayPool);
            } catch (Throwable e) {
                stream.reset();
                throw e;
            }
            if (orientation != -1) {
                stream.reset();
                return orientation;
            }

            stream.reset();
        }

        return -1;
    }

    public static String getResourceString(int property, Context context, AttributeSet attrs) {
        // property is an index into the IntroSlider styleable; returns null when attrs is null or
        // the attribute names no string resource.
        int resourceID = 0;
        TypedArray ta;
        if (attrs != null) {
            ta = context.obtainStyledAttributes(attrs, com.storefront.android.slider.R.styleable.IntroSlider, 0, 0);
            resourceID = ta.getResourceId(property, 0);
            // TypedArray objects are pooled by the platform, so the array is recycled right after
            // the one read.
            ta.recycle();
        }

        if (resourceID != 0) {
            return context.getString(resourceID);
        }

        return null;
    }

    public static Map<String, Object> buildResultMap(Map<String, Object> intent, Map<String, Object> scope, List<Object> jsParams, Map<String, Object> error) {
        // Builds the same "source" and "target" copies as buildCallParams. "result" is added only
        // when jsParams is non-null and "error" only when error is non-null, so a map may carry
        // both, either or neither.
        Map paramsMap = new HashMap();
        Map callMap = new HashMap();
        for (String k : intent.keySet()) {
            callMap.put(k, intent.get(k));
        }
        paramsMap.put("source", callMap);

        callMap = new HashMap();
        for (String k : scope.keySet()) {
            callMap.put(k, scope.get(k));
        }
        paramsMap.put("target", callMap);

        if (jsParams != null) {

            List<Object> jsParamsList = new ArrayList<>();
            for (Object ev : jsParams) {
                jsParamsList.add(ev);
            }
            paramsMap.put("result", jsParamsList);
        }
        if (error != null) {
            callMap = new HashMap();
            for (String k : error.keySet()) {
                callMap.put(k, error.get(k));
            }
            paramsMap.put("error", callMap);
        }
        return paramsMap;

    }

    // Replaces every "L<name>;" whose name is a key of the map by its mapped name
    public static String replaceClassNames(String desc, Map map) {
        if (map == null) {
            return desc;
        }
        // j marks how much of desc has already been copied; text between replacements is copied
        // only when a later name is replaced or at the end.
        StringBuffer newDesc = new StringBuffer();
        int i = 0;
        int j = 0;

        while (true) {
            // Each candidate runs from an 'L' to the next ';', and i moves past it whether or not
            // the name is mapped; with map {a/B -> c/D}, "(La/B;I)V" becomes "(Lc/D;I)V".
            int k = desc.indexOf('L', i);
            if (k < 0) {
                break;
            }

            int nextk = desc.indexOf(';', k);
            if (nextk < 0) {
                break;
            }

            i = nextk + 1;
            String name = desc.substring(k + 1, nextk);

            String newName = (String) map.get(name);

            if (newName != null) {
                newDesc.append(desc.substring(j, k));
                newDesc.append('L');
                newDesc.append(newName);
                newDesc.append(';');
                j = i;
            }
        }

        // j stays 0 only when nothing was replaced, so the original string is returned unchanged.
        if (j == 0) {
            return desc;
        }

        int len = desc.length();
        if (j < len) {
            newDesc.append(desc.substring(j, len));
        }

        return newDesc.toString();
    }

    public static Bytecode makeConstructorBody(CtClass declaring, ClassFile classfile, int howToCallSuper, CtMethod wrappedBody, CtClass[] parameters) throws CannotCompileException {
        // howToCallSuper selects the superclass call. A value of 0 calls the no-argument
        // constructor, 2 forwards every parameter to a constructor with the same parameter types,
        // and any other value packs the parameters into an Object[] for a constructor taking
        // Object[]. When wrappedBody is given, the packed parameters are then passed to a private
        // copy of that method.
        int superclass = classfile.getSuperclassId();
        Bytecode initcode = new Bytecode(classfile.getConstPool(), 0, 0);
        int maxLocals;
        // Local slots are one for this, then one per parameter and two for long or double; for
        // example, (int, long, String) gives 1+1+2+1 = 5.
        if (parameters != null) {
            CtClass doubleType = CtClass.doubleType;
            CtClass longType = CtClass.longType;
            maxLocals = 1;

            for (CtClass c : parameters) {
                if (c != doubleType && c != longType) {
                    maxLocals++;
                } else {
                    maxLocals += 2;
                }
            }
        } else {
            maxLocals = 1;
        }

        initcode.setMaxLocals(maxLocals);
        initcode.addAload(0);
        int stacksize2;
        if (howToCallSuper == 0) {
            initcode.addInvokespecial(superclass, "<init>", "()V");
            stacksize2 = 1;
        } else if (howToCallSuper == 2) {
            int paramSize = 0;
            if (parameters != null) {
                for (CtClass c : parameters) {
                    // addLoad returns the slots it used, so paramSize is both the offset to the
                    // next parameter slot and the operand stack depth, and the this reference adds
                    // one more.
                    paramSize += initcode.addLoad(paramSize + 1, c);
                }
            }
            stacksize2 = paramSize + 1;

            initcode.addInvokespecial(superclass, "<init>", buildMethodDescriptor(CtClass.voidType, parameters));
        } else {
            stacksize2 = JvstCodeGen.compileParameterList(initcode, parameters, 1);
            if (stacksize2 < 2) {
                stacksize2 = 2;
            }

            initcode.addInvokespecial(superclass, "<init>", "([Ljava/lang/Object;)V");
        }

        int stacksize;
        if (wrappedBody == null) {
            initcode.add(177);
            stacksize = stacksize2;
        } else {
            CtClass returnType = CtClass.voidType;
            // The declaring class must be javassist's CtClassType, because getOrCreateProxyMethod
            // calls its non-public members.
            if (!javassistClass("javassist.CtClassType").isInstance(declaring)) {
                throw new CannotCompileException("bad declaring class" + declaring.getName());
            }

            initcode.addAload(0);
            stacksize = JvstCodeGen.compileParameterList(initcode, parameters, 1);
            // The wrapped method must take Object[] and return Object, which is the signature the
            // invokevirtual below calls.
            if (!"([Ljava/lang/Object;)Ljava/lang/Object;".equals(wrappedBody.getMethodInfo2().getDescriptor())) {
                throw new CannotCompileException("wrapped method with a bad signature: " + wrappedBody.getDeclaringClass().getName() + '.' + wrappedBody.getName());
            }

            String methodName;
            try {
                methodName = getOrCreateProxyMethod(declaring, classfile, wrappedBody);
            } catch (BadBytecode e) {
                throw new CannotCompileException(e);
            }
            initcode.addInvokevirtual(Bytecode.THIS, methodName, "([Ljava/lang/Object;)Ljava/lang/Object;");
            if (returnType.isPrimitive()) {
                CtPrimitiveType pt = (CtPrimitiveType) returnType;
                if (pt != CtClass.voidType) {
                    String wrapper = pt.getWrapperName();
                    initcode.addCheckcast(wrapper);

                    String unwrapper = pt.getGetMethodName();
                    String unwrapperDesc = pt.getGetMethodDescriptor();
                    initcode.addInvokevirtual(initcode.getConstPool().addClassInfo(wrapper), unwrapper, unwrapperDesc);
                }

                initcode.addOpcode(pt.getReturnOp());
            } else {
                initcode.addOpcode(192);
                initcode.addIndex(initcode.getConstPool().addClassInfo(returnType));
                initcode.addOpcode(176);
            }

            if (stacksize < 2) {
                stacksize = 2;
            }

            // The final max stack is the larger of the super-call depth and the wrapped-call
            // depth, the latter being at least 2.
            if (stacksize2 >= stacksize) {
                stacksize = stacksize2;
            }
        }

        initcode.setMaxStack(stacksize);
        return initcode;
    }

    public static CtClass[] parseParameterTypes(String desc, ClassPool pool) throws NotFoundException {
        // Returns null unless desc starts with its parameter list. Otherwise it fills an array
        // sized by countParameters with one CtClass per parameter, stopping when
        // parseTypeDescriptor returns -1 at the closing character; for example, "(I)V" gives
        // [int].
        if (desc.charAt(0) != '(') {
            return null;
        }
        CtClass[] args = new CtClass[countParameters(desc)];
        int n = 0;
        int i = 1;

        while (true) {
            i = parseTypeDescriptor(pool, desc, i, args, n);
            if (i <= 0) {
                return args;
            }
            ++n;
        }
    }

    public static int parseTypeDescriptor(ClassPool pool, String desc, int i, CtClass[] args, int n) throws NotFoundException {
        // Parses the entry at i into args[n] and returns the index just after it, or -1 when the
        // character after any array prefix is not a type letter. Primitives without arrays map
        // straight to the CtClass constants; arrays and class entries are looked up in the pool by
        // source-style name, so "[[I" becomes "int[][]" and "Ljava/util/List;" becomes
        // "java.util.List".
        int brac = 0;

        char c;
        for (c = desc.charAt(i); c == '['; c = desc.charAt(i)) {
            ++brac;
            ++i;
        }

        int next;
        String name;
        if (c == 'L') {
            ++i;
            int end = desc.indexOf(59, i);
            next = end + 1;
            name = desc.substring(i, end).replace('/', '.');
        } else {
            CtClass t;
            switch (c) {
                case 'B':
                    t = CtClass.byteType;
                    break;
                case 'C':
                    t = CtClass.charType;
                    break;
                case 'D':
                    t = CtClass.doubleType;
                    break;
                case 'F':
                    t = CtClass.floatType;
                    break;
                case 'I':
                    t = CtClass.intType;
                    break;
                case 'J':
                    t = CtClass.longType;
                    break;
                case 'S':
                    t = CtClass.shortType;
                    break;
                case 'V':
                    t = CtClass.voidType;
                    break;
                case 'Z':
                    t = CtClass.booleanType;
                    break;
                default:
                    t = null;
                    break;
            }

            if (t == null) {
                return -1;
            }

            next = i + 1;
            if (brac == 0) {
                args[n] = t;
                return next;
            }

            name = t.getName();
        }

        if (brac > 0) {
            StringBuffer sbuf = new StringBuffer(name);

            while (brac-- > 0) {
                sbuf.append("[]");
            }

            name = sbuf.toString();
        }

        // pool.get throws NotFoundException when the pool cannot find the name.
        args[n] = pool.get(name);
        return next;
    }

    public static CtMethod makeMethod(int modifiers, CtClass returnType, String name, CtClass[] parameters, CtClass[] exceptions, String body, CtClass declaring) throws CannotCompileException {
        try {
            CtMethod method = new CtMethod(returnType, name, parameters, declaring);
            // modifiers are written directly as class-file access flags, replacing the defaults.
            // body is javassist source compiled by setBody, so compile errors surface as
            // CannotCompileException.
            method.getMethodInfo().setAccessFlags(modifiers);
            method.setExceptionTypes(exceptions);
            method.setBody(body);
            return method;
        } catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }
    }

    /**
     * Returns the name of a private copy of the wrapped method inside clazz, creating it once per
     * method and reusing it after that through clazz.hiddenMethods. clazz must be a javassist
     * CtClassType.
     */
    public static String getOrCreateProxyMethod(CtClass clazz, ClassFile classFile, CtMethod wrapped) throws BadBytecode, CannotCompileException {
        Map proxyMethods = (Map) invokeHidden(clazz, "javassist.CtClassType", "getHiddenMethods", new Class<?>[0]);
        // hiddenMethods maps each wrapped CtMethod to the name of its private copy in this class,
        // so a repeated wrap returns the earlier name.
        String methodName = (String) proxyMethods.get(wrapped);
        if (methodName == null) {
            do {
                // getUniqueNumber supplies the suffix, and the loop retries while the class file
                // already has a method with that name, so an existing method is never replaced.
                methodName = "_added_m$" + invokeHidden(clazz, "javassist.CtClassType", "getUniqueNumber", new Class<?>[0]);
            } while (classFile.getMethod(methodName) != null);

            // Maps the wrapped method's declaring class onto clazz so that references in the copied
            // body point at the class receiving the copy.
            ClassMap classMap = new ClassMap();
            classMap.put(wrapped.getDeclaringClass().getName(), clazz.getName());

            MethodInfo method = new MethodInfo(classFile.getConstPool(), methodName, wrapped.getMethodInfo2(), classMap);
            // make the copied body private
            method.setAccessFlags(method.getAccessFlags() & ~(AccessFlag.PUBLIC | AccessFlag.PROTECTED) | AccessFlag.PRIVATE);

            // Marks the copy as synthetic, meaning it has no counterpart in source.
            SyntheticAttribute synthAtt = new SyntheticAttribute(classFile.getConstPool());
            method.addAttribute(synthAtt);
            classFile.addMethod(method);
            proxyMethods.put(wrapped, methodName);

            // Adds the new method to an existing member cache so later lookups on clazz can see it.
            Object cache = invokeHidden(clazz, "javassist.CtClassType", "hasMemberCache", new Class<?>[0]);
            if (cache != null) {
                // Wraps the MethodInfo in a new CtMethod bound to clazz through CtMethod's
                // non-public constructor, then adds it to the existing cache; when no cache
                // exists, nothing is updated.
                invokeHidden(cache, "javassist.CtMember$Cache", "addMethod", new Class<?>[]{javassistClass("javassist.CtMember")},
                        invokeHidden(null, "javassist.CtMethod", "<init>", new Class<?>[]{MethodInfo.class, CtClass.class}, method, clazz));
            }
        }
        return methodName;
    }

    // CtClassType and the members used above are not public in any javassist version, so they are
    // reached by reflection; "<init>" names a constructor.
    private static Class<?> javassistClass(String name) throws CannotCompileException {
        try {
            // initialize=false loads the class without running static initializers, and using
            // CtClass's loader makes it come from the same javassist copy as CtClass.
            return Class.forName(name, false, CtClass.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new CannotCompileException(e);
        }
    }

    private static Object invokeHidden(Object target, String className, String name, Class<?>[] types, Object... args) throws CannotCompileException {
        try {
            Class<?> owner = javassistClass(className);
            // For "<init>", the declared constructor is used and target is ignored. Any reflective
            // failure, including an exception thrown by the invoked code, is wrapped in
            // CannotCompileException.
            if (name.equals("<init>")) {
                java.lang.reflect.Constructor<?> constructor = owner.getDeclaredConstructor(types);
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
            java.lang.reflect.Method method = owner.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new CannotCompileException(e);
        }
    }


    public static String toTypeString(CtClass type) {
        // Returns the JVM descriptor of one type: String[] gives "[Ljava/lang/String;" and int
        // gives "I".
        StringBuffer desc = new StringBuffer();
        PushUtils.appendTypeDescriptor(desc, type);
        return desc.toString();
    }

    public static void appendTypeDescriptor(StringBuffer desc, CtClass type) {
        // Recurses once per array dimension. If the component type cannot be found, it falls back
        // to the array name minus its last "[]" as a class entry, so "a.Missing[]" becomes
        // "[La/Missing;".
        if (type.isArray()) {
            desc.append('[');

            try {
                PushUtils.appendTypeDescriptor(desc, type.getComponentType());
            } catch (NotFoundException e) {
                desc.append('L');
                String name = type.getName();
                desc.append(PushUtils.toInternalName(name.substring(0, name.length() - 2)));
                desc.append(';');
            }
        } else if (type.isPrimitive()) {
            desc.append(((CtPrimitiveType) type).getDescriptor());
        } else {
            desc.append('L');
            desc.append(type.getName().replace('.', '/'));
            desc.append(';');
        }

    }


    public static String buildMethodDescriptor(CtClass ret, CtClass[] params) {
        // For example, a void return with parameters (int, String) gives "(ILjava/lang/String;)V",
        // and null params give an empty parameter list.
        StringBuffer desc = new StringBuffer();
        desc.append('(');
        if (params != null) // if params not null
            for (CtClass param : params) // do for each param
                PushUtils.appendTypeDescriptor(desc, param);

        desc.append(')');
        if (ret != null) // if return type is not null
            PushUtils.appendTypeDescriptor(desc, ret);

        return desc.toString();
    }

    public static CtClass getReturnType(String desc, ClassPool cp) throws NotFoundException {
        // Parses the entry right after the closing character of the parameter list, so "(I)J"
        // gives long; without that character the result is null.
        int i = desc.indexOf(41);
        if (i < 0) {
            return null;
        } else {
            CtClass[] type = new CtClass[1];
            parseTypeDescriptor(cp, desc, i + 1, type, 0);
            return type[0];
        }
    }

    public static String toInternalName(CtClass clazz) {
        // Arrays use their descriptor, because a JVM internal name for an array class is its
        // descriptor: int[] gives "[I" while java.lang.String gives "java/lang/String".
        if (clazz.isArray()) return PushUtils.toTypeString(clazz);
        return PushUtils.toInternalName(clazz.getName());
    }

    // Size in stack slots of the return value minus the parameters
    public static int getArgumentSize(String desc) {
        // Worked example: "(IJ[D)Ljava/lang/Object;" gives -1 for I, -2 for J and -1 for the
        // array, then +1 for the object return, for a total of -3. A field descriptor such as "J"
        // has no parameter list and gives just its own size, 2.
        char c = desc.charAt(0);
        int result = 0;
        if (c == '(') {
            int i = 1;

            while (true) {
                char ch = desc.charAt(i);
                if (ch == ')') {
                    c = desc.charAt(i + 1);
                    break;
                }

                boolean isArray = false;
                while (ch == '[') {
                    ++i;
                    ch = desc.charAt(i);
                    isArray = true;
                }

                if (ch == 'L') {
                    i = desc.indexOf(59, i) + 1;
                    if (i <= 0) {
                        throw new IndexOutOfBoundsException("bad descriptor");
                    }
                } else {
                    ++i;
                }

                // Arrays are references and take one slot even when their element type is long or
                // double.
                boolean isDword = !isArray && (ch == 'J' || ch == 'D');
                if (isDword) {
                    result -= 2;
                } else {
                    --result;
                }
            }
        }

        if (c == 'J' || c == 'D') {
            result += 2;
        } else if (c != 'V') {
            ++result;
        }

        return result;
    }

    public static List<Integer> getResourceIds(int property, Context context, AttributeSet attrs) {
        // Resolves the attribute to an array resource and returns the ids it lists, in order,
        // skipping entries that read as 0. Null attrs or a missing attribute give an empty list.
        List<Integer> resourceIds = new ArrayList<>();
        int resourceID = 0;

        TypedArray ta;
        if (attrs != null) {
            ta = context.obtainStyledAttributes(attrs, com.storefront.android.slider.R.styleable.IntroSlider, 0, 0);
            resourceID = ta.getResourceId(property, 0);
            ta.recycle();
        }

        if (resourceID != 0) {
            ta = context.getResources().obtainTypedArray(resourceID);

            for (int i = 0; i < ta.length(); ++i) {

                resourceID = ta.getResourceId(i, 0);
                if (resourceID != 0) {
                    resourceIds.add(resourceID);
                }
            }

            ta.recycle();
        }

        return resourceIds;
    }

    public static List<Tracker> filterTrackers(TrackingEvent event, Map<String, Tracker> trackers, Map<String, Object> filter) {
        // With no filter every tracker is kept; with blacklist true the trackers named in
        // "trackers" are dropped, and otherwise only the named ones are kept. The result follows
        // the map's iteration order.
        List selectedTrackers = new ArrayList();
        if (filter != null) {
            Boolean blacklist = (Boolean) filter.get("blacklist");
            List filteredTrackers = (List) filter.get("trackers");
            if (blacklist) {
                Iterator entryIterator = trackers.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<String, Tracker> entry = (Map.Entry) entryIterator.next();
                    if (!filteredTrackers.contains(entry.getKey())) {
                        selectedTrackers.add(entry.getValue());
                    }
                }
            } else {
                Iterator entryIterator = trackers.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<String, Tracker> entry = (Map.Entry) entryIterator.next();
                    if (filteredTrackers.contains(entry.getKey())) {
                        selectedTrackers.add(entry.getValue());
                    }
                }
            }
        } else {
            Iterator entryIterator = trackers.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, Tracker> entry = (Map.Entry) entryIterator.next();
                selectedTrackers.add(entry.getValue());
            }
        }

        List<String> selectedTrackerNames = new ArrayList<>();
        Iterator trackerIterator = selectedTrackers.iterator();

        Tracker trackerEntry;
        while (trackerIterator.hasNext()) {
            trackerEntry = (Tracker) trackerIterator.next();
            String selectedTracker = trackerEntry.name;
            selectedTrackerNames.add(selectedTracker);
        }

        // Logs once per call even when nothing was selected, e.g. "Log event: E -> []".
        String log = "Log event: " + event + " -> " + selectedTrackerNames;
        PlotUtil.logHostInfo("SGTrackingUtil", log);

        return selectedTrackers;

    }

    public static String buildWindowScript(String jsFunction, Map<String, Object> jsonParams) {
        // Function "update" with {"a":1} gives window.sgxs.update({"a":1}); while a null function
        // name gives an empty string. Gson serializes the map with keys in the map's iteration
        // order.
        if (jsFunction != null) {
            return new StringBuilder("window.sgxs.").append(jsFunction).append("(").append(new Gson().toJson(jsonParams)).append(");").toString();
        } else {
            return "";
        }
    }

    public static void injectService(Service service) {
        // Only the application is consulted. If it implements HasServiceInjector, its
        // serviceInjector() must be non-null and then injects the service; otherwise a
        // RuntimeException names both classes.
        checkNotNullParam(service, "service");


        Application application = service.getApplication();

        if (application instanceof HasServiceInjector) {
            HasServiceInjector hasServiceInjector = (HasServiceInjector) application;
            AndroidInjector<Service> serviceInjector;

            serviceInjector = hasServiceInjector.serviceInjector();
            checkNotNullWithFormat(serviceInjector, "%s.serviceInjector() returned null", application.getClass());
            serviceInjector.inject(service);
        } else {
            throw new RuntimeException(String.format("%s does not implement %s", application.getClass().getCanonicalName(), HasServiceInjector.class.getCanonicalName()));
        }

    }

    public static void injectActivity(Activity activity) {
        // Follows the same scheme as injectService: the application must implement
        // HasActivityInjector and return a non-null activityInjector().
        checkNotNullParam(activity, "activity");


        Application application = activity.getApplication();
        if (application instanceof HasActivityInjector) {
            HasActivityInjector hasActivityInjector = (HasActivityInjector) application;
            AndroidInjector<Activity> activityInjector;

            activityInjector = hasActivityInjector.activityInjector();
            checkNotNullWithFormat(activityInjector, "%s.activityInjector() returned null", application.getClass());
            activityInjector.inject(activity);
        } else {
            throw new RuntimeException(String.format("%s does not implement %s", application.getClass().getCanonicalName(), HasActivityInjector.class.getCanonicalName()));
        }
    }


    public static <T> DispatchingAndroidInjector<T> createDispatchingInjector(Map<Class<? extends T>, Provider<AndroidInjector.Factory<? extends T>>> injectorFactoryMap) {
        // Delegates to Dagger's generated factory; each map key is a concrete class, and its
        // provider yields the injector factory for that class.
        return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(injectorFactoryMap);
    }

    // Initial capacity that holds the expected size without rehashing
    public static int hashCapacity(int expectedSize) {
        // Sizes 0, 1 and 2 return size+1. Larger sizes return size/0.75+1 truncated, so 3 gives 5
        // and 100 gives 134; from 2^30 upward the result saturates at Integer.MAX_VALUE.
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < 1073741824) {
            return (int) (expectedSize / 0.75F + 1.0F);
        }
        return Integer.MAX_VALUE;
    }

    public static boolean isPrivate(int flags) {
        // java.lang.reflect.Modifier uses the same bit values as JVM access flags, so class-file
        // flags can be tested here too.
        return (flags & Modifier.PRIVATE) != 0;
    }

    public static boolean isStatic(int flags) {
        return (flags & Modifier.STATIC) != 0;
    }

    public static boolean isValidSize(int width, int height) {
        // The width may be at most 512 and the height at most 384, both inclusive, and neither may
        // be Integer.MIN_VALUE.
        return width != Integer.MIN_VALUE && height != Integer.MIN_VALUE && width <= 512 && height <= 384;
    }

    public static int isRetryableStatus(int networkCode) {
        // Maps status ranges to 0 or 1: 2xx gives 0, 3xx gives 1, 4xx gives 0, and anything else,
        // such as 503 or 0, gives 1.
        if (networkCode < 200 || networkCode > 299) {
            return (networkCode < 300 || networkCode > 399) ? (networkCode < 400 || networkCode > 499) ? 1 : 0 : 1;
        }
        return 0;
    }

}
