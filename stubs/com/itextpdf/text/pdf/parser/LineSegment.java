// Stand-in for iText 5's LineSegment (AGPL, not used).
package com.itextpdf.text.pdf.parser;

public class LineSegment {
	public final Vector start, end;

	public LineSegment(Vector start, Vector end) {
		this.start = start;
		this.end = end;
	}

	public Vector getStartPoint() {
		return start;
	}

	public Vector getEndPoint() {
		return end;
	}
}
