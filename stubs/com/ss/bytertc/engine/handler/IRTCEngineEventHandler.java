/* Stand-in for the RTC SDK's engine callbacks. */
package com.ss.bytertc.engine.handler;

public interface IRTCEngineEventHandler {
    default void onError(int errCode) {
    }

    default void onWarning(int warn) {
    }
}
