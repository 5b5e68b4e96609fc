/*
 * Checks NuggetDevice. getDeviceId returns the system ANDROID_ID tagged with source android-id,
 * and fails once that setting is emptied. getAdvertisingId rejects a call without consentGranted
 * and answers denied when consent is false. When consent is true it reports the status unsupported
 * with no identifier.
 */
package com.ralsalin.protocol;

import static com.ralsalin.protocol.NuggetRTCPluginTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NuggetDevicePluginTest {

    @Test
    public void getDeviceIdResolvesTheAndroidId() throws Exception {
        AppHost host = AppHost.start();
        JSONObject data = host.call("NuggetDevice", "getDeviceId", null).getJSONObject("data");
        // The expected id is read back from Settings.Secure rather than fixed, so whatever value
        // the test environment holds is the right answer.
        assertEquals(Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID), data.getString("deviceId"));
        assertEquals("android-id", data.getString("source"));

        // An empty ANDROID_ID must count as unreadable and must not be returned as an id.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals("无法读取 ANDROID_ID", host.call("NuggetDevice", "getDeviceId", null).getJSONObject("error").getString("message"));
    }

    @Test
    public void getAdvertisingIdNeedsConsentAndReportsTheProvidersStatus() throws Exception {
        AppHost host = AppHost.start();
        assertEquals("consentGranted is required",
                host.call("NuggetDevice", "getAdvertisingId", null).getJSONObject("error").getString("message"));
        assertEquals("{\"status\":\"denied\"}",
                host.call("NuggetDevice", "getAdvertisingId", json("{consentGranted:false}")).getJSONObject("data").toString());
        JSONObject granted = host.call("NuggetDevice", "getAdvertisingId", json("{consentGranted:true}")).getJSONObject("data");
        assertEquals("unsupported", granted.getString("status"));
        assertFalse(granted.has("identifier"));
    }
}
