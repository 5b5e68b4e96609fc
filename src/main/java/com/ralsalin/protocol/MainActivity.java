/*
 * Starts the Capacitor bridge activity after registering the app's native plugins, so JavaScript
 * can reach each one by its plugin name.
 */
package com.ralsalin.protocol;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration must come before super.onCreate, which builds the bridge from the plugins
        // registered so far.
        registerPlugin(NuggetAlipayPlugin.class);
        registerPlugin(NuggetRTCPlugin.class);
        registerPlugin(NuggetHealthPlugin.class);
        registerPlugin(NuggetDevicePlugin.class);
        registerPlugin(NuggetSharePlugin.class);
        registerPlugin(NuggetAudioStatePlugin.class);
        registerPlugin(NuggetAppUpdatePlugin.class);
        registerPlugin(NuggetWidgetPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
