/*
 * Reads image documents aloud by running ML Kit text recognition on each page bitmap and
 * highlighting the words of the current sentence on the image. setupView binds the list and its
 * adapter over pageBitmaps and then adds the loaded content as the first page. addPage decodes and
 * EXIF-rotates the bytes, appends the bitmap, scrolls to it and starts recognition for that index.
 * Recognition results fill pageTexts and pageTextBoxes at the page index and move reading to that
 * page. The current page comes from the document history, and the page count is the number of
 * recognized pages, not the number of bitmaps.
 */
package com.meltetro.speechit.reader.implementations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import app.core.GuiUtils;
import app.core.Logger;

import app.imaging.BitmapUtils;

import app.tts.DocumentReader;

import app.viewer.PageView;
import app.viewer.TextCollector;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.meltetro.speechit.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader for image documents with one bitmap per page. Text and text boxes are set at the page's
 * index when recognition succeeds, and pages before it still without text get empty ones, so
 * those lists can be shorter than pageBitmaps.
 */
public class ImagesReader
        extends DocumentReader {

    /**
     * The adapter holds this same list, so appending here and then notifying the adapter is how
     * new pages appear.
     */
    public final List<Bitmap> pageBitmaps = new ArrayList<>();
    public final List<String> pageTexts = new ArrayList<>();
    public final List<TextCollector> pageTextBoxes = new ArrayList<>();
    /**
     * Fired when scrolling changes the page; the old page is read before setupPage changes it, so
     * that row can be rebound afterwards.
     */
    public PageView.Listener viewListener = new PageView.Listener() {
        @Override
        public void onPageChanged(int page, int pageCount) {
            int oldPage = getCurrentPage();
            ImagesReaderView view = (ImagesReaderView) ImagesReader.this.view;
            setupPage(page, pageCount);
            view.getAdapter().notifyItemChanged(oldPage);
        }

        @Override
        public void onPageFinished(int page) {
            notifyDone();
        }
    };

    /**
     * Captures the page index at submission, so each result lands on its own page even if results
     * arrive out of order.
     */
    public OnSuccessListener<Text> recognitionSuccessListener(final int page) {
        return new OnSuccessListener<Text>() {
            @Override
            public void onSuccess(Text result) {
                onTextRecognized(page, result);
            }
        };
    }
    /**
     * One listener serves all pages, and any failure is reported as error code 0 with the
     * exception's message.
     */
    public OnFailureListener recognitionFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception exception) {
            onRecognitionFailed(exception);
        }
    };

    @Override
    public void load(byte[] data) {
        // Only stores the bytes and clears the page state; decoding and recognition wait for
        // setupView, because they need the view.
        content = data;
        pageBitmaps.clear();
        pageTexts.clear();
        pageTextBoxes.clear();
    }

    @Override
    public void setCurrentPage(int pageNo) {
        // The count passed on is the recognized page count from getTotalPages.
        setupPage(pageNo, getTotalPages());
    }

    public void addPage(byte[] data) {
        Bitmap bitmap = decodeRotatedBitmap(data);

        // Bytes that cannot be decoded add no page and start no recognition.
        if (bitmap == null)
            return;

        pageBitmaps.add(bitmap);

        ImagesReaderView listView = (ImagesReaderView) view;

        ImagesReaderView.PageAdapter adapter = (ImagesReaderView.PageAdapter) listView.getAdapter();
        // The new page is at index size minus 1, so the third page added is index 2.
        adapter.notifyItemInserted(pageBitmaps.size() - 1);
        listView.scrollToPosition(pageBitmaps.size() - 1);

        // Run text recognition on the new page.
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                .process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(recognitionSuccessListener(pageBitmaps.size() - 1))
                .addOnFailureListener(recognitionFailureListener);

    }

    @Override
    public void setupView(View newView) {
        ImagesReaderView listView = newView.findViewById(R.id.imageDocument);
        view = listView;
        // The adapter receives the live pageBitmaps list, so later additions need only a notify
        // call.
        listView.setAdapter(new ImagesReaderView.PageAdapter(pageBitmaps));
        listView.setListener(viewListener);
        // Must follow the view assignment, because addPage casts view and decodeRotatedBitmap
        // reads its context.
        addPage(content);
    }

    public final Bitmap decodeRotatedBitmap(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        InputStream imageInput = null;
        if (bitmap == null)
            return null;

        // Works on a mutable ARGB_4444 copy, and the rotations below are applied to that copy.
        bitmap = BitmapUtils.normalize(bitmap.copy(Bitmap.Config.ARGB_4444, true));
        Uri path = Uri.parse(getDocument().getUri());
        try {
            int orientation;
            // From API 24 on, EXIF is read from a content-resolver stream; on older versions it is
            // read from the URI's file path.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                imageInput = view.getContext().getContentResolver().openInputStream(path);
                ExifInterface exifInterface = new ExifInterface(imageInput);
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } else {
                ExifInterface exifInterface = new ExifInterface(path.getPath());
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }

            // EXIF orientation values.
            switch (orientation) {
                // Only the three rotation values are handled; mirrored or other orientations leave
                // the bitmap as decoded.
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = BitmapUtils.rotate(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = BitmapUtils.rotate(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = BitmapUtils.rotate(bitmap, 270);
                    break;
            }
        } catch (IOException e) {
            // Unreadable EXIF data leaves the bitmap unrotated.
            Logger.info("ImagesReader", "Cannot find info for image");
        } finally {
            try {
                imageInput.close();
            } catch (Exception ignore) {
            }
        }

        return bitmap;
    }

    private void onTextRecognized(int page, Text visionText) {
        // Replacement rules apply to the stored page text, while the boxes below keep ML Kit's raw
        // element text.
        String pageText = applyReplacements(visionText.getText());
        TextCollector textCollector = new TextCollector();
        for (Text.TextBlock block : visionText.getTextBlocks()) {
            // Iterate through each line inside of this block
            for (Text.Line line : block.getLines()) {
                // Iterate through each lineElement inside of this line
                for (Text.Element lineElement : line.getElements()) {
                    // Each word with its bounding box goes into the collector that later maps a
                    // sentence to areas of the image.
                    textCollector.addElement(lineElement.getText(), lineElement.getBoundingBox());
                }
            }
        }

        notifyDone();

        // Index i holds page i, whatever order the results arrive in.
        while (pageTexts.size() <= page) {
            // Example: with two pages stored, a result for page 4 first adds empty entries at 2, 3
            // and 4 and then fills 4, so the page count becomes 5.
            pageTexts.add("");
            pageTextBoxes.add(new TextCollector());
        }
        pageTexts.set(page, pageText);
        pageTextBoxes.set(page, textCollector);
        // Moves reading to the page just recognized, using the number of pages known so far.
        setupPage(page, pageTexts.size());
    }

    public static void onRecognitionFailed(Exception exception) {
        notifyError(0, exception.getMessage());
    }

    @Override
    public Bitmap getThumbnail(Context context, int viewWidth) {
        // The first page's bitmap serves as the thumbnail, and the result is null until a page has
        // been added.
        return !pageBitmaps.isEmpty() ? pageBitmaps.get(0) : null;
    }

    /**
     * @return the page to read.
     */
    @Override
    public int getCurrentPage() {
        // Read from the history entry for the last opened URI, not from the view's scroll
        // position.
        return history.getLastPage(history.getLastUri());
    }

    /**
     * @return the number of pages.
     */
    @Override
    public int getTotalPages() {
        // Counts recognized pages, including empty fillers, so a page still waiting for its text
        // is not counted yet.
        return pageTexts.size();
    }

    /**
     * Gets the document pages.
     */
    @Override
    public String getPageText(int from, int to) {
        StringBuilder textBuild = new StringBuilder();
        // The range is inclusive and clamped to the recognized pages, and pages are joined with no
        // separator; from 1 to 5 with 3 pages returns pages 1 and 2.
        while (from < to + 1 && from < pageTexts.size()) {
            textBuild.append(pageTexts.get(from));
            from++;
        }

        return textBuild.toString();
    }


    @Override
    public void highlightCurrentSentence() {
        if (!history.isFreshInstall())
            return;

        String sentence = getCurrentSentence();

        if (sentence == null)
            return;

        int currentPage = getCurrentPage();

        // A page whose text is not recognized yet has no boxes to highlight.
        if (currentPage >= pageTextBoxes.size())
            return;

        // Highlight the areas of the current sentence on the page.
        TextCollector collector = pageTextBoxes.get(currentPage);
        Bitmap sourceMap = pageBitmaps.get(currentPage);
        collector.setImageSize(sourceMap.getWidth(), sourceMap.getHeight());

        List<Rect> areas = collector.findAreas(sentence, sourceMap.getWidth(), sourceMap.getHeight());
        if (areas == null || areas.isEmpty())
            return;

        // Drawing goes onto a copy, so the stored page bitmap stays unmarked and each highlight
        // starts from the clean image.
        Bitmap pendingBitmap = sourceMap.copy(sourceMap.getConfig(), true);
        Canvas canvas = new Canvas(pendingBitmap);
        Paint paint = new Paint();
        paint.setColor(GuiUtils.getThemeColor(view.getContext(), R.attr.colorControlHighlight));
        paint.setStyle(Paint.Style.FILL);
        for (Rect area : areas)
            canvas.drawRect(area, paint);


        ImagesReaderView.PageAdapter adapter = (ImagesReaderView.PageAdapter) ((ImagesReaderView) view).getAdapter();
        // The adapter keeps a single highlighted bitmap, so setting it here replaces the highlight
        // of any earlier page.
        adapter.setPendingBitmap(getCurrentPage(), pendingBitmap);
        adapter.notifyItemChanged(getCurrentPage());
    }
}
