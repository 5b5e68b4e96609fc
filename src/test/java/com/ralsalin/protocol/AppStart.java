/*
 * The start (see README): runs the app under Robolectric as Android would. It launches MainActivity
 * with the manifest's permissions granted, places one small and one medium widget of each kind, then
 * plays the web layer: each line of the file named by -Dcalls is one plugin call
 * {"plugin": ..., "method": ..., "options": {...}}, delivered to the bridge in order (for shareImage,
 * "chooser" names the package its user picks; without it the chooser is dismissed). It prints each
 * call's answer and every listener event, and after each call writes every widget's bitmap to
 * target/widgets/ with its click link and next refresh. -Dhealth names a JSON array of the records
 * the device's Health Connect holds, {"type", "from", "to", "value"} with times in minutes from
 * today's local midnight. Not a test: surefire runs it only by name.
 */
package com.ralsalin.protocol;

import android.content.Intent;
import android.graphics.Bitmap;

import com.ralsalin.protocol.widget.CaloriesWidgetProvider;
import com.ralsalin.protocol.widget.CycleWidgetProvider;
import com.ralsalin.protocol.widget.NestWidgetProvider;
import com.ralsalin.protocol.widget.OverviewWidgetProvider;
import com.ralsalin.protocol.widget.SkincareWidgetProvider;
import com.ralsalin.protocol.widget.WaterWidgetProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        AppHost host = AppHost.start();
        System.out.println("started: " + host.activity.getClass().getSimpleName() + ", bridge up");
        String health = System.getProperty("health");
        JSONArray records = new JSONArray(health == null ? "[]" : Files.readString(new File(health).toPath()));
        Instant midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            HealthConnectHost.records.add(new HealthConnectHost.Record(record.getString("type"),
                    midnight.plusSeconds(record.getLong("from") * 60), midnight.plusSeconds(record.getLong("to") * 60),
                    record.optDouble("value", 0)));
        }
        System.out.println("Health Connect holds " + records.length() + " records");

        Map<String, Integer> widgets = new LinkedHashMap<>();
        Object[][] kinds = {
                {"skincare", SkincareWidgetProvider.class}, {"overview", OverviewWidgetProvider.class},
                {"water", WaterWidgetProvider.class}, {"calories", CaloriesWidgetProvider.class},
                {"cycle", CycleWidgetProvider.class}, {"nest", NestWidgetProvider.class}};
        for (Object[] kind : kinds) {
            @SuppressWarnings("unchecked")
            Class<? extends android.appwidget.AppWidgetProvider> provider = (Class<? extends android.appwidget.AppWidgetProvider>) kind[1];
            widgets.put(kind[0] + "-small", host.place(provider, 170, 170));
            widgets.put(kind[0] + "-medium", host.place(provider, 363, 170));
        }

        String path = System.getProperty("calls");
        List<String> lines = path == null ? List.of() : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        Map<String, String> listeners = new LinkedHashMap<>();
        int seen = 0;
        int step = 0;
        for (String line : lines) {
            if (line.isBlank()) continue;
            step++;
            JSONObject call = new JSONObject(line);
            String plugin = call.getString("plugin");
            String method = call.getString("method");
            JSONObject options = call.optJSONObject("options");
            System.out.println("> " + plugin + "." + method + " " + (options == null ? "{}" : options));
            if ("addListener".equals(method)) {
                listeners.put(host.listen(plugin, options.getString("eventName")), plugin + "." + options.getString("eventName"));
                host.idle();
            } else {
                String callbackId = host.post(plugin, method, options);
                // The share chooser waits for its user: the line's "chooser" names the app picked.
                if ("shareImage".equals(method)) host.answerChooser(call.optString("chooser", null));
                JSONObject answer = host.answer(callbackId);
                System.out.println(answer.getBoolean("success")
                        ? "  resolve " + answer.optJSONObject("data")
                        : "  reject " + answer.optJSONObject("error"));
            }
            host.settle();
            List<JSONObject> responses = host.responses();
            for (; seen < responses.size(); seen++) {
                JSONObject response = responses.get(seen);
                String event = listeners.get(response.optString("callbackId"));
                if (event != null) System.out.println("  event " + event + " " + response.optJSONObject("data"));
            }
            showWidgets(host, widgets, step);
        }
        if (step == 0) showWidgets(host, widgets, 0);
    }

    private static void showWidgets(AppHost host, Map<String, Integer> widgets, int step) throws Exception {
        File dir = new File("target/widgets");
        dir.mkdirs();
        for (Map.Entry<String, Integer> widget : widgets.entrySet()) {
            Bitmap bitmap = host.bitmap(widget.getValue());
            File png = new File(dir, step + "-" + widget.getKey() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Intent opened = host.click(widget.getValue());
            System.out.println("  widget " + widget.getKey() + " " + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " -> " + png.getPath() + ", click " + (opened == null ? "none" : opened.getData())
                    + ", next refresh " + Instant.ofEpochMilli(host.nextRefresh(widget.getValue())));
        }
    }
}
