/*
 * Runs text recognition on pages drawn in the test, by way of the editor's OCR action. The editor
 * is reached through ImageEditorJobTest.openEditor. For a page with words, the result dialog's
 * copy, PDF-export and share buttons are checked against the recognized text. A blank page is
 * expected to give a toast, no dialog, and a hidden progress overlay.
 */
package com.bramerel.scanner.fragments;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.TestSupport;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.util.StorageFiles;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class OcrJobTest {

    /** Large clear black words on white, one line each. */
    private static Bitmap page(String... lines) {
        // Each line takes 120 px plus an 80 px margin, with baselines at 100 + 120 x i. For two
        // lines the page is 900x320 with baselines at 100 and 220. With no lines it is a blank
        // 900x80 page.
        Bitmap bitmap = Bitmap.createBitmap(900, 80 + 120 * lines.length, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(80);
        for (int i = 0; i < lines.length; i++) new Canvas(bitmap).drawText(lines[i], 60, 100 + 120 * i, paint);
        return bitmap;
    }

    /** Runs the OCR action and waits until tesseract and the PDF steps end in a dialog or a toast. */
    private static void recognize(MainActivity activity) {
        ImageEditorJobTest.action(activity, R.id.action_ocr);
        // Settles in rounds until a dialog or a toast appears, with a cap of 100 rounds so that a
        // recognition that never finishes fails the assertions instead of looping forever.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null && ShadowToast.getLatestToast() == null; i++)
            TestSupport.settle();
    }

    @Test
    public void recognizeText() throws Exception {
        MainActivity activity = ImageEditorJobTest.openEditor(page("HELLO WORLD", "SCAN THIS PAGE"), true);
        // A "/" in the document's name is dropped from the PDF's file name.
        ((TextView) ImageEditorJobTest.screen(activity).getView().findViewById(R.id.tvDocumentName)).setText("Q3/Q4 notes");
        recognize(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.ocrText)).getText().toString();
        // Surrounding whitespace is trimmed only for this comparison; the copy and PDF checks
        // below use the untrimmed text.
        assertEquals("HELLO WORLD\nSCAN THIS PAGE", text.trim());

        dialog.findViewById(R.id.copydialog).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the recognized text exactly, whitespace included.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        dialog.findViewById(R.id.PDF1dialog).performClick();
        try (PDDocument pdf = PDDocument.load(new File(StorageFiles.getExportsDir(), "Q3Q4 notes.pdf"))) {
            // PDFBox reads back from the PDF exactly the text shown in the dialog.
            assertEquals(text, new PDFTextStripper().getText(pdf));
        }
        // The PDF is then offered for viewing through a chooser whose EXTRA_INTENT is an
        // ACTION_VIEW of type application/pdf.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        dialog.findViewById(R.id.PDF2dialog).performClick();
        TestSupport.settle();
        // The share sheet is a child fragment of the editor, and it carries the recognized text as
        // its share_text argument.
        ShareFragment share = (ShareFragment) ImageEditorJobTest.screen(activity).getChildFragmentManager().findFragmentByTag("ShareFragment");
        assertEquals(text, share.getArguments().getString("share_text"));
    }

    @Test
    public void blankPageFindsNoText() throws Exception {
        MainActivity activity = ImageEditorJobTest.openEditor(page(), true);
        recognize(activity);
        assertEquals("No text found", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // The progress overlay shown for the recognition is gone again.
        assertEquals(View.GONE, ImageEditorJobTest.screen(activity).getView().findViewById(R.id.progressBarLayout).getVisibility());
    }
}
