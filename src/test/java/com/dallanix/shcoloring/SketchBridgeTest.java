/*
 * Exercises the AndroidSketch bridge end to end. A colour layer is sent in chunks between begin
 * and end, and the save completes later by evaluating window.__sketchSaved with a JSON result. The
 * saved work is then checked on disk, in the MediaStore insert, and through the list, count,
 * thumb, color, full and remove calls. The save helper keeps the order begin, put, end and polls
 * the main looper for the answer. Saved files live in the sketch folder of the activity's files
 * dir, each named by the returned id plus a suffix.
 */
package com.dallanix.shcoloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 4 to 7 through the AndroidSketch bridge that MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public class SketchBridgeTest {
    private MainActivity activity;
    private ShadowWebView web;
    private Object sketch;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf((WebView) activity.findViewById(R.id.webview));
        sketch = web.getJavascriptInterface("AndroidSketch");
    }

    /**
     * Matches a public method by name and argument count only, ignoring parameter types, and
     * invokes the first match in getMethods order. Primitive results come back boxed, which is why
     * count compares with 2 and remove compares with true or false.
     */
    static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(bridge, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** A 300x400 colour layer, transparent but for a red square at the top left. */
    private static String colourLayer() {
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // Only the 40x40 square at the top left is red; every other pixel stays fully transparent.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) b.setPixel(x, y, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 on a single line, so splitting it anywhere yields two plain
        // substrings.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Sends one save as the page does and waits for its answer through __sketchSaved. */
    private JSONObject save(String docId, String b64) throws Exception {
        // The script evaluated before this save; it is used to tell a new answer apart from an
        // earlier one.
        String before = web.getLastEvaluatedJavascript();
        call(sketch, "begin", docId, "Circle", "3:4");
        // Splitting the colour data in half, with a line put between the halves, exercises joining
        // the chunks of one kind across a put of another kind.
        int half = b64.length() / 2;
        call(sketch, "put", "color", b64.substring(0, half));
        call(sketch, "put", "line", "ignored");
        call(sketch, "put", "color", b64.substring(half));
        call(sketch, "end");
        // The answer arrives later, so the loop idles the main looper and sleeps 20 ms, up to 500
        // times (about ten seconds), before failing.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js != before && js.startsWith("window.__sketchSaved")) {
                // Takes the JSON payload from between the opening (' and the closing ') of the
                // evaluated call.
                return new JSONObject(js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no __sketchSaved");
    }

    private File sketchDir() {
        return new File(activity.getFilesDir(), "sketch");
    }

    private static Bitmap decoded(Object b64) {
        byte[] d = Base64.decode((String) b64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(d, 0, d.length);
    }

    @Test
    public void saveWritesTheWorkAndItsGalleryCopy() throws Exception {
        JSONObject r = save("circle", colourLayer());
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getBoolean("gallery"));
        assertEquals(1, r.getInt("count"));
        String id = r.getString("id");
        // Each saved work writes seven files that share the id: the colour layer, the composite, a
        // thumbnail and four metadata files.
        for (String suffix : new String[] {"color.png", "full.png", "thumb.jpg", "doc", "name", "aspect", "time"}) {
            assertTrue(suffix, new File(sketchDir(), id + "." + suffix).exists());
        }
        Bitmap full = BitmapFactory.decodeFile(new File(sketchDir(), id + ".full.png").getPath());
        // The composite keeps red where the layer was painted and shows white where it was
        // transparent; the centre at (150, 200) is white.
        assertEquals(Color.RED, full.getPixel(10, 10));
        assertEquals(Color.WHITE, full.getPixel(150, 200));
        // The pattern's outline, a ring of radius 110 to 116 around the centre, lies over white.
        assertTrue(Color.red(full.getPixel(150 + 113, 200)) < 100);
        // The thumbnail is 300 wide, the same width as the 300x400 layer.
        assertEquals(300, BitmapFactory.decodeFile(new File(sketchDir(), id + ".thumb.jpg").getPath()).getWidth());
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first MediaStore insert carries the relative path Pictures/SH_Coloring.
        assertEquals("Pictures/SH_Coloring", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test
    public void undecodableColourAnswersDecodeErrorAndWritesNothing() throws Exception {
        // Data that fails to decode as an image answers ok false with error decode, and the save
        // writes no file.
        JSONObject r = save("circle", "bm90IGFuIGltYWdl");
        assertFalse(r.getBoolean("ok"));
        assertEquals("decode", r.getString("error"));
        String[] files = sketchDir().list();
        // list() returns null when the folder was never created, and that case counts as zero
        // files.
        assertEquals(0, files == null ? 0 : files.length);
    }

    @Test
    public void listCountReadAndRemove() throws Exception {
        String layer = colourLayer();
        String first = save("circle", layer).getString("id");
        // The 5 ms pause gives the second save a later time, so the newest-first order of list is
        // predictable.
        Thread.sleep(5);
        String second = save("blank", layer).getString("id");

        JSONArray list = new JSONArray((String) call(sketch, "list"));
        assertEquals(2, list.length());
        // list puts the newest work first and carries the doc id, doc name and aspect exactly as
        // they were passed to begin.
        assertEquals(second, list.getJSONObject(0).getString("id"));
        assertEquals(first, list.getJSONObject(1).getString("id"));
        assertEquals("circle", list.getJSONObject(1).getString("docId"));
        assertEquals("Circle", list.getJSONObject(1).getString("docName"));
        assertEquals("3:4", list.getJSONObject(1).getString("aspect"));
        assertTrue(list.getJSONObject(0).getLong("time") > list.getJSONObject(1).getLong("time"));
        assertEquals(2, call(sketch, "count"));

        assertEquals(300, decoded(call(sketch, "thumb", first)).getWidth());
        assertEquals(Color.RED, decoded(call(sketch, "color", first)).getPixel(1, 1));
        assertEquals(Color.WHITE, decoded(call(sketch, "full", first)).getPixel(150, 200));
        // An unknown id reads back as an empty string.
        assertEquals("", call(sketch, "full", "nope"));

        // remove answers true when it deletes a work and false when no work with that id remains.
        // Afterwards no file starting with the id is left and count drops to 1.
        assertEquals(true, call(sketch, "remove", first));
        assertEquals(false, call(sketch, "remove", first));
        String[] left = sketchDir().list((d, n) -> n.startsWith(first));
        assertEquals(0, left.length);
        assertEquals(1, call(sketch, "count"));
    }
}
