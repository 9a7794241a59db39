/*
 * Builds the real MainActivity up to resumed in Robolectric and prints its lifecycle state, the
 * URL its WebView loaded and each of the three bridge objects. It asserts nothing, so it serves
 * only to run the app and show its startup output.
 */
package com.dallanix.shcoloring;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app: the real MainActivity, built to resumed in Robolectric, and prints what it loaded. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.webview));
        System.out.println("Started " + a.getLocalClassName() + ": " + a.getLifecycle().getCurrentState());
        System.out.println("URL: " + web.getLastLoadedUrl());
        for (String name : new String[] {"AndroidSketch", "AndroidSound", "AndroidUI"}) {
            System.out.println("bridge " + name + ": " + web.getJavascriptInterface(name));
        }
    }
}
