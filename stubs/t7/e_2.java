// Stand-in for iText 5's ImageRenderInfo (AGPL, not used); q_2 sends no image callbacks.
package t7;

public class e_2 {
	public p_2 image;
	public k_2 matrix;
	public t_2 startPoint;

	public p_2 c() {
		return image;
	}

	public k_2 d() {
		return matrix;
	}

	public t_2 e() {
		return startPoint;
	}
}
