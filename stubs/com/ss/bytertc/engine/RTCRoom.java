/*
 * Stand-in for the RTC SDK's room. joinRoom returns 0 and, like the SDK, reports the room state
 * later on the caller's looper (state 0: joined); leaveRoom reports onLeaveRoom the same way.
 * Binary messages get a new message id each; what was sent is kept for whoever reads it.
 */
package com.ss.bytertc.engine;

import android.os.Handler;
import android.os.Looper;

import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.type.RTCRoomStats;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class RTCRoom {

    /** One binary message as it left the room. */
    public static final class SentMessage {
        public final String userId;
        public final byte[] data;
        public final long msgId;

        SentMessage(String userId, byte[] data, long msgId) {
            this.userId = userId;
            this.data = data;
            this.msgId = msgId;
        }
    }

    private final String roomId;
    private final List<SentMessage> sent = new ArrayList<>();
    private IRTCRoomEventHandler handler;
    private String userId;
    private long nextMsgId = 1;

    RTCRoom(String roomId) {
        this.roomId = roomId;
    }

    public void setRTCRoomEventHandler(IRTCRoomEventHandler handler) {
        this.handler = handler;
    }

    public IRTCRoomEventHandler getRTCRoomEventHandler() {
        return handler;
    }

    public int joinRoom(String token, UserInfo userInfo, boolean userVisible, RTCRoomConfig config) {
        if (token == null || userInfo == null || config == null) {
            return -1;
        }
        userId = userInfo.getUid();
        String uid = userId;
        report(h -> h.onRoomStateChanged(roomId, uid, 0, "{}"));
        return 0;
    }

    public void leaveRoom() {
        userId = null;
        report(h -> h.onLeaveRoom(new RTCRoomStats()));
    }

    public void destroy() {
        handler = null;
    }

    public synchronized long sendUserBinaryMessage(String uid, byte[] message, MessageConfig config) {
        long msgId = nextMsgId++;
        sent.add(new SentMessage(uid, message.clone(), msgId));
        return msgId;
    }

    public synchronized List<SentMessage> getSentMessages() {
        return new ArrayList<>(sent);
    }

    /** Delivers a callback after the current task of the caller's looper, as the SDK's own thread would. */
    private void report(Consumer<IRTCRoomEventHandler> callback) {
        IRTCRoomEventHandler target = handler;
        if (target == null) {
            return;
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> callback.accept(target));
    }
}
