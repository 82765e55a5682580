// Stand-in for iText 5's LineSegment (AGPL, not used).
package t7;

public class i_2 {
	public final t_2 start, end;

	public i_2(t_2 start, t_2 end) {
		this.start = start;
		this.end = end;
	}

	public t_2 c() {
		return start;
	}

	public t_2 a() {
		return end;
	}
}
