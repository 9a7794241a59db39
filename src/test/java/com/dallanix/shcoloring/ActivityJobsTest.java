/*
 * Drives a Robolectric-built MainActivity through its JavaScript bridges and lifecycle, and checks
 * what each call leaves behind: SoundPool playbacks, window bar colours, started intents, toasts,
 * evaluated scripts and teardown. Each test gets a fresh activity set up to resumed in start(),
 * along with the page's WebView and its shadow, which records bridges, loaded URLs and evaluated
 * JavaScript. Bridge methods are reached reflectively through SketchBridgeTest.call. Most calls
 * are followed by idling the main looper so that any work they posted has run before the
 * assertions.
 */
package com.dallanix.shcoloring;

import static com.dallanix.shcoloring.SketchBridgeTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 3, 8 to 11 and 13 through MainActivity, its bridges and its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * Kept so that destroyReleasesSoundsAndBridges can walk the same activity through pause, stop
     * and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
    }

    private ShadowSoundPool pool() {
        // Reads the activity's private soundPool field by reflection, because playbacks are only
        // visible on the shadow of that exact pool.
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
    }

    private ShadowSoundPool loadedSounds() {
        ShadowSoundPool pool = pool();
        // Marks all five raw sounds as loaded; until this happens the shadow treats them as
        // unloaded.
        for (int raw : new int[] {R.raw.tap, R.raw.draw, R.raw.shutter, R.raw.erase, R.raw.pop}) {
            pool.notifyResourceLoaded(raw, true);
        }
        return pool;
    }

    private void play(String kind) throws Exception {
        call(web.getJavascriptInterface("AndroidSound"), "play", kind);
        // Runs whatever the bridge call posted to the main looper, so any playback is recorded
        // before the assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void soundsPlayOnlyWhenLoadedInNormalRingerMode() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ShadowSoundPool pool = pool();
        // No sound has been reported loaded yet, so this request must record nothing.
        play("shutter");
        assertFalse("not loaded yet", pool.wasResourcePlayed(R.raw.shutter));
        loadedSounds();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        play("shutter");
        assertFalse("silent", pool.wasResourcePlayed(R.raw.shutter));
        // In normal ringer mode shutter and pop sound, and the unknown kind bell falls back to
        // tap. Draw and erase are loaded but are asserted not to play through this call.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        play("shutter");
        play("pop");
        play("bell");
        play("draw");
        play("erase");
        assertTrue(pool.wasResourcePlayed(R.raw.shutter));
        assertTrue(pool.wasResourcePlayed(R.raw.pop));
        assertTrue("unknown kind plays tap", pool.wasResourcePlayed(R.raw.tap));
        assertFalse(pool.wasResourcePlayed(R.raw.draw));
        assertFalse(pool.wasResourcePlayed(R.raw.erase));
    }

    @Test
    public void tapsWithin45msPlayOnce() throws Exception {
        ShadowSoundPool pool = loadedSounds();
        Object sound = web.getJavascriptInterface("AndroidSound");
        // Two taps with no pause between them fall inside the 45 ms window, so only one playback
        // is recorded.
        call(sound, "play", "tap");
        call(sound, "play", "tap");
        ShadowLooper.idleMainLooper();
        assertEquals(1, pool.getResourcePlaybacks(R.raw.tap).size());
        // Sleeping 60 ms, which is past the 45 ms window, lets the next tap play again, bringing
        // the count to two.
        Thread.sleep(60);
        play("tap");
        assertEquals(2, pool.getResourcePlaybacks(R.raw.tap).size());
    }

    @Test
    public void setBarColoursStatusBarAndPicksIconShade() throws Exception {
        Object ui = web.getJavascriptInterface("AndroidUI");
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(),
                activity.getWindow().getDecorView());
        // #202040 is dark, so the status bar takes that colour and the light-bar appearance stays
        // off. The light #FFF8E0 that follows turns the appearance on.
        call(ui, "setBar", "#202040");
        ShadowLooper.idleMainLooper();
        assertEquals(Color.parseColor("#202040"), activity.getWindow().getStatusBarColor());
        assertFalse(bars.isAppearanceLightStatusBars());
        call(ui, "setBar", "#FFF8E0");
        ShadowLooper.idleMainLooper();
        assertTrue(bars.isAppearanceLightStatusBars());
        // An unparsable colour changes nothing: both the colour and the icon shade stay as #FFF8E0
        // left them.
        call(ui, "setBar", "nope");
        ShadowLooper.idleMainLooper();
        assertEquals(Color.parseColor("#FFF8E0"), activity.getWindow().getStatusBarColor());
        assertTrue(bars.isAppearanceLightStatusBars());
    }

    @Test
    public void brandVersionAndToast() throws Exception {
        Object ui = web.getJavascriptInterface("AndroidUI");
        // openBrand must start an ACTION_VIEW intent on BRAND_URL with FLAG_ACTIVITY_NEW_TASK set.
        call(ui, "openBrand");
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse(MainActivity.BRAND_URL), i.getData());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // version answers directly with "1.0". The toast text only shows once the looper has run.
        assertEquals("1.0", call(ui, "version"));
        call(ui, "toast", "저장했어요");
        ShadowLooper.idleMainLooper();
        assertEquals("저장했어요", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsReachThePageAsDpOnceItFinished() {
        // Under xxhdpi the density is 3, so the 72 px top and 48 px bottom system-bar insets reach
        // the script as 24 and 16.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root), insets);
        // Insets are held back while the page loads: no script is evaluated until onPageFinished,
        // which then delivers the stored values.
        assertNull(web.getLastEvaluatedJavascript());
        web.getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        assertEquals("window.__insets&&window.__insets(24,16);", web.getLastEvaluatedJavascript());
    }

    @Test
    public void backAsksThePageFirst() {
        // Back first asks the page through evaluated JavaScript. The answer "1" means the page
        // handled it and the task stays; "0" moves the task to the back.
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void destroyReleasesSoundsAndBridges() throws Exception {
        // The sound bridge is taken before teardown, to show that a reference kept past destroy no
        // longer plays.
        Object sound = web.getJavascriptInterface("AndroidSound");
        ShadowSoundPool pool = loadedSounds();
        // After destroy, all three bridges are removed and the WebView has loaded about:blank and
        // been destroyed.
        controller.pause().stop().destroy();
        for (String name : new String[] {"AndroidSketch", "AndroidSound", "AndroidUI"}) {
            assertNull(name, web.getJavascriptInterface(name));
        }
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertTrue(web.wasDestroyCalled());
        // Calling the old bridge after destroy records no playback of pop, even though pop was
        // loaded.
        call(sound, "play", "pop");
        ShadowLooper.idleMainLooper();
        assertFalse(pool.wasResourcePlayed(R.raw.pop));
    }
}
