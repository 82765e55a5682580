// Stand-in for iText 5's Vector (AGPL, not used): x, y and z (1 for points).
package t7;

public class t_2 {
	public final float[] v;

	public t_2(float x, float y, float z) {
		v = new float[] { x, y, z };
	}

	public float c(int i) {
		return v[i];
	}

	/** This minus other. */
	public t_2 f(t_2 o) {
		return new t_2(v[0] - o.v[0], v[1] - o.v[1], v[2] - o.v[2]);
	}

	/** Cross product. */
	public t_2 b(t_2 o) {
		return new t_2(v[1] * o.v[2] - v[2] * o.v[1], v[2] * o.v[0] - v[0] * o.v[2], v[0] * o.v[1] - v[1] * o.v[0]);
	}

	public float d() {
		return (float) Math.sqrt(e());
	}

	/** Squared length. */
	public float e() {
		return v[0] * v[0] + v[1] * v[1] + v[2] * v[2];
	}
}
