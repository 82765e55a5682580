// Stand-in for the iText 5 content stream processor's flag (AGPL, not used) that skips image processing;
// PdfReaderContentParser sends no image callbacks at all.
package com.itextpdf.text.pdf.parser;

public class PdfContentStreamProcessor {
	public static boolean skipImages;
}
