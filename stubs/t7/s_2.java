// Stand-in for iText 5's TextRenderInfo (AGPL, not used): one string a page shows, as q_2 reads it with PDFBox.
package t7;

public class s_2 {
	public final String text;
	public final d_2 gs;
	public final i_2 baseline, ascentLine, descentLine;
	public final float singleSpaceWidth;
	public final int textRenderMode;

	public s_2(String text, d_2 gs, i_2 baseline, i_2 ascentLine, i_2 descentLine, float singleSpaceWidth, int textRenderMode) {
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

	public d_2 getGraphicsState() {
		return gs;
	}

	public i_2 getBaseline() {
		return baseline;
	}

	public i_2 getAscentLine() {
		return ascentLine;
	}

	public i_2 getDescentLine() {
		return descentLine;
	}

	public float getSingleSpaceWidth() {
		return singleSpaceWidth;
	}

	public int getTextRenderMode() {
		return textRenderMode;
	}

	public d_2.Colour getFillColor() {
		return gs.b();
	}

	public d_2.Colour getStrokeColor() {
		return gs.h();
	}
}
