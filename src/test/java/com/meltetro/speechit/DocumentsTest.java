/*
 * Exercises the main reading screen end to end under Robolectric. Each test launches the app
 * through a Host with a work folder in the files dir. It then acts through the drawer menu,
 * pickers, dialogs and intents. It checks what the speech engine was asked to say, what the views
 * show and what the history keeps. A local HTTP server started before each test serves the pages
 * map, and the app's search URL points at it, so pages, searches and downloads stay on the
 * machine. Helpers such as spoken, pick and pageLoaded settle the Host after acting, so assertions
 * see finished work.
 */
package com.meltetro.speechit;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.material.navigation.NavigationView;
import com.meltetro.speechit.reader.DocumentInfo;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import app.reader.*;
import app.tts.*;
import io.documentnode.epub4j.domain.*;
import io.documentnode.epub4j.epub.EpubWriter;

/** Typed text, text files, web pages, search and downloads, EPUB, recent documents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SpeechEngine.class, DocumentsTest.Finds.class, DocumentsTest.Grants.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest {
    // One text per chapter of the generated EPUB; tests compare spoken sentences and chapter data
    // against these.
    static final String[] CHAPTERS = {"Anna left home. She walked far.", "Rain fell all day. Bob stayed in.",
            "The sun came back. They met again. It ended well."};

    /** Records what the app asks the WebView to find. */
    @Implements(WebView.class)
    public static class Finds extends ShadowWebView {
        /**
         * Static so the test can read it without the shadow instance; it keeps only the latest
         * request.
         */
        static String found;

        @Implementation
        protected void findAllAsync(String find) {
            found = find;
        }
    }

    /** The system refuses a persistable grant for a URI it never granted; this host grants none. */
    @Implements(ContentResolver.class)
    public static class Grants extends ShadowContentResolver {
        @Implementation
        protected void takePersistableUriPermission(Uri uri, int flags) {
            throw new SecurityException("No persistable permission grants found for " + uri);
        }
    }

    // JUnit makes a new instance per test method, so each test gets a new Host and a new pages
    // map.
    Host host = new Host();
    TextToSpeechActivity main;
    HttpServer server;
    String base;
    // Maps a path to the body the server answers with; a path not in it gets 404.
    Map<String, byte[]> pages = new HashMap<>();
    // The working folder handed to the app; it lives under the files dir and is created only when
    // file() first writes into it.
    File dir = new File(host.app.getFilesDir(), "work");

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = pages.get(ex.getRequestURI().getPath());
            // A length of -1 sends no body at all, for the 404; a known path is sent with its
            // exact length.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The template's %s takes the query; the search test expects "roses filetype:pdf" in its
        // place.
        DocumentReader.getSearchConfiguration().put("url", base + "/search?q=%s");
    }

    @After
    public void stop() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    // A null document launches without a VIEW intent, while a path or URL becomes one through
    // viewIntent. host.top is cast to the main screen, so a launch that stops on another screen
    // fails with ClassCastException.
    void launch(String document) throws Exception {
        host.folder = dir;
        if (document != null) host.view = host.viewIntent(document);
        host.launch();
        main = (TextToSpeechActivity) host.top;
    }

    Menu drawer() {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    void menu(int id) {
        // performIdentifierAction runs the item as a tap would, through the drawer's item
        // listener.
        drawer().performIdentifierAction(id, 0);
    }

    /** The Open item, and the system picker's answer. */
    void pick(File file, String type) throws Exception {
        menu(R.id.drawer_action_open);
        // The next activity started for a result must be the system document picker; receiveResult
        // then answers as if the user chose file, with type as its MIME type.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(file), type));
        host.settle();
    }

    /** What the engine was asked to speak after the action. */
    List<String> spoken(Runnable action) throws Exception {
        // Counts the texts spoken before the action so that only the new ones are returned; with 2
        // before and 5 after, subList(2, 5) gives the last 3.
        int from = shadowOf(TtsManager.tts).getSpokenTextList().size();
        action.run();
        host.settle();
        List<String> spoken = shadowOf(TtsManager.tts).getSpokenTextList();
        return spoken.subList(from, spoken.size());
    }

    List<String> read() throws Exception {
        return spoken(main.readButton::performClick);
    }

    /** The page script's part once the WebView has loaded the page. */
    void pageLoaded() throws Exception {
        host.loadPage();
        // After loadPage, the WebView's last URL must be a javascript: URL, which shows the app
        // ran its script on the loaded page.
        assertTrue(shadowOf((WebView) main.findViewById(R.id.htmlDocument)).getLastLoadedUrl().startsWith("javascript:"));
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    File file(String name, byte[] data) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    static String html(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /** Three chapters in the contents table (or only in the spine), a red cover. */
    static byte[] epub(boolean toc) throws Exception {
        Book book = new Book();
        // A solid red 20x30 cover, so the notification check can expect red at the middle pixel.
        Bitmap cover = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        book.setCoverImage(new Resource(png.toByteArray(), "cover.png"));
        for (int i = 0; i < 3; i++) {
            Resource chapter = new Resource(html("Chapter " + (i + 1), "<p>" + CHAPTERS[i] + "</p>").getBytes(), "ch" + i + ".html");
            // With toc, each chapter gets a contents entry; without it, a chapter is only added as
            // a resource and to the spine, leaving the contents table empty.
            if (toc) book.addSection("Chapter " + (i + 1), chapter);
            else book.getSpine().addResource(book.addResource(chapter));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new EpubWriter().write(book, out);
        return out.toByteArray();
    }

    @Test
    public void newDocumentReadsTypedSentencesOrSelectionWithHighlight() throws Exception {
        launch(null);
        menu(R.id.drawer_action_new);
        host.settle();
        EditText editor = main.findViewById(R.id.textDocument);
        assertEquals("", editor.getText().toString());
        // The full stop in 3.5 must not end a sentence, while the ! and ? do.
        editor.setText("The lake is 3.5 km. We walk there! Shall we go?");
        assertEquals(asList("The lake is 3.5 km.", "We walk there!", "Shall we go?"), read());
        // After reading, exactly one highlight span remains, and it sits on the last sentence
        // read.
        BackgroundColorSpan[] spans = editor.getText().getSpans(0, editor.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(editor.getText().toString().indexOf("Shall we go?"), editor.getText().getSpanStart(spans[0]));
        // Characters 20 up to 34 are exactly "We walk there!", so only that sentence is read.
        editor.setSelection(20, 34);
        assertEquals(asList("We walk there!"), read());
        // A backwards selection, with its end before its start, must read the same text.
        editor.setSelection(34, 20);
        assertEquals(asList("We walk there!"), read());
    }

    @Test
    public void textFileByViewOrPickerIsReadBinaryRefused() throws Exception {
        // A plain file path is enough as the VIEW target.
        launch(file("notes.txt", "First line. Second one.".getBytes()).getPath());
        assertEquals("First line. Second one.", text(R.id.textDocument));
        assertEquals(asList("First line.", "Second one."), read());
        pick(file("picked.txt", "Picked words.".getBytes()), "text/plain");
        assertEquals("Picked words.", text(R.id.textDocument));
        // Audio is refused and the open document stays.
        pick(file("song.mp3", "Sung words.".getBytes()), "audio/mpeg");
        assertEquals(main.getString(R.string.error_unsupported, "audio/mpeg"), text(R.id.error_message));
        assertEquals("Picked words.", text(R.id.textDocument));
        // Every byte value from 0 to 255 makes the content binary, and it must be refused like the
        // audio file.
        byte[] binary = new byte[256];
        for (int i = 0; i < binary.length; i++) binary[i] = (byte) i;
        pick(file("photo.dat", binary), "application/octet-stream");
        assertEquals(main.getString(R.string.error_unsupported, "application/octet-stream"), text(R.id.error_message));
    }

    @Test
    public void webPageIsShownReadHighlightedAndKept() throws Exception {
        // The triple spaces and the hyphen split across a line break must come out as "Roses bloom
        // in June." and a rejoined "everywhere".
        pages.put("/garden.html", html("Garden news", "<p>Roses   bloom in June. Weeds grow every-\nwhere.</p>").getBytes());
        launch(base + "/garden.html");
        WebView web = main.findViewById(R.id.htmlDocument);
        assertEquals(View.VISIBLE, web.getVisibility());
        pageLoaded();
        assertEquals(asList("Roses bloom in June.", "Weeds grow everywhere."), read());
        // The WebView is asked to find the sentence being read, without its final full stop.
        assertEquals("Weeds grow everywhere", Finds.found);
        // The history takes the page's title element as the document title.
        assertEquals("Garden news", DocumentHistory.getInstance().findDocument(base + "/garden.html").getTitle());
    }

    @Test
    public void searchesOpenPagesAndPdfLinkIsSavedAndOpened() throws Exception {
        pages.put("/search", html("Results", "<p>Found it.</p>").getBytes());
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // A one-page blank PDF is built in memory and served under a path that contains a space.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        pages.put("/files/My Guide.pdf", pdf.toByteArray());
        launch(null);
        menu(R.id.drawer_action_search);
        ((EditText) shadowOf(main.searchDialog).getView()).setText("roses");
        main.searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The reader's URI is the template with the query plus " filetype:pdf", not URL-encoded.
        assertEquals(base + "/search?q=roses filetype:pdf", ReaderController.getCurrentReader().getDocument().getUri());
        WebView web = main.findViewById(R.id.htmlDocument);
        // The result page arrives as loaded data rather than a URL load, so its text is read from
        // getLastLoadDataWithBaseURL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Found it."));
        menu(R.id.drawer_action_internet);
        host.settle();
        // The Internet item opens the search URL with an empty query.
        assertEquals(base + "/search?q=", ReaderController.getCurrentReader().getDocument().getUri());
        // A link that fails saves nothing; a PDF link is saved into the save folder and opened.
        shadowOf(web).getDownloadListener().onDownloadStart(base + "/files/gone.pdf", "", "", "application/pdf", 0);
        host.settle();
        // After the 404, the open document is still the web page.
        assertTrue(ReaderController.getCurrentReader() instanceof HtmlReader);
        // The %20 in the link becomes a space in the saved file name.
        shadowOf(web).getDownloadListener().onDownloadStart(base + "/files/My%20Guide.pdf", "", "", "application/pdf", 0);
        host.settle();
        File saved = new File(dir, "My Guide.pdf");
        assertArrayEquals(pdf.toByteArray(), Files.readAllBytes(saved.toPath()));
        assertTrue(ReaderController.getCurrentReader() instanceof PdfReader);
        assertEquals(Uri.fromFile(saved).toString(), ReaderController.getCurrentReader().getDocument().getUri());
        // dir.list() has a single entry, so the save left no second file beside the PDF.
        assertEquals(asList("My Guide.pdf"), asList(dir.list()));
    }

    @Test
    public void epubChaptersArePagesReadWithCover() throws Exception {
        // The EPUB is opened by file path, and its first chapter shows as page 1 of 3.
        launch(file("book.epub", epub(true)).getPath());
        pageLoaded();
        assertEquals("Page 1 of 3", text(R.id.current_page));
        // Only chapter one's two sentences are spoken in this call.
        assertEquals(asList("Anna left home.", "She walked far."), read());
        // Reading ran on to chapter two; the picker moves to three.
        pageLoaded();
        assertEquals("Page 2 of 3", text(R.id.current_page));
        // Tapping the page label opens the number picker dialog, whose OK reports the picker's
        // value, here 3.
        main.pageLabel.performClick();
        ((NumberPicker) shadowOf(main.pageNumberDialog).getView()).setValue(3);
        main.pageNumberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        pageLoaded();
        assertEquals("Page 3 of 3", text(R.id.current_page));
        assertEquals(asList("The sun came back.", "They met again.", "It ended well."), read());
        // The cover is the notification's picture.
        Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The large icon is the decoded cover, and its center pixel checks the colour whatever the
        // scaling.
        Bitmap art = ((BitmapDrawable) shown.getLargeIcon().loadDrawable(main)).getBitmap();
        assertEquals(Color.RED, art.getPixel(art.getWidth() / 2, art.getHeight() / 2));
    }

    @Test
    public void recentDocumentsNewestFirstReopenAtPosition() throws Exception {
        String book = Uri.fromFile(file("book.epub", epub(true))).toString();
        // Earlier runs: 7 entries, one a content URI no longer readable.
        for (String name : new String[] {"p1", "p2", "book", "p3", "p4", "gone", "p5"}) {
            // Each entry is saved with the numbers 2 and 1, which below reopen the book at "Page 3
            // of 3" from its second sentence.
            DocumentReader.saveToHistory(new DocumentInfo(name.equals("book") ? book : name.equals("gone") ? "content://gone/" + name : base + "/" + name, 2, 1));
        }
        launch(null);
        // Five entries show, newest first: the unreadable content URI is left out and p1, the
        // oldest, does not appear.
        assertEquals(asList("p5", "p4", "p3", "book", "p2"), recent());
        // Finds the drawer item titled book and taps it.
        for (int i = 0; i < drawer().size(); i++) if ("book".equals(drawer().getItem(i).getTitle())) menu(drawer().getItem(i).getItemId());
        host.settle();
        pageLoaded();
        assertEquals("Page 3 of 3", text(R.id.current_page));
        assertEquals(asList("They met again.", "It ended well."), read());
        // The page title (here the chapter's) names the entry.
        assertEquals(asList("Chapter 3", "p5", "p4", "p3", "p2"), recent());
    }

    List<String> recent() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer().size(); i++) {
            // Only items in the recent group count; the drawer's other items are skipped.
            if (drawer().getItem(i).getGroupId() == R.id.drawer_recent) titles.add(drawer().getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void sharedTextIsReadAtOnce() throws Exception {
        launch(null);
        // The action is the package name plus ".READ", and the text comes in the clip data rather
        // than an extra.
        Intent share = new Intent(main.getPackageName() + ".READ");
        share.setClipData(ClipData.newPlainText("", "Shared words here."));
        // Delivered to the running controller as a new intent, the text is spoken at once, without
        // pressing read.
        assertEquals(asList("Shared words here."), spoken(() -> host.topController.newIntent(share)));
    }

    @Test
    public void sentenceRules() {
        DocumentReader reader = new PlainTextReader();
        // Sentences end after . ! or ? before a space, keeping a closing quote with them; a
        // newline also starts a sentence and stays at its front.
        assertEquals(asList("It is 3.5 km.", "\"Go!\"", "Why?", "\nNext line"),
                reader.splitSentences("It is 3.5 km. \"Go!\" Why?\nNext line"));
        assertEquals(asList("Hi.", "\nThere"), reader.splitSentences("Hi.\nThere"));
        // Whitespace alone gives no sentences at all.
        assertTrue(reader.splitSentences(" \n ").isEmpty());
    }

    @Test
    public void epubWithoutContentsTableUsesSpine() throws Exception {
        EpubReader reader = new EpubReader();
        reader.load(epub(false));
        // The spine-only book really has an empty contents table, so its 3 pages come from the
        // spine.
        assertTrue(reader.epub.getTableOfContents().getTocReferences().isEmpty());
        assertEquals(3, reader.getTotalPages());
        assertTrue(new String(reader.chapters.get(2).getData()).contains(CHAPTERS[2]));
        // Loading a second book into the same reader must replace its chapters, not add to them,
        // so the count is still 3.
        reader.load(epub(true));
        assertEquals(3, reader.getTotalPages());
    }
}
