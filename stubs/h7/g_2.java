// Stand-in for iText 5's Rectangle (AGPL, not used): the page size h0_2.v gives.
package h7;

public class g_2 {
	public final float width, height;

	public g_2(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float d() {
		return width;
	}

	public float a() {
		return height;
	}
}
