/* Stand-in for the RTC SDK's room callbacks. */
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.StreamRemoveReason;

import java.nio.ByteBuffer;

public interface IRTCRoomEventHandler {
    default void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
    }

    default void onLeaveRoom(RTCRoomStats stats) {
    }

    default void onUserJoined(UserInfo userInfo) {
    }

    default void onUserLeave(String uid, int reason) {
    }

    default void onUserPublishStream(String uid, MediaStreamType type) {
    }

    default void onUserUnpublishStream(String uid, MediaStreamType type, StreamRemoveReason reason) {
    }

    default void onRoomBinaryMessageReceived(String uid, ByteBuffer message) {
    }
}
