/*
 * Maps PDF PostScript font names to cached Android typefaces. getTypeface reads bold and italic
 * from the name, strips the style suffix and any prefix up to '+', and swaps in an alias. It then
 * reuses or creates a typeface keyed by the name plus both flags. The maps are static and shared;
 * clearCaches empties the caches but keeps the aliases.
 */
package pdf.text;

import android.graphics.Typeface;

import app.core.Logger;

import java.util.HashMap;
import java.util.Map;

/*
 A class designed to keep track of typefaces used during rendering
 */
public class TypefaceManager {

	public static final Map<String, Float> fontWidthCache = new HashMap<String, Float>();
	public static final Map<String, String> fontAliases = new HashMap<String, String>();
	public static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	public static void clearCaches(){
		fontWidthCache.clear();
		typefaceCache.clear();
	}

	static {
		// Alias keys must be lowercase and free of style suffixes and prefixes, because the lookup
		// happens only after getTypeface has normalized the name.
		fontAliases.put("couriernewpsmt", "courier");
		fontAliases.put("couriernew", "courier");
		fontAliases.put("liberationmono", "courier");
		fontAliases.put("nimbusmonl-regu", "courier");
		fontAliases.put("droidsansmono", "courier");
		fontAliases.put("liberationsans", "helvetica");
		fontAliases.put("nimbussanl-regu", "helvetica");
		fontAliases.put("roboto-regular", "helvetica");
		fontAliases.put("times-roman", "times");
		fontAliases.put("timesnewromanpsmt", "times");
		fontAliases.put("timesnewroman", "times");
		fontAliases.put("timesnewromanps", "times");
		fontAliases.put("liberationserif", "times");
		fontAliases.put("nimbusromno9l-regu", "times");
		fontAliases.put("droidserif-regular", "times");
		fontAliases.put("arialmt", "arial");
	}

	public static Typeface getTypeface(String font) {
		font = font.toLowerCase();
		boolean bold = font.contains("bold");
		boolean italic = font.contains("italic") || font.contains("oblique");
		int style = Typeface.NORMAL;
		if (bold) {
			if (italic) {
				style = Typeface.BOLD_ITALIC;
			} else {
				style = Typeface.BOLD;
			}
		} else if (italic) {
			style = Typeface.ITALIC;
		}

		// split takes a regular expression, so the dot matches any character: "arial,bolditalic"
		// becomes "arial", with bold and italic both true.
		font = font.split(".bold")[0];
		font = font.split(".italic")[0];
		font = font.split(".oblique")[0];
		font = font.substring(font.indexOf('+') + 1);
		if (fontAliases.get(font) != null) {
			font = fontAliases.get(font);
		}

		// The key joins the name and flags, e.g. "arialtruetrue", so each style of a family caches
		// separately.
		Typeface tf = typefaceCache.get(font + bold + italic);
		if (tf == null) {
			tf = Typeface.create(font, style);
			typefaceCache.put(font + bold + italic, tf);
			Logger.info("TypefaceManager", "Cached " + font + ", bold=" + bold + ", italic=" + italic);
		}
		return tf;
	}

}
