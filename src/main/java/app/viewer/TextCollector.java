package app.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The text of a page as runs, each with its box (null for blanks) in page units, so a sentence
 * can be found again on the page and highlighted.
 */
public class TextCollector {
	public final List<CharSequence> runs = new ArrayList<>();
	public final List<Rect> boxes = new ArrayList<>();
	/** Size of the page in the units of the boxes. */
	public int pageWidth, pageHeight;

	public void add(CharSequence text, Rect box) {
		runs.add(text);
		boxes.add(box);
	}

	/** Adds a recognized word; words come without separators, so a space goes before all but the first. */
	public void addElement(String text, Rect box) {
		if (!isEmpty())
			add(" ", null);
		add(text, box);
	}

	public boolean isEmpty() {
		return runs.isEmpty();
	}

	public CharSequence getLastRun() {
		return runs.get(runs.size() - 1);
	}

	public String getText() {
		StringBuilder text = new StringBuilder();
		for (CharSequence run : runs)
			text.append(run);
		return text.toString();
	}

	public void setPageSize(int width, int height) {
		pageWidth = width;
		pageHeight = height;
	}

	public void setImageSize(int width, int height) {
		setPageSize(width, height);
	}

	/** Sets bounds to the union of the boxes widened by the padding, and returns it. */
	public Rect getBounds(Rect bounds, int paddingX, int paddingY) {
		bounds.setEmpty();
		for (Rect box : boxes)
			if (box != null)
				bounds.union(box);
		bounds.inset(-paddingX, -paddingY);
		return bounds;
	}

	/**
	 * Boxes of the runs the first occurrence of the sentence covers, scaled to a bitmap of the
	 * given size. Whitespace and hyphens are ignored in the match, as line breaks, spaces and the
	 * hyphens pdf-replacements join at line ends differ from run to sentence.
	 */
	public List<Rect> findAreas(String sentence, int width, int height) {
		StringBuilder chars = new StringBuilder();
		List<Integer> owners = new ArrayList<>();
		for (int i = 0; i < runs.size(); i++) {
			CharSequence run = runs.get(i);
			for (int j = 0; j < run.length(); j++) {
				if (!Character.isWhitespace(run.charAt(j)) && run.charAt(j) != '-') {
					chars.append(run.charAt(j));
					owners.add(i);
				}
			}
		}
		String wanted = sentence.replaceAll("[\\s-]+", "");
		List<Rect> areas = new ArrayList<>();
		int start = wanted.isEmpty() ? -1 : chars.indexOf(wanted);
		if (start < 0)
			return areas;
		int last = -1;
		for (int k = start; k < start + wanted.length(); k++) {
			int run = owners.get(k);
			Rect box = boxes.get(run);
			if (run == last || box == null)
				continue;
			last = run;
			areas.add(new Rect(box.left * width / pageWidth, box.top * height / pageHeight,
					box.right * width / pageWidth, box.bottom * height / pageHeight));
		}
		return areas;
	}

	/** Draws the sentence's areas over the bitmap in translucent yellow and returns the bitmap. */
	public Bitmap drawHighlight(Bitmap bitmap, String sentence, int alpha) {
		Paint paint = new Paint();
		paint.setColor(Color.YELLOW);
		paint.setAlpha(alpha);
		Canvas canvas = new Canvas(bitmap);
		for (Rect area : findAreas(sentence, bitmap.getWidth(), bitmap.getHeight()))
			canvas.drawRect(area, paint);
		return bitmap;
	}
}
