/*
 * Runs the OCR path end to end under Robolectric: a bitmap with drawn text is handed over as the
 * camera would hand it (written to the URI in the capture request) or as a JPEG in a VIEW intent.
 * The test then settles until the current reader is an ImagesReader with a bitmap for every page,
 * and checks the page label, the text sent to speech, the sentence painted on the page and how
 * EXIF orientation turns the picture. start launches the shared Host and clears FileProvider's
 * static root cache, and finish tears the controller down. The usual chain is openByOcrItem, then
 * snap, then recognized, and read counts only the utterances added by its own tap.
 */
package com.meltetro.speechit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.navigation.NavigationView;
import com.meltetro.speechit.reader.DocumentInfo;
import com.meltetro.speechit.reader.implementations.ImagesReader;
import com.meltetro.speechit.reader.implementations.ImagesReaderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.tts.ReaderController;

/**
 * Native graphics mode makes Canvas and Bitmap produce real pixels, which the text recognizer, the
 * highlight comparison and the EXIF pixel checks all depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {
    /**
     * The harness that launches the app and settles it; each test gets a new one in start.
     */
    Host host;
    /**
     * The main screen, taken from host.top once launch has finished; every helper below looks up
     * views and started intents on it.
     */
    TextToSpeechActivity main;

    @Before
    public void start() throws Exception {
        host = new Host();
        // The folder has to be set before launch; PermissionsTest shows this same field becoming
        // the app's working directory.
        host.folder = new File(host.app.getFilesDir(), "work");
        host.launch();
        // The cast assumes launch ends on the main screen and not on the permission screen.
        main = (TextToSpeechActivity) host.top;
        // FileProvider keeps the roots it resolved for the process; each test has new app folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The system ends the activity, so its listeners leave the reader's static lists. */
    @After
    public void finish() {
        // The calls run in lifecycle order, pause then stop then destroy, and each one returns the
        // controller so they can be chained.
        host.topController.pause().stop().destroy();
    }

    /** A photo of printed lines: black text on white. */
    static Bitmap photo(String... lines) {
        // Width 1200, with 120 px per line plus a 140 px margin: two lines give 1200x380 with
        // baselines at y=140 and y=260, and no lines give a blank 1200x140 picture.
        Bitmap bitmap = Bitmap.createBitmap(1200, 140 + 120 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 60, 140 + 120 * i, paint);
        return bitmap;
    }

    /** The camera's part: writes the photo to the file the TakePicture request names and answers OK. */
    void snap(Bitmap photo) throws Exception {
        // This takes the pending request off the queue, so the OCR item or the camera button must
        // have started a capture just before.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The photo goes to the URI named in the request and not into the result intent, which is
        // why an empty Intent is returned with RESULT_OK below.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            // PNG is lossless, so the recognizer sees the drawn text exactly; the quality of 100
            // has no effect for this format.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        // The result only starts loading and recognition, so snap waits until every page has a
        // bitmap before returning.
        recognized();
    }

    /** Settles until done: tesseract's and the loader's time on a loaded machine has no bound. */
    void settleUntil(BooleanSupplier done) throws Exception {
        // The do-while settles at least once and then stops when done holds or 120 s have passed;
        // a timeout is not reported here, so the caller's next assertion is what fails.
        long end = System.currentTimeMillis() + 120000;
        do host.settle(); while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** Settles until the image document's every page is recognized. */
    ImagesReader recognized() throws Exception {
        // Requiring more than 0 pages keeps a reader that has no pages yet (0 == 0 bitmaps) from
        // passing as recognized; after that, the page count must equal the number of decoded page
        // bitmaps.
        settleUntil(() -> ReaderController.getCurrentReader() instanceof ImagesReader && reader().getTotalPages() > 0
                && reader().getTotalPages() == reader().pageBitmaps.size());
        return reader();
    }

    ImagesReader reader() {
        // The cast throws ClassCastException when the current reader is not an image reader, so
        // call this only after recognized has returned.
        return (ImagesReader) ReaderController.getCurrentReader();
    }

    String pageLabel() {
        // Reads the "Page n of m" label, where n is one-based.
        return ((TextView) main.findViewById(R.id.current_page)).getText().toString();
    }

    ImagesReader openByOcrItem(Bitmap photo) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_action_ocr, 0);
        snap(photo);
        return reader();
    }

    /** Taps Read and returns what is spoken. */
    String read() throws Exception {
        // Only utterances added after this size are returned, so earlier readings in the same test
        // don't count.
        int before = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size();
        main.readButton.performClick();
        host.settle();
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // Joins the new utterances with spaces and collapses whitespace runs, so ["The cat sat on
        // the mat.", "It was a sunny day."] becomes "The cat sat on the mat. It was a sunny day."
        // wherever the line breaks fell.
        return String.join(" ", spoken.subList(before, spoken.size())).replaceAll("\\s+", " ");
    }

    @Test
    public void ocrItemOpensRecognizedPhotoAndReadsIt() throws Exception {
        ImagesReader reader = openByOcrItem(photo("The cat sat on the mat.", "It was a sunny day."));
        assertEquals(1, reader.pageBitmaps.size());
        assertEquals("Page 1 of 1", pageLabel());
        assertEquals("The cat sat on the mat. It was a sunny day.", read());
        // A cancelled camera opens nothing and leaves no photo file.
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_action_ocr, 0);
        // The cancelled answer carries null data, just as a camera returns nothing when the user
        // backs out.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.settle();
        // The current reader must be the same object, which means a cancel neither replaces the
        // document nor reloads it.
        assertSame(reader, reader());
        // This counts every .png in the external files folder, not only a file for the cancelled
        // request.
        assertEquals(0, main.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".png")).length);
    }

    @Test
    public void cameraButtonAddsRecognizedPageAndMovesToIt() throws Exception {
        ImagesReader reader = openByOcrItem(photo("The cat sat on the mat."));
        // The camera button asks for one more photo for the open document; snap then answers that
        // request.
        main.imageFab.performClick();
        snap(photo("A dog ran to the park."));
        assertEquals(2, reader.pageBitmaps.size());
        // getCurrentPage is zero-based, so 1 here is the label's "Page 2 of 2".
        assertEquals(1, reader.getCurrentPage());
        assertEquals("Page 2 of 2", pageLabel());
        assertEquals("A dog ran to the park.", read());
        // Back to page 1 with the page picker: reading runs on into page 2.
        main.pageLabel.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("Page 1 of 2", pageLabel());
        assertEquals("The cat sat on the mat. A dog ran to the park.", read());
        // No photo file is left behind, even after two accepted captures.
        assertEquals(0, main.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".png")).length);
    }

    /** A JPEG as a camera stores it: the pixels as the sensor saw them, the turn in EXIF. */
    File jpeg(Bitmap stored, int orientation) throws Exception {
        // The orientation is part of the file name, so each EXIF case in a loop writes its own
        // file.
        File jpeg = new File(host.folder, "photo" + orientation + ".jpg");
        try (OutputStream out = new FileOutputStream(jpeg)) {
            // JPEG at quality 95 is lossy, which is why the orientation test accepts any red value
            // under 64 as dark instead of exact black.
            stored.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag is written after the pixels are saved; saveAttributes rewrites the
        // file with the tag added.
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return jpeg;
    }

    @Test
    public void viewIntentOpensImageTurnedUpright() throws Exception {
        Bitmap upright = photo("The cat sat on the mat.", "It was a sunny day.");
        Matrix turn = new Matrix();
        // The upright picture is turned 270° and tagged 6, and EXIF orientation 6 means a 90°
        // clockwise turn for display. The two cancel out, so 1200x380 is stored as 380x1200 and
        // must decode back to width 1200.
        turn.postRotate(270);
        File jpeg = jpeg(Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), turn, true), 6);
        host.view = host.viewIntent(jpeg.getPath());
        // Reuses the URI that viewIntent built and adds the JPEG MIME type alongside it.
        host.view.setDataAndType(host.view.getData(), "image/jpeg");
        ImagesReader reader = recognized();
        // Width 1200 rather than 380 shows the picture was turned upright before recognition.
        assertEquals(upright.getWidth(), reader.pageBitmaps.get(0).getWidth());
        assertEquals("Page 1 of 1", pageLabel());
        assertEquals("The cat sat on the mat. It was a sunny day.", read());
    }

    @Test
    public void sentenceBeingReadIsPaintedOnPage() throws Exception {
        ImagesReader reader = openByOcrItem(photo("The cat sat on the mat.", "It was a sunny day."));
        read();
        // Reading ends on the second sentence: its line is painted, the first line is not.
        Bitmap page = reader.pageBitmaps.get(0);
        // Compares the bitmap the adapter shows with the page's own bitmap; the difference is the
        // highlight.
        Bitmap shown = ((ImagesReaderView.PageAdapter) ((ImagesReaderView) main.findViewById(R.id.imageDocument)).getAdapter()).pendingBitmap;
        // Rows 60–160 hold the first line (baseline 140), and rows 180–280 hold the second
        // (baseline 260).
        assertEquals(0, changed(page, shown, 60, 160));
        assertTrue(changed(page, shown, 180, 280) > 1000);
    }

    static int changed(Bitmap a, Bitmap b, int top, int bottom) {
        // Counts pixels that differ in rows top (inclusive) to bottom (exclusive) across a's full
        // width; b must be at least as large as a over that range.
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    @Test
    public void pictureWithoutTextReportsEmptyPage() throws Exception {
        Bitmap blank = photo();
        // On the 1200x140 blank page, a black circle of radius 50 centred at (300, 70) spans rows
        // 20–120: there is something to see, but no text.
        new Canvas(blank).drawCircle(300, 70, 50, new Paint());
        openByOcrItem(blank);
        assertEquals("Page 1 of 1", pageLabel());
        // No text is found, so nothing is spoken and read returns the empty string.
        assertEquals("", read());
        assertEquals(main.getString(R.string.error_read, main.getString(R.string.empty_page)),
                ((TextView) main.findViewById(R.id.error_message)).getText().toString());
    }

    @Test
    public void exifOrientationsTurnPhotoAsTheySay() throws Exception {
        // A dark square in the stored top-left corner; each orientation names where it belongs.
        Bitmap stored = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        stored.eraseColor(Color.WHITE);
        new Canvas(stored).drawRect(0, 0, 50, 50, new Paint());
        // A separate ImagesReader, not the activity's, is pointed at the layout's image view so
        // decodeRotatedBitmap can be called directly.
        ImagesReader reader = new ImagesReader();
        reader.view = main.findViewById(R.id.imageDocument);
        // Each row gives an orientation and a point (x, y) inside where the square must end up.
        // Orientation 1 leaves it at the top-left (25, 25) of 200x100. Orientation 6 turns it 90°
        // clockwise to the top-right of 100x200 (75, 25). Orientation 3 turns it 180° to the
        // bottom-right of 200x100 (175, 75). Orientation 8 turns it 270° clockwise to the
        // bottom-left of 100x200 (25, 175).
        int[][] cases = {{1, 25, 25}, {6, 75, 25}, {3, 175, 75}, {8, 25, 175}};
        for (int[] c : cases) {
            File jpeg = jpeg(stored, c[0]);
            // The document is set to the same file whose bytes are decoded next, so the reader and
            // the bytes refer to one JPEG.
            reader.setDocument(new DocumentInfo(Uri.fromFile(jpeg).toString(), 0, 0));
            Bitmap page = reader.decodeRotatedBitmap(Files.readAllBytes(jpeg.toPath()));
            // Orientations 1 and 3 keep the 200 px width, while 6 and 8 swap the sides to 100
            // wide.
            assertEquals("orientation " + c[0], c[0] == 1 || c[0] == 3 ? 200 : 100, page.getWidth());
            assertTrue("orientation " + c[0], Color.red(page.getPixel(c[1], c[2])) < 64);
        }
    }
}
