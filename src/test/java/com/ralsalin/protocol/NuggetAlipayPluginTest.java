/*
 * Drives NuggetAlipay's pay call through AppHost. A valid order settles only after the main looper
 * runs, with a fixed unpaid answer, and a missing or empty orderStr is rejected with one message.
 */
package com.ralsalin.protocol;

import static com.ralsalin.protocol.NuggetRTCPluginTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NuggetAlipayPluginTest {

    @Test
    public void payResolvesOnTheMainThreadWithTheUnpaidAnswer() throws Exception {
        AppHost host = AppHost.start();
        String id = host.post("NuggetAlipay", "pay", json("{orderStr:'app_id=1&biz_content=x'}"));
        // The worker's answer waits on the main thread: the call settles only when that runs.
        assertTrue(host.waitFor(false, () -> !shadowOf(Looper.getMainLooper()).isIdle()));
        // Work is pending on the main looper but nothing has been answered, which shows the result
        // is posted there rather than sent from the worker.
        assertTrue(host.responses().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject data = host.answer(id).getJSONObject("data");
        assertEquals("4000", data.getString("resultStatus"));
        assertEquals("", data.getString("result"));
        assertEquals("no payment service is reachable here", data.getString("memo"));
    }

    @Test
    public void payRejectsAMissingOrEmptyOrder() throws Exception {
        AppHost host = AppHost.start();
        // A missing key and an empty string must give the same message.
        for (JSONObject options : new JSONObject[] {json("{}"), json("{orderStr:''}")}) {
            assertEquals("orderStr is required", host.call("NuggetAlipay", "pay", options).getJSONObject("error").getString("message"));
        }
    }
}
