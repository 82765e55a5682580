// Stand-in for pdfium-android's PdfDocument (a native renderer that cannot load here): holds the PDFBox document.
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfDocument {
	final PDDocument document;
	final PDFRenderer renderer;

	PdfDocument(PDDocument document) {
		this.document = document;
		renderer = new PDFRenderer(document);
	}
}
