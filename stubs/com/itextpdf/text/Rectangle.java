// Stand-in for iText 5's Rectangle (AGPL, not used): the page size PdfReader.getPageSize gives.
package com.itextpdf.text;

public class Rectangle {
	public final float width, height;

	public Rectangle(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
