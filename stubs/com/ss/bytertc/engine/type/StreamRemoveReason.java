/* Stand-in for the RTC SDK's StreamRemoveReason values. */
package com.ss.bytertc.engine.type;

public enum StreamRemoveReason {
    STREAM_REMOVE_REASON_UNPUBLISH
}
