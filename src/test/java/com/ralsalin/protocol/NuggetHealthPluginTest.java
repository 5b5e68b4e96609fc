/*
 * Tests NuggetHealth against HealthConnectHost. Each case starts the app through AppHost and seeds
 * the shared record list with times relative to today's local midnight, then reads results through
 * the plugin calls. Bad input is reported even when the service is unavailable. The answer on the
 * permission screen decides which metrics readDailySummary fills. With all permissions granted,
 * sleep comes from a window that starts the evening before, while the other metrics cover today so
 * far, and a metric with no record or no permission comes back as JSON null.
 */
package com.ralsalin.protocol;

import static com.ralsalin.protocol.NuggetRTCPluginTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralsalin.protocol.HealthConnectHost.Record;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NuggetHealthPluginTest {

    /**
     * Computed once at class load in the system zone; every record time and the expected date are
     * offsets from it.
     */
    private static final ZonedDateTime MIDNIGHT = LocalDate.now().atStartOfDay(ZoneId.systemDefault());

    /** A record from `from` lasting `length`, relative to today's midnight. */
    private static Record record(String type, Duration from, Duration length, double value) {
        Instant start = MIDNIGHT.plus(from).toInstant();
        return new Record(type, start, start.plus(length), value);
    }

    @Test
    public void withoutHealthConnectRequestsAreCheckedFirstThenRejected() throws Exception {
        AppHost host = AppHost.start();
        // The service is made unavailable after start, so isAvailable reports unavailable.
        // Malformed read lists still get their own messages, and only a valid request reaches the
        // unavailable message.
        ShadowServiceManager.setServiceAvailability("healthconnect", false);
        JSONObject data = host.call("NuggetHealth", "isAvailable", null).getJSONObject("data");
        assertFalse(data.getBoolean("available"));
        assertEquals("unavailable", data.getString("reason"));
        assertEquals("没有指定需要读取的健康数据类型", error(host, "requestAuthorization", json("{}")));
        assertEquals("没有指定需要读取的健康数据类型", error(host, "requestAuthorization", json("{read:[]}")));
        assertEquals("不支持的 Health Connect 数据类型：weight", error(host, "requestAuthorization", json("{read:['steps','weight']}")));
        // A non-string entry is rejected with its printed value, just like an unknown name.
        assertEquals("不支持的 Health Connect 数据类型：7", error(host, "requestAuthorization", json("{read:[7]}")));
        assertEquals("当前设备无法使用 Health Connect",
                error(host, "requestAuthorization", json("{read:['steps','sleep','restingHeartRate','activeCalories']}")));
        assertEquals("当前设备无法使用 Health Connect", error(host, "readDailySummary", json("{}")));
    }

    @Test
    public void thePermissionScreenAsksForWhatIsRequestedAndOnlyGrantedMetricsAreRead() throws Exception {
        // Starts with no health permission granted, so requestAuthorization has to show the
        // permission screen.
        AppHost host = AppHost.startWithoutPermissions();
        Duration today = Duration.between(MIDNIGHT, ZonedDateTime.now());
        // This record lies wholly between midnight and now, so it counts in full as 1200. The next
        // steps record runs from 21:00 to 23:00 yesterday, lies outside today and adds nothing.
        HealthConnectHost.records.add(record("steps", Duration.ZERO, today.dividedBy(2), 1200));
        HealthConnectHost.records.add(record("steps", Duration.ofHours(-3), Duration.ofHours(2), 5000));
        // This sleep record and the calories record would count, but neither metric ends up
        // granted, so both come back null.
        HealthConnectHost.records.add(record("sleep", Duration.ofHours(-2), Duration.ofHours(1), 0));
        HealthConnectHost.records.add(record("activeCalories", Duration.ZERO, today.dividedBy(2), 80));
        assertTrue(host.call("NuggetHealth", "isAvailable", null).getJSONObject("data").getBoolean("available"));

        String id = host.post("NuggetHealth", "requestAuthorization", json("{read:['steps','sleep']}"));
        // The screen lists both requested permissions in request order, but the answer grants only
        // READ_STEPS. The call still resolves completed, so completion says nothing about which
        // permissions were granted.
        assertEquals(List.of("android.permission.health.READ_STEPS", "android.permission.health.READ_SLEEP"),
                host.answerPermissionScreen("android.permission.health.READ_STEPS"));
        assertEquals("{\"completed\":true}", host.answer(id).getJSONObject("data").toString());

        JSONObject summary = host.call("NuggetHealth", "readDailySummary", null).getJSONObject("data");
        assertEquals(1200, summary.getDouble("steps"), 0);
        assertTrue(summary.isNull("sleepHours"));
        assertTrue(summary.isNull("restingHeartRate"));
        assertTrue(summary.isNull("activeCalories"));
    }

    @Test
    public void withEverythingGrantedTheSummaryTakesSleepFromTheEveningBefore() throws Exception {
        AppHost host = AppHost.start();
        ZonedDateTime now = ZonedDateTime.now();
        Duration today = Duration.between(MIDNIGHT, now);
        // The sleep window ends at noon, or at now if it is still morning.
        Duration sleepEnd = Duration.between(MIDNIGHT, now.isBefore(MIDNIGHT.withHour(12)) ? now : MIDNIGHT.withHour(12));
        // One hour of each sleep falls inside 18:00 yesterday to noon (or now).
        HealthConnectHost.records.add(record("sleep", Duration.ofHours(-7), Duration.ofHours(2), 0));
        // Starting an hour before the window's end and lasting two hours, this record is clamped
        // to half its length. Its hour plus the hour from the 17:00-to-19:00 record gives the 2.0
        // asserted below.
        HealthConnectHost.records.add(record("sleep", sleepEnd.minusHours(1), Duration.ofHours(2), 0));
        HealthConnectHost.records.add(record("restingHeartRate", today.dividedBy(3), Duration.ZERO, 60));
        HealthConnectHost.records.add(record("restingHeartRate", today.dividedBy(2), Duration.ZERO, 70));
        // This reading falls at 23:00 yesterday, outside today. A zero-length record is in or out
        // whole, so the average is (60 + 70) / 2 = 65.
        HealthConnectHost.records.add(record("restingHeartRate", Duration.ofHours(-1), Duration.ZERO, 90));
        // The value is in kcal. HealthConnectHost turns it into Energy from 250000 calories, and
        // the summary must report 250 again.
        HealthConnectHost.records.add(record("activeCalories", Duration.ZERO, today.dividedBy(2), 250));

        assertEquals("{\"completed\":true}", host.call("NuggetHealth", "requestAuthorization",
                json("{read:['steps','sleep','restingHeartRate','activeCalories']}")).getJSONObject("data").toString());
        // With all four permissions already held, the request completes without asking for
        // anything.
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
        JSONObject summary = host.call("NuggetHealth", "readDailySummary", null).getJSONObject("data");
        assertEquals(MIDNIGHT.toLocalDate().toString(), summary.getString("date"));
        assertEquals(2.0, summary.getDouble("sleepHours"), 0.01);
        assertEquals(65, summary.getDouble("restingHeartRate"), 0);
        assertEquals(250.0, summary.getDouble("activeCalories"), 1e-9);
        // Steps is permitted but has no record, so it is null.
        assertTrue(summary.isNull("steps"));
    }

    private static String error(AppHost host, String method, JSONObject options) throws Exception {
        return host.call("NuggetHealth", method, options).getJSONObject("error").getString("message");
    }
}
