// Stand-in for ML Kit's entry point to text recognition: hands out the tesseract-backed TextRecognizer.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    /**
     * The options are ignored; ML Kit picks the recognizer's script from them.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
