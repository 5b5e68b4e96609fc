package com.ralsalin.protocol;

import static com.ralsalin.protocol.NuggetRTCPluginTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NuggetHealthPluginTest {

    @Test
    public void isAvailableAnswersFromTheClient() throws Exception {
        JSONObject data = AppHost.start().call("NuggetHealth", "isAvailable", null).getJSONObject("data");
        assertFalse(data.getBoolean("available"));
        assertEquals("unavailable", data.getString("reason"));
    }

    @Test
    public void requestsAreCheckedBeforeAvailability() throws Exception {
        AppHost host = AppHost.start();
        assertEquals("没有指定需要读取的健康数据类型", error(host, "requestAuthorization", json("{}")));
        assertEquals("没有指定需要读取的健康数据类型", error(host, "requestAuthorization", json("{read:[]}")));
        assertEquals("不支持的 Health Connect 数据类型：weight", error(host, "requestAuthorization", json("{read:['steps','weight']}")));
        assertEquals("不支持的 Health Connect 数据类型：7", error(host, "requestAuthorization", json("{read:[7]}")));
        assertEquals("当前设备无法使用 Health Connect",
                error(host, "requestAuthorization", json("{read:['steps','sleep','restingHeartRate','activeCalories']}")));
        assertEquals("当前设备无法使用 Health Connect", error(host, "readDailySummary", json("{}")));
    }

    private static String error(AppHost host, String method, JSONObject options) throws Exception {
        return host.call("NuggetHealth", method, options).getJSONObject("error").getString("message");
    }
}
