// Stand-in for iText 5's PdfImageObject (AGPL, not used): encoded image and mask bytes.
package com.itextpdf.text.pdf.parser;

public class PdfImageObject {
	public byte[] image, mask;

	public byte[] getImageAsBytes() {
		return image;
	}

	public byte[] getMaskAsBytes() {
		return mask;
	}
}
