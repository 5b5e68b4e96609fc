/*
 * Robolectric tests that drive the NuggetWidget plugin through AppHost.call and check the JSON
 * each call returns. Each test starts its own AppHost, places widget providers at launcher sizes
 * in dp, and reads the answer from the call's data object, or from its top-level success flag.
 */
package com.ralsalin.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralsalin.protocol.widget.CycleWidgetProvider;
import com.ralsalin.protocol.widget.SkincareWidgetProvider;
import com.ralsalin.protocol.widget.WaterWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NuggetWidgetPluginTest {

    @Test
    public void installedAnswersFollowThePlacedWidgets() throws Exception {
        AppHost host = AppHost.start();
        // Before any widget is placed, isInstalled is expected to be false and installedKinds an
        // empty array.
        assertFalse(host.call("NuggetWidget", "isInstalled", null).getJSONObject("data").getBoolean("installed"));
        assertEquals("[]", host.call("NuggetWidget", "installedKinds", null).getJSONObject("data").getJSONArray("kinds").toString());

        host.place(CycleWidgetProvider.class, 170, 170);
        host.place(WaterWidgetProvider.class, 170, 170);
        // Cycle and water widgets alone are expected not to count as installed; isInstalled turns
        // true only once the skincare widget is placed.
        assertFalse(host.call("NuggetWidget", "isInstalled", null).getJSONObject("data").getBoolean("installed"));
        host.place(SkincareWidgetProvider.class, 363, 170);
        assertTrue(host.call("NuggetWidget", "isInstalled", null).getJSONObject("data").getBoolean("installed"));
        // The kinds are expected as skincare, water, cycle, which is not the placement order
        // (cycle, water, skincare).
        assertEquals("[\"skincare\",\"water\",\"cycle\"]",
                host.call("NuggetWidget", "installedKinds", null).getJSONObject("data").getJSONArray("kinds").toString());
    }

    @Test
    public void requestPinAnswersWhatTheLauncherSupports() throws Exception {
        AppHost host = AppHost.start();
        // The test expects supported to be false until the AppWidgetManager shadow is told that
        // pinning is supported.
        assertFalse(host.call("NuggetWidget", "requestPin", null).getJSONObject("data").getBoolean("supported"));
        shadowOf(host.widgets()).setRequestPinAppWidgetSupported(true);
        assertTrue(host.call("NuggetWidget", "requestPin", null).getJSONObject("data").getBoolean("supported"));
    }

    @Test
    public void goHomeAndTheTutorialCalls() throws Exception {
        AppHost host = AppHost.start();
        assertTrue(host.call("NuggetWidget", "goHome", null).getJSONObject("data").getBoolean("ok"));
        // goHome is expected to start a home-screen intent (ACTION_MAIN with CATEGORY_HOME), read
        // back from the shadow's queue of started activities.
        Intent home = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Here prepareTutorial and startTutorial are expected to answer false, while stopTutorial
        // still reports success at the top level rather than in data.
        assertFalse(host.call("NuggetWidget", "prepareTutorial", null).getJSONObject("data").getBoolean("prepared"));
        assertFalse(host.call("NuggetWidget", "startTutorial", null).getJSONObject("data").getBoolean("started"));
        assertTrue(host.call("NuggetWidget", "stopTutorial", null).getBoolean("success"));
    }
}
