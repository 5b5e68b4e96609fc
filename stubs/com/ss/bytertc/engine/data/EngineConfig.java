/* Stand-in for the RTC SDK's engine config: the application context and the app id. */
package com.ss.bytertc.engine.data;

import android.content.Context;

public class EngineConfig {
    public Context context;
    public String appID;
}
