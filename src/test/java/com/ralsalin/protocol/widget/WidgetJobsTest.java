/*
 * Robolectric tests, with native graphics so widget bitmaps hold real pixels, that reach the
 * widgets through AppHost as a launcher would: placing at a size, reading the drawn bitmap, the
 * link behind a click and the scheduled refresh alarm. A snapshot is built from the first line of
 * examples/calls.jsonl, restamped with the current business day and write time. Each test either
 * sends it through the NuggetWidget setSnapshot call or writes it straight into the nugget_widget
 * preferences under the snapshot key. It then compares click links and bitmaps before and after.
 */
package com.ralsalin.protocol.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ralsalin.protocol.AppHost;
import com.ralsalin.protocol.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZonedDateTime;

/** The widgets as the launcher and the web layer reach them: placing, snapshots, clicks, refreshes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {

    /** A logged-in snapshot of now, from the README's example with today's business day. */
    private static String snapshot() throws Exception {
        // The example's own business day and write time are replaced with values from now, so the
        // stored snapshot describes today when the widgets read it.
        ZonedDateTime now = WidgetSnapshotKt.现在();
        // Only the first line of the JSON-lines file is used; its options.json field holds the
        // snapshot as a string, hence the two parses.
        String example = Files.readAllLines(Paths.get("examples/calls.jsonl"), StandardCharsets.UTF_8).get(0);
        JSONObject json = new JSONObject(new JSONObject(example).getJSONObject("options").getString("json"));
        return json.put("业务日", WidgetSnapshotKt.业务日字符串(now)).put("写入时间", now.toInstant().toString()).toString();
    }

    private static String link(AppHost host, int id) {
        // The link is the data URI of the intent that a click on the widget would send.
        return host.click(id).getDataString();
    }

    @Test
    public void setSnapshotStoresItAndRedrawsEveryWidgetBeforeResolving() throws Exception {
        AppHost host = AppHost.start();
        // place returns the widget id that link, bitmap and nextRefresh take.
        int overview = host.place(OverviewWidgetProvider.class, 363, 170);
        int skincare = host.place(SkincareWidgetProvider.class, 363, 170);
        // With no snapshot stored, the overview widget is expected to link to the login page with
        // state s19.
        assertEquals("com.ralsalin.protocol://login?kind=overview&state=s19", link(host, overview));
        // A copy is kept, so the later comparison uses the pixels as they were before any snapshot
        // arrived.
        Bitmap blank = host.bitmap(overview).copy(Bitmap.Config.ARGB_8888, false);

        String json = snapshot();
        // No looper is idled between this call and the checks below, so the stored text and the
        // redraw must already be in place when the call answers.
        assertTrue(host.call("NuggetWidget", "setSnapshot", new JSONObject().put("json", json)).getBoolean("success"));
        SharedPreferences prefs = host.app.getSharedPreferences("nugget_widget", Context.MODE_PRIVATE);
        assertEquals(json, prefs.getString("snapshot", null));
        assertEquals("com.ralsalin.protocol://skincare?kind=overview&state=s21", link(host, overview));
        assertFalse(blank.sameAs(host.bitmap(overview)));
        // The skincare widget's expected link is rebuilt from the parsed snapshot: the hero stage
        // chosen for now gives the page and the state link name.
        主打阶段 stage = WidgetStateKt.选主打阶段(组件快照.Companion.解析(json), WidgetSnapshotKt.现在());
        assertEquals("com.ralsalin.protocol://" + stage.get页面() + "?kind=skincare&state=" + stage.get状态链接名(), link(host, skincare));

        // Each of these must be rejected: empty text, broken JSON, version 5, version 0, and a
        // snapshot missing the 热量 section.
        String[] bad = {"", "{", new JSONObject(json).put("版本", 5).toString(), new JSONObject(json).put("版本", 0).toString(),
                dropped(json, "热量")};
        for (String text : bad) {
            assertFalse(text, host.call("NuggetWidget", "setSnapshot", new JSONObject().put("json", text)).getBoolean("success"));
        }
        // A call with no json option also fails, and none of the rejected inputs replaces the
        // stored snapshot.
        assertFalse(host.call("NuggetWidget", "setSnapshot", new JSONObject()).getBoolean("success"));
        assertEquals(json, prefs.getString("snapshot", null));

        // clear removes the stored key, and the overview falls back to the login link.
        assertTrue(host.call("NuggetWidget", "clear", null).getBoolean("success"));
        assertNull(prefs.getString("snapshot", null));
        assertEquals("com.ralsalin.protocol://login?kind=overview&state=s19", link(host, overview));
    }

    @Test
    public void aPlacedWidgetIsDrawnAtItsSizeOpensItsPageAndSchedulesItsRefresh() throws Exception {
        AppHost host = AppHost.start();
        // commit writes synchronously, so the snapshot is already stored when the widget is placed
        // and first drawn.
        host.app.getSharedPreferences("nugget_widget", Context.MODE_PRIVATE).edit().putString("snapshot", snapshot()).commit();
        float density = host.app.getResources().getDisplayMetrics().density;
        // The refresh time is computed from a now taken somewhere during placement, so either
        // bound is accepted when the alarm time is checked.
        ZonedDateTime before = WidgetSnapshotKt.现在();
        int water = host.place(WaterWidgetProvider.class, 170, 170);
        ZonedDateTime after = WidgetSnapshotKt.现在();

        // Sizes in dp are scaled by the display density and truncated to whole pixels; at density
        // 2, for example, 170 dp gives 340 pixels.
        assertEquals((int) (170 * density), host.bitmap(water).getWidth());
        Intent click = host.click(water);
        assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        // Either state s7 or s8 is accepted; the test leaves that choice to the example's data.
        assertTrue(click.getDataString(), click.getDataString().matches("com\\.ralsalin\\.protocol://water\\?kind=water&state=s[78]"));
        组件快照 stored = 组件快照.Companion.读取(host.app);
        long next = host.nextRefresh(water);
        assertTrue(next == WidgetStateKt.下次刷新时刻(before, stored).toInstant().toEpochMilli()
                || next == WidgetStateKt.下次刷新时刻(after, stored).toInstant().toEpochMilli());

        // Only a minimum width of 363 and a maximum height of 170 are set; the width of the redraw
        // is expected to follow the minimum width.
        Bundle medium = new Bundle();
        medium.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 363);
        medium.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 170);
        host.widgets().updateAppWidgetOptions(water, medium);
        // The provider's onAppWidgetOptionsChanged is called directly after the options are
        // updated, so the redraw is triggered explicitly here.
        shadowOf(host.widgets()).getAppWidgetProviderFor(water).onAppWidgetOptionsChanged(host.app, host.widgets(), water, medium);
        assertEquals((int) (363 * density), host.bitmap(water).getWidth());
    }

    @Test
    public void theScheduledRefreshRedrawsFromTheStoredSnapshot() throws Exception {
        AppHost host = AppHost.start();
        int cycle = host.place(CycleWidgetProvider.class, 170, 170);
        // With no snapshot stored, the cycle widget shows state s12.
        assertEquals("com.ralsalin.protocol://cycle?kind=cycle&state=s12", link(host, cycle));
        // org.json accepts the single quotes and unquoted keys here. The new 周期 is day 2 of 经期,
        // which the rules tests map to S13. It is stored without telling the widget, so only the
        // refresh can change the link.
        String period = new JSONObject(snapshot()).put("周期", new JSONObject("{阶段:'经期', 第几天:2, 距下次经期天数:26}")).toString();
        host.app.getSharedPreferences("nugget_widget", Context.MODE_PRIVATE).edit().putString("snapshot", period).commit();
        // The alarm's broadcast names its provider; the system hands it to that provider alone.
        Intent due = shadowOf(shadowOf(host.app.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(CycleWidgetProvider.class.getName(), due.getComponent().getClassName());
        // Handing the alarm's saved intent to the provider stands in for the alarm firing. The
        // link moving from s12 to s13 shows that the redraw reread the stored snapshot.
        shadowOf(host.widgets()).getAppWidgetProviderFor(cycle).onReceive(host.app, due);
        assertEquals("com.ralsalin.protocol://cycle?kind=cycle&state=s13", link(host, cycle));
    }

    /**
     * Returns the snapshot with one top-level key removed, giving an input that lacks a required
     * section.
     */
    private static String dropped(String json, String key) throws Exception {
        JSONObject object = new JSONObject(json);
        object.remove(key);
        return object.toString();
    }
}
