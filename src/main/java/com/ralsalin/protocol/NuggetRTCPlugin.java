/*
 * Connects a JavaScript voice-call client to an RTC engine. startCall checks the microphone
 * permission, then creates the engine, starts capture and joins a room, and endCall tears all of
 * it down. The engine and room fields are shared by the other methods, which reject while they are
 * null. Outgoing commands and tool results are framed as a 4-byte tag, a 4-byte big-endian length
 * and UTF-8 JSON. Incoming binary room messages are parsed the same way into subtitle and
 * tool-call events, and engine and room callbacks plus automatic mic pausing are forwarded as
 * listener events.
 */
package com.ralsalin.protocol;

import android.Manifest;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.EngineConfig;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.AudioScenarioType;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.StreamRemoveReason;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NuggetRTC 火山引擎 RTC 端侧语音通话 Capacitor 插件
 */
@CapacitorPlugin(
        name = "NuggetRTC",
        permissions = {
                @Permission(
                        alias = "microphone",
                        strings = { Manifest.permission.RECORD_AUDIO }
                )
        }
)
public class NuggetRTCPlugin extends Plugin {

    /** RTC 引擎单例 */
    private RTCEngine rtcEngine;
    /** RTC 房间 */
    private RTCRoom rtcRoom;
    /** 当前 roomId */
    private String currentRoomId;
    /** 当前用户 ID（字幕中判断是否用户自己说话） */
    private String currentUserId;
    /** 用户主动静音标志（区分自动暂停） */
    private boolean userMuted = false;
    /** 后台自动暂停标志 */
    private boolean pausedByBackground = false;

    // ------------------------------------------------------------------
    // 权限处理：startCall 调用时自动触发麦克风权限请求
    // ------------------------------------------------------------------

    /**
     * Capacitor @Permission + @PermissionCallback 模式：
     * startCall 调用时自动触发麦克风权限请求。
     *
     * 流程：
     * 1. 检查麦克风权限状态
     * 2. 未授权 → requestPermissionForAlias 弹窗询问
     * 3. 用户同意 → micPermissionCallback → 继续创建 RTC 引擎
     * 4. 用户拒绝 → micPermissionCallback → call.reject
     */
    @PluginMethod
    public void startCall(PluginCall call) {
        // Validation happens here, before any permission prompt, so a call missing any of the four
        // strings is rejected without asking for the microphone.
        String appId = call.getString("appId");
        String roomId = call.getString("roomId");
        String userId = call.getString("userId");
        String token = call.getString("token");

        if (appId == null || roomId == null || userId == null || token == null) {
            call.reject("Missing required params: appId, roomId, userId, token");
            return;
        }

        // 检查麦克风权限：已授权则直接继续，未授权则弹窗询问
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            doStartCall(call);
        } else {
            // The callback name must match the method annotated with @PermissionCallback;
            // Capacitor hands that method the same PluginCall, so the parameters are still on it
            // when the result arrives.
            requestPermissionForAlias("microphone", call, "micPermissionCallback");
        }
    }

    /**
     * @PermissionCallback：startCall 权限回调。
     * 此方法在 requestPermissionForAlias 处理完权限弹窗后自动调用。
     */
    @PermissionCallback
    private void micPermissionCallback(PluginCall call) {
        // The permission state is read again here instead of being assumed, so a dismissed or
        // denied prompt rejects the call.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            doStartCall(call);
        } else {
            call.reject("麦克风权限被拒绝,无法语音通话");
        }
    }

    /**
     * startCall 实际执行：创建引擎、加入房间。
     * 只在麦克风权限已确认授予时调用。
     */
    private void doStartCall(PluginCall call) {
        // The four values are read again because this runs both directly and from the permission
        // callback; startCall has already checked that they are non-null.
        String appId = call.getString("appId");
        String roomId = call.getString("roomId");
        String userId = call.getString("userId");
        String token = call.getString("token");

        // Both pause flags are cleared so that state left by an earlier call cannot suppress
        // capture or trigger an auto-resume in this one.
        userMuted = false;
        pausedByBackground = false;

        try {
            // 上一通话还在时，先离开并销毁它的房间，再建新房间
            if (rtcRoom != null) {
                rtcRoom.leaveRoom();
                rtcRoom.destroy();
                rtcRoom = null;
            }
            // 1. 创建引擎
            EngineConfig config = new EngineConfig();
            config.context = getContext().getApplicationContext();
            config.appID = appId;
            // engineHandler is a field initializer, so it already exists here and receives engine
            // errors from the start.
            rtcEngine = RTCEngine.createRTCEngine(config, engineHandler);
            if (rtcEngine == null) {
                call.reject("Failed to create RTC engine");
                return;
            }
            // Capture is started before the room is created, so it is already running when
            // joinRoom is called.
            rtcEngine.setAudioScenario(AudioScenarioType.AICLIENT);
            rtcEngine.setDefaultAudioRoute(AudioRoute.AUDIO_ROUTE_SPEAKERPHONE);
            rtcEngine.startAudioCapture();

            // 2. 创建房间
            rtcRoom = rtcEngine.createRTCRoom(roomId);
            if (rtcRoom == null) {
                releaseAfterFailedStart();
                call.reject("Failed to create RTC room");
                return;
            }
            // currentUserId is what parseSubtitleAndEmit compares against to tell the local
            // speaker from the bot.
            currentRoomId = roomId;
            currentUserId = userId;
            rtcRoom.setRTCRoomEventHandler(roomHandler);

            // 3. 加入房间
            UserInfo userInfo = new UserInfo(userId, "");
            RTCRoomConfig roomConfig = new RTCRoomConfig(
                    ChannelProfile.CHANNEL_PROFILE_COMMUNICATION,
                    true,
                    false,
                    true,
                    false
            );
            // Only a zero return counts as success; any other code goes into the rejection text,
            // for example "joinRoom failed with code -1". The onJoined event arrives separately
            // through roomHandler.
            int ret = rtcRoom.joinRoom(token, userInfo, true, roomConfig);
            if (ret != 0) {
                releaseAfterFailedStart();
                call.reject("joinRoom failed with code " + ret);
                return;
            }

            JSObject res = new JSObject();
            res.put("joined", true);
            call.resolve(res);
        } catch (Throwable t) {
            // Exceptions with no message fall back to toString, so the rejection always names the
            // exception class.
            releaseAfterFailedStart();
            call.reject("startCall failed: " + (t.getMessage() != null ? t.getMessage() : t.toString()));
        }
    }

    /**
     * startCall 失败时：销毁已建的房间、停采集并销毁引擎，被拒的通话不留任何状态。
     */
    private void releaseAfterFailedStart() {
        try {
            if (rtcRoom != null) rtcRoom.destroy();
            if (rtcEngine != null) {
                rtcEngine.stopAudioCapture();
                RTCEngine.destroyRTCEngine();
            }
        } catch (Throwable ignored) {}
        // 字段在 try 之外清空，销毁抛错时也不留被拒通话的房间和引擎
        rtcRoom = null;
        rtcEngine = null;
        currentRoomId = null;
        currentUserId = null;
    }

    /**
     * sendAgentCommand：向 bot 发送 ctrl 透传命令。
     */
    @PluginMethod
    public void sendAgentCommand(PluginCall call) {
        String botUserId = call.getString("botUserId");
        String command = call.getString("command");
        if (botUserId == null || command == null) {
            call.reject("botUserId and command required");
            return;
        }
        // interruptMode defaults to 0 and message to an empty string, so only botUserId and
        // command are mandatory.
        int interruptMode = call.getInt("interruptMode", 0);
        String message = call.getString("message", "");

        if (rtcRoom == null) {
            call.reject("not in room");
            return;
        }

        // A null payload means JSON building threw inside buildAgentCommandTlv.
        byte[] payload = buildAgentCommandTlv(command, interruptMode, message);
        if (payload == null) {
            call.reject("json build failed");
            return;
        }

        // The frame goes only to botUserId as a binary user message with reliable ordered
        // delivery, and the message id returned by the SDK is passed back to JavaScript.
        long msgId = rtcRoom.sendUserBinaryMessage(
                botUserId, payload, MessageConfig.RELIABLE_ORDERED);
        JSObject res = new JSObject();
        res.put("msgId", msgId);
        call.resolve(res);
    }

    /**
     * sendFunctionResult：C→S FunctionResult 下行回写工具执行结果。
     */
    @PluginMethod
    public void sendFunctionResult(PluginCall call) {
        String botUserId = call.getString("botUserId");
        String toolCallId = call.getString("toolCallId");
        // content defaults to an empty string, so a tool with no output can still be answered with
        // just its toolCallId.
        String content = call.getString("content", "");
        if (botUserId == null || toolCallId == null) {
            call.reject("botUserId and toolCallId required");
            return;
        }
        if (rtcRoom == null) {
            call.reject("not in room");
            return;
        }
        byte[] payload = buildFunctionResultTlv(toolCallId, content);
        if (payload == null) {
            call.reject("json build failed");
            return;
        }
        long msgId = rtcRoom.sendUserBinaryMessage(
                botUserId, payload, MessageConfig.RELIABLE_ORDERED);
        JSObject res = new JSObject();
        res.put("msgId", msgId);
        call.resolve(res);
    }

    /**
     * setMicMuted：切麦。
     */
    @PluginMethod
    public void setMicMuted(PluginCall call) {
        // A missing muted flag is read as unmute, which restarts capture.
        boolean muted = call.getBoolean("muted", false);
        if (rtcEngine == null) {
            call.reject("RTC engine not initialized");
            return;
        }
        // While userMuted is true, handleOnPause and handleOnResume leave capture alone, so a user
        // mute survives a trip to the background.
        userMuted = muted;
        if (muted) {
            rtcEngine.stopAudioCapture();
        } else {
            rtcEngine.startAudioCapture();
        }
        JSObject res = new JSObject();
        res.put("muted", muted);
        call.resolve(res);
    }

    /**
     * endCall：离开房间 + 销毁引擎。
     */
    @PluginMethod
    public void endCall(PluginCall call) {
        // The room is left and destroyed before the engine is destroyed, and any failure during
        // teardown is swallowed so the call still resolves.
        try {
            if (rtcRoom != null) {
                rtcRoom.leaveRoom();
                rtcRoom.destroy();
                rtcRoom = null;
            }
            if (rtcEngine != null) {
                rtcEngine.stopAudioCapture();
                RTCEngine.destroyRTCEngine();
                rtcEngine = null;
            }
        } catch (Throwable ignored) {}
        // The state reset and the left:true result happen unconditionally, so endCall also
        // succeeds when no call is active.
        currentRoomId = null;
        currentUserId = null;
        userMuted = false;
        pausedByBackground = false;
        JSObject res = new JSObject();
        res.put("left", true);
        call.resolve(res);
    }

    // ------------------------------------------------------------------
    // 前后台切换
    // ------------------------------------------------------------------

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Capture stops on backgrounding only during an active call that the user has not muted,
        // and pausedByBackground records that this pause was automatic.
        if (rtcEngine != null && rtcRoom != null && !userMuted) {
            try {
                rtcEngine.stopAudioCapture();
            } catch (Throwable ignored) {}
            pausedByBackground = true;
            notifyListeners("onMicAutoPaused", new JSObject());
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Example: pausing with the mic open sets the flag, and resuming restarts capture and
        // emits onMicAutoResumed. If the user had muted before pausing, neither hook touches
        // capture and no events are sent.
        if (pausedByBackground && rtcEngine != null && rtcRoom != null && !userMuted) {
            try {
                rtcEngine.startAudioCapture();
            } catch (Throwable ignored) {}
            notifyListeners("onMicAutoResumed", new JSObject());
        }
        // The flag is cleared on every resume so that a stale pause cannot trigger a later
        // restart.
        pausedByBackground = false;
    }

    // ------------------------------------------------------------------
    // TLV 构建器
    // ------------------------------------------------------------------

    /**
     * AgentCommand TLV = "ctrl"(4B ASCII) + dataLen(4B 大端 int32) + JSON UTF-8。
     */
    private byte[] buildAgentCommandTlv(String command, int interruptMode, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("Command", command);
            json.put("InterruptMode", interruptMode);
            json.put("Message", message);
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            byte[] header = "ctrl".getBytes(StandardCharsets.US_ASCII);
            // The frame is 8 header bytes plus the body; for example, a 300-byte JSON body gives a
            // 308-byte array whose length bytes are 00 00 01 2C.
            byte[] result = new byte[8 + body.length];
            result[0] = header[0];
            result[1] = header[1];
            result[2] = header[2];
            result[3] = header[3];
            int len = body.length;
            // The length is written big-endian, most significant byte first, which is how the two
            // parse methods read it back.
            result[4] = (byte) ((len >> 24) & 0xFF);
            result[5] = (byte) ((len >> 16) & 0xFF);
            result[6] = (byte) ((len >> 8) & 0xFF);
            result[7] = (byte) (len & 0xFF);
            System.arraycopy(body, 0, result, 8, body.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * FunctionResult TLV = "func"(4B ASCII) + dataLen(4B 大端 int32) + JSON UTF-8。
     */
    private byte[] buildFunctionResultTlv(String toolCallId, String content) {
        // Uses the same framing as buildAgentCommandTlv, with a different tag and only ToolCallID
        // and Content in the JSON.
        try {
            JSONObject json = new JSONObject();
            json.put("ToolCallID", toolCallId);
            json.put("Content", content);
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            byte[] header = "func".getBytes(StandardCharsets.US_ASCII);
            byte[] result = new byte[8 + body.length];
            result[0] = header[0];
            result[1] = header[1];
            result[2] = header[2];
            result[3] = header[3];
            int len = body.length;
            result[4] = (byte) ((len >> 24) & 0xFF);
            result[5] = (byte) ((len >> 16) & 0xFF);
            result[6] = (byte) ((len >> 8) & 0xFF);
            result[7] = (byte) (len & 0xFF);
            System.arraycopy(body, 0, result, 8, body.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // TLV 解析 + RTS 事件转发
    // ------------------------------------------------------------------

    /**
     * parseToolCallAndEmit：onRoomBinaryMessageReceived 中解析 ToolCall TLV。
     */
    public void parseToolCallAndEmit(byte[] data) {
        // Frames of 8 bytes or fewer are ignored, since a body needs at least one byte after the
        // tag and the length.
        if (data == null || data.length <= 8) return;
        String header = new String(data, 0, 4, StandardCharsets.UTF_8);
        // Both parsers receive every binary message, and each one returns here unless the tag is
        // its own, so one message produces tool-call events or subtitle events, never both.
        if (!"tool".equals(header)) return;
        int dataLen = ((data[4] & 0xFF) << 24)
                | ((data[5] & 0xFF) << 16)
                | ((data[6] & 0xFF) << 8)
                | (data[7] & 0xFF);
        // A declared length larger than the bytes received drops the frame; extra bytes after
        // dataLen are ignored.
        if (dataLen < 0 || data.length < 8 + dataLen) return;
        // Malformed JSON is dropped silently by the catch below, with no error event.
        try {
            String json = new String(data, 8, dataLen, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(json);
            // Each entry in tool_calls becomes its own onToolCall event. Entries without a
            // function object are skipped, missing id, name or arguments become empty strings, and
            // arguments is passed on as a raw string without being parsed.
            JSONArray toolCalls = obj.optJSONArray("tool_calls");
            if (toolCalls == null) return;
            for (int i = 0; i < toolCalls.length(); i++) {
                JSONObject tc = toolCalls.optJSONObject(i);
                if (tc == null) continue;
                JSONObject fn = tc.optJSONObject("function");
                if (fn == null) continue;
                JSObject evt = new JSObject();
                evt.put("toolCallId", tc.optString("id", ""));
                evt.put("name", fn.optString("name", ""));
                evt.put("arguments", fn.optString("arguments", ""));
                notifyListeners("onToolCall", evt);
            }
        } catch (Exception e) {}
    }

    /**
     * parseSubtitleAndEmit：onRoomBinaryMessageReceived 中解析 SubtitleArrived TLV。
     */
    public void parseSubtitleAndEmit(String fromUserId, byte[] data) {
        if (data == null || data.length <= 8) return;
        String header = new String(data, 0, 4, StandardCharsets.UTF_8);
        if (!"subv".equals(header)) return;
        int dataLen = ((data[4] & 0xFF) << 24)
                | ((data[5] & 0xFF) << 16)
                | ((data[6] & 0xFF) << 8)
                | (data[7] & 0xFF);
        if (dataLen < 0 || data.length < 8 + dataLen) return;
        try {
            String json = new String(data, 8, dataLen, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(json);
            JSONArray subtitles = obj.optJSONArray("data");
            if (subtitles == null) return;
            for (int i = 0; i < subtitles.length(); i++) {
                JSONObject subtitle = subtitles.optJSONObject(i);
                if (subtitle == null) continue;
                String text = subtitle.optString("text", "");
                // definite becomes isFinal; both it and paragraph default to false when absent.
                boolean isFinal = subtitle.optBoolean("definite", false);
                String roleUserId = subtitle.optString("userId", "");
                boolean paragraph = subtitle.optBoolean("paragraph", false);
                // A subtitle counts as the bot's whenever its userId differs from the local user.
                // For example, with currentUserId u1, an entry from u1 gives isBot false and any
                // other id gives true; with no active call, every subtitle is marked as the bot's.
                boolean isBot = currentUserId == null || !currentUserId.equals(roleUserId);
                JSObject evt = new JSObject();
                evt.put("text", text);
                evt.put("isFinal", isFinal);
                evt.put("isBot", isBot);
                evt.put("userId", roleUserId);
                evt.put("paragraph", paragraph);
                notifyListeners("onSubtitle", evt);
            }
        } catch (Exception e) {}
    }

    // ------------------------------------------------------------------
    // RTC 事件处理
    // ------------------------------------------------------------------

    private final IRTCEngineEventHandler engineHandler = new IRTCEngineEventHandler() {
        @Override
        public void onError(int errCode) {
            // Engine errors are forwarded to onError with a fixed message, while warnings produce
            // no event.
            emitError(errCode, "RTC engine error");
        }

        @Override
        public void onWarning(int warn) {
            // 警告不抛 error
        }
    };

    private final IRTCRoomEventHandler roomHandler = new IRTCRoomEventHandler() {
        @Override
        public void onRoomStateChanged(String roomId, String uid, int state, String extra) {
            // State 0 is treated as a successful join and emitted as onJoined. Negative states
            // become onError, with the state as the code and extra as the message, and positive
            // states are ignored.
            if (state == 0) {
                JSObject j = new JSObject();
                j.put("roomId", roomId);
                j.put("userId", uid);
                notifyListeners("onJoined", j);
            } else if (state < 0) {
                emitError(state, extra);
            }
        }

        @Override
        public void onLeaveRoom(RTCRoomStats stats) {
            notifyListeners("onLeft", new JSObject());
        }

        @Override
        public void onUserJoined(UserInfo userInfo) {
            JSObject j = new JSObject();
            j.put("userId", userInfo.getUid());
            notifyListeners("onRemoteUserJoin", j);
        }

        @Override
        public void onUserLeave(String uid, int reason) {
            JSObject j = new JSObject();
            j.put("userId", uid);
            notifyListeners("onRemoteUserLeave", j);
        }

        @Override
        public void onUserPublishStream(String uid, MediaStreamType type) {
            if (isAudio(type)) {
                JSObject j = new JSObject();
                j.put("userId", uid);
                // Only audio or combined audio-and-video publishes are forwarded, and this event
                // always carries type 0.
                j.put("type", 0);
                notifyListeners("onUserPublish", j);
            }
        }

        @Override
        public void onUserUnpublishStream(String uid, MediaStreamType type, StreamRemoveReason reason) {
            if (isAudio(type)) {
                JSObject j = new JSObject();
                j.put("userId", uid);
                notifyListeners("onUserUnpublish", j);
            }
        }

        @Override
        public void onRoomBinaryMessageReceived(String fromUserId, ByteBuffer message) {
            if (message == null) return;
            // Reading into buf consumes the buffer's remaining bytes, so both parsers get this
            // byte-array copy and not the buffer itself.
            byte[] buf = new byte[message.remaining()];
            message.get(buf);
            parseSubtitleAndEmit(fromUserId, buf);
            parseToolCallAndEmit(buf);
        }

    };

    // BOTH counts as audio, so a stream carrying both audio and video still triggers the publish
    // events.
    private static boolean isAudio(MediaStreamType type) {
        return type == MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO
                || type == MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH;
    }

    // Engine and room errors both use this event shape: a numeric code and a message string.
    private void emitError(int code, String message) {
        JSObject j = new JSObject();
        j.put("code", code);
        j.put("message", message);
        notifyListeners("onError", j);
    }
}
