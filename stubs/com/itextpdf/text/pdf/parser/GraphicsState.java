// Stand-in for iText 5's GraphicsState (AGPL, not used): the state PdfReaderContentParser takes from PDFBox for a text run.
package com.itextpdf.text.pdf.parser;

/**
 * Only font, size, line width and colours, fixed when built; iText's state also tracks the matrix
 * and spacing.
 */
public class GraphicsState {
	public final Font font;
	public final float fontSize, lineWidth;
	public final Colour fill, stroke;

	public GraphicsState(Font font, float fontSize, float lineWidth, Colour fill, Colour stroke) {
		this.font = font;
		this.fontSize = fontSize;
		this.lineWidth = lineWidth;
		this.fill = fill;
		this.stroke = stroke;
	}

	public Colour getFillColor() {
		return fill;
	}

	public Font getFont() {
		return font;
	}

	public float getFontSize() {
		return fontSize;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public Colour getStrokeColor() {
		return stroke;
	}

	public static class Font {
		public final String name;

		public Font(String name) {
			this.name = name;
		}

		public String getPostscriptFontName() {
			return name;
		}
	}

	public static class Colour {
		public final int argb;

		public Colour(int argb) {
			this.argb = argb;
		}

		public int getRGB() {
			return argb;
		}
	}
}
