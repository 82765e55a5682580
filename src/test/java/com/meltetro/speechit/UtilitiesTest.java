/*
 * Tests the app's helpers against real files, a local HTTP server and hand-built touch events
 * under Robolectric. serve starts a JDK HttpServer on a free port and records the client's
 * User-Agent. event builds multi-pointer touchscreen MotionEvents that are passed straight to
 * touch handlers, and gzip builds nested compressed assets. server and agent are fields written by
 * serve, so every test that serves stops its own server. Gesture tests separate steps in time:
 * Thread.sleep for wall-clock checks and looper idleFor for posted work.
 */
package com.meltetro.speechit;

import static android.view.MotionEvent.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;

import androidx.recyclerview.widget.RecyclerView;

import com.meltetro.speechit.reader.implementations.widget.WebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.zip.GZIPOutputStream;

import app.core.*;
import app.ui.*;
import pdf.text.TypefaceManager;

/** Files, HTTP, downloads, GUI and resource helpers, zoom and touch, edge flings, typefaces. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only the latest server started by serve.
     */
    HttpServer server;
    /**
     * Written by the handler on the server's thread and read after the client call has returned.
     */
    String agent;

    /** Serves body at /doc and 404 elsewhere on 127.0.0.1; records the User-Agent. */
    String serve(byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            agent = x.getRequestHeaders().getFirst("User-Agent");
            boolean found = x.getRequestURI().getPath().equals("/doc");
            // Length -1 sends a 404 with no body, while body.length sends a fixed Content-Length
            // for /doc.
            x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) x.getResponseBody().write(body);
            // Closing the exchange ends the response, so the client's read completes.
            x.close();
        });
        server.start();
        // The base has no trailing slash, so callers append paths such as /doc.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The stream is closed before the bytes are taken, so the gzip trailer is included;
        // calling gzip on its own output nests a second layer.
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(data); }
        return b.toByteArray();
    }

    /** A touch event at x 100 with one pointer per y. */
    static MotionEvent event(long down, long time, int action, float... ys) {
        // Pointer ids equal their index, so a pointer keeps its identity across events built with
        // the same y order.
        PointerProperties[] p = new PointerProperties[ys.length];
        PointerCoords[] c = new PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            (p[i] = new PointerProperties()).id = i;
            p[i].toolType = TOOL_TYPE_FINGER;
            (c[i] = new PointerCoords()).x = 100;
            c[i].y = ys[i];
        }
        // After the pointers come meta state 0, button state 0, x and y precision 1, device id 0,
        // edge flags 0, the touchscreen source and flags 0.
        return MotionEvent.obtain(down, time, action, ys.length, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void files() throws Exception {
        File file = new File(app.getCacheDir(), "a.txt"), second = new File(app.getCacheDir(), "b.txt");
        byte[] data = "hello files".getBytes(UTF_8);
        FileUtils.writeBytes(file.getPath(), data);
        FileUtils.writeStream(second, new FileInputStream(file));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        FileUtils.copyStream(copy, new FileInputStream(second));
        assertArrayEquals(data, copy.toByteArray());
        // A write that fails midway leaves no file to be taken for a cached one.
        File cut = new File(app.getCacheDir(), "c.txt");
        // Yields the data, then throws on the next read, so the write fails partway through.
        FileUtils.writeStream(cut, new SequenceInputStream(new ByteArrayInputStream(data), new InputStream() {
            @Override public int read() throws IOException { throw new IOException("cut"); }
        }));
        assertFalse(cut.exists());

        // An asset is cached once, without the listed raw byte positions.
        byte[] asset = FileUtils.readAll(app.getAssets().open("polls-5.json"));
        // Positions 0, 1 and 5 are dropped, so the cache holds asset bytes 2 to 4, followed by
        // byte 6 to the end, which is the expected string below.
        File cached = FileUtils.cacheAsset("polls", "polls-5.json", 0, Arrays.asList(0, 1, 5));
        assertEquals(new String(asset, 2, 3, UTF_8) + new String(asset, 6, asset.length - 6, UTF_8),
                new String(Files.readAllBytes(cached.toPath()), UTF_8));
        // The cached file is overwritten and cacheAsset is called again; getting the overwritten
        // bytes back shows that an existing cache file is reused, not rebuilt.
        Files.write(cached.toPath(), data);
        assertArrayEquals(data, Files.readAllBytes(FileUtils.cacheAsset("polls", "polls-5.json", 0, null).toPath()));
        // Replaces the global environment, so every asset opened from here on is the data gzipped
        // twice; openGzipAsset with 2 has to remove both layers.
        AppEnvironment.instance = new AndroidEnvironment(app) {
            @Override public InputStream openAsset(String name) throws IOException {
                return new ByteArrayInputStream(gzip(gzip(data)));
            }
        };
        assertArrayEquals(data, FileUtils.readAll(FileUtils.openGzipAsset("twice.gz", 2, null)));

        // Zip signature bytes count as binary, while accented UTF-8 text does not.
        assertTrue(FileUtils.isBinary(new byte[]{'P', 'K', 3, 4}));
        assertFalse(FileUtils.isBinary("Café, crème brûlée.\n".getBytes(UTF_8)));
    }

    @Test
    public void http() throws Exception {
        byte[] body = "<html>page</html>".getBytes(UTF_8);
        String base = serve(body);
        assertArrayEquals(body, HttpUtils.downloadBytes(new URL(base + "/doc")));
        // The downloader identifies itself with a browser-style User-Agent.
        assertTrue(agent.startsWith("Mozilla/5.0"));
        // The length comes from the Content-Length header that the handler set to body.length.
        assertEquals(body.length, HttpUtils.fetchContentLength(new URL(base + "/doc"), 3000));
        server.stop(0);
        // A port nothing answers (not the first: its pooled connection would be tried).
        String gone = serve(body);
        // Stopped at once, so its port refuses connections.
        server.stop(0);
        try {
            HttpUtils.downloadBytesWithTimeout(new URL(gone + "/doc"), 3000);
            fail();
        } catch (IOException refused) {
            assertEquals("Could not open connection after 1500ms", refused.getMessage());
        }
    }

    @Test
    public void download() throws Exception {
        byte[] body = new byte[50000];
        // The bytes are seeded, so every run downloads the same non-text content.
        new Random(1).nextBytes(body);
        String base = serve(body);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // got[1] starts non-null, so the later assertNull shows that the 404 callback really ran
        // with null.
        byte[][] got = {null, body};
        DownloadTask task = new DownloadTask(activity, 3000, r -> got[0] = r);
        // get waits for the background work; the result callback is delivered on the main thread,
        // so the idle below is needed before checking got.
        task.execute(base + "/doc").get();
        new DownloadTask(activity, 3000, r -> got[1] = r).execute(base + "/gone").get();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
        assertArrayEquals(body, got[0]);
        assertNull(got[1]);
        // After a full download the dialog shows 100 and has been dismissed.
        assertEquals(100, task.progressDialog.getProgress());
        assertFalse(task.progressDialog.isShowing());
    }

    @Test
    public void guiUtils() {
        AppPreferences.getInstance().setString("used.theme", "DARK");
        assertArrayEquals(new int[]{R.style.DarkTheme, R.style.DarkTheme_NoActionBar}, GuiUtils.getThemeStyles());
        AppPreferences.getInstance().setString("used.theme", "PINK");
        // An unknown theme name falls back to the blue style pair.
        assertArrayEquals(new int[]{R.style.BlueTheme, R.style.BlueTheme_NoActionBar}, GuiUtils.getThemeStyles());

        Bundle extra = new Bundle();
        extra.putString("k", "v");
        GuiUtils.startActivityOfClass(app, TextToSpeechActivity.class, extra);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TextToSpeechActivity.class.getName(), started.getComponent().getClassName());
        // The flags must match exactly: the three listed and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertEquals("v", started.getStringExtra("k"));
        Uri audio = Uri.parse("content://media/a.mp3");
        Intent view = GuiUtils.createViewIntent(app, audio, "audio/mpeg");
        // Action, data and type are joined so that one assertion checks all three.
        assertEquals(Intent.ACTION_VIEW + audio + "audio/mpeg", view.getAction() + view.getData() + view.getType());

        assertFalse(GuiUtils.isLandscape(app));
        // Switches the configuration to landscape for the rest of this test only.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(GuiUtils.isLandscape(app));
    }

    @Test
    public void resources() {
        AppEnvironment env = AppEnvironment.getInstance();
        assertEquals(app.getString(R.string.app_name), env.getStringByName("app_name"));
        assertEquals("Abbrechen", env.getLocalizedString(android.R.string.cancel, Locale.GERMANY));
        // The hyphenated name resolves to the underscored drawable ic_pause.
        assertEquals(R.drawable.ic_pause, env.getResourceId("ic-pause"));
        assertEquals(R.mipmap.ic_launcher, GuiUtils.getLauncherIcon());
        // A three-letter language code with an unknown country resolves to an available "es"
        // locale; an unmatched locale comes back as the same instance.
        assertEquals("es", env.findAvailableLocale(new Locale("spa", "ZZ")).getLanguage());
        Locale unknown = new Locale("qx");
        assertSame(unknown, env.findAvailableLocale(unknown));
    }

    @Test
    public void zoom() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZoomRecyclerView view = new ZoomRecyclerView(activity, null, 0);
        // Current zoom is static and would otherwise carry over from other tests.
        ZoomRecyclerView.setCurrentZoom(1);
        List<String> pages = new ArrayList<>();
        view.setOnPageChangeListener((index, size) -> pages.add(index + "/" + size));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(parent.getContext());
                // Five items 200 high in a 300-high view: scrolling by 150 moves the first page
                // from 0 to 1, reported as index/size.
                item.setLayoutParams(new RecyclerView.LayoutParams(-1, 200));
                return new RecyclerView.ViewHolder(item) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 5; }
        });
        activity.setContentView(view, new ViewGroup.LayoutParams(-1, 300));
        shadowOf(Looper.getMainLooper()).idle();
        view.scrollBy(0, 150);
        assertEquals(Arrays.asList("0/5", "1/5"), pages);

        // A pinch scales the view, at most one step per 100 ms, up to the maximum zoom.
        View.OnTouchListener touch = shadowOf(view).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        touch.onTouch(view, event(t, t, ACTION_DOWN, 100));
        // A second finger joins, with a span of 200 between y 100 and y 300.
        touch.onTouch(view, event(t, t, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 300));
        touch.onTouch(view, event(t, t, ACTION_MOVE, 50, 350));
        // Longer than the 100 ms step limit, so the next move may scale again.
        Thread.sleep(120);
        // The span grows from 300 at the previous move to 400, giving the 4/3 scale asserted
        // below.
        touch.onTouch(view, event(t, t, ACTION_MOVE, 0, 400));
        assertEquals(4 / 3f, view.getScaleX(), 0.01);
        Thread.sleep(120);
        // A span of 1200 would pass the maximum, so the scale stops at 2.5.
        touch.onTouch(view, event(t, t, ACTION_MOVE, -400, 800));
        assertEquals(2.5f, view.getScaleY(), 0.01);
    }

    @Test
    public void touch() {
        ZoomRecyclerView view = new ZoomRecyclerView(app, null, 0);
        ZoomRecyclerView.setCurrentZoom(1);
        int[] clicks = {0};
        // Wired to the view's own zoom listener, with a click callback that only counts.
        ScaleAndClickListener listener = new ScaleAndClickListener(view, view.zoomListener, v -> clicks[0]++);
        float[] zooms = new float[2];
        // Round 0 is a single tap, and rounds 1 and 2 are double taps whose second tap lands 100
        // ms after the first.
        for (int i = 0; i < 3; i++) {
            long t = SystemClock.uptimeMillis();
            listener.onTouch(view, event(t, t, ACTION_DOWN, 200));
            listener.onTouch(view, event(t, t + 50, ACTION_UP, 200));
            // A tap clicks; a double tap zooms to the farther limit.
            if (i > 0) {
                listener.onTouch(view, event(t + 100, t + 100, ACTION_DOWN, 200));
                listener.onTouch(view, event(t + 100, t + 150, ACTION_UP, 200));
                // The first double tap goes from 1 to the 2.5 limit and the second goes back to 1;
                // only the round-0 tap counts as a click.
                zooms[i - 1] = ZoomRecyclerView.getCurrentZoom();
            }
            // Moves looper time on 400 ms, so pending tap handling runs and taps from different
            // rounds are never joined.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        assertEquals(1, clicks[0]);
        assertArrayEquals(new float[]{2.5f, 1f}, zooms, 0);
    }

    @Test
    public void edgeFlings() {
        WebView web = new WebView(app, null);
        web.layout(0, 0, 320, 400);
        List<String> edges = new ArrayList<>();
        web.setOnAtTopOrBottomScrolled(new WebView.ScrollEdgeListener() {
            @Override public void onTopReached() { edges.add("top"); }
            @Override public void onBottomReached() { edges.add("bottom"); }
        });
        // Up at the bottom, down at the top, then one too short to count.
        float[][] flings = {{300, 100}, {100, 300}, {100, 180}};
        for (float[] y : flings) {
            long t = SystemClock.uptimeMillis();
            web.onTouchEvent(event(t, t, ACTION_DOWN, y[0]));
            web.onTouchEvent(event(t, t + 10, ACTION_MOVE, (y[0] + y[1]) / 2));
            web.onTouchEvent(event(t, t + 20, ACTION_UP, y[1]));
        }
        assertEquals(Arrays.asList("bottom", "top"), edges);
        // Down in the middle of the page scrolls it and reports nothing.
        web.scrollTo(0, 100);
        long t = SystemClock.uptimeMillis();
        web.onTouchEvent(event(t, t, ACTION_DOWN, 100));
        web.onTouchEvent(event(t, t + 10, ACTION_MOVE, 200));
        // The up event reports nothing and is not consumed: onTouchEvent returns false and the
        // edge list is unchanged.
        assertFalse(web.onTouchEvent(event(t, t + 20, ACTION_UP, 300)));
        assertEquals(Arrays.asList("bottom", "top"), edges);
    }

    @Test
    public void typefaces() {
        // Cleared first, so the instance compared below is made in this test and not cached by an
        // earlier one.
        TypefaceManager.clearCaches();
        Typeface bold = TypefaceManager.getTypeface("ABCDEF+ArialMT-BoldMT");
        assertEquals(Typeface.BOLD, bold.getStyle());
        // Another spelling of bold Arial returns the very same object, so both names share one
        // cache entry.
        assertSame(bold, TypefaceManager.getTypeface("Arial,Bold"));
        assertEquals(Typeface.BOLD_ITALIC, TypefaceManager.getTypeface("Helvetica-BoldOblique").getStyle());
        TypefaceManager.clearCaches();
        // After clearing, the same name builds a new instance.
        assertNotSame(bold, TypefaceManager.getTypeface("ABCDEF+ArialMT-BoldMT"));
    }
}
