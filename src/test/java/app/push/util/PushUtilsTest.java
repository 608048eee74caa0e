package app.push.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.ExifInterfaceImageHeaderParser;
import com.storefront.android.app.R;
import com.storefront.android.tracking.Tracker;
import com.storefront.android.tracking.TrackingEvent;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushUtilsTest {

    /**
     * Child of the test's class loader, so generated classes can resolve Exception and the other
     * types the test sees. The null name in defineClass makes it take the name from the class
     * bytes.
     */
    static class Loader extends ClassLoader {
        Loader() {
            super(PushUtilsTest.class.getClassLoader());
        }

        Class<?> define(byte[] b) {
            return defineClass(null, b, 0, b.length);
        }
    }

    @Test
    public void descriptorHelpersMatchJavassist() throws Exception {
        // Passing true appends the system class path, so pool.get can find java.lang.String and
        // the array types.
        ClassPool pool = new ClassPool(true);
        // Mixes a primitive, an object array, a nested primitive array and a long. The long takes
        // two slots, so the size check cannot pass by counting parameters.
        CtClass[] params = {CtClass.intType, pool.get("java.lang.String[]"), pool.get("int[][]"), CtClass.longType};
        // Both must give "(I[Ljava/lang/String;[[IJ)Z".
        String desc = PushUtils.buildMethodDescriptor(CtClass.booleanType, params);
        assertEquals(Descriptor.ofMethod(CtClass.booleanType, params), desc);
        assertArrayEquals(Descriptor.getParameterTypes(desc, pool), PushUtils.parseParameterTypes(desc, pool));
        // assertSame: the boolean type is one shared CtClass, so both lookups must return that
        // instance.
        assertSame(Descriptor.getReturnType(desc, pool), PushUtils.getReturnType(desc, pool));
        assertEquals(Descriptor.numOfParameters(desc), PushUtils.countParameters(desc));
        assertEquals(Descriptor.dataSize(desc), PushUtils.getArgumentSize(desc));
        assertEquals(Descriptor.toJvmName(params[1]), PushUtils.toInternalName(params[1]));
        // Turns the internal array form into "java.lang.String[][]".
        assertEquals(Descriptor.toClassName("[[Ljava/lang/String;"), PushUtils.descriptorToClassName("[[Ljava/lang/String;"));
        Map<String, String> names = Collections.singletonMap("java/lang/String", "a/Text");
        // Only the mapped internal name changes, inside its array type, giving
        // "(I[La/Text;[[IJ)Z".
        assertEquals(Descriptor.rename(desc, names), PushUtils.replaceClassNames(desc, names));
    }

    @Test
    public void madeConstructorAndMethodRunAndWrappedBodyIsCopiedOnce() throws Exception {
        ClassPool pool = new ClassPool(true);
        // Extends Exception so getMessage can show that the null-bodied constructor passes its
        // String on to the superclass.
        CtClass made = pool.makeClass("gen.Made", pool.get("java.lang.Exception"));
        CtClass[] text = {pool.get("java.lang.String")};
        made.addConstructor(PushUtils.makeConstructor(text, null, made));
        // $1 is the first parameter in Javassist source; null means no declared exceptions.
        made.addMethod(PushUtils.makeMethod(Modifier.PUBLIC, CtClass.intType, "twice", new CtClass[]{CtClass.intType},
                null, "{ return $1 * 2; }", made));
        Class<?> type = new Loader().define(made.toBytecode());
        Object instance = type.getConstructor(String.class).newInstance("msg");
        assertEquals("msg", ((Exception) instance).getMessage());
        assertEquals(42, type.getMethod("twice", int.class).invoke(instance, 21));

        CtClass wrapping = pool.makeClass("gen.Wrapping");
        CtMethod body = CtNewMethod.make("public Object body(Object[] args) { return null; }", wrapping);
        wrapping.addMethod(body);
        // Called twice with the same index. The wrapped body must be copied only once, as private
        // _added_m$0, and never again as _added_m$1.
        PushUtils.makeConstructorBody(wrapping, wrapping.getClassFile(), 0, body, text);
        PushUtils.makeConstructorBody(wrapping, wrapping.getClassFile(), 0, body, text);
        MethodInfo copy = wrapping.getClassFile().getMethod("_added_m$0");
        assertTrue(AccessFlag.isPrivate(copy.getAccessFlags()));
        assertNull(wrapping.getClassFile().getMethod("_added_m$1"));
        // The copy keeps the descriptor of the body it wraps.
        assertEquals("([Ljava/lang/Object;)Ljava/lang/Object;", wrapping.getDeclaredMethod("_added_m$0").getSignature());
    }

    @Test
    public void detectsImageHeaderAndOrientation() throws Exception {
        // PNG signature, then IHDR for a 1x1 image with bit depth 8 and colour type 6 (RGBA),
        // hence PNG_A below.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0};
        // JPEG with an EXIF APP1 segment: big-endian TIFF, one IFD entry, orientation (0x0112) = 6
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xD9};
        // Parsers are tried in list order.
        List<ImageHeaderParser> parsers = Arrays.asList(new ExifInterfaceImageHeaderParser(), new DefaultImageHeaderParser());
        LruArrayPool arrayPool = new LruArrayPool();
        ByteArrayInputStream stream = new ByteArrayInputStream(png);
        assertEquals(ImageHeaderParser.ImageType.PNG_A, PushUtils.detectStreamFormat(parsers, stream, arrayPool));
        // Detection must leave the stream at its first byte, so decoding can still start from
        // 0x89.
        assertEquals(0x89, stream.read());
        assertEquals(6, PushUtils.getOrientation(parsers, new ByteArrayInputStream(jpeg), arrayPool));
        // A PNG carries no EXIF orientation, so the answer is -1 rather than an error.
        assertEquals(-1, PushUtils.getOrientation(parsers, new ByteArrayInputStream(png), arrayPool));
    }

    @Test
    public void buildsChannelLaunchIntentAndNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        PushUtils.createNotificationChannel(context, "shopping_notification_channel", "Shopping");
        NotificationChannel channel = manager.getNotificationChannel("shopping_notification_channel");
        assertEquals("Shopping", channel.getName());
        assertTrue(channel.shouldVibrate());

        // No launcher activity is registered yet and the extras are null, so no intent is built.
        assertNull(PushUtils.getLaunchIntent(context, null));
        ComponentName main = new ComponentName(context, "com.calravik.retail.android.Main");
        // Registers a MAIN/LAUNCHER activity so the package manager can resolve the launch intent.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
        Bundle extras = new Bundle();
        extras.putString("id", "n1");
        Intent launch = PushUtils.getLaunchIntent(context, extras);
        assertEquals(main, launch.getComponent());
        assertEquals("n1", launch.getStringExtra("id"));
        // Exactly these flags, so an open Main is reused and gets the new extras instead of a
        // second instance being stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, launch.getFlags());

        PendingIntent open = PushUtils.getPendingIntent(context, "n1", launch);
        // Android 12 and later reject PendingIntents that declare no mutability.
        assertTrue((shadowOf(open).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Notification notification = PushUtils.buildNotification(context, "shopping_notification_channel", "Shop", "Milk is on sale", open);
        assertEquals("shopping_notification_channel", notification.getChannelId());
        assertEquals("Shop", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Milk is on sale", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_shopping_cart_white_24dp, notification.icon);
        assertEquals(context.getColor(R.color.telbero_gray), notification.color);
        assertSame(open, notification.contentIntent);
        assertNotNull(notification.getLargeIcon());
        // Auto-cancel removes the notification when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void buildsJsCallsAndResultMaps() {
        assertEquals("SGEvent.__call(\"cart\",[1,\"a\"])", PushUtils.buildEventCall("cart", new JSONArray(Arrays.asList(1, "a"))));
        // With null arguments the array is left out entirely.
        assertEquals("SGEvent.__call(\"cart\")", PushUtils.buildEventCall("cart", null));
        assertEquals("window.sgxs.open({\"page\":\"home\"})",
                PushUtils.buildWindowScript("open", Collections.singletonMap("page", "home")).replace(";", ""));
        Map<String, Object> source = new HashMap<>(Collections.singletonMap("id", "s"));
        Map<String, Object> target = new HashMap<>(Collections.singletonMap("id", "t"));
        Map<String, Object> call = PushUtils.buildCallParams(source, target, "scan", Arrays.asList(1, 2));
        // Changed after the call map is built. The asserts below show the call kept "s", so the
        // map holds its own copy.
        source.put("id", "changed");
        assertEquals(Collections.singletonMap("id", "s"), call.get("source"));
        assertEquals(Collections.singletonMap("id", "t"), call.get("target"));
        assertEquals("scan", call.get("functionName"));
        assertEquals(Arrays.asList(1, 2), call.get("params"));
        Map<String, Object> result = PushUtils.buildResultMap(source, target, null, Collections.singletonMap("code", 7));
        // A null result leaves the key out rather than mapping it to null.
        assertFalse(result.containsKey("result"));
        assertEquals(Collections.singletonMap("code", 7), result.get("error"));
        assertEquals(Arrays.asList("ok"), PushUtils.buildResultMap(source, target, Arrays.asList("ok"), null).get("result"));
    }

    @Test
    public void filtersTrackersByBlackOrWhitelist() {
        Map<String, Tracker> trackers = new LinkedHashMap<>();
        // LinkedHashMap keeps ga, fb, ad in order, so the filtered lists can be compared as lists.
        for (String name : Arrays.asList("ga", "fb", "ad")) {
            Tracker tracker = new Tracker();
            tracker.name = name;
            trackers.put(name, tracker);
        }
        TrackingEvent event = new TrackingEvent();
        Map<String, Object> blacklist = new HashMap<>();
        blacklist.put("blacklist", true);
        blacklist.put("trackers", Arrays.asList("fb"));
        // blacklist true drops the listed trackers.
        assertEquals(Arrays.asList(trackers.get("ga"), trackers.get("ad")), PushUtils.filterTrackers(event, trackers, blacklist));
        assertFalse(PushUtils.isTrackerEnabled(event, "fb", blacklist));
        Map<String, Object> whitelist = new HashMap<>(blacklist);
        whitelist.put("blacklist", false);
        // blacklist false keeps only the listed trackers.
        assertEquals(Arrays.asList(trackers.get("fb")), PushUtils.filterTrackers(event, trackers, whitelist));
        assertTrue(PushUtils.isTrackerEnabled(event, "fb", whitelist));
        // With no config, filterTrackers keeps every tracker while isTrackerEnabled answers false;
        // the two differ on null.
        assertEquals(3, PushUtils.filterTrackers(event, trackers, null).size());
        assertFalse(PushUtils.isTrackerEnabled(event, "ga", null));
    }
}
