/*
 * Starts the app through AppHost and checks that its Capacitor bridge holds each of the eight
 * named plugins.
 */
package com.ralsalin.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithAllEightPluginsByName() throws Exception {
        Bridge bridge = AppHost.start().activity.getBridge();
        assertNotNull(bridge);
        String[] names = {"NuggetAlipay", "NuggetRTC", "NuggetHealth", "NuggetDevice", "NuggetShare",
                "NuggetAudioState", "NuggetAppUpdate", "NuggetWidget"};
        for (String name : names) {
            assertNotNull(name, bridge.getPlugin(name));
            // getId must equal the lookup name, so a plugin found under one name but reporting
            // another fails.
            assertEquals(name, bridge.getPlugin(name).getId());
        }
    }
}
