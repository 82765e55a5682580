// Stand-in for iText 5's TextRenderInfo (AGPL, not used): one string a page shows, as
// PdfReaderContentParser reads it with PDFBox.
package com.itextpdf.text.pdf.parser;

/**
 * Returns lines, space width and render mode as given, where iText derives them from font, matrix
 * and graphics state.
 */
public class TextRenderInfo {
	public final String text;
	public final GraphicsState gs;
	public final LineSegment baseline, ascentLine, descentLine;
	public final float singleSpaceWidth;
	public final int textRenderMode;

	public TextRenderInfo(String text, GraphicsState gs, LineSegment baseline, LineSegment ascentLine, LineSegment descentLine, float singleSpaceWidth, int textRenderMode) {
		this.text = text;
		this.gs = gs;
		this.baseline = baseline;
		this.ascentLine = ascentLine;
		this.descentLine = descentLine;
		this.singleSpaceWidth = singleSpaceWidth;
		this.textRenderMode = textRenderMode;
	}

	public String getText() {
		return text;
	}

	public GraphicsState getGraphicsState() {
		return gs;
	}

	public LineSegment getBaseline() {
		return baseline;
	}

	public LineSegment getAscentLine() {
		return ascentLine;
	}

	public LineSegment getDescentLine() {
		return descentLine;
	}

	public float getSingleSpaceWidth() {
		return singleSpaceWidth;
	}

	public int getTextRenderMode() {
		return textRenderMode;
	}

	public GraphicsState.Colour getFillColor() {
		return gs.getFillColor();
	}

	public GraphicsState.Colour getStrokeColor() {
		return gs.getStrokeColor();
	}
}
