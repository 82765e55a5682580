// Stand-in for ML Kit's recognized text: blocks of lines of words (elements) with their boxes in the
// image's pixels.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    final StringBuilder text = new StringBuilder();
    final List<TextBlock> blocks = new ArrayList<>();

    public String getText() {
        return text.toString();
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /**
     * Unlike ML Kit's TextBlock, this one has no text or bounding box of its own, only its lines.
     */
    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        final List<Element> elements = new ArrayList<>();

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        final String text;
        final Rect box;

        Element(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }
}
