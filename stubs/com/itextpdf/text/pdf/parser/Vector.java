// Stand-in for iText 5's Vector (AGPL, not used): x, y and z (1 for points).
package com.itextpdf.text.pdf.parser;

public class Vector {
	public final float[] v;

	public Vector(float x, float y, float z) {
		v = new float[] { x, y, z };
	}

	public float get(int i) {
		return v[i];
	}

	/** This minus other. */
	public Vector subtract(Vector o) {
		return new Vector(v[0] - o.v[0], v[1] - o.v[1], v[2] - o.v[2]);
	}

	/** Cross product. */
	public Vector cross(Vector o) {
		return new Vector(v[1] * o.v[2] - v[2] * o.v[1], v[2] * o.v[0] - v[0] * o.v[2], v[0] * o.v[1] - v[1] * o.v[0]);
	}

	public float length() {
		return (float) Math.sqrt(lengthSquared());
	}

	/** Squared length. */
	public float lengthSquared() {
		return v[0] * v[0] + v[1] * v[1] + v[2] * v[2];
	}
}
