/*
 * Robolectric tests of the exports screen. Before each test, files() writes three files of known
 * size and age into the exports folder on external storage and starts the main activity. Each test
 * opens the screen from the navigation drawer and reads the RecyclerView rows back as text. Most
 * helpers build on one another: rename uses fileAction, which clicks a child of list(). Each
 * helper ends with settle() so that the work queued by a click has run before anything is
 * asserted.
 */
package com.bramerel.scanner.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.bramerel.scanner.TestSupport.settle;
import static com.bramerel.scanner.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 15: the exports list, reached from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ExportsJobTest {
    /**
     * Dividing by 1000 and multiplying back drops the milliseconds (1234567 becomes 1234000), so
     * the time set on b.pdf and the time formatted in the date assertion are the same whole
     * second.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;
    private File dir;
    private MainActivity main;

    @Before
    public void files() throws IOException {
        dir = new File(Environment.getExternalStorageDirectory(), "Photo Scanner/Exports");
        // The three timestamps are 48 h old, 24 h old and now (172800000 ms and 86400000 ms),
        // which gives the default newest-first order b, C, a. The sizes 10, 1500000 and 2500 bytes
        // are the ones expected to read "10 B", "1.5 MB" and "2.5 kB".
        file("a.pdf", 10, now - 172800000L);
        file("C.txt", 1500000, now - 86400000L);
        file("b.pdf", 2500, now);
        // The activity starts only after the files exist, so the first visit already lists all
        // three.
        main = startMain().get();
    }

    /**
     * Writes size zero bytes and then backdates the file; the timestamp is set after the stream
     * closes because writing would move the modification time again.
     */
    private void file(String name, int size, long time) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        f.setLastModified(time);
    }

    /** Opens the exports screen from the drawer, as a new visit. */
    private void visit() {
        ((NavigationView) main.findViewById(R.id.nvMain)).getMenu().performIdentifierAction(R.id.action_exports, 0);
        settle();
    }

    private RecyclerView list() {
        RecyclerView list = main.findViewById(R.id.listDwnld);
        // A RecyclerView creates child views only during layout, so the list is measured and laid
        // out at a fixed 1080x1920 before its children are read. Without this, getChildCount would
        // stay 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The shown rows' text views of one id, top to bottom. */
    private List<String> rows(int id) {
        RecyclerView list = list();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        settle();
    }

    /** Clicks the row at index, then a button of the file dialog. */
    private void fileAction(int row, int button) {
        // Uses a child index, which matches the list position as long as the list is not scrolled.
        list().getChildAt(row).performClick();
        settle();
        // The row click has just shown the file dialog, so the latest dialog is that one.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        settle();
    }

    private void rename(int row, String name) {
        fileAction(row, R.id.renamedialog);
        // Pressing the rename button replaces the file dialog with an AlertDialog that holds the
        // name field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.renametext)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void exportsJob() {
        visit();
        // By default the list is newest first.
        assertEquals(Arrays.asList("b.pdf", "C.txt", "a.pdf"), rows(R.id.tvExportName));
        assertEquals(Arrays.asList("2.5 kB", "1.5 MB", "10 B"), rows(R.id.tvExportSize));
        assertEquals(new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss a").format(new Date(now)),
                rows(R.id.tvExportDate).get(0));
        click(R.id.layoutSortName);
        // The name order compares character codes: 'C' (67) comes before 'a' (97), so C.txt leads.
        assertEquals(Arrays.asList("C.txt", "a.pdf", "b.pdf"), rows(R.id.tvExportName));

        // In name order, row 1 is a.pdf. Opening it starts an ACTION_VIEW with a content URI and
        // the PDF type.
        fileAction(1, R.id.opendialog);
        Intent open = shadowOf(main).getNextStartedActivity();
        Uri uri = open.getData();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("/a.pdf"));
        assertEquals("application/pdf", open.getType());

        fileAction(1, R.id.sharedialog);
        // Sharing goes through a chooser; its EXTRA_INTENT holds the ACTION_SEND, which carries
        // the same content URI as the open intent.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/pdf", share.getType());

        rename(1, "report");
        // The extension is kept, and the renamed row stays at its position rather than being
        // re-sorted. By character code, report.pdf would otherwise follow b.pdf.
        assertEquals(Arrays.asList("C.txt", "report.pdf", "b.pdf"), rows(R.id.tvExportName));
        assertTrue(new File(dir, "report.pdf").exists());
        assertFalse(new File(dir, "a.pdf").exists());

        // One press of the delete button removes b.pdf from both the list and the disk, with no
        // confirmation answered here.
        fileAction(2, R.id.deletedialog);
        assertEquals(Arrays.asList("C.txt", "report.pdf"), rows(R.id.tvExportName));
        assertFalse(new File(dir, "b.pdf").exists());
    }

    @Test
    public void renameRefusesEmptyAndExistingNames() {
        visit();
        // Row 2 is a.pdf in date order. "b" would become b.pdf, which already exists, so both
        // attempts are refused.
        rename(2, "");
        assertEquals("Must fill some name.", ShadowToast.getTextOfLatestToast());
        rename(2, "b");
        assertEquals("File already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("b.pdf", "C.txt", "a.pdf"), rows(R.id.tvExportName));
        // Arrays.sort on strings also orders by character code, which is why C.txt comes first
        // here.
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("C.txt", "a.pdf", "b.pdf"), Arrays.asList(names));
    }

    /** A name without an extension is offered whole, and the renamed file gets ".pdf". */
    @Test
    public void renamesFileWithoutExtension() throws IOException {
        // Written one second after the others, so it is row 0 in newest-first order.
        file("notes", 10, now + 1000);
        visit();
        fileAction(0, R.id.renamedialog);
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.renametext);
        assertEquals("notes", input.getText().toString());
        input.setText("minutes");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(new File(dir, "minutes.pdf").exists());
        assertFalse(new File(dir, "notes").exists());
    }

    /** Name and date headers toggle as loadFiles says; the last order is kept for the next visit. */
    @Test
    public void sortTogglesAndIsKeptAcrossVisits() {
        visit();
        // The first date click flips the default newest-first order to oldest first, and the
        // second flips it back.
        click(R.id.layoutSortDate);
        assertEquals(Arrays.asList("a.pdf", "C.txt", "b.pdf"), rows(R.id.tvExportName));
        click(R.id.layoutSortDate);
        assertEquals(Arrays.asList("b.pdf", "C.txt", "a.pdf"), rows(R.id.tvExportName));
        click(R.id.layoutSortName);
        assertEquals(Arrays.asList("C.txt", "a.pdf", "b.pdf"), rows(R.id.tvExportName));
        // A second name click turns ascending order into descending: b.pdf, a.pdf, C.txt.
        click(R.id.layoutSortName);
        assertEquals(Arrays.asList("b.pdf", "a.pdf", "C.txt"), rows(R.id.tvExportName));
        // The descending name order survives leaving and reopening the screen.
        visit();
        assertEquals(Arrays.asList("b.pdf", "a.pdf", "C.txt"), rows(R.id.tvExportName));
    }
}
