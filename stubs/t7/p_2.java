// Stand-in for iText 5's PdfImageObject (AGPL, not used): encoded image and mask bytes.
package t7;

public class p_2 {
	public byte[] image, mask;

	public byte[] c() {
		return image;
	}

	public byte[] d() {
		return mask;
	}
}
