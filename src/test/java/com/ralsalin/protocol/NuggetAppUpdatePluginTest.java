/*
 * Checks NuggetAppUpdate's openUpdateUrl. An https URL with a host resolves with success and
 * starts a VIEW intent in the browsable category carrying that URL. A missing, blank, plain-http
 * or hostless URL is rejected with a fixed message and starts nothing.
 */
package com.ralsalin.protocol;

import static com.ralsalin.protocol.NuggetRTCPluginTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NuggetAppUpdatePluginTest {

    @Test
    public void anHttpsUrlOpensInABrowser() throws Exception {
        AppHost host = AppHost.start();
        assertTrue(host.call("NuggetAppUpdate", "openUpdateUrl", json("{url:'https://dl.example/app.apk'}")).getBoolean("success"));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://dl.example/app.apk", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void blankHttpAndHostlessUrlsAreRejected() throws Exception {
        AppHost host = AppHost.start();
        String[][] cases = {
                {"{}", "Update URL is required"},
                {"{url:'  '}", "Update URL is required"},
                {"{url:'http://dl.example/app.apk'}", "Update URL must use HTTPS and include a host"},
                {"{url:'https:///app.apk'}", "Update URL must use HTTPS and include a host"}};
        for (String[] c : cases) {
            assertEquals(c[1], host.call("NuggetAppUpdate", "openUpdateUrl", json(c[0])).getJSONObject("error").getString("message"));
        }
        // After all four rejections the queue of started activities is still empty.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
