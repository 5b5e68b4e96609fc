/* Stand-in for the RTC SDK's ChannelProfile values. */
package com.ss.bytertc.engine.type;

public enum ChannelProfile {
    CHANNEL_PROFILE_COMMUNICATION
}
