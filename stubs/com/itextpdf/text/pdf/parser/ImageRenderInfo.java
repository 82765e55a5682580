// Stand-in for iText 5's ImageRenderInfo (AGPL, not used); PdfReaderContentParser sends no image callbacks.
package com.itextpdf.text.pdf.parser;

public class ImageRenderInfo {
	public PdfImageObject image;
	public Matrix matrix;
	public Vector startPoint;

	public PdfImageObject getImage() {
		return image;
	}

	public Matrix getImageCTM() {
		return matrix;
	}

	public Vector getStartPoint() {
		return startPoint;
	}
}
