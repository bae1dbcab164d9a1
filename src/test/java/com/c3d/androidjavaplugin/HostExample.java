/*
 * Runs one scripted session against a local MockWebServer and prints what it received. The order
 * of calls matters: initialize comes before getInstance, initSessionData comes before the scene
 * change, and the scene change supplies the URLs that every later send uses. After the current
 * session's properties, events, pause and memory signal, it replays a previous session's crash and
 * OS exit record, then quits and drains the collector's request queue.
 */
package com.c3d.androidjavaplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.QueueDispatcher;
import mockwebserver3.RecordedRequest;

/**
 * The example: plays the engine's part as its native side does through JNI, with MockWebServer as
 * the collector, and prints what the collector got. Run it with `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        MockWebServer collector = new MockWebServer();
        QueueDispatcher dispatcher = new QueueDispatcher();
        // With an empty queue, fail-fast makes the dispatcher answer every request with this 200.
        dispatcher.setFailFast(new MockResponse.Builder().code(200).build());
        collector.setDispatcher(dispatcher);
        collector.start();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File logFile = new File(activity.getFilesDir(), "session.log");
        File previousFile = new File(activity.getFilesDir(), "previous_session.log");
        File dataFile = new File(activity.getFilesDir(), "undelivered.json");
        // The three files are the current session log, the previous-session copy, and the file
        // that collects undelivered payloads.
        Plugin.initialize(activity, logFile.getPath(), previousFile.getPath(), dataFile.getPath());
        Plugin plugin = Plugin.getInstance(activity);
        double now = System.currentTimeMillis() / 1000.0;
        // Reflection is needed because some of these entry points are private. The arguments are
        // device, user, start seconds, session, scene, scene version, log path and key.
        PluginTest.call(plugin, "initSessionData", "device-42", "user-7", now, "session-9", "Lobby", 1, logFile.getPath(), "api-key");
        // Runs whatever the session start posted to the main looper before the scene change is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        // The collector's /events and /gaze paths become the targets for all the sends that
        // follow.
        PluginTest.call(plugin, "onTrackingSceneChanged", "scene-abc", 2, collector.url("/events").toString(), collector.url("/gaze").toString());

        plugin.sendSessionProperty("c3d.device.model", "headset");
        plugin.sendSessionProperties(Arrays.asList(new KeyValuePair<>("c3d.app.version", "1.0"), new KeyValuePair<>("c3d.vr", true)));
        plugin.sendCustomEvent("level_started", "level", 1);
        plugin.sendCustomEvent("item_picked", Arrays.asList(new KeyValuePair<>("item", "key"), new KeyValuePair<>("count", 2)));
        PluginTest.call(plugin, "sendPauseEvent", true);
        // Goes through the application's memory callbacks, the same path the system would use.
        activity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        System.out.println("Wi-Fi: " + plugin.getWifiSSID() + " " + plugin.getWifiSignalStrength() + " dBm; host "
                + plugin.getHostName() + "; network host " + plugin.getNetworkHostName() + "; plug-in "
                + PluginTest.call(plugin, "getAndroidPluginVersionInfo"));

        File crashFile = new File(activity.getFilesDir(), "crash.dat");
        // A crash file exists here so the crash send has something to keep or remove; with a 200
        // answer the tests expect it removed.
        FileManager.writeIntoLogFile(crashFile.getPath(), "crash", false);
        // The previous session started 600 s ago and crashed 60 s ago.
        String before = String.valueOf(now - 600);
        PluginTest.call(plugin, "sendCrashEvents", "session-8", "device-42", before, String.valueOf(now - 60), "api-key", "native stack", crashFile.getPath());
        PluginTest.call(plugin, "sendCrashGaze", "session-8", "device-42", before, "api-key");
        // The exit record is in milliseconds at now - 60, so the sessionEnd that follows reports
        // about 540 s.
        shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp((long) ((now - 60) * 1000)).build());
        PluginTest.call(plugin, "sendEndSessionEvents", "session-8", "device-42", before, "api-key");
        // Expected to print false, because every answer here is 200.
        System.out.println("crash file kept: " + crashFile.exists());
        print(logFile);
        print(previousFile);

        // The no-argument forms end the current session and tag it, and the tests expect the
        // previous-session file to be gone afterwards.
        PluginTest.call(plugin, "sendEndSessionEvents");
        PluginTest.call(plugin, "sendCrashGaze");
        RecordedRequest request;
        // Each wait lasts up to one second, and the loop stops at the first wait that gets
        // nothing.
        while ((request = collector.takeRequest(1, TimeUnit.SECONDS)) != null) {
            print(request);
        }
        System.out.println(previousFile.getName() + " kept after quitting: " + previousFile.exists());
        collector.close();
    }

    private static void print(File file) throws Exception {
        // Prints the file's whole content, read as text.
        System.out.println(file.getName() + ":\n" + new String(Files.readAllBytes(file.toPath())));
    }

    private static void print(RecordedRequest request) {
        // Prints only the request path and the UTF-8 body.
        System.out.println(request.getUrl().encodedPath() + " " + request.getBody().utf8());
    }
}
