/*
 * Stand-in for the RTC SDK's engine (not served by any registry here; behind it stand an RTC server
 * and a microphone). It keeps one engine for the given config, records whether capture runs, and
 * creates rooms that answer as a reachable server would.
 */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.EngineConfig;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.ss.bytertc.engine.type.AudioScenarioType;

public class RTCEngine {

    private static RTCEngine instance;

    private final EngineConfig config;
    private final IRTCEngineEventHandler handler;
    private boolean capturing;
    private RTCRoom lastRoom;

    private RTCEngine(EngineConfig config, IRTCEngineEventHandler handler) {
        this.config = config;
        this.handler = handler;
    }

    /** Returns null, as the SDK does, when the config lacks a context or an app id. */
    public static synchronized RTCEngine createRTCEngine(EngineConfig config, IRTCEngineEventHandler handler) {
        if (config == null || config.context == null || config.appID == null || config.appID.isEmpty()) {
            return null;
        }
        if (instance == null) {
            instance = new RTCEngine(config, handler);
        }
        return instance;
    }

    /** The live engine, or null: what the app's other side (a test, the start) reaches it by. */
    public static synchronized RTCEngine getInstance() {
        return instance;
    }

    public static synchronized void destroyRTCEngine() {
        if (instance != null) {
            instance.capturing = false;
            instance = null;
        }
    }

    public void setAudioScenario(AudioScenarioType scenario) {
    }

    public void setDefaultAudioRoute(AudioRoute route) {
    }

    public void startAudioCapture() {
        capturing = true;
    }

    public void stopAudioCapture() {
        capturing = false;
    }

    public boolean isAudioCapturing() {
        return capturing;
    }

    public RTCRoom createRTCRoom(String roomId) {
        if (roomId == null || roomId.isEmpty()) {
            return null;
        }
        lastRoom = new RTCRoom(roomId);
        return lastRoom;
    }

    public RTCRoom getLastRoom() {
        return lastRoom;
    }

    public IRTCEngineEventHandler getEventHandler() {
        return handler;
    }
}
