// Stand-in for ML Kit's text recognition client, which TextRecognition.getClient gives. The recognition
// is handed on to tesseract (Debian's tesseract-ocr, English data): the bitmap goes to a temporary PNG and
// tesseract's TSV output gives the blocks, lines and words with their pixel boxes.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer {
    // One background thread: pages are recognized in the order they are sent.
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "text-recognition");
        thread.setDaemon(true);
        return thread;
    });

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        EXECUTOR.execute(() -> {
            try {
                source.setResult(recognize(image.bitmap));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /**
     * Where ML Kit recognizes with its own on-device model, this runs the tesseract program, so
     * the layout follows tesseract's and a missing program or a non-zero exit fails the task.
     */
    private static Text recognize(Bitmap bitmap) throws Exception {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                    throw new IOException("Cannot write the image");
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "eng", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Text result = new Text();
            Text.TextBlock block = null;
            Text.Line line = null;
            String blockKey = null, lineKey = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = reader.readLine()) != null) {
                    // level page block par line word left top width height conf text; level 5 is a word.
                    String[] cols = row.split("\t", -1);
                    if (cols.length < 12 || !cols[0].equals("5") || cols[11].trim().isEmpty())
                        continue;
                    // Blocks follow tesseract's block numbers and lines follow its paragraph and
                    // line numbers, so a tesseract paragraph gets no level of its own, as ML Kit
                    // has none.
                    if (!cols[2].equals(blockKey)) {
                        blockKey = cols[2];
                        lineKey = null;
                        block = new Text.TextBlock();
                        result.blocks.add(block);
                    }
                    if (!(cols[3] + ' ' + cols[4]).equals(lineKey)) {
                        lineKey = cols[3] + ' ' + cols[4];
                        line = new Text.Line();
                        block.lines.add(line);
                        if (result.text.length() > 0)
                            result.text.append('\n');
                    } else {
                        result.text.append(' ');
                    }
                    int left = Integer.parseInt(cols[6]), top = Integer.parseInt(cols[7]);
                    String word = cols[11].trim();
                    line.elements.add(new Text.Element(word, new Rect(left, top,
                            left + Integer.parseInt(cols[8]), top + Integer.parseInt(cols[9]))));
                    result.text.append(word);
                }
            }
            int exit = process.waitFor();
            if (exit != 0)
                throw new IOException("tesseract failed with exit code " + exit);
            return result;
        } finally {
            png.delete();
        }
    }
}
