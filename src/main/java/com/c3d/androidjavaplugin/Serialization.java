/*
 * Turns lists of pairs into JSON payloads that share a header of sessionid, deviceid and formatted
 * timestamp, and posts them through post. Custom events go to eventURL wrapped in a one-element
 * "data" array, while session properties go to gazeURL under a top-level "properties" object. The
 * short overloads read the static apiKey and sessionData, so setSessionData and updateSessionData
 * must both run first, or sessionData is null and the URLs are null. Every path ends in post,
 * which returns the status and saves payloads that were not delivered.
 */
package com.c3d.androidjavaplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the JSON of events and session properties and posts it synchronously to the collector.
 * Each call returns the HTTP status, 0 when no answer came.
 */
public class Serialization {
    /**
     * These static fields are shared by every caller: apiKey is set only by setSessionData, the
     * URLs only by updateSessionData, and sessionData is replaced by whichever of the two ran
     * last.
     */
    private static String apiKey;
    private static SessionData sessionData;
    private static String eventURL;
    private static String gazeURL;

    public static void setSessionData(String deviceId, String logFilePath, String apiKey, SessionData sessionData) {
        Serialization.apiKey = apiKey;
        Serialization.sessionData = sessionData;
        // This writes into the caller's object, so every holder of the same SessionData instance
        // sees the device id too.
        sessionData.DeviceId = deviceId;
    }

    public static void updateSessionData(String eventURL, String gazeURL, SessionData sessionData) {
        Serialization.eventURL = eventURL;
        Serialization.gazeURL = gazeURL;
        // DeviceId is not carried over from the object set earlier; the short overloads read it
        // from whichever object was passed last.
        Serialization.sessionData = sessionData;
    }

    public static int serializeCustomEvents(String name, List<KeyValuePair<String, Object>> properties) {
        // The event time is the current wall clock in seconds with a fraction, for example
        // 1700000000123 ms gives 1700000000.123, while the header keeps the session start.
        return serializeCustomEvents(name, properties, sessionData.SessionId, sessionData.DeviceId, sessionData.SessionTimestamp, System.currentTimeMillis() / 1000.0, apiKey);
    }

    /**
     * The long form lets a caller post for any session and key: timestamp goes into the header and
     * spoofedTimestamp becomes the event's "time".
     */
    public static int serializeCustomEvents(String name, List<KeyValuePair<String, Object>> properties, String sessionid, String deviceid, double timestamp, double spoofedTimestamp, String appKey) {
        try {
            JSONObject event = new JSONObject();
            event.put("name", name);
            event.put("time", Util.formatTimestamp(spoofedTimestamp));
            event.put("properties", toJSON(properties));
            JSONObject json = header(sessionid, deviceid, timestamp);
            json.put("data", new JSONArray().put(event));
            return post(eventURL, json, appKey);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int serializeSessionProperties(List<KeyValuePair<String, Object>> properties) {
        return serializeSessionProperties(properties, sessionData.SessionId, sessionData.DeviceId, sessionData.SessionTimestamp, apiKey);
    }

    /**
     * Unlike events, the properties sit at the top level beside the header, with no "data" array.
     */
    public static int serializeSessionProperties(List<KeyValuePair<String, Object>> properties, String sessionid, String deviceid, double timestamp, String appKey) {
        try {
            JSONObject json = header(sessionid, deviceid, timestamp);
            json.put("properties", toJSON(properties));
            return post(gazeURL, json, appKey);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The app's latest ApplicationExitInfo becomes the c3d.sessionEnd event of the given session, at
     * the exit time. Nothing is sent when the OS holds no record.
     */
    public static int serializeEndSessionEvents(String sessionid, String deviceid, String timestamp, String appKey, Activity activity) {
        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        // Package name, pid 0 and a limit of 1 ask the OS for only the most recent exit record of
        // this app, from any process.
        List<ApplicationExitInfo> exits = activityManager.getHistoricalProcessExitReasons(activity.getPackageName(), 0, 1);
        if (exits.isEmpty()) {
            return 0;
        }
        ApplicationExitInfo exit = exits.get(0);
        // A timestamp string that is not a number makes this throw NumberFormatException out of
        // the method.
        double sessionTimestamp = Double.parseDouble(timestamp);
        double exitTime = exit.getTimestamp() / 1000.0;
        // The length is rounded to milliseconds. For example, a start of "100.0" and an exit at
        // 160250 ms give 160.25 - 100.0 = 60.25.
        float sessionlength = (float)(Math.round((exitTime - sessionTimestamp) * 1000.0) / 1000.0);
        // ExitCode carries the raw OS reason value and Reason its text. The session start goes
        // into the header and the exit time becomes the event time.
        return serializeCustomEvents("c3d.sessionEnd", Arrays.asList(new KeyValuePair<>("sessionlength", sessionlength), new KeyValuePair<>("ExitCode", exit.getReason()), new KeyValuePair<>("Reason", Plugin.getExitReason(exit.getReason()))), sessionid, deviceid, sessionTimestamp, exitTime, appKey);
    }

    private static JSONObject header(String sessionid, String deviceid, double timestamp) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sessionid", sessionid);
        json.put("deviceid", deviceid);
        // Util.formatTimestamp keeps thirteen significant digits, per the test:
        // 1234.56789012345678 becomes 1234.567890123.
        json.put("timestamp", Util.formatTimestamp(timestamp));
        return json;
    }

    private static JSONObject toJSON(List<KeyValuePair<String, Object>> properties) throws JSONException {
        JSONObject json = new JSONObject();
        for (KeyValuePair<String, Object> property : properties) {
            // JSONObject.put replaces an existing name, so a later duplicate key wins. An empty
            // list gives {}.
            json.put(property.Key, property.Value);
        }
        return json;
    }

    /**
     * A payload that got no answer, or a status of 500 or more, is appended to
     * Plugin.writeDataFilePath as one line, so that it is not lost.
     */
    private static int post(String url, JSONObject json, String appKey) {
        // The body is serialized once, so the text that is saved on failure is exactly the text
        // that was sent.
        String body = json.toString();
        // The status stays 0 when an IOException strikes anywhere before a response code is read.
        int status = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // The key goes out as the whole Authorization value, with no scheme prefix.
            connection.setRequestProperty("Authorization", appKey);
            // Without setDoOutput the connection does not accept a request body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode blocks until the server answers, so every serialize call runs
            // synchronously on the calling thread.
            status = connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only a missing answer or a 5xx is saved. For example, 404 and 3xx are dropped, 500 is
        // saved, and a refused connection gives 0 and is saved.
        if (status == 0 || status >= 500) {
            // Append mode keeps earlier payloads. JSONObject.toString emits no raw line breaks, so
            // each payload takes exactly one line.
            FileManager.writeIntoLogFile(Plugin.writeDataFilePath, body + "\n", true);
        }
        return status;
    }
}
