/* Stand-in for the RTC SDK's audio routes. */
package com.ss.bytertc.engine.data;

public enum AudioRoute {
    AUDIO_ROUTE_SPEAKERPHONE
}
