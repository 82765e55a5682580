// Stand-in for iText 5's PdfReader (AGPL, not used) under the name PdfInfoParser calls; PDFBox reads the document.
package com.pdfApi.text.pdf;

import h7.g_2;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;

public class h0_2 {
	public final PDDocument document;

	public h0_2(byte[] data) throws IOException {
		document = Loader.loadPDF(data);
	}

	/** Page count. */
	public int s() {
		return document.getNumberOfPages();
	}

	/** Size of page n (from 1): its crop box, where the parser's coordinates start. */
	public g_2 v(int n) {
		PDRectangle box = document.getPage(n - 1).getCropBox();
		return new g_2(box.getWidth(), box.getHeight());
	}
}
