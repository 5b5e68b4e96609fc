/*
 * The host's part, shared by the start and the tests: what a WebView provider would give the bridge
 * (a ServiceWorkerController and a WebView package), the device's ANDROID_ID, the app started from its launcher intent with
 * the manifest's permissions granted, the web layer (plugin calls posted to the bridge's message
 * handler, answers read from the scripts it evaluates), the device's media store and Health Connect
 * (HealthConnectHost), the share chooser's and the permission screen's user and the launcher (placed
 * widgets). What the app does on other threads is waited for by polling for its outcome, with a bound.
 */
package com.ralsalin.protocol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;


import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppHost {

    /** No WebView provider here: a controller that takes the bridge's client and does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Keeps every script the bridge evaluates: that is what the web layer receives. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The device's media store, which Robolectric lacks: rows in memory, bytes in files. */
    public static class MediaStoreHost extends ContentProvider {
        public final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        public final Map<Uri, File> files = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!rows.containsKey(uri)) throw new FileNotFoundException(uri.toString());
            File file = files.computeIfAbsent(uri, u -> new File(getContext().getCacheDir(), "media-" + u.getLastPathSegment()));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            ContentValues row = rows.get(uri);
            if (row == null) return 0;
            row.putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            files.remove(uri);
            return rows.remove(uri) == null ? 0 : 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final MessageHandler messages;
    private int nextCallbackId;

    private AppHost(boolean grantAll) throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RecordingWebView.scripts.clear();
        // A process starts with FileProvider's path cache empty; Robolectric keeps it from the last test's files dir.
        java.lang.reflect.Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // A device has an ANDROID_ID from its first boot; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        HealthConnectHost.install();
        if (grantAll) {
            grant(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        messages = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Grants permissions as the device does: checks pass, and the package's info reports them granted. */
    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (Arrays.asList(permissions).contains(info.requestedPermissions[i])) {
                info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
    }

    /** Starts the app as an install with all its permissions would. */
    public static AppHost start() throws Exception {
        return new AppHost(true);
    }

    /** Starts the app with no runtime permission granted yet. */
    public static AppHost startWithoutPermissions() throws Exception {
        return new AppHost(false);
    }

    // ---------------------------------------------------------------- the web layer

    /** Posts a plugin call as the web layer's message does, and returns its callback id. */
    public String post(String plugin, String method, JSONObject options) throws JSONException {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        messages.postMessage(message.toString());
        return callbackId;
    }

    /** One call: posts it and waits for its resolve or reject ({success, data} or {success, error}). */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return answer(post(plugin, method, options));
    }

    /** Waits for the first answer to a callback id. */
    public JSONObject answer(String callbackId) throws Exception {
        JSONObject answer = waitFor(true, () -> {
            for (JSONObject response : responses()) {
                if (callbackId.equals(response.optString("callbackId"))) return response;
            }
            return null;
        });
        if (answer == null) throw new AssertionError("no answer to call " + callbackId);
        return answer;
    }

    /**
     * Polls for up to ten seconds for what another thread brings about, running the main thread
     * between polls when asked to, and returns it: null (or false) when it never comes.
     */
    public <T> T waitFor(boolean runMainThread, Callable<T> outcome) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            if (runMainThread) idle();
            T found = outcome.call();
            if ((found != null && !Boolean.FALSE.equals(found)) || System.currentTimeMillis() > end) return found;
            Thread.sleep(5);
        }
    }

    /** Subscribes with Capacitor's addListener, as the web layer does; events come back under the id. */
    public String listen(String plugin, String eventName) throws JSONException {
        return post(plugin, "addListener", new JSONObject().put("eventName", eventName));
    }

    /** Every message the web layer has received so far, in order. */
    public List<JSONObject> responses() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        synchronized (RecordingWebView.scripts) {
            for (String script : RecordingWebView.scripts) {
                if (script.startsWith("window.Capacitor.fromNative(")) {
                    out.add(new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1)));
                }
            }
        }
        return out;
    }

    /** The payloads delivered so far to a listener's callback id. */
    public List<JSONObject> events(String listenerId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject response : responses()) {
            if (listenerId.equals(response.optString("callbackId"))) out.add(response.optJSONObject("data"));
        }
        return out;
    }

    /** Runs what is due on the main thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Waits until the plugin thread has run what was posted to it so far, then runs the main thread. */
    public void settle() throws Exception {
        AtomicBoolean reached = new AtomicBoolean();
        activity.getBridge().execute(() -> reached.set(true));
        if (!waitFor(false, reached::get)) throw new AssertionError("the plugin thread did not come round");
        idle();
    }

    /** The share chooser the app has opened and nobody has answered yet, waited for; null when none opens. */
    public ShadowActivity.IntentForResult chooser() throws Exception {
        return waitFor(true, () -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            return next != null && Intent.ACTION_CHOOSER.equals(next.intent.getAction()) ? next : null;
        });
    }

    /**
     * Answers the share chooser the app opened, as its user would: picking the app of the given
     * package (the chooser reports it to the app's callback first), or dismissing it when null.
     * Returns false when no chooser is open.
     */
    public boolean answerChooser(String pickedPackage) throws Exception {
        ShadowActivity.IntentForResult chooser = chooser();
        if (chooser == null) {
            return false;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        if (pickedPackage != null) {
            // Since API 35 the chooser reports through its result sender, before that through the chosen-component one.
            IntentSender callback = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class);
            if (callback == null) {
                callback = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER, IntentSender.class);
            }
            Intent chosen = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(pickedPackage, pickedPackage + ".ShareActivity"));
            callback.sendIntent(app, 0, chosen, null, null);
            idle();
        }
        shadowOf(activity).receiveResult(chooser.intent, pickedPackage == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
        return true;
    }

    /**
     * Answers the permission screen the app opened (a runtime permission request; from SDK 34 Health
     * Connect's screen is one too), as its user would: granting the given ones of the permissions asked for,
     * which the device then reports as granted, or cancelling when null. Returns the permissions it
     * asked for, or null when no screen opens.
     */
    public List<String> answerPermissionScreen(String... granted) throws Exception {
        ShadowActivity.PermissionsRequest screen = waitFor(true, () -> shadowOf(activity).getLastRequestedPermission());
        if (screen == null) return null;
        List<String> asked = Arrays.asList(screen.requestedPermissions);
        List<String> given = granted == null ? List.of() : Arrays.asList(granted);
        int[] results = new int[granted == null ? 0 : asked.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = given.contains(asked.get(i)) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        grant(given.toArray(new String[0]));
        activity.onRequestPermissionsResult(screen.requestCode, granted == null ? new String[0] : screen.requestedPermissions, results);
        return asked;
    }

    // ---------------------------------------------------------------- the launcher

    public AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app);
    }

    /** Places a widget and reports its size in dp, as a launcher does after binding it. */
    public int place(Class<? extends AppWidgetProvider> provider, int widthDp, int heightDp) {
        ShadowAppWidgetManager launcher = shadowOf(widgets());
        int id = launcher.createWidget(provider, R.layout.widget_image);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        widgets().updateAppWidgetOptions(id, options);
        launcher.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        return id;
    }

    /** The bitmap the widget shows now. */
    public Bitmap bitmap(int widgetId) {
        View view = shadowOf(widgets()).getViewFor(widgetId);
        ImageView image = view.findViewById(R.id.widget_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Clicks the widget and returns the intent of the activity it starts. */
    public Intent click(int widgetId) {
        View view = shadowOf(widgets()).getViewFor(widgetId);
        view.findViewById(R.id.widget_root).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** When the widget's provider is next due to redraw (epoch ms), or -1. */
    public long nextRefresh(int widgetId) {
        String provider = shadowOf(widgets()).getAppWidgetProviderFor(widgetId).getClass().getName();
        long next = -1;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null && provider.equals(intent.getComponent().getClassName())) {
                next = alarm.getTriggerAtMs();
            }
        }
        return next;
    }

    /** Moves the main thread's clock on, running what falls due. */
    public void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
