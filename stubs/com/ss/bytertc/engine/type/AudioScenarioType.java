/* Stand-in for the RTC SDK's AudioScenarioType values. */
package com.ss.bytertc.engine.type;

public enum AudioScenarioType {
    AICLIENT
}
