/*
 * Checks the state right after startup. The root view exists, the WebView has loaded the bundled
 * index.html asset, all three bridges are registered, the status and navigation bars carry their
 * starting colours, and status-bar icons use the light appearance.
 */
package com.dallanix.shcoloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsPageWithBridgesAndBarColours() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.root));
        ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.webview));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        for (String name : new String[] {"AndroidSketch", "AndroidSound", "AndroidUI"}) {
            assertNotNull(name, web.getJavascriptInterface(name));
        }
        // The two bars start with different colours, so each window colour is asserted separately.
        assertEquals(Color.parseColor("#FDF3E4"), a.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#F8EFDF"), a.getWindow().getNavigationBarColor());
        assertTrue(WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView())
                .isAppearanceLightStatusBars());
    }
}
