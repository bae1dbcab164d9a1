/*
 * Bridges a host app to session analytics through one Activity-bound singleton that hands session
 * data, session properties, custom events and crash, low-memory and exit reports to Serialization,
 * and writes session headers through FileManager. initialize posts to the main looper, creates or
 * reuses the instance, and runs initAndroidPlugin. That method installs the crash handler, stores
 * the file paths, writes the session header and starts logcat capture, and then registers memory
 * and lifecycle callbacks. sessionData is shared by the scene-change, crash, session-end and
 * log-writing paths, and each of them dereferences it. The callbacks share lastMemoryLevel and the
 * activity field.
 */
package com.c3d.androidjavaplugin;

import android.app.Activity;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Plugin {
    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static Plugin instance;
    private Activity activity;
    private String logFilePath;
    /**
     * A second log file kept next to logFilePath; both are rewritten on scene change, and the
     * session-end paths delete this one.
     */
    private String previousSessionLogFilePath;
    
    protected static final String TAG = "Cognitive3D";
    /**
     * Set from initAndroidPlugin's sessionDataFilePath; it is static, so one value serves the
     * whole package rather than one per instance.
     */
    protected static String writeDataFilePath;

    private static final String PLUGIN_VERSION = "UE-2.0.3";

    SessionData sessionData;
    /**
     * Starts at 0, so the first RUNNING_LOW or RUNNING_CRITICAL trim always counts as a change and
     * is reported.
     */
    int lastMemoryLevel;

    private Plugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * The activity is checked and used only on the first call; later calls ignore the argument and
     * return the existing instance, even when given a different Activity.
     */
    public static synchronized Plugin getInstance(Activity activity) {
        if (instance == null) {
            if (activity == null) {
                throw new IllegalStateException("Cannot initialize Plugin with a null Activity");
            }
            instance = new Plugin(activity);
        }
        return instance;
    }

    public static void initialize(final Activity activity, final String logFilePath,
                                final String previousSessionFilePath, final String sessionDataFilePath) {
        // Setup runs later on the main thread, so initialize returns before the handler and
        // callbacks are installed.
        new Handler(Looper.getMainLooper()).post(() -> {
            Plugin plugin = Plugin.getInstance(activity);
            plugin.initAndroidPlugin(logFilePath, previousSessionFilePath, sessionDataFilePath);
        });
    }

    private static String getAndroidPluginVersionInfo() {
        return PLUGIN_VERSION;
    }

    public void initAndroidPlugin(String logfilePath, String previousFilePath, String sessionDataFilePath ) {
        Log.d(TAG, "initCognitive3D Java!");
        this.activity = activity;
        // If Unity Activity Set, Run UncaughtExceptionHandler
        if (this.activity  != null) {
            Log.d(TAG, "Unity activity is set up");
            // The handler is installed only with an activity, because it finishes that activity
            // after reporting.
            UncaughtExceptionHandler(activity);
        }else{
            Log.w(TAG, "Unity activity is not set up");
        }

        // The paths must be assigned before redirectCrashLogs, which reads logFilePath.
        logFilePath = logfilePath;
        previousSessionLogFilePath = previousFilePath;
        writeDataFilePath = sessionDataFilePath; 
        redirectCrashLogs();
        //register listener for componentcallbacks
        checkAppActivity();
    }

    /**
     * Every method that reads sessionData relies on this having run first.
     */
    private void initSessionData (String deviceId, String userId, double timestamp, String sessionId, String sceneName, int sceneVersion, String logFilePath, String apiKey) {
        sessionData = new SessionData(timestamp, userId, sessionId, sceneName, sceneVersion);
        Serialization.setSessionData(deviceId, logFilePath, apiKey, sessionData);
        Log.i(TAG, "Session Data is initialized.");
    }

    private void onTrackingSceneChanged(String sceneId, int sceneVersion, String eventURL, String gazeURL) {
        sessionData.SceneId = sceneId;
        sessionData.SceneVersion = sceneVersion;
        Serialization.updateSessionData(eventURL, gazeURL, sessionData);
        // Both files are overwritten, not appended, so each holds only the current session and
        // scene header.
        writeSessionDataIntoLogFile(this.logFilePath, false);
        writeSessionDataIntoLogFile(this.previousSessionLogFilePath, false);
    }

    protected void sendSessionProperty(String name, Object value) {
        // Only StackOverflowError is caught here; other exceptions from Serialization reach the
        // caller.
        try{
            List<KeyValuePair<String, Object>> entry = new ArrayList<>();
            entry.add(new KeyValuePair<>(name, value));
            Serialization.serializeSessionProperties(entry);
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }
    protected void sendSessionProperties(List<KeyValuePair<String, Object>> entries) {
        try {
            Serialization.serializeSessionProperties(entries);
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    protected void sendCustomEvent(String name, String propertyName, Object propertyValue) {
        try {
            // Wraps the single property in a one-element list for the list overload of
            // serializeCustomEvents.
            List<KeyValuePair<String, Object>> properties = new ArrayList<>();
            properties.add(new KeyValuePair<>(propertyName, propertyValue));
            Serialization.serializeCustomEvents(name, properties);
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }
    protected void sendCustomEvent(String name, List<KeyValuePair<String, Object>> properties) {
        try {
            Serialization.serializeCustomEvents(name, properties);
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    private void sendPauseEvent(boolean pause) {
        sendCustomEvent("c3d.pause", "ispaused", pause);
    }

    private void UncaughtExceptionHandler(Activity activity) {
        // Replaces the process-wide default handler, so an uncaught exception on any thread sends
        // the exception text and its frames, one per line, then tags the session as crashed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            StringBuilder stackTrace = new StringBuilder();
            for (StackTraceElement element : e.getStackTrace()) {
                stackTrace.append(element);
                stackTrace.append("\n");
            }
            sendCrashEvents(e.toString(), stackTrace.toString());
            sendSessionProperty("c3d.session_tag.Crash", true);
            // close all activities attached to the process, then exit
            activity.runOnUiThread(() -> {
                activity.finish();
                activity.finishAffinity();
                System.exit(2);
            });
        });
    }

    private void redirectCrashLogs() {
        try {
            File logfile = new File(logFilePath);
            // Writes the session header first; the log is then cleared and waited on, so older
            // crash entries do not reach the file.
            writeSessionDataIntoLogFile(logFilePath, false);
            Process proc = Runtime.getRuntime().exec("logcat -c");
            proc.waitFor();
            // Starts logcat in the background, writing only error-level crash-buffer entries with
            // epoch timestamps to the log file.
            proc = Runtime.getRuntime().exec("logcat -f " + logfile + " -b crash -v epoch *:E");

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void sendCrashEvents(String reason, String stackTrace) {
        try {
            sendCustomEvent("c3d.event.app_crashed", Arrays.asList(new KeyValuePair<>("Reason", reason), new KeyValuePair<>("Stack Trace", stackTrace)));
            // ApplicationExitInfo exists only from API R, so below it the session end is sent here
            // with Reason Crash.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                double length = System.currentTimeMillis() / 1000.0 - this.sessionData.SessionTimestamp;
                // Rounds to milliseconds, for example 12.34567 s becomes 12345.67, rounds to
                // 12346, and ends as 12.346.
                float sessionlength = (float)(Math.round(length * 1000.0) / 1000.0);
                sendCustomEvent("c3d.sessionEnd", Arrays.asList(new KeyValuePair<>("sessionlength", sessionlength), new KeyValuePair<>("Reason", "Crash")));
            }
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a crash for a given session using explicit ids and timestamps; the file path is sent
     * as the Stack Trace value, and the session length is spoofedTimestamp minus timestamp.
     */
    private void sendCrashEvents(String sessionid, String deviceid, String timestamp, String spoofedTimestamp, String appKey, String filePath, String dynamicDataId) {
        int result = Serialization.serializeCustomEvents("c3d.event.app_crashed", Collections.singletonList(new KeyValuePair<>("Stack Trace", filePath)), sessionid, deviceid, Double.parseDouble(timestamp), Double.parseDouble(spoofedTimestamp), appKey);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            double length = Double.parseDouble(spoofedTimestamp) - Double.parseDouble(timestamp);
            float sessionlength = (float)(Math.round(length * 1000.0) / 1000.0);
            Serialization.serializeCustomEvents("c3d.sessionEnd", Arrays.asList(new KeyValuePair<>("sessionlength", sessionlength), new KeyValuePair<>("Reason", "Native Crash")), sessionid, deviceid, Double.parseDouble(timestamp), Double.parseDouble(spoofedTimestamp), appKey);
        }

        // Only the first request's status decides the cleanup: 200 and other codes below 500
        // delete the file, for example 404, while 307, 0 and 500 or above keep it.
        if (result == 200) {
            deleteLogFile(dynamicDataId);
        } else {
            if (result < 500 && result != 307 && result != 0) {
                deleteLogFile(dynamicDataId);
            }
        }
    }

    private void sendCrashGaze() {
        sendSessionProperty("c3d.session_tag.Crash", true);
    }

    /**
     * The same crash tag as sendCrashGaze(), but attributed to the given session, device and
     * timestamp instead of the current sessionData.
     */
    private void sendCrashGaze(String sessionid, String deviceid, String timestamp, String appKey) {
        Serialization.serializeSessionProperties(Collections.singletonList(new KeyValuePair<>("c3d.session_tag.Crash", true)), sessionid, deviceid, Double.parseDouble(timestamp), appKey);
    }

    public void sendLowMemoryEvents(int level) {
        String status;
        // Only the three RUNNING levels get a name; any other level, such as
        // TRIM_MEMORY_UI_HIDDEN, is reported as Unknown.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                status = "Memory running moderate";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                status = "Memory running low";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                status = "Memory running critical";
                break;
            default:
                status = "Unknown";
        }
            sendCustomEvent("c3d.event.app_low_memory", Arrays.asList(new KeyValuePair<>("Level", level), new KeyValuePair<>("Status", status)));
    }

    private void sendLowMemoryGaze() {
        sendSessionProperty("c3d.session_tag.LowMemory", true);
    }

    /**
     * Ends the current session with the REASON_SIGNALED constant as ExitCode, then deletes the
     * previous-session log.
     */
    private void sendEndSessionEvents()
    {
        // Same rounding as the crash path.
        double length = (System.currentTimeMillis() / 1000.0) - this.sessionData.SessionTimestamp;
        float sessionlength = (float)(Math.round(length * 1000.0) / 1000.0);

        sendCustomEvent("c3d.sessionEnd", Arrays.asList(new KeyValuePair<>("sessionlength", sessionlength), new KeyValuePair<>("ExitCode", ApplicationExitInfo.REASON_SIGNALED), new KeyValuePair<>("Reason", "Signaled (Quit from within app)")));

        FileManager.deleteLogFile(previousSessionLogFilePath);
    }

    private void sendEndSessionEvents(String sessionid, String deviceid, String timestamp, String appKey)
    {
        // Below API R this method does nothing; from R on it reports the end of the given session
        // and then recreates the previous-session log with the current header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Serialization.serializeEndSessionEvents(sessionid, deviceid, timestamp, appKey, activity);
            FileManager.deleteLogFile(previousSessionLogFilePath);
            writeSessionDataIntoLogFile(previousSessionLogFilePath, false);
        }
    }

    /**
     * Reasons added to ApplicationExitInfo after REASON_DEPENDENCY_DIED, and any other id, map to
     * Other.
     */
    protected static String getExitReason(int id) {
        switch (id) {
            case ApplicationExitInfo.REASON_UNKNOWN: return "Unknown";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "Self Exit";
            case ApplicationExitInfo.REASON_SIGNALED: return "Signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "Low Memory";
            case ApplicationExitInfo.REASON_CRASH: return "Crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "Native Crash";
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "Initialization Failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "Permission Change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "Excessive Resource Usage";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "User Requested";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "User Stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "Dependency Died";
            default: return "Other";
        }
    }

    /**
     * Gives the RSSI of the current connection in dBm, or 0 when there is no WifiManager.
     */
    public int getWifiSignalStrength() {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            return wifiInfo.getRssi();
        }
        return 0;
    }

    public String getWifiSSID(){
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    private void writeSessionDataIntoLogFile (String logFilePath, boolean isAppend) {
        // Writes five newline-terminated lines in order: session id, device id, session timestamp,
        // scene id and scene version.
        FileManager.writeIntoLogFile(logFilePath, sessionData.SessionId +"\n" + sessionData.DeviceId + "\n" + sessionData.SessionTimestamp + "\n" + sessionData.SceneId + "\n" + sessionData.SceneVersion + "\n", isAppend);
    }

    public void deleteLogFile(String logFilePath) {
        FileManager.deleteLogFile(logFilePath);
    }

    public String getHostName(){
        String deviceName;
        try {
            // Build.HOST is the host the system image was built on, not a network name; compare
            // getNetworkHostName.
            deviceName = Build.HOST;
        }
        catch(Exception e){
            return "Unknown";
        }
        return deviceName;
    }

    public String getNetworkHostName(){
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            return inetAddress.getHostName();
        }
        catch(UnknownHostException e) {
            // A failed local-host lookup yields this fixed text instead of throwing.
            return "Unknown Hostname";
        }
    }

    /**
     * Of all the registered callbacks, only onTrimMemory and onActivityDestroyed act.
     */
    private void checkAppActivity(){
        
        Application application = activity.getApplication();
        application.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) { }

            @Override
            public void onTrimMemory(int level) {
                Log.d(TAG, "On trim memory!");
                // Each trim callback does its reporting on a new thread instead of the thread that
                // delivered the callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // One report at a time, so a second callback sees the level the first one set.
                        synchronized (Plugin.this) {
                            // Only a change to LOW or CRITICAL is reported. LOW, LOW, CRITICAL
                            // gives two reports, and LOW, MODERATE, LOW gives one, since MODERATE
                            // never updates lastMemoryLevel.
                            if (level != lastMemoryLevel){
                                if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL){
                                    sendLowMemoryEvents(level);
                                    sendLowMemoryGaze();
                                    lastMemoryLevel = level;
                                }
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void onLowMemory() {
                Log.d(TAG, "Low memory warning received");
            }
        });

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity destroyedActivity) {
                // Here activity is the Plugin field, not the parameter; the reference is dropped once
                // that Activity is destroyed.
                if (destroyedActivity == activity) {
                    activity = null;
                }

            }
        });
    }
}
