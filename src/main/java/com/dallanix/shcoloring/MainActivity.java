/*
 * Hosts a full-screen WebView that loads the bundled coloring page and gives it three JavaScript
 * bridges: one that builds and stores finished artwork, one that plays short sound effects, and
 * one that recolors the status bar, opens a web link and shows toasts. System-bar and cutout
 * insets are converted to dp and sent to the page through window.__insets only after
 * onPageFinished sets pageReady; values that arrive earlier are cached and replayed at that point.
 * Saving takes three calls: begin creates a PendingShot, put appends base64 chunks of the color
 * layer, and end hands the shot to a background thread running finishSave, whose JSON result goes
 * back to window.__sketchSaved on the UI thread. Each saved work is a group of files in
 * files/sketch that share one id, and listing, reading and deleting all locate them through
 * fileOf.
 */
package com.dallanix.shcoloring;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 색칠놀이 페이지(assets/index.html)를 띄우는 WebView 껍데기.
 * JS 에 AndroidSketch(작품 저장/목록/삭제), AndroidSound(효과음),
 * AndroidUI(상단바 색·링크·토스트) 브릿지를 노출한다.
 */
public class MainActivity extends ComponentActivity {

    /**
     * Set to null in onDestroy; callJs, pushInsets and onBackPressed check for null before using
     * it.
     */
    private WebView webView;

    /* 페이지 로드가 끝나기 전에는 JS 호출을 보내지 않는다.
       onPageFinished 에서 true 가 된다. */
    private boolean pageReady = false;
    /* 최신 안전영역(dp). 페이지 로드 완료 시 한 번 더 푸시한다. */
    private int lastTop = 0, lastBottom = 0;

    /* SoundPool 에 raw 효과음을 올려 두고 JS 에서 재생 신호를 받는다. */
    private SoundPool soundPool;
    /**
     * Sample ids returned by SoundPool.load. They stay 0 if initSound throws before assigning
     * them, and play skips an id of 0.
     */
    private int soundTap, soundDraw, soundShutter, soundErase, soundPop;
    /**
     * Filled by the load listener only for samples whose load finished with status 0, so a sound
     * is playable only after its asynchronous load completes; cleared in onDestroy.
     */
    private final Set<Integer> soundReady = new HashSet<>();
    /* 연타 스로틀용 마지막 재생 시각 */
    private long lastTapAt = 0, lastDrawAt = 0;

    private static final int CHUNK = 131072;
    /**
     * Opened by UiBridge.openBrand as an ACTION_VIEW intent.
     */
    static final String BRAND_URL = "https://brand.example/sketch";
    private static final String SKETCH_DIR = "sketch"; // 자체 스토리지: files/sketch/{id}.*
    /**
     * Parsed with Color.parseColor for the starting bar colors; setBar can later replace the
     * status bar color.
     */
    private static final String HEADER = "#FDF3E4", NAV = "#F8EFDF";
    // begin~put~end 사이에 모으고 있는 저장 작업
    private PendingShot pending;

    /**
     * The bridges and the WebViewClient are registered before loadUrl, so the page finds its
     * bridge objects and onPageFinished runs with the listener in place; sound loading starts last
     * and runs asynchronously.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws under the system bars, which is why the bar sizes are passed to the page
        // rather than applied as view padding.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        View root = findViewById(R.id.root);
        webView = findViewById(R.id.webview);
        getWindow().setStatusBarColor(Color.parseColor(HEADER));
        getWindow().setNavigationBarColor(Color.parseColor(NAV));
        // Both starting bar colors are pale, so the bars get dark icons.
        setLightBars(true);
        // 시스템바·컷아웃 영역을 dp 로 바꿔 페이지에 전달
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Asking for the union of system bars and display cutout gives the larger extent on
            // each side, so a notch taller than the status bar still counts.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            float d = getResources().getDisplayMetrics().density;
            // Converts pixels to dp for the page, e.g. 96 px at density 3.0 gives 32, and 100 px
            // at density 2.75 gives 36.36, which rounds to 36.
            pushInsets(Math.round(bars.top / d), Math.round(bars.bottom / d));
            // Returning CONSUMED stops the insets from reaching child views, so the WebView is not
            // padded by the system and the page handles the spacing itself.
            return WindowInsetsCompat.CONSUMED;
        });
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        // Returning true marks every long press as handled, which suppresses the WebView's
        // selection and context menu.
        webView.setOnLongClickListener(v -> true);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Fixed at 100 so the system font-size setting does not resize the page's text.
        s.setTextZoom(100);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(true);
        s.setGeolocationEnabled(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // The second argument is the global object name the page uses to reach each bridge.
        webView.addJavascriptInterface(new SketchBridge(), "AndroidSketch");
        webView.addJavascriptInterface(new SoundBridge(), "AndroidSound");
        webView.addJavascriptInterface(new UiBridge(), "AndroidUI");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageReady = true;
                // Replays the latest cached insets, because any inset events before this point
                // were only stored.
                pushInsets(lastTop, lastBottom);
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
        initSound();
    }

    /**
     * Builds a pool of at most six simultaneous streams and queues every sample; load returns at
     * once and the listener fills soundReady later. Any Exception or Error leaves soundPool null,
     * so play does nothing instead of onCreate crashing.
     */
    private void initSound() {
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            SoundPool sp = new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(attrs).build();
            sp.setOnLoadCompleteListener((pool, sampleId, status) -> {
                if (status == 0) soundReady.add(sampleId);
            });
            soundTap = sp.load(this, R.raw.tap, 1);
            soundDraw = sp.load(this, R.raw.draw, 1);
            soundShutter = sp.load(this, R.raw.shutter, 1);
            soundErase = sp.load(this, R.raw.erase, 1);
            soundPop = sp.load(this, R.raw.pop, 1);
            soundPool = sp;
        } catch (Exception | Error e) {
            soundPool = null;
        }
    }

    /**
     * Always caches the values, but sends them only once the page is ready. The leading
     * "window.__insets&&" makes the call do nothing if the page defines no handler; e.g. 24 and 0
     * produce window.__insets&&window.__insets(24,0);.
     */
    private void pushInsets(int top, int bottom) {
        lastTop = top;
        lastBottom = bottom;
        if (webView != null && pageReady) {
            callJs("window.__insets&&window.__insets(" + top + "," + bottom + ");");
        }
    }

    /**
     * evaluateJavascript has to run on the UI thread, so callers on worker threads, such as
     * SketchBridge.end, reach it through runOnUiThread; the result is discarded.
     */
    private void callJs(String js) {
        if (webView == null) return;
        try {
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) { }
    }

    /**
     * Light appearance means dark icons, to match the pale bar colors.
     */
    private void setLightBars(boolean light) {
        try {
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            c.setAppearanceLightStatusBars(light);
            c.setAppearanceLightNavigationBars(light);
        } catch (Exception ignored) { }
    }

    /**
     * Asks the page whether it handled Back. The ternary makes the script's value 1 or 0, so only
     * "1" counts as handled. Because the answer arrives in a callback, the decision is made there,
     * and an unhandled Back moves the task to the background instead of finishing the activity,
     * which keeps the WebView's state.
     */
    @Override
    public void onBackPressed() {
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // 페이지가 뒤로가기를 처리하지 않으면 앱을 백그라운드로 보낸다
        webView.evaluateJavascript("(window.__onBack&&window.__onBack())?1:0", value -> {
            if (!"1".equals(value)) {
                moveTaskToBack(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the pool and forgets loaded ids so that later play calls see a null pool.
        if (soundPool != null) {
            try {
                soundPool.release();
            } catch (Exception ignored) { }
            soundPool = null;
            soundReady.clear();
        }
        if (webView != null) {
            webView.removeJavascriptInterface("AndroidSketch");
            webView.removeJavascriptInterface("AndroidSound");
            webView.removeJavascriptInterface("AndroidUI");
            // The bridge names are removed and a blank page is loaded before destroy; nulling the
            // field makes later callJs calls return early.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, including each return from the background.
        UpdateCheck.check(this);
    }

    /* ====================================================================
     * 작품 저장 — 자체 스토리지(files/sketch/) 에 id 별로 보관
     *   {id}.color.png  칠한 색만 담은 원본
     *   {id}.full.png   흰 배경 + 색 + 도안 선을 합친 완성본
     *   {id}.thumb.jpg  폭 300 썸네일
     *   {id}.doc / .name / .aspect / .time  메타 정보
     * ==================================================================== */

    // 저장 1건 동안 붙잡아 두는 작업 상자. begin~put~end 가 한 번의 저장이고,
    // 비동기 저장(finishSave)에 이 객체를 넘긴다.
    private static final class PendingShot {
        /**
         * Collects base64 text across put calls; it is decoded as one string only in finishSave.
         */
        final StringBuilder color = new StringBuilder();
        final String docId, docName, aspect;
        /**
         * Creation time in milliseconds; finishSave derives the id, the gallery name stamp and the
         * time meta file from it.
         */
        final long at;
        PendingShot(String docId, String docName, String aspect, long at) {
            this.docId = docId; this.docName = docName; this.aspect = aspect; this.at = at;
        }
    }

    /**
     * Creates the directory on demand at every call; the result of mkdirs is not checked.
     */
    private File sketchDir() {
        File d = new File(getFilesDir(), SKETCH_DIR);
        if (!d.exists()) d.mkdirs();
        return d;
    }
    /**
     * The suffix may itself contain a dot, so id "X" with "color.png" names X.color.png.
     */
    private File fileOf(String id, String suffix) {
        return new File(sketchDir(), id + "." + suffix);
    }

    /** 한 건의 작품 정보. id=날짜_밀리초, docId/docName=도안, time=저장 시각. */
    private JSONObject infoOf(String id) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("docId", readMeta(id, "doc"));
        o.put("docName", readMeta(id, "name"));
        o.put("aspect", readMeta(id, "aspect"));
        o.put("time", Long.parseLong(readMeta(id, "time")));
        return o;
    }

    /**
     * Loops because a single read may return fewer bytes than asked for, then trims surrounding
     * whitespace. A missing or unreadable file gives "0" for time and "" for anything else, so a
     * missing time still parses.
     */
    private String readMeta(String id, String suffix) {
        File f = fileOf(id, suffix);
        if (!f.exists()) return suffix.equals("time") ? "0" : "";
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r <= 0) break;
                n += r;
            }
            return new String(b, "UTF-8").trim();
        } catch (Exception e) { return suffix.equals("time") ? "0" : ""; }
    }

    /**
     * Overwrites any earlier value; failures are dropped, so a meta file can be missing and
     * readMeta's defaults then apply.
     */
    private void writeMeta(String id, String suffix, String val) {
        try (FileOutputStream out = new FileOutputStream(fileOf(id, suffix))) {
            out.write(val.getBytes("UTF-8"));
        } catch (Exception ignored) { }
    }

    /** 시간 내림차순(newest first) 작품 목록. */
    private JSONArray listSketch() {
        JSONArray arr = new JSONArray();
        List<String> ids = new ArrayList<>();
        File[] fs = sketchDir().listFiles();
        if (fs != null) {
            for (File f : fs) {
                String n = f.getName();
                if (n.endsWith(".color.png")) {
                    // Removes the ten-character ".color.png" suffix to recover the id, e.g.
                    // "abc.color.png" becomes "abc".
                    ids.add(n.substring(0, n.length() - ".color.png".length()));
                }
            }
        }
        // 시간 내림차순 (newest first), 읽지 못한 시각은 0
        ids.sort((a, b) -> {
            long ta = 0L;
            try { ta = Long.parseLong(readMeta(a, "time")); } catch (Exception ignored) { }
            long tb = 0L;
            try { tb = Long.parseLong(readMeta(b, "time")); } catch (Exception ignored) { }
            // Swapping the arguments sorts newest first; unreadable times count as 0 and sort
            // last.
            return Long.compare(tb, ta);
        });
        for (String id : ids) {
            try { arr.put(infoOf(id)); } catch (Exception ignored) { }
        }
        return arr;
    }

    /** 모은 색 이미지로 원본·완성본·썸네일·메타를 저장하고 갤러리에도 사본을 남긴다.
     *  결과는 JSON 문자열로 돌려준다. */
    private String finishSave(PendingShot s) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
        String stamp = df.format(new Date(s.at));
        // Appends the millisecond part of the time, unpadded, e.g. a time ending in 045 gives
        // "_45", so two saves in the same second usually get different ids.
        String id = stamp + "_" + (s.at % 1000);

        Bitmap colorBmp = decode(s.color.toString());
        // A decode failure returns ok=false before any file is written.
        if (colorBmp == null) {
            JSONObject o = new JSONObject();
            o.put("ok", false); o.put("error", "decode");
            return o.toString();
        }
        // 흰 배경 위에 색 이미지를 얹어 완성본을 만든다.
        Bitmap full = Bitmap.createBitmap(colorBmp.getWidth(), colorBmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas fullCanvas = new Canvas(full);
        // White goes down first, so transparent, uncolored areas of the color layer come out
        // white.
        fullCanvas.drawColor(Color.WHITE);
        fullCanvas.drawBitmap(colorBmp, 0, 0, null);

        // 도안 선을 폭에 맞춰 세로 가운데 정렬해 완성본 위에 겹친다.
        Bitmap pattern = loadPattern(s.docId);
        if (pattern != null) {
            int targetWidth = colorBmp.getWidth();
            // Scales the pattern to the full width and centers it vertically, e.g. a 540x720
            // pattern on a 1080x1600 layer gives height 1440 and top (1600-1440)/2 = 80. A taller
            // result is clamped to the layer height, and the pattern is stretched into that box.
            int targetHeight = Math.round(pattern.getHeight() * ((float) targetWidth /
                    pattern.getWidth()));
            if (targetHeight > colorBmp.getHeight()) targetHeight = colorBmp.getHeight();
            int top = (colorBmp.getHeight() - targetHeight) / 2;
            // Bitmap filtering smooths the line art when it is scaled.
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            fullCanvas.drawBitmap(pattern, null,
                    new Rect(0, top, targetWidth, top + targetHeight), paint);
            // The pattern is needed only for this draw, so it is freed right away.
            pattern.recycle();
        }

        // --- 영구 저장 (자체 스토리지) ---
        try (FileOutputStream out = new FileOutputStream(fileOf(id, "color.png"))) {
            colorBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(fileOf(id, "full.png"))) {
            full.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 썸네일 (폭 300, jpg) — 실패해도 저장은 계속된다.
        try {
            int tw = 300;
            // Keeps the aspect ratio, e.g. 1080x1600 gives 300*1600/1080 = 444.4, rounded to 444;
            // max keeps the height at least 1.
            int th = Math.max(1, Math.round((float) tw * full.getHeight() / full.getWidth()));
            Bitmap thumb = Bitmap.createScaledBitmap(full, tw, th, true);
            try (FileOutputStream out = new FileOutputStream(fileOf(id, "thumb.jpg"))) {
                thumb.compress(Bitmap.CompressFormat.JPEG, 78, out);
            }
            // createScaledBitmap can return the source itself when the size is unchanged, and full
            // is still needed afterwards.
            if (thumb != full) thumb.recycle();
        } catch (Exception ignored) { }

        writeMeta(id, "doc", s.docId);
        writeMeta(id, "name", s.docName);
        writeMeta(id, "aspect", s.aspect);
        // Stores the raw millisecond time that listSketch sorts by.
        writeMeta(id, "time", Long.toString(s.at));

        // --- 공용 갤러리에도 완성본 사본 ---
        String gallery = saveToGallery(full, "SH색칠놀이_" + stamp);

        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("id", id);
        o.put("gallery", gallery != null);
        // Re-scans the directory, so the count includes the work just saved.
        o.put("count", listSketch().length());
        // Recycled only after the gallery copy, which still draws from full.
        colorBmp.recycle();
        full.recycle();
        return o.toString();
    }

    // assets/patterns 의 도안 선 PNG 를 로드한다. 실패하면 null(선 없이 저장).
    private Bitmap loadPattern(String docId) {
        // The pattern allows only 1 to 24 lowercase letters or hyphens, with no slash or dot, so
        // the id names a file directly inside patterns/; the "blank" default from begin passes.
        if (docId == null || !docId.matches("[a-z-]{1,24}")) return null;
        try (InputStream in = getAssets().open("patterns/" + docId + ".png")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Requests ARGB_8888 so the line art keeps an alpha channel over the colors.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception | Error ignored) {
            return null;
        }
    }

    /**
     * DEFAULT decoding accepts line breaks; malformed base64 and out-of-memory errors both end up
     * as null.
     */
    private static Bitmap decode(String b64) {
        if (b64 == null || b64.isEmpty()) return null;
        try {
            byte[] d = Base64.decode(b64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(d, 0, d.length);
        } catch (Exception | Error e) {
            return null;
        }
    }

    private static String base64Of(File f) throws Exception {
        byte[] b = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r <= 0) break;
                n += r;
            }
        }
        // NO_WRAP produces one unbroken line for the page. The whole file is held in memory twice,
        // as bytes and as text.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /** 완성본을 갤러리에 저장. Android 10+(Q)는 MediaStore(Pictures/SH_Coloring),
     * 9 이하는 앱 전용 외부 저장소(없으면 내부 저장소)의 SH_Coloring 폴더.
     * 실패하면 null 반환. */
    private String saveToGallery(Bitmap full, String baseName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Images.Media.DISPLAY_NAME, baseName + ".png");
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                v.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/SH_Coloring");
                v.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                if (uri == null) return null;
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) return null;
                    full.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContentResolver().update(uri, done, null, null);
                return uri.toString();
            } else {
                File pics = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (pics == null) pics = getFilesDir();
                File dir = new File(pics, "SH_Coloring");
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, baseName + ".png");
                try (FileOutputStream os = new FileOutputStream(out)) {
                    full.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                return out.getAbsolutePath();
            }
        } catch (Exception | Error e) {
            return null;
        }
    }

    // JS 문자열 리터럴용 최소 이스케이프(JSON 직렬화 X).
    private static String quote(String str) {
        StringBuilder sb = new StringBuilder();
        sb.append('\'');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /** UiBridge — 상단바 색을 페이지 색에 맞추고, 링크 열기·토스트를 제공한다. */
    private class UiBridge {
        @JavascriptInterface
        public void setBar(String hex) {
            runOnUiThread(() -> {
                try {
                    int color = Color.parseColor(hex);
                    getWindow().setStatusBarColor(color);
                    // 밝은 배경이면 어두운 아이콘
                    double lum = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114;
                    WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(),
                            getWindow().getDecorView());
                    c.setAppearanceLightStatusBars(lum > 150.0);
                } catch (Exception ignored) { }
            });
        }

        @JavascriptInterface
        public void openBrand() {
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BRAND_URL));
                    // Needed because the intent may start another app's activity in its own task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignored) { }
            });
        }

        @JavascriptInterface
        public String version() {
            return "1.0";
        }

        @JavascriptInterface
        public void toast(String msg) {
            runOnUiThread(() -> {
                try {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) { }
            });
        }
    }

    /** SoundBridge — 페이지의 재생 신호를 SoundPool 로 재생한다.
     *  벨소리 모드가 일반일 때만 소리를 낸다. */
    private class SoundBridge {
        @JavascriptInterface
        public void play(String kind) {
            // draw/erase 는 네이티브에서 재생하지 않는다
            if ("draw".equals(kind) || "erase".equals(kind)) return;
            runOnUiThread(() -> {
                try {
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // Silent or vibrate ringer modes play nothing.
                    if (am == null || am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
                    SoundPool sp = soundPool;
                    if (sp == null) return;
                    String k = kind == null ? "" : kind;
                    float vol = 1.0f;
                    int id;
                    // A null or unknown kind falls back to the tap sound.
                    switch (k) {
                        case "draw": id = soundDraw; vol = 0.45f; break;
                        case "erase": id = soundErase; break;
                        case "shutter": id = soundShutter; break;
                        case "pop": id = soundPop; break;
                        default: id = soundTap; break;
                    }
                    // Skips a sample that has not finished loading.
                    if (id == 0 || !soundReady.contains(id)) return;
                    long now = System.currentTimeMillis();
                    if ("draw".equals(k)) {
                        if (now - lastDrawAt < 90L) return;
                        lastDrawAt = now;
                    } else if ("tap".equals(k)) {
                        // Taps closer together than 45 ms are dropped, e.g. taps at 0 and 30 ms
                        // play once, while taps at 0 and 50 ms play twice; the timestamp is
                        // touched only on the UI thread.
                        if (now - lastTapAt < 45L) return;
                        lastTapAt = now;
                    }
                    // Priority 1, no loop and normal rate.
                    sp.play(id, vol, vol, 1, 0, 1.0f);
                } catch (Exception ignored) { }
            });
        }
    }

    /** SketchBridge — 작품 저장(begin/put/end), 목록, 이미지 읽기, 삭제. */
    private class SketchBridge {
        @JavascriptInterface
        public void begin(String docId, String docName, String aspect) {
            // A new begin replaces any shot that has not ended, discarding its chunks. Null
            // arguments get defaults so PendingShot never holds null.
            pending = new PendingShot(docId == null ? "blank" : docId, docName == null ? "" : docName,
                    aspect == null ? "" : aspect, System.currentTimeMillis());
        }

        // 색 이미지 base64 를 조각으로 받아 이어 붙인다
        @JavascriptInterface
        public void put(String kind, String b64) {
            PendingShot p = pending;
            if (p == null || b64 == null) return;
            // Chunks of any other kind are ignored.
            if ("color".equals(kind)) p.color.append(b64);
        }

        @JavascriptInterface
        public void end() {
            PendingShot p = pending;
            // Cleared before the save starts, so a following begin starts fresh while this one is
            // still writing on its thread.
            pending = null;
            if (p == null) return;
            // File writes run off the bridge thread, and the result comes back through
            // __sketchSaved.
            new Thread(() -> {
                String result;
                try {
                    result = finishSave(p);
                } catch (Exception | Error e) {
                    // Any failure, including out-of-memory, still reaches the page as ok=false.
                    result = "{\"ok\":false,\"error\":\"save\"}";
                }
                // quote turns the JSON text into a JS string literal, so the page receives a
                // string to parse.
                String js = "window.__sketchSaved&&window.__sketchSaved(" + quote(result) + ");";
                runOnUiThread(() -> callJs(js));
            }).start();
        }

        @JavascriptInterface
        public String list() {
            return listSketch().toString();
        }

        @JavascriptInterface
        public String thumb(String id) {
            return readBase64(fileOf(id, "thumb.jpg"));
        }

        @JavascriptInterface
        public String color(String id) {
            return readBase64(fileOf(id, "color.png"));
        }

        @JavascriptInterface
        public String full(String id) {
            return readBase64(fileOf(id, "full.png"));
        }

        /**
         * A missing or unreadable file gives an empty string instead of throwing into the page.
         */
        private String readBase64(File f) {
            if (!f.exists()) return "";
            try {
                return base64Of(f);
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public boolean remove(String id) {
            boolean any = false;
            String[] suffixes = {"color.png", "full.png", "thumb.jpg", "doc", "name", "aspect", "time"};
            for (String suffix : suffixes) {
                File f = fileOf(id, suffix);
                if (f.exists()) any |= f.delete();
            }
            return any;
        }

        @JavascriptInterface
        public int count() {
            return listSketch().length();
        }
    }
}
