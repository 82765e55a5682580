// Stand-in for iText 5's GraphicsState (AGPL, not used): the state q_2 takes from PDFBox for a text run.
package t7;

public class d_2 {
	public final Font font;
	public final float fontSize, lineWidth;
	public final Colour fill, stroke;

	public d_2(Font font, float fontSize, float lineWidth, Colour fill, Colour stroke) {
		this.font = font;
		this.fontSize = fontSize;
		this.lineWidth = lineWidth;
		this.fill = fill;
		this.stroke = stroke;
	}

	public Colour b() {
		return fill;
	}

	public Font c() {
		return font;
	}

	public float d() {
		return fontSize;
	}

	public float g() {
		return lineWidth;
	}

	public Colour h() {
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

		public int a() {
			return argb;
		}
	}
}
