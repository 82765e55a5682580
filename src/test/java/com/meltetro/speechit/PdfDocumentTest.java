/*
 * Builds PDFs with PDFBox and opens them the way the system hands them to the app, either as a
 * VIEW intent at launch or as the document picker's answer. Every page repeats a header at the top
 * and a numbered footer at the bottom. The tests check the page count and label, the current
 * page's sentences, moving between pages by scrolling or with the page picker, continuous reading,
 * the yellow highlight on the rendered page image, the skipping of pages with no body text, and
 * the error shown for a damaged file. Each test instance has its own Host and TemporaryFolder, and
 * open may run only once per test because it creates the "work" folder.
 */
package com.meltetro.speechit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.meltetro.speechit.reader.implementations.ium.IumPDFView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppPreferences;
import app.tts.ReaderController;

/** PDF documents opened as the system hands them over: a VIEW intent or the file picker's answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfDocumentTest {
    /**
     * The header sits at the top of every generated page; only the first page keeps it, merged
     * into its first sentence as PAGE1 shows.
     */
    static final String HEADER = "ACME Quarterly Report";
    /**
     * Page bodies. "The com-"/"pany" and "har-"/"bour" are words split by a hyphen across two
     * lines, and "hired  twelve" has a double space. In "Cos|40|ts|-900|fell." the 40 pulls "ts"
     * left by 0.48 pt at 12 pt, and the -900 pushes "fell." right by 10.8 pt, so the text reads
     * "Costs fell.".
     */
    static final String[][] BODIES = {
            {"Sales grew in the north.", "The com-", "pany hired  twelve people.", "Cos|40|ts|-900|fell."},
            {"Page two starts a new topic.", "Prices stayed flat.", "Rain delayed the har-", "bour works."},
            {"The last page sums it all up.", "Profit doubled over the year.", "Thanks for reading."}};
    /**
     * Page 1's expected sentences: the header has no full stop of its own, so it joins the first
     * body sentence, and the footer stays as the page's last sentence.
     */
    static final List<String> PAGE1 = Arrays.asList(HEADER + " Sales grew in the north.",
            "The company hired twelve people.", "Costs fell.", "ACME report page 1 of 3");
    /**
     * Page 2 has neither header nor footer, even though its footer's page number differs from page
     * 1's; the hyphenated word comes out as "harbour".
     */
    static final List<String> PAGE2 = Arrays.asList("Page two starts a new topic.", "Prices stayed flat.",
            "Rain delayed the harbour works.");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new test instance for each test, so every test starts with a fresh Host.
     */
    Host host = new Host();

    /**
     * Each page: the header at the top, its body lines, and a numbered footer at the bottom. A line
     * "a|n|b" is shown as "a", moved by n thousandths of the font size, then "b".
     */
    File pdf(String name, String[]... bodies) throws Exception {
        // TemporaryFolder.newFile throws if the name already exists, so each call in a test needs
        // its own name.
        File file = tmp.newFile(name);
        try (PDDocument doc = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (int p = 0; p < bodies.length; p++) {
                // A default PDPage is US Letter, 612x792 points, which yellowRows relies on when
                // it divides by 792.
                PDPage page = new PDPage();
                doc.addPage(page);
                List<String> lines = new ArrayList<>(Arrays.asList(bodies[p]));
                lines.add(0, HEADER);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // The loop runs one step past the last line: that extra step, i ==
                    // lines.size(), draws the footer at y=50. Every other line i sits at 740-20*i,
                    // so on page 2 the header is at 740 and the body lines are at 720, 700, 680
                    // and 660.
                    for (int i = 0; i <= lines.size(); i++) {
                        cs.beginText();
                        cs.setFont(font, 12);
                        cs.newLineAtOffset(72, i < lines.size() ? 740 - 20 * i : 50);
                        String[] parts = (i < lines.size() ? lines.get(i) : "ACME report page " + (p + 1) + " of " + bodies.length).split("\\|");
                        Object[] shown = new Object[parts.length];
                        // Even parts are shown as text and odd parts as position adjustments, so
                        // "a|n|b" becomes {"a", n, "b"} for the TJ operator.
                        for (int k = 0; k < parts.length; k++) shown[k] = k % 2 == 0 ? parts[k] : (Object) Float.valueOf(parts[k]);
                        cs.showTextWithPositioning(shown);
                        cs.endText();
                    }
                }
            }
            doc.save(file);
        }
        return file;
    }

    Activity open(File file) throws Exception {
        // newFolder throws if "work" already exists, so open can run only once per test.
        host.folder = tmp.newFolder("work");
        // host.view is set before launch, so the activity starts with the PDF's VIEW intent.
        host.view = host.viewIntent(file.getPath());
        host.launch();
        return host.top;
    }

    /** The user picks a file in the system's document picker. */
    void pick(File file, String type) throws Exception {
        // The Open menu item must start an ACTION_OPEN_DOCUMENT request; this takes it off the
        // queue and answers it with the file's URI and the given MIME type.
        shadowOf(host.top).clickMenuItem(R.id.action_open);
        ShadowActivity.IntentForResult request = shadowOf(host.top).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(host.top).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(file), type));
        host.settle();
    }

    static List<String> sentences() {
        List<String> out = new ArrayList<>();
        // Trims each sentence and collapses whitespace runs, so differences in spacing, such as
        // the body's double space, don't affect the comparison.
        for (String s : ReaderController.getCurrentReader().sentences) out.add(s.trim().replaceAll("\\s+", " "));
        return out;
    }

    static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.current_page)).getText().toString();
    }

    static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    void read(Activity activity, boolean continuous) throws Exception {
        // Sets the continuous-reading preference right before tapping Read, so each call decides
        // whether reading may run on past the current page.
        AppPreferences.getInstance().setBoolean("auto.continue.reading", continuous);
        activity.findViewById(R.id.read_button).performClick();
        host.settle();
    }

    /** The user scrolls the second page into view. */
    void scrollToPage2(IumPDFView view) throws Exception {
        // Scrolls by exactly one page item's height, so the second item becomes the visible page.
        view.scrollBy(0, view.findViewHolderForAdapterPosition(0).itemView.getHeight());
        host.settle();
    }

    /** Taps the page label and picks page n in the number picker it offers; returns the picker. */
    NumberPicker pickPage(Activity activity, int n) throws Exception {
        // The page label itself opens the picker; on a one-page document it opens nothing, as
        // pagePickerMovesToPickedPage shows.
        activity.findViewById(R.id.current_page).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        // The picker's values are one-based page numbers.
        picker.setValue(n);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        return picker;
    }

    /** Rows of the page's image on the text line at baseline y (PDF points from the bottom) with a highlight pixel. */
    static int yellowRows(IumPDFView view, int page, int y) {
        ImageView image = view.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.pdf_view_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The image height divided by the 792-point page height gives pixels per point; the
        // rendered image is assumed to be the page's full height.
        float scale = bitmap.getHeight() / 792f;
        int rows = 0;
        // Scans from 9 points above the baseline to 3 points below it, flipped because PDF y
        // counts up from the bottom and bitmap rows count down. For example, y=680 at scale 2
        // scans rows 206 up to 230.
        for (int r = (int) ((792 - y - 9) * scale); r < (792 - y + 3) * scale; r++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, r);
                // A pixel counts as highlight when red and green are above 200 and blue is below
                // 200, which is yellowish; black text and white paper both fail this test.
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < 200) {
                    rows++;
                    // One yellow pixel is enough for a row, so the result is a count of rows, not
                    // of pixels.
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void opensPagesAndDropsRepeatedHeaderAndFooter() throws Exception {
        Activity activity = open(pdf("three.pdf", BODIES));
        IumPDFView view = activity.findViewById(R.id.pdfDocument);
        assertEquals(View.VISIBLE, view.getVisibility());
        // One adapter item per PDF page.
        assertEquals(3, view.getAdapter().getItemCount());
        assertEquals("Page 1 of 3", label(activity));
        assertEquals(PAGE1, sentences());

        scrollToPage2(view);
        assertEquals("Page 2 of 3", label(activity));
        assertEquals(PAGE2, sentences());
    }

    @Test
    public void pagePickerMovesToPickedPage() throws Exception {
        Activity activity = open(pdf("three.pdf", BODIES));
        // Picking 3 must move to the last page; the picker's range is then checked from 1 to the
        // page count.
        NumberPicker picker = pickPage(activity, 3);
        assertEquals(1, picker.getMinValue());
        assertEquals(3, picker.getMaxValue());
        assertEquals("Page 3 of 3", label(activity));
        // Page 3 gives exactly its body lines, with the header and footer dropped.
        assertEquals(Arrays.asList(BODIES[2]), sentences());
        // currentPage is zero-based, so page 3 is 2.
        assertEquals(2, ((IumPDFView) activity.findViewById(R.id.pdfDocument)).currentPage);

        // A one-page PDF opened through the picker replaces the three-page one.
        pick(pdf("one.pdf", BODIES[0]), "application/pdf");
        assertEquals("Page 1 of 1", label(activity));
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.current_page).performClick();
        // On a one-page document, tapping the label shows no new dialog, so the latest dialog is
        // still the one from before.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void continuousReadingGoesOnToNextPageOnlyWhenSet() throws Exception {
        Activity activity = open(pdf("three.pdf", BODIES));
        read(activity, false);
        // Without continuous reading, reading stops at the end of page 1, whose last sentence is
        // its footer.
        assertTrue(spoken().toString(), spoken().get(spoken().size() - 1).contains("page 1 of 3"));
        assertEquals("Page 1 of 3", label(activity));

        read(activity, true);
        // With continuous reading on, reading passes through page 2 and ends on page 3's last
        // sentence, "Thanks for reading.", where the label then stays.
        assertTrue(spoken().toString(), String.join(" ", spoken()).contains(PAGE2.get(1)));
        assertTrue(spoken().get(spoken().size() - 1).contains(BODIES[2][2]));
        assertEquals("Page 3 of 3", label(activity));
    }

    @Test
    public void sentenceBeingReadIsHighlightedOnItsPage() throws Exception {
        Activity activity = open(pdf("three.pdf", BODIES));
        IumPDFView view = activity.findViewById(R.id.pdfDocument);
        scrollToPage2(view);
        // Before any reading, page 2's lines at baselines 680 and 660 show no highlight.
        assertEquals(0, yellowRows(view, 1, 680) + yellowRows(view, 1, 660));
        // Its last sentence, joined across the hyphenated line break, is read last.
        read(activity, false);
        assertTrue(yellowRows(view, 1, 680) > 0);
        assertTrue(yellowRows(view, 1, 660) > 0);
        // The line at 720, "Page two starts a new topic.", stays unpainted, so only the sentence
        // being read is highlighted.
        assertEquals(0, yellowRows(view, 1, 720));
    }

    @Test
    public void pickedPageWithOnlyHeaderAndFooterIsSkipped() throws Exception {
        // Page 2 has an empty body, so it holds only the header at 740 and the footer at 50.
        Activity activity = open(pdf("gap.pdf", BODIES[0], new String[0], BODIES[2]));
        pickPage(activity, 2);
        // Picking that page goes on to the next page that has body text.
        assertEquals("Page 3 of 3", label(activity));
        assertEquals(Arrays.asList(BODIES[2]), sentences());
    }

    @Test
    public void damagedPdfReportsLoadingError() throws Exception {
        File broken = tmp.newFile("broken.pdf");
        // A PDF header followed by an unfinished catalog object, so parsing fails.
        Files.write(broken.toPath(), "%PDF-1.4\n1 0 obj << /Type /Catalog".getBytes());
        Activity activity = open(broken);
        assertFalse(activity.isFinishing());
        // A dialog must have been shown and then dismissed; getLatestDialog would be null if none
        // had been shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_component).getVisibility());
        assertEquals(activity.getString(R.string.error_loading),
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
    }
}
