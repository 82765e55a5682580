/*
 * Shows a PDF, already held in memory as bytes, as a zoomable list of page views backed by the
 * Pdfium renderer. Callers must call loadDocument first, which stores the bytes and parses the
 * text information, and then openDocument, which opens those bytes, installs a PdfPageAdapter
 * sized to the page count and reports the start page and count to the listener. Page changes from
 * scrolling reach the same listener through scrollListener. All instances share one PdfiumCore,
 * created on first use by getPdfiumCore.
 */
package com.meltetro.speechit.reader.implementations.ium;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import adapter.PdfPageAdapter;
import app.core.Logger;
import app.tts.DocumentReader;
import document.DocumentView;
import pdf.text.PdfInfoParser;
import util.MessageTruncator;
import app.ui.ZoomRecyclerView;

import java.io.IOException;

/**
 * Displays a pdf which has been pre-loaded into a byte array.
 */
public class IumPDFView extends ZoomRecyclerView implements DocumentView {
    public byte[] pdfBytes;
    public Bitmap thumbnail;
    public PdfDocument pdfDocument;
    public DocumentView.LoadListener loadListener;
    public PageChangeListener scrollListener;
    public PdfInfoParser textParser;
    public static PdfiumCore sharedPdfiumCore;


    /**
     * Constructs the view.
     *
     * @param context
     * The context.
     *
     * @param attrset
     * The view attributes.
     */
    public IumPDFView(Context context, AttributeSet attrset) {
        this(context, attrset, 0);
    }

    public IumPDFView(Context context, AttributeSet attrset, int defStyle) {
        super(context, attrset, defStyle);
        // Forwards each page change to whatever listener the latest openDocument call stored.
        this.scrollListener = new PageChangeListener() {
            @Override
            public void onPageChanged(int page, int pageCount) {
                IumPDFView.getLoadListener(IumPDFView.this).onPageChanged(page, pageCount);
            }
        };
        setOnPageChangeListener(scrollListener);
    }

    public static DocumentView.LoadListener getLoadListener(IumPDFView view) {
        return view.loadListener;
    }


    /**
     * Renders a page at the given width, keeping the page's aspect ratio.
     */
    public static Bitmap renderPage(Context context, PdfDocument document, int page, int width) {
        // The core is shared across instances and is created on first use.
        PdfiumCore core = getPdfiumCore(context);
        core.openPage(document, page);
        int pageWidth = core.getPageWidthPoint(document, page);
        int pageHeight = core.getPageHeightPoint(document, page);
        // Integer arithmetic keeps the page's proportions. For example, a 612 by 792 point page
        // rendered at width 306 gives 792 * 306 / 612 = 396.
        int height = pageHeight * width / pageWidth;
        // RGB_565 stores no alpha channel.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        core.renderPageBitmap(document, bitmap, page, 0, 0, width, height);
        return bitmap;
    }

    public static Bitmap createThumbnail(Context context, PdfDocument document, int page, int width) {
        try {
            Bitmap thumbnail = renderPage(context, document, page, width);
            // The render width only sets the source resolution, because the result is always
            // stretched to 512 by 512 whatever the page shape.
            thumbnail = Bitmap.createScaledBitmap(thumbnail, 512, 512, false);
            return thumbnail;
        } catch (Exception e)
        {
            // Any rendering failure is logged here and turns into a null thumbnail instead of an
            // exception.
            Logger.error("IumPDFView", "Cannot generate thumbnail " + e.getClass() + " " + e.getMessage());
        }
        return null;
    }

    public static PdfiumCore getPdfiumCore(Context context){
        if(sharedPdfiumCore == null){
            sharedPdfiumCore = new PdfiumCore(context);
        }
        return sharedPdfiumCore;
    }

    @Override
    public Bitmap getThumbnail(int width) {
        // Only a non-null thumbnail is cached, so a failed attempt is retried on the next call;
        // loadDocument clears the cache.
        if (this.thumbnail != null) {
            return this.thumbnail;
        }
        try {
            thumbnail = createThumbnail(getContext(), this.pdfDocument, 0, width);
        } catch (Exception e) {
            Logger.info("IumPDFView", "Could not generate thumbnail for pdf. " + e.getClass() + " " + e.getMessage());
        }
        return this.thumbnail;
    }

    @Override
    public void loadDocument(byte[] data, String name)
            throws IOException {
        this.pdfBytes = data;
        this.thumbnail = null;
        resetZoom();
        try {
            // A parse failure is wrapped in an IOException, so callers see a single checked error
            // type. The bytes are already stored by that point.
            textParser = new PdfInfoParser(pdfBytes, false);
            return;
        } catch (Exception e) {
            Logger.error("IumPDFView", "Error loading the pdf text information. " + MessageTruncator.truncate(e.toString(), 2));
            throw new IOException(e);
        }
    }

    @Override
    public void openDocument(int page, DocumentView.LoadListener listener) {
        this.loadListener = listener;
        try {
            // Closes any earlier document before the same bytes are reopened, so repeated calls
            // hold one open document.
            if (pdfDocument != null) getPdfiumCore(getContext()).closeDocument(pdfDocument);
            pdfDocument = getPdfiumCore(getContext()).newDocument(pdfBytes);
        } catch(Exception e) {
            Logger.error("IumPDFView", "Error loading pdf. " + e.getMessage());
            // On failure, the method returns before setting the adapter or notifying the listener.
            DocumentReader.notifyError(3, e.getMessage());
            return;
        }
        int pageCount = getPdfiumCore(getContext()).getPageCount(pdfDocument);
        setAdapter(new PdfPageAdapter(this, pageCount));
        goToPage(page);
        // The listener receives the start page before the page count.
        listener.onPageChanged(page, pageCount);
        listener.onPageCount(pageCount);
    }

    @Override
    public void goToPage(int page) {
        // currentPage changes at once, but the scroll runs on the UI thread. It runs only when the
        // context is an Activity; otherwise nothing scrolls.
        this.currentPage = page;
        if ((getContext() instanceof Activity)) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IumPDFView.this.scrollToPosition(page);
                }
            });
        }
    }

    public PdfDocument getPdfDocument() {
        return pdfDocument;
    }

    @Override
    public PdfInfoParser getTextParser() {
        return textParser;
    }
}
