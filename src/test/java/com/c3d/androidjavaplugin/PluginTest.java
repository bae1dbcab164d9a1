/*
 * Robolectric tests for the plugin's entry points, with a MockWebServer as the collector. Before
 * each test runs, start builds a fresh Activity and three files in its files dir, initializes the
 * plugin and starts a session. The collector answers every request with whatever the status field
 * holds at that moment. take reads requests in arrival order, so each test takes them in the order
 * it sent them. stop restores the static state the tests change, so that nothing leaks between
 * tests: the plugin instance, SDK_INT, the default uncaught-exception handler and the locale.
 */
package com.c3d.androidjavaplugin;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * These are the log lines that initSessionData in start must produce: session id, device id,
     * start seconds, scene and scene version, one per line.
     */
    private static final String SESSION_LINES = "session-1\ndevice-1\n1000.5\nMenu\n3\n";

    private final MockWebServer collector = new MockWebServer();
    /**
     * It is volatile because the dispatcher reads it on the server's thread while the test thread
     * changes it.
     */
    private volatile int status = 200;
    /**
     * The default handler, SDK level and locale are captured when the test object is built, so
     * stop can put them back.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final int sdk = Build.VERSION.SDK_INT;
    private final Locale locale = Locale.getDefault();
    private Activity activity;
    private Plugin plugin;
    private RecordedRequest last;
    private File logFile;
    private File previousFile;
    private File dataFile;

    /** Calls a method of Plugin as the engine does through JNI, private ones included. */
    static Object call(Plugin plugin, String name, Object... args) throws Exception {
        // Matches by name and argument count only. Overloads with the same count could resolve
        // either way, since getDeclaredMethods has no set order. Primitive arguments are boxed,
        // and invoke unboxes them.
        for (Method method : Plugin.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // An exception from the plugin arrives wrapped in InvocationTargetException.
                return method.invoke(plugin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Before
    public void start() throws Exception {
        collector.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The status is read per request, so a test can change the answer between sends.
                return new MockResponse.Builder().code(status).build();
            }
        });
        collector.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        logFile = new File(activity.getFilesDir(), "log.txt");
        previousFile = new File(activity.getFilesDir(), "previous.txt");
        dataFile = new File(activity.getFilesDir(), "data.txt");
        Plugin.initialize(activity, logFile.getPath(), previousFile.getPath(), dataFile.getPath());
        plugin = Plugin.getInstance(activity);
        call(plugin, "initSessionData", "device-1", "user-1", 1000.5, "session-1", "Menu", 3, logFile.getPath(), "key-1");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        collector.close();
        // Clears the static instance, so no plugin object carries over to the next test.
        ReflectionHelpers.setStaticField(Plugin.class, "instance", null);
        // The below-API-30 test lowers SDK_INT; this puts it back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        Locale.setDefault(locale);
    }

    private void track() throws Exception {
        // Scene "scene-2" with version 4. The URLs it sends are the collector's /events and /gaze
        // paths.
        call(plugin, "onTrackingSceneChanged", "scene-2", 4, collector.url("/events").toString(), collector.url("/gaze").toString());
    }

    private JSONObject take(String path) throws Exception {
        // Waits up to 5 s. A timeout leaves last null, and the next line then fails the test.
        last = collector.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(path, last.getUrl().encodedPath());
        return new JSONObject(last.getBody().utf8());
    }

    private static JSONObject event(JSONObject body, String name) throws Exception {
        // Only the first element of "data" is checked; the events posted here each carry one.
        JSONObject event = body.getJSONArray("data").getJSONObject(0);
        assertEquals(name, event.getString("name"));
        return event;
    }

    private JSONObject takeEvent(String name) throws Exception {
        return event(take("/events"), name).getJSONObject("properties");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private void crash() throws Exception {
        // The exception is left uncaught on purpose, so it reaches the default handler the plugin
        // installed.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // The uncaught handler runs on the dying thread before it ends, so join also waits for the
        // handler.
        thread.join();
    }

    @Test
    public void startWritesTheSessionLinesAndTakesOverUncaughtExceptions() throws Exception {
        assertEquals(SESSION_LINES, read(logFile));
        // The plugin must have replaced the default handler that existed before start.
        assertNotSame(defaultHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void aSceneChangeRewritesBothLogFiles() throws Exception {
        track();
        // Only the scene and version lines change, and the previous-session file becomes an exact
        // copy of the log.
        assertEquals("session-1\ndevice-1\n1000.5\nscene-2\n4\n", read(logFile));
        assertEquals(read(logFile), read(previousFile));
    }

    @Test
    public void sessionPropertiesArePostedToTheGazeUrlWithTheSession() throws Exception {
        track();
        plugin.sendSessionProperty("c3d.device", "headset");
        plugin.sendSessionProperties(Arrays.asList(new KeyValuePair<>("b", false)));
        JSONObject body = take("/gaze");
        assertEquals("session-1", body.getString("sessionid"));
        assertEquals("device-1", body.getString("deviceid"));
        // The header carries the session start, 1000.5, not the time of sending.
        assertEquals(1000.5, body.getDouble("timestamp"), 0);
        assertEquals("headset", body.getJSONObject("properties").getString("c3d.device"));
        assertFalse(take("/gaze").getJSONObject("properties").getBoolean("b"));
    }

    @Test
    public void customEventsArePostedToTheEventUrlAtTheTimeNow() throws Exception {
        track();
        // The German locale writes a comma as the decimal separator, so this checks that times are
        // still posted as plain JSON numbers.
        Locale.setDefault(Locale.GERMANY);
        plugin.sendCustomEvent("shot", "weapon", "laser");
        plugin.sendCustomEvent("hit", Arrays.asList(new KeyValuePair<>("damage", 5)));
        call(plugin, "sendPauseEvent", true);
        JSONObject body = take("/events");
        assertEquals("key-1", last.getHeaders().get("Authorization"));
        assertEquals("session-1", body.getString("sessionid"));
        JSONObject event = event(body, "shot");
        assertEquals("laser", event.getJSONObject("properties").getString("weapon"));
        // The time must be within 5 s of now.
        assertEquals(System.currentTimeMillis() / 1000.0, event.getDouble("time"), 5);
        assertEquals(5, takeEvent("hit").getInt("damage"));
        assertTrue(takeEvent("c3d.pause").getBoolean("ispaused"));
    }

    @Test
    public void anUncaughtExceptionIsPostedAsACrashWithTheCrashTag() throws Exception {
        track();
        crash();
        JSONObject crash = takeEvent("c3d.event.app_crashed");
        assertEquals("java.lang.IllegalStateException: boom", crash.getString("Reason"));
        assertTrue(crash.getString("Stack Trace").contains("PluginTest"));
        assertTrue(take("/gaze").getJSONObject("properties").getBoolean("c3d.session_tag.Crash"));
        // A crash gives exactly one event and one gaze post; nothing else may arrive within 300
        // ms.
        assertNull(collector.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void belowApi30CrashesAlsoEndTheSession() throws Exception {
        track();
        // Forcing API level 29 takes the path where a crash also posts a sessionEnd, because there
        // is no OS exit record to do it later.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        crash();
        takeEvent("c3d.event.app_crashed");
        assertEquals("Crash", takeEvent("c3d.sessionEnd").getString("Reason"));
        take("/gaze");
        // "none" names no file, so only the posts are tested here.
        call(plugin, "sendCrashEvents", "old", "old-device", "100.0", "160.25", "old-key", "trace", "none");
        takeEvent("c3d.event.app_crashed");
        JSONObject body = take("/events");
        assertEquals("old", body.getString("sessionid"));
        JSONObject end = event(body, "c3d.sessionEnd").getJSONObject("properties");
        assertEquals("Native Crash", end.getString("Reason"));
        // The length is crash time minus start: 160.25 - 100.0 = 60.25.
        assertEquals(60.25, end.getDouble("sessionlength"), 0);
    }

    @Test
    public void theLastSessionsCrashIsPostedWithItsOwnIds() throws Exception {
        track();
        // Every id, the key and both times come from the arguments, not from the current session.
        call(plugin, "sendCrashEvents", "old", "old-device", "100.0", "160.25", "old-key", "trace", "none");
        JSONObject body = take("/events");
        assertEquals("old-key", last.getHeaders().get("Authorization"));
        assertEquals("old", body.getString("sessionid"));
        assertEquals("old-device", body.getString("deviceid"));
        assertEquals(100.0, body.getDouble("timestamp"), 0);
        JSONObject event = event(body, "c3d.event.app_crashed");
        assertEquals(160.25, event.getDouble("time"), 0);
        assertEquals("trace", event.getJSONObject("properties").getString("Stack Trace"));
        call(plugin, "sendCrashGaze", "old", "old-device", "100.0", "old-key");
        body = take("/gaze");
        assertEquals("old", body.getString("sessionid"));
        assertTrue(body.getJSONObject("properties").getBoolean("c3d.session_tag.Crash"));
    }

    @Test
    public void theCrashFileIsKeptOnlyForRedirectsServerErrorsAndNoAnswer() throws Exception {
        track();
        // The codes and kept arrays run in parallel. 200 and 404 remove the file, while 307, 500
        // and no answer keep it. 0 must come last, because the server is closed to produce it and
        // never restarted.
        int[] codes = {200, 404, 307, 500, 0};
        boolean[] kept = {false, false, true, true, true};
        for (int i = 0; i < codes.length; i++) {
            File file = new File(activity.getFilesDir(), "crash" + i);
            // The content does not matter; only whether the file survives.
            FileManager.writeIntoLogFile(file.getPath(), "data", false);
            if (codes[i] == 0) {
                collector.close();
            }
            status = codes[i];
            call(plugin, "sendCrashEvents", "old", "old-device", "100.0", "160.25", "old-key", "trace", file.getPath());
            assertEquals("status " + codes[i], kept[i], file.exists());
        }
    }

    @Test
    public void undeliveredPayloadsAreKeptAsLinesOfTheDataFile() throws Exception {
        track();
        // The 404 is dropped, the 500 and the unanswered send are saved, so exactly two lines are
        // expected, in sending order.
        status = 404;
        plugin.sendSessionProperty("refused", 1);
        status = 500;
        call(plugin, "sendPauseEvent", true);
        take("/gaze");
        take("/events");
        // The first line must match byte for byte what the server received.
        String failed = last.getBody().utf8();
        collector.close();
        plugin.sendSessionProperty("unanswered", 2);
        // With the collector closed, the post gets no answer and its status is 0.
        String[] lines = read(dataFile).split("\n");
        assertEquals(2, lines.length);
        assertEquals(failed, lines[0]);
        assertEquals(2, new JSONObject(lines[1]).getJSONObject("properties").getInt("unanswered"));
    }

    @Test
    public void theOsExitRecordEndsTheLastSession() throws Exception {
        track();
        call(plugin, "sendEndSessionEvents", "old", "old-device", "100.0", "old-key");
        // Without an OS exit record nothing is posted.
        assertEquals(0, collector.getRequestCount());
        shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(160250).build());
        // Stale content is written first, so the last assertion shows that this call rewrites the
        // previous-session file from the log.
        FileManager.writeIntoLogFile(previousFile.getPath(), "stale", false);
        call(plugin, "sendEndSessionEvents", "old", "old-device", "100.0", "old-key");
        JSONObject body = take("/events");
        assertEquals("old", body.getString("sessionid"));
        JSONObject event = event(body, "c3d.sessionEnd");
        assertEquals(160.25, event.getDouble("time"), 0);
        JSONObject properties = event.getJSONObject("properties");
        assertEquals(60.25, properties.getDouble("sessionlength"), 0);
        assertEquals(6, properties.getInt("ExitCode"));
        assertEquals("ANR", properties.getString("Reason"));
        assertEquals(read(logFile), read(previousFile));
    }

    @Test
    public void quittingEndsTheSessionAndDeletesThePreviousFile() throws Exception {
        track();
        // The no-argument forms end the current session: the length is positive, a crash tag is
        // posted, and the previous-session file is removed.
        call(plugin, "sendEndSessionEvents");
        call(plugin, "sendCrashGaze");
        JSONObject end = takeEvent("c3d.sessionEnd");
        assertEquals(2, end.getInt("ExitCode"));
        assertTrue(end.getDouble("sessionlength") > 0);
        assertTrue(take("/gaze").getJSONObject("properties").getBoolean("c3d.session_tag.Crash"));
        assertFalse(previousFile.exists());
    }

    @Test
    public void lowMemoryIsReportedOncePerLevel() throws Exception {
        track();
        activity.getApplication().onTrimMemory(TRIM_MEMORY_RUNNING_LOW);
        // Two identical signals must yield a single event and a single gaze post.
        activity.getApplication().onTrimMemory(TRIM_MEMORY_RUNNING_LOW);
        JSONObject event = takeEvent("c3d.event.app_low_memory");
        assertEquals(TRIM_MEMORY_RUNNING_LOW, event.getInt("Level"));
        assertEquals("Memory running low", event.getString("Status"));
        assertTrue(take("/gaze").getJSONObject("properties").getBoolean("c3d.session_tag.LowMemory"));
        // Polls until the plugin has recorded the level, so the next signals are judged against
        // it.
        while (plugin.lastMemoryLevel != TRIM_MEMORY_RUNNING_LOW) {
            Thread.sleep(10);
        }
        activity.getApplication().onTrimMemory(TRIM_MEMORY_RUNNING_LOW);
        // Repeating the low level and then sending the moderate one must post nothing within 500
        // ms.
        activity.getApplication().onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE);
        assertNull(collector.takeRequest(500, TimeUnit.MILLISECONDS));
        // A direct call bypasses that check and posts for a level that has no known status text.
        plugin.sendLowMemoryEvents(TRIM_MEMORY_COMPLETE);
        assertEquals("Unknown", takeEvent("c3d.event.app_low_memory").getString("Status"));
    }

    @Test
    public void deviceInfoComesFromTheDevice() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setRssi(-42);
        shadowOf(wifiInfo).setSSID("lab");
        // The connection info is installed on the application context's WifiManager.
        shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        assertEquals(-42, plugin.getWifiSignalStrength());
        // The expected value is read back from WifiInfo rather than the raw "lab", so it follows
        // whatever formatting WifiInfo applies.
        assertEquals(wifiInfo.getSSID(), plugin.getWifiSSID());
        assertEquals("UE-2.0.3", call(plugin, "getAndroidPluginVersionInfo"));
    }

    @Test
    public void deleteLogFileRemovesTheFile() throws Exception {
        plugin.deleteLogFile(logFile.getPath());
        assertFalse(logFile.exists());
    }

    @Test
    public void exitReasonsFollowTheOsIds() {
        // Checks that OS exit-reason constants map to their text, including the first and last of
        // the range.
        assertEquals("Unknown", Plugin.getExitReason(ApplicationExitInfo.REASON_UNKNOWN));
        assertEquals("Dependency Died", Plugin.getExitReason(ApplicationExitInfo.REASON_DEPENDENCY_DIED));
        assertEquals("Other", Plugin.getExitReason(ApplicationExitInfo.REASON_OTHER));
    }

    @Test
    public void timestampsKeepThirteenSignificantDigits() {
        // Thirteen significant digits are four before the point and nine after it here, so the
        // rest is dropped.
        assertEquals(1234.567890123, Util.formatTimestamp(1234.56789012345678), 0);
    }
}
