// Stand-in for iText 5's PdfReader (AGPL, not used); PDFBox reads the document.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Rectangle;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;

public class PdfReader {
	public final PDDocument document;

	public PdfReader(byte[] data) throws IOException {
		document = Loader.loadPDF(data);
	}

	public int getNumberOfPages() {
		return document.getNumberOfPages();
	}

	/** Size of page n (from 1): its crop box, where the parser's coordinates start. */
	public Rectangle getPageSize(int n) {
		// Gives the crop box size, where iText's getPageSize gives the media box.
		PDRectangle box = document.getPage(n - 1).getCropBox();
		return new Rectangle(box.getWidth(), box.getHeight());
	}
}
