/*
 * Robolectric tests of the documents list. documents() seeds three documents through the DAOs,
 * with red thumbnails and 1 to 3 pages. MainActivity is started afterwards, and row names are read
 * after forcing a layout of the RecyclerView. The tests check the default order, row text and
 * thumbnail, the debounced search and its empty view, the four sort menus, opening a document, and
 * the back sequence. That sequence is: collapse search, show the exit snackbar, finish. Search
 * goes through DocumentsFragment's searchView and advances the main looper's clock so the
 * debounced query runs.
 */
package com.bramerel.scanner.fragments;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.TestSupport;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.database.AppDatabase;
import com.bramerel.scanner.database.DocumentDao;
import com.bramerel.scanner.database.ImageDao;
import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.model.ScanFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the documents list (search, sort, open, back). */
@RunWith(RobolectricTestRunner.class)
public class DocumentsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned only after seeding, because the list is loaded when the activity starts.
     */
    private MainActivity main;

    /** Three documents made through the DAOs, created in the order Zebra, Invoice, receipt, with 1..3 pages. */
    private void documents() throws Exception {
        DocumentDao dao = AppDatabase.getInstance(app).getDocumentDao();
        // The app keeps one database for the process, so an earlier test's documents are still there.
        for (ScanEntry old : dao.searchDocuments("", 4)) dao.deleteDocument(old.getId());
        ImageDao pages = AppDatabase.getInstance(app).getImageDao();
        // The created-at strings differ only by hour, so sorting by creation date ascending gives
        // Zebra, Invoice, receipt. The lowercase "receipt" tests how case affects name sorting.
        String[][] rows = {{"Zebra", "16-Dec-26 | 09:00:00 AM"}, {"Invoice", "16-Dec-26 | 10:00:00 AM"}, {"receipt", "16-Dec-26 | 11:00:00 AM"}};
        for (int i = 0; i < rows.length; i++) {
            // Each document gets its own solid red bitmap, so the thumbnail's centre pixel can be
            // compared with Color.RED.
            Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            ScanEntry doc = new ScanEntry();
            doc.setName(rows[i][0]);
            doc.setCreatedAt(rows[i][1]);
            // Page count i+1 matches the i+1 page rows inserted by the inner loop.
            doc.setPageCount(i + 1);
            doc.setThumbnail(TestSupport.save(red, new File(app.getCacheDir(), i + ".png")).getPath());
            long id = dao.insertDocument(doc);
            for (int n = 0; n <= i; n++) {
                ScanFile page = new ScanFile();
                page.setDocumentId(id);
                // Pages reuse the thumbnail file as their original, so every stored path points at
                // an existing image.
                page.setOriginalPath(doc.getThumbnail());
                pages.insertImage(page);
            }
        }
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContainerMain);
    }

    private RecyclerView list() {
        RecyclerView list = main.findViewById(R.id.rvDocuments);
        // An exact 1080x1920 measure and layout makes the RecyclerView bind its rows; the tests
        // expect all three rows to fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private List<String> names() {
        RecyclerView list = list();
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so the names come in on-screen order.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvDocumentName)).getText().toString());
        return names;
    }

    private Toolbar toolbar() {
        return current().getView().findViewById(R.id.toolbar);
    }

    private void menu(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
        TestSupport.settle();
    }

    /** Opens the search and types the query; the list follows after the debounce. */
    private void search(String query) {
        // The action view is expanded before setQuery; submit is false, so only the text change
        // drives the search.
        toolbar().getMenu().findItem(R.id.action_search).expandActionView();
        ((DocumentsFragment) current()).searchView.setQuery(query, false);
        // 300 ms of looper time passes the debounce, then settle runs the resulting list update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.settle();
    }

    @Test
    public void documentsJob() throws Exception {
        documents();
        main = TestSupport.startMain().get();
        // Default order is newest first: 11:00 receipt, 10:00 Invoice, 09:00 Zebra.
        assertEquals(Arrays.asList("receipt", "Invoice", "Zebra"), names());
        View row = list().getChildAt(0);
        assertEquals("16-Dec-26 | 11:00:00 AM", ((TextView) row.findViewById(R.id.tvDocumentDate)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.tvDocumentPageCount)).getText().toString());
        // The thumbnail is loaded asynchronously, so it is read only after another settle.
        TestSupport.settle();
        Bitmap thumb = ((BitmapDrawable) ((ImageView) list().getChildAt(0).findViewById(R.id.ivDocumentThumbnail)).getDrawable()).getBitmap();
        assertEquals(Color.RED, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));

        search("inv");
        // "inv" matches "Invoice" despite the case difference.
        assertEquals(Arrays.asList("Invoice"), names());
        search("");
        assertEquals(3, names().size());
        search("xyz");
        // A query with no match shows the noDocs view; clearing the query hides it again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noDocs).getVisibility());
        search("");
        assertEquals(View.GONE, main.findViewById(R.id.noDocs).getVisibility());

        menu(R.id.action_sort_by_name_asc);
        // Name ascending puts "receipt" after "Zebra", because 'I' (73) < 'Z' (90) < 'r' (114), so
        // the name comparison is case-sensitive.
        assertEquals(Arrays.asList("Invoice", "Zebra", "receipt"), names());
        menu(R.id.action_sort_by_name_desc);
        assertEquals(Arrays.asList("receipt", "Zebra", "Invoice"), names());
        menu(R.id.action_sort_by_created_on_asc);
        assertEquals(Arrays.asList("Zebra", "Invoice", "receipt"), names());
        menu(R.id.action_sort_by_created_on_desc);
        assertEquals(Arrays.asList("receipt", "Invoice", "Zebra"), names());

        // In the restored newest-first order, row 1 is Invoice, and its pages screen shows that
        // name as the toolbar title.
        list().getChildAt(1).findViewById(R.id.cvDocument).performClick();
        TestSupport.settle();
        assertTrue(current() instanceof ImagesFragment);
        assertEquals("Invoice", toolbar().getTitle().toString());

        main.onBackPressed();
        TestSupport.settle();
        assertTrue(current() instanceof DocumentsFragment);
        // search("") expands the search view again, so the next back only collapses it.
        search("");
        assertTrue(((DocumentsFragment) current()).isSearchExpanded());
        main.onBackPressed();
        TestSupport.settle();
        assertFalse(((DocumentsFragment) current()).isSearchExpanded());
        assertNull(main.findViewById(com.google.android.material.R.id.snackbar_text));
        // The second back on the list shows the exit snackbar without finishing; a third back
        // finishes the activity.
        main.onBackPressed();
        TestSupport.settle();
        assertEquals(main.getString(R.string.msg_exit_app), ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Each keystroke restarts the 256 ms wait, so only the last query is searched, once typing pauses. */
    @Test
    public void searchWaitsForTypingToPause() throws Exception {
        documents();
        main = TestSupport.startMain().get();
        // "z" matches only Zebra, giving a known list before the rapid typing.
        search("z");
        assertEquals(Arrays.asList("Zebra"), names());
        SearchView searchView = ((DocumentsFragment) current()).searchView;
        searchView.setQuery("r", false);
        // 200 ms is shorter than the wait, so "r" never runs; had it run, the list would be
        // receipt and Zebra.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        searchView.setQuery("inv", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // 200 ms after "inv" the list is unchanged, so the earlier "r" was dropped, not delayed.
        assertEquals(Arrays.asList("Zebra"), names());
        // The extra 100 ms brings "inv" to 300 ms, past the wait, so only that query is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("Invoice"), names());
    }
}
