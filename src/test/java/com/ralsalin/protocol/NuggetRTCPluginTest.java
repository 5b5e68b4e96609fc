/*
 * Tests NuggetRTC through AppHost. RTCEngine's getInstance, getLastRoom and getSentMessages let
 * each test see what the plugin created and sent, and the room's event handler lets it fire
 * incoming traffic directly. Cases cover joining and the order of the resolve and the onJoined
 * event, and the checks on parameters and the microphone before any engine exists. Others cover
 * teardown after a failure, a repeated start or endCall, the framing of messages to a bot,
 * incoming frames and callbacks turned into events, and capture following the activity's pause and
 * resume.
 */
package com.ralsalin.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.MediaStreamType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NuggetRTCPluginTest {

    /**
     * All four fields that startCall requires are filled in; one case drops token to reach the
     * missing-params message.
     */
    private static final JSONObject CALL = json("{appId:'app', roomId:'r1', userId:'u1', token:'t'}");

    @After
    public void tearDown() {
        // The engine instance is static, so without this an engine from one test would remain in
        // the next and break the assertions that it is null.
        RTCEngine.destroyRTCEngine();
    }

    @Test
    public void startCallJoinsTheRoomAndOnJoinedFollows() throws Exception {
        AppHost host = AppHost.start();
        String joined = host.listen("NuggetRTC", "onJoined");
        JSONObject answer = host.call("NuggetRTC", "startCall", CALL);
        assertEquals(true, answer.getJSONObject("data").getBoolean("joined"));
        // onJoined arrives later, so the test waits for it before reading the responses.
        host.waitFor(true, () -> !host.events(joined).isEmpty());
        List<JSONObject> all = host.responses();
        // The second-last response must be the startCall answer and the last the event, so the
        // call resolves before it notifies.
        assertEquals("the resolve comes before the event", answer.toString(), all.get(all.size() - 2).toString());
        assertEquals("u1", host.events(joined).get(0).getString("userId"));
        assertTrue(RTCEngine.getInstance().isAudioCapturing());
    }

    @Test
    public void startCallRejectsAMissingFieldBeforeAnyPrompt() throws Exception {
        AppHost host = AppHost.startWithoutPermissions();
        JSONObject answer = host.call("NuggetRTC", "startCall", json("{appId:'app', roomId:'r1', userId:'u1'}"));
        assertEquals("Missing required params: appId, roomId, userId, token", answer.getJSONObject("error").getString("message"));
        // Parameters are checked before the microphone prompt, so nothing was requested.
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void startCallAsksForTheMicrophoneAndRejectsWhenDenied() throws Exception {
        AppHost host = AppHost.startWithoutPermissions();
        String id = host.post("NuggetRTC", "startCall", CALL);
        // The screen asks for RECORD_AUDIO alone, and answering it with nothing granted denies the
        // call.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), host.answerPermissionScreen());
        assertEquals("麦克风权限被拒绝,无法语音通话", host.answer(id).getJSONObject("error").getString("message"));
        // A denied microphone leaves no engine behind.
        assertNull(RTCEngine.getInstance());
    }

    @Test
    public void aRejectedOrRepeatedStartLeavesNoEngineOrRoomBehind() throws Exception {
        AppHost host = AppHost.start();
        // An empty roomId makes room creation fail, and no engine survives the failure.
        assertEquals("Failed to create RTC room", host.call("NuggetRTC", "startCall", json("{appId:'app', roomId:'', userId:'u1', token:'t'}"))
                .getJSONObject("error").getString("message"));
        assertNull(RTCEngine.getInstance());

        String left = host.listen("NuggetRTC", "onLeft");
        host.call("NuggetRTC", "startCall", CALL);
        // Kept so the test can check, after the second start, that this room's handler was
        // cleared.
        RTCRoom first = RTCEngine.getInstance().getLastRoom();
        host.call("NuggetRTC", "startCall", json("{appId:'app', roomId:'r2', userId:'u1', token:'t'}"));
        // Starting a second call while in one leaves the first room, which fires onLeft exactly
        // once.
        host.waitFor(true, () -> !host.events(left).isEmpty());
        assertEquals("the first room was left", 1, host.events(left).size());
        assertNull("and destroyed", first.getRTCRoomEventHandler());
    }

    @Test
    public void commandsAndResultsAreFramedToTheBot() throws Exception {
        AppHost host = AppHost.start();
        // The parameters are valid but there is no room yet, so the answer is not in room.
        assertEquals("not in room", host.call("NuggetRTC", "sendAgentCommand", json("{botUserId:'bot', command:'stop'}"))
                .getJSONObject("error").getString("message"));
        host.call("NuggetRTC", "startCall", CALL);
        // Once in a room, a missing botUserId or toolCallId is rejected.
        assertEquals("botUserId and command required", host.call("NuggetRTC", "sendAgentCommand", json("{command:'stop'}"))
                .getJSONObject("error").getString("message"));
        assertEquals("botUserId and toolCallId required", host.call("NuggetRTC", "sendFunctionResult", json("{botUserId:'bot'}"))
                .getJSONObject("error").getString("message"));

        // Each send resolves with a msgId, which is matched below against the recorded messages in
        // send order.
        long first = host.call("NuggetRTC", "sendAgentCommand", json("{botUserId:'bot', command:'interrupt', interruptMode:2, message:'停'}"))
                .getJSONObject("data").getLong("msgId");
        long second = host.call("NuggetRTC", "sendFunctionResult", json("{botUserId:'bot', toolCallId:'c1'}"))
                .getJSONObject("data").getLong("msgId");
        List<RTCRoom.SentMessage> sent = RTCEngine.getInstance().getLastRoom().getSentMessages();
        assertEquals(first, sent.get(0).msgId);
        assertEquals(second, sent.get(1).msgId);
        assertEquals("bot", sent.get(0).userId);
        // Agent commands go out under the ctrl tag with capitalised keys and results under func. A
        // result with no content sends an empty Content string.
        JSONObject command = unframe("ctrl", sent.get(0).data);
        assertEquals("interrupt", command.getString("Command"));
        assertEquals(2, command.getInt("InterruptMode"));
        assertEquals("停", command.getString("Message"));
        JSONObject result = unframe("func", sent.get(1).data);
        assertEquals("c1", result.getString("ToolCallID"));
        assertEquals("", result.getString("Content"));
    }

    @Test
    public void muteStopsCaptureAndEndCallTearsDown() throws Exception {
        AppHost host = AppHost.start();
        // Muting needs an engine, yet endCall with nothing to end still resolves with left true.
        assertEquals("RTC engine not initialized", host.call("NuggetRTC", "setMicMuted", json("{muted:true}"))
                .getJSONObject("error").getString("message"));
        assertTrue("endCall with no call", host.call("NuggetRTC", "endCall", null).getJSONObject("data").getBoolean("left"));

        host.call("NuggetRTC", "startCall", CALL);
        RTCEngine engine = RTCEngine.getInstance();
        host.call("NuggetRTC", "setMicMuted", json("{muted:true}"));
        // Mute and unmute switch audio capture on the live engine.
        assertFalse(engine.isAudioCapturing());
        host.call("NuggetRTC", "setMicMuted", json("{muted:false}"));
        assertTrue(engine.isAudioCapturing());

        String left = host.listen("NuggetRTC", "onLeft");
        assertTrue(host.call("NuggetRTC", "endCall", null).getJSONObject("data").getBoolean("left"));
        host.waitFor(true, () -> !host.events(left).isEmpty());
        // endCall destroys the engine and fires onLeft once; after that, sends fail with not in
        // room.
        assertNull(RTCEngine.getInstance());
        assertEquals(1, host.events(left).size());
        assertEquals("not in room", host.call("NuggetRTC", "sendFunctionResult", json("{botUserId:'bot', toolCallId:'c1'}"))
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void incomingFramesAndCallbacksBecomeEvents() throws Exception {
        AppHost host = AppHost.start();
        String subtitles = host.listen("NuggetRTC", "onSubtitle");
        String tools = host.listen("NuggetRTC", "onToolCall");
        String joins = host.listen("NuggetRTC", "onRemoteUserJoin");
        String publishes = host.listen("NuggetRTC", "onUserPublish");
        String errors = host.listen("NuggetRTC", "onError");
        host.call("NuggetRTC", "startCall", CALL);
        // The handler the plugin registered on its room; calling its methods feeds incoming
        // traffic to the plugin.
        IRTCRoomEventHandler room = RTCEngine.getInstance().getLastRoom().getRTCRoomEventHandler();

        // One subtitle frame with two entries yields two events. definite becomes isFinal, the
        // bot's entry gets isBot true and the local user's gets false, and paragraph passes
        // through.
        room.onRoomBinaryMessageReceived("bot", ByteBuffer.wrap(frame("subv",
                "{data:[{text:'你好', definite:true, userId:'bot'}, {text:'hi', userId:'u1', paragraph:true}]}")));
        // Of the two tool calls, only the one with a function becomes an event, and its arguments
        // stay a raw JSON string.
        room.onRoomBinaryMessageReceived("bot", ByteBuffer.wrap(frame("tool",
                "{tool_calls:[{id:'c9', function:{name:'log', arguments:'{\"a\":1}'}}, {id:'no-function'}]}")));
        // Byte 7 is the low byte of the big-endian length written by frame, so adding one claims a
        // body one byte longer than the one sent. No event may come from it.
        byte[] overLong = frame("tool", "{tool_calls:[{id:'x', function:{name:'n'}}]}");
        overLong[7] += 1;
        room.onRoomBinaryMessageReceived("bot", ByteBuffer.wrap(overLong));
        // A tag and length with no body. The ASCII "1234" read as a big-endian length is far
        // beyond the zero bytes that follow, so this frame must be dropped too.
        room.onRoomBinaryMessageReceived("bot", ByteBuffer.wrap("subv1234".getBytes(StandardCharsets.US_ASCII)));
        room.onUserJoined(new UserInfo("bot", ""));
        // A video-only publish and a publish of both streams come in, and the test asserts exactly
        // one onUserPublish from the pair.
        room.onUserPublishStream("bot", MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO);
        room.onUserPublishStream("bot", MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH);
        // A negative room state becomes onError with its code, and state 5 produces none. The
        // engine error adds a second event with a generic message, giving two in all.
        room.onRoomStateChanged("r1", "u1", -1001, "token expired");
        room.onRoomStateChanged("r1", "u1", 5, "");
        RTCEngine.getInstance().getEventHandler().onError(1000);
        // Runs the posted events before they are read.
        host.idle();

        List<JSONObject> said = host.events(subtitles);
        assertEquals(2, said.size());
        assertEquals("你好", said.get(0).getString("text"));
        assertTrue(said.get(0).getBoolean("isFinal"));
        assertTrue(said.get(0).getBoolean("isBot"));
        assertFalse(said.get(1).getBoolean("isBot"));
        assertTrue(said.get(1).getBoolean("paragraph"));
        List<JSONObject> called = host.events(tools);
        assertEquals(1, called.size());
        assertEquals("c9", called.get(0).getString("toolCallId"));
        assertEquals("{\"a\":1}", called.get(0).getString("arguments"));
        assertEquals("bot", host.events(joins).get(0).getString("userId"));
        assertEquals(1, host.events(publishes).size());
        List<JSONObject> failed = host.events(errors);
        assertEquals(2, failed.size());
        assertEquals(-1001, failed.get(0).getInt("code"));
        assertEquals("RTC engine error", failed.get(1).getString("message"));
    }

    @Test
    public void pauseAndResumeMoveAnUnmutedMicOnly() throws Exception {
        AppHost host = AppHost.start();
        String paused = host.listen("NuggetRTC", "onMicAutoPaused");
        String resumed = host.listen("NuggetRTC", "onMicAutoResumed");
        host.call("NuggetRTC", "startCall", CALL);
        RTCEngine engine = RTCEngine.getInstance();

        // Pausing the activity stops capture and sends onMicAutoPaused; resuming restarts capture
        // and sends onMicAutoResumed.
        host.controller.pause();
        host.idle();
        assertFalse(engine.isAudioCapturing());
        host.controller.resume();
        host.idle();
        assertTrue(engine.isAudioCapturing());
        assertEquals(1, host.events(paused).size());
        assertEquals(1, host.events(resumed).size());

        // After the user mutes, pause and resume leave capture off and send no new events, so
        // resuming never lifts a mute.
        host.call("NuggetRTC", "setMicMuted", json("{muted:true}"));
        host.controller.pause();
        host.controller.resume();
        host.idle();
        assertFalse(engine.isAudioCapturing());
        assertEquals(1, host.events(paused).size());
        assertEquals(1, host.events(resumed).size());
    }

    /**
     * Parses lenient text with unquoted keys and single-quoted strings, and rethrows the checked
     * exception unchecked so it works in field initialisers; the other test classes import it.
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Frame layout: four ASCII tag bytes, a big-endian int body length, then the UTF-8 body,
     * re-serialised through json so it is strict JSON. For example, a 10-byte body makes an
     * 18-byte frame.
     */
    private static byte[] frame(String tag, String json) {
        byte[] body = json(json).toString().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + body.length).put(tag.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body).array();
    }

    private static JSONObject unframe(String tag, byte[] data) throws Exception {
        // The frame's own length field must match the bytes after the header, so any extra or
        // missing byte fails.
        assertArrayEquals(tag.getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(data, 4));
        int length = ByteBuffer.wrap(data, 4, 4).getInt();
        assertEquals(data.length - 8, length);
        return new JSONObject(new String(data, 8, length, StandardCharsets.UTF_8));
    }
}
