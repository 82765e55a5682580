// Stand-in for iText 5's PathPaintingRenderInfo (AGPL, not used); q_2 sends no path callbacks.
package t7;

public class n_2 {
	public k_2 ctm;
	public d_2 gs;
	public int lineCap, lineJoin, operation, rule;

	public k_2 a() {
		return ctm;
	}

	public d_2 b() {
		return gs;
	}

	public int c() {
		return lineCap;
	}

	public int d() {
		return lineJoin;
	}

	public int e() {
		return operation;
	}

	public int f() {
		return rule;
	}
}
