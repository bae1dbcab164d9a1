/*
 * Mutable holder for one session's identity: start time in seconds, user, session id, scene id and
 * scene version, plus the device id.
 */
package com.c3d.androidjavaplugin;

public class SessionData {
    public double SessionTimestamp;
    public String UserId;
    public String SessionId;
    public String SceneId;
    public int SceneVersion;
    // Set by Serialization.setSessionData.
    public String DeviceId;

    public SessionData(double timestamp, String userId, String sessionId, String sceneName, int sceneVersion) {
        SessionTimestamp = timestamp;
        UserId = userId;
        SessionId = sessionId;
        // SceneId is filled from the sceneName argument.
        SceneId = sceneName;
        SceneVersion = sceneVersion;
    }
}
