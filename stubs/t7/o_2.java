// Stand-in for the iText 5 flag (AGPL, not used) that skips image processing; q_2 sends no image callbacks at all.
package t7;

public class o_2 {
	public static boolean j;
}
