/*
 * Defines a page-based document display. A caller loads the bytes first, then opens the document
 * at a page, and can then move between pages, render a thumbnail or get a text parser.
 */
package document;

import android.graphics.Bitmap;

import pdf.text.PdfInfoParser;

import java.io.IOException;

/**
 * A view that shows a document page by page.
 */
public interface DocumentView {

	void loadDocument(byte[] data, String name) throws IOException;

	/** Shows the loaded document from the given page; the listener hears page changes and the page count. */
	void openDocument(int page, LoadListener listener);

	void goToPage(int page);

	Bitmap getThumbnail(int width);

	PdfInfoParser getTextParser();

	interface LoadListener {
		void onPageChanged(int page, int pageCount);

		void onPageCount(int pageCount);
	}
}
