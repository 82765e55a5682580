// Stand-in for ML Kit's recognized text, under the names the callers use: blocks of lines of words
// (elements) with their boxes in the image's pixels.
package b7;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    final StringBuilder text = new StringBuilder();
    final List<e_2> blocks = new ArrayList<>();

    public String a() {
        return text.toString();
    }

    public List<e_2> b() {
        return blocks;
    }

    public static class e_2 {
        final List<b_2> lines = new ArrayList<>();

        public List<b_2> d() {
            return lines;
        }
    }

    public static class b_2 {
        final List<a_3> elements = new ArrayList<>();

        public List<a_3> d() {
            return elements;
        }
    }

    public static class a_3 {
        final String text;
        final Rect box;

        a_3(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String d() {
            return text;
        }

        public Rect a() {
            return box;
        }
    }
}
