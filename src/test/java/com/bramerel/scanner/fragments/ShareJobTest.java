/*
 * Tests of the share and export sheet, shown for a document, for a single page or for plain text.
 * Before each test the database is cleared, the IMAGE_SIZE scale is set and the main activity
 * starts. open() shows the sheet and presses its export button. export() types a file name,
 * presses one of the output buttons and returns the path the file is expected at in the exports
 * folder. The resulting files are read back with iText to check page counts, page sizes, text and
 * encryption. The intents that were started are checked for action, type, stream URI and extras.
 */
package com.bramerel.scanner.fragments;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.bramerel.scanner.R;
import com.bramerel.scanner.TestSupport;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.database.AppDatabase;
import com.bramerel.scanner.util.StorageFiles;
import com.google.android.material.textfield.TextInputLayout;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    private MainActivity activity;
    private ShareFragment share;

    @Before
    public void fresh() throws Exception {
        TestSupport.freshDatabase();
        // The scale is set on the enum constant before the activity starts, so every test begins
        // from scale 1.
        StorageFiles.PaperSize.IMAGE_SIZE.setScale(1);
        activity = TestSupport.startMain().get();
    }

    /** Closes on the main looper alone, so that TestSupport.settle never meets the quitting worker thread. */
    static void close(ShareFragment share) {
        share.dismiss();
        // idle() runs only the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View v(int id) {
        return share.getView().findViewById(id);
    }

    private void open(Runnable show) {
        show.run();
        TestSupport.settle();
        // Found by tag in the activity's fragment manager, since the sheet is shown there in these
        // tests.
        share = (ShareFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareFragment");
        // After this press, exportAndShare expects shareView to be visible.
        v(R.id.btExportTo).performClick();
    }

    private void select(int spinner, int position) {
        ((Spinner) v(spinner)).setSelection(position);
        TestSupport.settle();
    }

    private String export(String name, String extension, int button) {
        ((EditText) v(R.id.tietName)).setText(name);
        v(button).performClick();
        TestSupport.settle();
        // Only builds the expected path; whether the file was written is up to each test to check.
        return new File(StorageFiles.getExportsDir(), name + extension).getPath();
    }

    private Intent sent() {
        // Share actions are started through a chooser, so the real intent is its EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void exportAndShare() throws Exception {
        long report = PagesJobTest.document("Report", 2, 300, 400);
        open(() -> ShareFragment.showForDocument(report, activity.getSupportFragmentManager()));
        assertEquals(View.VISIBLE, v(R.id.shareView).getVisibility());
        assertEquals("Report", ((EditText) v(R.id.tietName)).getText().toString());
        // Page type position 2 gives 595x842 point pages, the A4 size in PDF points, as the
        // assertions below check.
        select(R.id.spPageType, 2);
        String pdf = export("Report", ".pdf", R.id.btExporToFileManager);
        PdfReader reader = new PdfReader(pdf);
        assertEquals(2, reader.getNumberOfPages());
        assertEquals(595, reader.getPageSize(2).getWidth(), 0.5);
        assertEquals(842, reader.getPageSize(2).getHeight(), 0.5);
        Intent intent = sent();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(StorageFiles.getUriForFile(activity, new File(pdf)), uri);
        // Report.pdf now exists, so overwrite is turned on before the same name is reused for the
        // email and other shares.
        v(R.id.cbOverwrite).performClick();
        export("Report", ".pdf", R.id.btShareOnEmail);
        // The email share sets a selector with mailto: data.
        assertEquals(Uri.parse("mailto:"), sent().getSelector().getData());
        export("Report", ".pdf", R.id.btShareOther);
        assertEquals(activity.getString(R.string.email_body), sent().getStringExtra(Intent.EXTRA_TEXT));
        close(share);

        long page = AppDatabase.getInstance(activity).getImageDao().getFirstImage(report).getId();
        open(() -> ShareFragment.showForImage(page, activity.getSupportFragmentManager()));
        // With the scale at 1, the PNG export keeps the page's own height of 400 px.
        assertEquals(400, BitmapFactory.decodeFile(export("page", ".png", R.id.btExporToFileManager)).getHeight());
        assertEquals("image/*", sent().getType());
        // Export type position 1 switches the single image to a one-page PDF.
        select(R.id.spExportType, 1);
        assertEquals(1, new PdfReader(export("page", ".pdf", R.id.btExporToFileManager)).getNumberOfPages());
        close(share);

        open(() -> ShareFragment.showForText("Scanned words", activity.getSupportFragmentManager()));
        String text = export("words", ".pdf", R.id.btExporToFileManager);
        // Text is written into the PDF as text, so iText extracts it unchanged.
        assertEquals("Scanned words", PdfTextExtractor.getTextFromPage(new PdfReader(text), 1));
    }

    @Test
    public void passwordEncryptsWhenCheckedAndNotBlank() throws Exception {
        long report = PagesJobTest.document("Report", 1, 100, 100);
        open(() -> ShareFragment.showForDocument(report, activity.getSupportFragmentManager()));
        v(R.id.cbAddPassword).performClick();
        ((EditText) v(R.id.tietPassword)).setText("secret");
        String locked = export("locked", ".pdf", R.id.btExporToFileManager);
        try {
            // With a password set, opening the file without one must throw BadPasswordException.
            new PdfReader(locked);
            fail("opened without the password");
        } catch (BadPasswordException expected) {
        }
        assertTrue(new PdfReader(locked, "secret".getBytes()).isEncrypted());
        ((EditText) v(R.id.tietPassword)).setText("   ");
        assertFalse(new PdfReader(export("open", ".pdf", R.id.btExporToFileManager)).isEncrypted());
    }

    @Test
    public void nameErrorsAndOverwrite() throws Exception {
        long report = PagesJobTest.document("Report", 1, 100, 120);
        long page = AppDatabase.getInstance(activity).getImageDao().getFirstImage(report).getId();
        open(() -> ShareFragment.showForImage(page, activity.getSupportFragmentManager()));
        TextInputLayout name = (TextInputLayout) v(R.id.tilName);
        // The folder is counted beforehand so that a refused export can be shown to write nothing.
        int exports = StorageFiles.getExportsDir().list().length;
        export(" ?* ", "", R.id.btExporToFileManager);
        assertEquals(activity.getString(R.string.error_enter_file_name), name.getError().toString());
        assertEquals(exports, StorageFiles.getExportsDir().list().length);

        File png = new File(StorageFiles.getExportsDir(), "pic.png");
        // A non-image file holding "old" takes the name first; without overwrite the export is
        // refused and the content stays unchanged.
        Files.write(png.toPath(), "old".getBytes());
        export("pic", ".png", R.id.btExporToFileManager);
        assertEquals(activity.getString(R.string.error_file_exists), name.getError().toString());
        assertEquals("old", new String(Files.readAllBytes(png.toPath())));
        v(R.id.cbOverwrite).performClick();
        export("pic", ".png", R.id.btExporToFileManager);
        // With overwrite on, the file is replaced by the real 120 px high page image.
        assertEquals(120, BitmapFactory.decodeFile(png.getPath()).getHeight());
    }

    @Test
    public void idCardStacksImagesOnA4Pages() throws Exception {
        long cards = PagesJobTest.document("Cards", 3, 400, 300);
        open(() -> ShareFragment.showForDocument(cards, activity.getSupportFragmentManager()));
        // Choosing ID card mode forces A4 and disables position 0 of the size list.
        select(R.id.spIdCard, 1);
        Spinner sizes = (Spinner) v(R.id.spPageType);
        assertEquals(StorageFiles.PaperSize.A4, sizes.getSelectedItem());
        assertFalse(((ArrayAdapter<?>) sizes.getAdapter()).isEnabled(0));
        PdfReader reader = new PdfReader(export("cards", ".pdf", R.id.btExporToFileManager));
        // Three 400x300 cards are stacked two to a page, so three cards make two A4 pages.
        assertEquals(2, reader.getNumberOfPages());
        assertEquals(842, reader.getPageSize(2).getHeight(), 0.5);
        for (String size : new String[]{"A3", "A4", "A5", "LETTER", "TABLOID", "LEDGER", "LEGAL"}) {
            // Each PaperSize must match iText's rectangle of the same name to within 1 point in
            // both width and height.
            assertEquals(size, PageSize.getRectangle(size).getWidth(), StorageFiles.PaperSize.valueOf(size).getWidth(), 1);
            assertEquals(size, PageSize.getRectangle(size).getHeight(), StorageFiles.PaperSize.valueOf(size).getHeight(), 1);
        }
    }
}
