// Stand-in for iText 5's Matrix (AGPL, not used): nine values, row by row; 6 and 7 are the translation.
package com.itextpdf.text.pdf.parser;

public class Matrix {
	public final float[] values = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	public float get(int i) {
		return values[i];
	}
}
