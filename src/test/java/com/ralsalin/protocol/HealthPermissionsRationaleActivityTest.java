/*
 * Checks the screen the app shows when Health Connect asks it to explain its permission use. The
 * test resolves whichever activity answers that action inside this package, starts it, and looks
 * at the WebView it puts first in the content view. The page must be the bundled privacy asset
 * with JavaScript off, the asset must mention Health Connect, and destroying the activity must
 * also destroy the WebView.
 */
package com.ralsalin.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HealthPermissionsRationaleActivityTest {

    @Test
    public void showsTheBundledPrivacyPageWithoutJavaScript() throws Exception {
        Intent rationale = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the package manager's resolution, so the test follows the manifest
        // and names no activity; if nothing answers the intent, resolveActivity returns null and
        // the test fails here.
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(rationale, 0).activityInfo.name)
                        .asSubclass(android.app.Activity.class), rationale).setup();
        WebView page = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/public/privacy/index.html", shadowOf(page).getLastLoadedUrl());
        assertFalse(page.getSettings().getJavaScriptEnabled());
        String html = new String(controller.get().getAssets().open("public/privacy/index.html").readAllBytes(), "UTF-8");
        assertTrue(html.contains("Health Connect"));
        controller.destroy();
        assertTrue(shadowOf(page).wasDestroyCalled());
    }
}
