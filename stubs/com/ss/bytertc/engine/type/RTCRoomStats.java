/* Stand-in for the RTC SDK's room statistics, handed to onLeaveRoom. */
package com.ss.bytertc.engine.type;

public class RTCRoomStats {
}
