package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Firebase ML Vision's on-device text recognizer, which no registry here serves. It
 * writes the bitmap to a temporary PNG and runs Debian's tesseract on it, in the calling thread;
 * tesseract's TSV rows (level 2 block, 4 line, 5 word) become blocks, lines and words. The task
 * fails when tesseract does; its listeners run on the main thread.
 */
public class FirebaseVisionTextRecognizer {

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        TaskCompletionSource<FirebaseVisionText> source = new TaskCompletionSource<>();
        try {
            source.setResult(parseTsv(runTesseract(image.getBitmap())));
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private static String runTesseract(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Could not write the image for tesseract");
                }
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            ByteArrayOutputStream tsv = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(tsv);
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("tesseract exited with " + exitCode);
            }
            return tsv.toString(StandardCharsets.UTF_8.name());
        } finally {
            png.delete();
        }
    }

    /**
     * Columns: level page block paragraph line word left top width height conf text. A block or
     * line joins the result with its first word, so none is empty.
     */
    static FirebaseVisionText parseTsv(String tsv) {
        FirebaseVisionText text = new FirebaseVisionText();
        FirebaseVisionText.TextBlock block = null;
        FirebaseVisionText.Line line = null;
        String[] rows = tsv.split("\n");
        for (int i = 1; i < rows.length; i++) {
            String[] f = rows[i].split("\t", -1);
            if (f.length < 12) continue;
            int level = Integer.parseInt(f[0]);
            if (level == 2) {
                block = new FirebaseVisionText.TextBlock();
            } else if (level == 4) {
                line = new FirebaseVisionText.Line();
            } else if (level == 5 && !f[11].trim().isEmpty()) {
                int left = Integer.parseInt(f[6]);
                int top = Integer.parseInt(f[7]);
                Rect box = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
                line.elements.add(new FirebaseVisionText.Element(f[11].trim(), box));
                if (line.elements.size() == 1) {
                    block.lines.add(line);
                    if (block.lines.size() == 1) text.textBlocks.add(block);
                }
            }
        }
        return text;
    }
}
