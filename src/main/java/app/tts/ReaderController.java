/*
 * Chooses and loads the reader for a document. openDocument builds or reuses a DocumentInfo,
 * selects a DocumentReader subclass from the type and URI, stores it in the static activeReader,
 * then loads the bytes on an AsyncTask. A load failure or an out-of-memory error swaps in a plain
 * text reader. Once the reader is chosen and the background task runs, the document is saved to
 * history and status listeners receive onStart. showDocumentView later shows the views matching
 * the active reader's class and hands the root view to setupView.
 */
package app.tts;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.meltetro.speechit.R;
import com.meltetro.speechit.reader.DocumentInfo;
import com.meltetro.speechit.reader.implementations.ImagesReader;

import app.core.FileUtils;
import app.core.HttpUtils;
import app.core.Logger;
import app.reader.EpubReader;
import app.reader.HtmlReader;
import app.reader.PdfReader;
import app.reader.PlainTextReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ReaderController {

    /**
     * Shared by all callers and replaced by each openDocument call, and again by the background
     * task when loading fails.
     */
    public static DocumentReader activeReader;

    public static DocumentReader getActiveReader() {
        return activeReader;
    }

    public static DocumentReader setActiveReader(DocumentReader reader) {
        activeReader = reader;
        return reader;
    }

    /**
     * A content: URI counts as a URL without parsing; anything else must parse as java.net.URL,
     * which rejects strings without a known protocol. A null uri throws inside the try and yields
     * false.
     */
    public static boolean isUrl(Uri uri) {
        try {
            String uriText = uri.toString();
            if (uriText.startsWith("content:")) {
                return true;
            } else {
                new URL(uriText);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The type check is a substring test on the full type, so "application/pdf" matches "pdf".
     * Failing that, the URI path is checked for the extension, for example a path ending in
     * ".epub".
     */
    public static boolean matchesType(Uri uri, String fullType, String expectedType) {
        if (fullType != null && fullType.contains(expectedType)) {
            return true;
        } else if (uri == null) {
            return false;
        } else {
            String path = uri.getPath();
            if (path != null && path.endsWith("." + expectedType)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The order of checks decides the reader: audio is rejected first, non-URL input becomes plain
     * text, and HTML is the choice for any http URI that matched no earlier type. An http link
     * whose path ends in ".pdf" therefore gets PdfReader.
     */
    public static void openDocument(final Context context, final Uri uri, String requestedType,
                                    HtmlReader.DownloadHandler handler) {
        DocumentInfo document = uri == null ?
                new DocumentInfo(null, 0, 0) :
                DocumentReader.getDocumentInfo(uri.toString());
        document.setType(requestedType);
        DocumentInfo.calculate(context, document);

        final String fullType = document.getType();

        Logger.info(ReaderController.class.getSimpleName(), "Loading type " + fullType + " from URI " + uri);

        if (matchesType(uri, fullType, "audio")) {
            DocumentReader.notifyError(2, fullType);
            return;
        } else if (!isUrl(uri)) {
            activeReader = new PlainTextReader();
            document.setUri("speechit://edit_text");
        } else if (matchesType(uri, fullType, "image")) {
            activeReader = new ImagesReader();
        } else if (matchesType(uri, fullType, "pdf")) {
            activeReader = new PdfReader();
        } else if (matchesType(uri, fullType, "epub")) {
            activeReader = new EpubReader();
        } else if (matchesType(uri, fullType, "html") || (uri != null && uri.toString().startsWith("http"))) {
            HtmlReader htmlReader = new HtmlReader();
            htmlReader.setListener(handler);
            activeReader = htmlReader;
        } else {
            activeReader = new PlainTextReader();
            document.setUri("speechit://edit_text");
        }

        activeReader.setDocument(document);

        // Loading runs on a background thread, so load and the listener notifications inside run
        // on that thread too.
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... voids) {
                try {
                    byte[] bytes = loadBytes(context, uri, document.getUri());
                    // Binary data is rejected only for the plain text reader and only when the
                    // type is not exactly text/plain.
                    if (!"text/plain".equals(fullType) && FileUtils.isBinary(bytes) && getActiveReader() instanceof PlainTextReader) {
                        DocumentReader.notifyError(2, fullType);
                        return null;
                    }
                    getActiveReader().load(bytes);
                    Logger.info(ReaderController.class.getSimpleName(), bytes.length + " loaded from uri " + uri);
                } catch (Exception e) {
                    Logger.info(ReaderController.class.getSimpleName(), "Error loading. Defaulting to EditText. URI " + uri);
                    DocumentReader.notifyError(0, e.getMessage());
                    setActiveReader(new PlainTextReader());
                    document.setUri("speechit://edit_text");
                } catch (OutOfMemoryError memoryError) {
                    DocumentReader.notifyError(2, fullType);
                    setActiveReader(new PlainTextReader());
                    document.setUri("speechit://edit_text");
                } finally {
                    DocumentReader.saveToHistory(document);
                    DocumentReader.notifyStart();
                }

                return null;
            }
        }.execute();

    }

    /**
     * Non-URL input is treated as the text itself, so the bytes are the URI string's bytes, and a
     * null uri gives an empty array. For a URL the content resolver is tried first, and any
     * failure there falls back to an HTTP download of uriString.
     */
    public static byte[] loadBytes(Context context, Uri uri, String uriString) throws IOException {
        byte[] bytes;
        if (!isUrl(uri)) {
            bytes = uri == null ? new byte[0] : uri.toString().getBytes();
        } else {
            InputStream stream;
            try {
                stream = context.getContentResolver().openInputStream(uri);
                bytes = HttpUtils.readAll(stream);
            } catch (Exception e) {
                URL url = new URL(uriString);
                bytes = HttpUtils.downloadBytes(url);
            }
        }
        return bytes;
    }

    public static DocumentReader getCurrentReader() {
        return activeReader;
    }

    public static void hideDocumentViews(View view) {
        view.findViewById(R.id.imageDocumentFab).setVisibility(View.GONE);
        view.findViewById(R.id.imageDocument).setVisibility(View.GONE);
        view.findViewById(R.id.pdfDocument).setVisibility(View.GONE);
        view.findViewById(R.id.textDocument).setVisibility(View.GONE);
        view.findViewById(R.id.htmlDocument).setVisibility(View.GONE);
    }

    /**
     * Hides all five document views first, then shows only the ones for the active reader's class.
     * A reader of another class leaves every view hidden but still receives setupView.
     * activeReader must be set before this runs.
     */
    public static void showDocumentView(View rootView) {
        hideDocumentViews(rootView);
        if (activeReader instanceof ImagesReader) {
            rootView.findViewById(R.id.imageDocumentFab).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.imageDocument).setVisibility(View.VISIBLE);
        } else if (activeReader instanceof PdfReader) {
            rootView.findViewById(R.id.pdfDocument).setVisibility(View.VISIBLE);
        } else if (activeReader instanceof HtmlReader) {
            rootView.findViewById(R.id.htmlDocument).setVisibility(View.VISIBLE);
        } else if (activeReader instanceof PlainTextReader) {
            rootView.findViewById(R.id.textDocument).setVisibility(View.VISIBLE);
        }
        activeReader.setupView(rootView);
    }

}
