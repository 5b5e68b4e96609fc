/* Stand-in for the RTC SDK's MessageConfig values. */
package com.ss.bytertc.engine.type;

public enum MessageConfig {
    RELIABLE_ORDERED
}
