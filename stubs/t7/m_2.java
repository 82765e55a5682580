// Stand-in for iText 5's PathConstructionRenderInfo (AGPL, not used); q_2 sends no path callbacks.
package t7;

import java.util.List;

public class m_2 {
	public k_2 ctm;
	public int operation;
	public List<Float> segmentData;

	public k_2 a() {
		return ctm;
	}

	public int b() {
		return operation;
	}

	public List<Float> c() {
		return segmentData;
	}
}
