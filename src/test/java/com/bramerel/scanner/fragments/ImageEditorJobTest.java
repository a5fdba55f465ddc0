/*
 * Tests of the page editor. openEditor stores a one-page document in a fresh database and starts
 * the main activity. It then clicks the document in the documents list and the page in the pages
 * list, as a user would, to reach the editor. The static helpers (colourPage, openEditor, screen,
 * action) are shared with OcrJobTest. The tests check filter tabs by sampling pixels, rotation,
 * the round trip through the drawing activity by way of its static bitmap field, renaming the
 * document, and saving. Saving writes a filtered file, sets the thumbnail and returns to the pages
 * screen.
 */
package com.bramerel.scanner.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.TestSupport;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.database.AppDatabase;
import com.bramerel.scanner.database.DocumentDao;
import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.model.ScanFile;
import com.bramerel.scanner.util.StorageFiles;
import com.burhanrashid52.imageeditor.EditImageActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ImageEditorJobTest {
    /**
     * The expected colours in filterTabs are derived from PAPER and INK.
     */
    static final int PAPER = Color.rgb(241, 200, 120), INK = Color.rgb(20, 30, 90), WHITE = Color.WHITE, BLACK = Color.BLACK;
    private MainActivity activity;

    /** Yellowish paper 120x80 with an 8 px dark-blue stroke down the middle (x 56..63). */
    static Bitmap colourPage() {
        // The paper point (10,10) lies outside the stroke, and the stroke point (60,40) lies
        // inside it.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PAPER);
        Paint ink = new Paint();
        ink.setColor(INK);
        new Canvas(bitmap).drawRect(56, 0, 64, 80, ink);
        return bitmap;
    }

    /**
     * A document "Receipts" with one cropped page showing the bitmap (no filtered file yet; an original
     * file only if asked), opened as a user does: the document, then its page.
     */
    static MainActivity openEditor(Bitmap bitmap, boolean withOriginal) throws Exception {
        // The database is cleared first, so this document is the only one and sits at list
        // position 0.
        TestSupport.freshDatabase();
        AppDatabase database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        ScanEntry document = new ScanEntry();
        document.setName("Receipts");
        document.setPageCount(1);
        ScanFile page = new ScanFile();
        page.setDocumentId(database.getDocumentDao().insertDocument(document));
        // The page always records this original path, but the file is written only when
        // withOriginal is set. missingOriginalGoesBack relies on the path pointing at nothing.
        // nanoTime makes the names differ between calls.
        File original = new File(StorageFiles.getOriginalDir(), System.nanoTime() + ".png");
        page.setOriginalPath(original.getPath());
        // The cropped file is always written, and no filtered path is set on the page.
        page.setCroppedPath(TestSupport.save(bitmap, new File(StorageFiles.getCroppedDir(), System.nanoTime() + ".png")).getPath());
        if (withOriginal) TestSupport.save(bitmap, original);
        database.getImageDao().insertImage(page);
        MainActivity activity = TestSupport.startMain().get();
        ((RecyclerView) screen(activity).getView().findViewById(R.id.rvDocuments)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.settle();
        ((RecyclerView) screen(activity).getView().findViewById(R.id.rvImages)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.cvParent).performClick();
        TestSupport.settle();
        return activity;
    }

    static Fragment screen(MainActivity activity) {
        // The fragment in the main container changes with navigation, so it is looked up again on
        // every call rather than kept.
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContainerMain);
    }

    /** Clicks an item of the editor's bottom navigation. */
    static void action(MainActivity activity, int id) {
        screen(activity).getView().findViewById(R.id.bnvImageEditor).findViewById(id).performClick();
        TestSupport.settle();
    }

    private Fragment screen() {
        return screen(activity);
    }

    private Bitmap shown() {
        // Reads the bitmap the editor is showing; the cast expects a BitmapDrawable in the image
        // view.
        return ((BitmapDrawable) ((ImageView) screen().getView().findViewById(R.id.ivImageEditor)).getDrawable()).getBitmap();
    }

    private void tab(int position) {
        ((TabLayout) screen().getView().findViewById(R.id.tlFilters)).getTabAt(position).view.performClick();
        TestSupport.settle();
    }

    @Test
    public void editAPage() throws Exception {
        activity = openEditor(colourPage(), true);
        Fragment editor = screen();
        assertTrue(editor instanceof ImageEditorFragment);
        TextView name = editor.getView().findViewById(R.id.tvDocumentName);
        assertEquals("Receipts", name.getText().toString());
        // The editor's arguments carry the ids used later to read the document and the page back
        // from the database.
        long documentId = editor.getArguments().getLong("document_id"), pageId = editor.getArguments().getLong("image_id");

        tab(4);
        // Grey of PAPER: 0.299x241 + 0.587x200 + 0.114x120 = 72.06 + 117.4 + 13.68 = 203.14, which
        // gives 203.
        assertEquals(Color.rgb(203, 203, 203), shown().getPixel(10, 10));
        action(activity, R.id.action_rotate_90);
        assertEquals(80, shown().getWidth());
        // Rotating by 90 degrees swaps the 120x80 page to 80x120.
        assertEquals(120, shown().getHeight());

        // The drawing editor gets the current bitmap and hands back a drawn one.
        action(activity, R.id.action_editor);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditImageActivity.class.getName(), started.getComponent().getClassName());
        // The editor passes its current bitmap to the drawing activity through the static
        // EditImageActivity.bitmap field.
        assertTrue(shown().sameAs(EditImageActivity.bitmap));
        Bitmap drawn = Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.RED);
        // The test stands in for the drawing activity: it puts a red 80x120 bitmap, the rotated
        // size, into the same field and returns RESULT_OK.
        EditImageActivity.bitmap = drawn;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        TestSupport.settle();
        assertEquals(Color.RED, shown().getPixel(40, 60));

        name.performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.etDocumentName)).setText("Invoices");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // The new name shows at once and is stored in the database at the same time.
        assertEquals("Invoices", name.getText().toString());
        DocumentDao documents = AppDatabase.getInstance(activity).getDocumentDao();
        assertEquals("Invoices", documents.getDocument(documentId).getName());

        editor.getView().findViewById(R.id.action_done).performClick();
        TestSupport.settle();
        ScanFile saved = AppDatabase.getInstance(activity).getImageDao().getImage(pageId);
        // Done writes the shown bitmap as a PNG into the filtered directory and records it on the
        // page.
        assertEquals(StorageFiles.getFilteredDir(), saved.getFilteredFile().getParentFile());
        assertTrue(saved.getFilteredPath().endsWith(".png"));
        assertEquals(Color.RED, BitmapFactory.decodeFile(saved.getFilteredPath()).getPixel(40, 60));
        assertEquals("Invoices", documents.getDocument(documentId).getName());
        // The saved filtered file becomes the document's thumbnail.
        assertEquals(saved.getFilteredPath(), documents.getDocument(documentId).getThumbnail());
        assertTrue(screen() instanceof ImagesFragment);
    }

    /** Each tab's result from the original, at a paper point and a stroke point; tab 0 comes back last. */
    @Test
    public void filterTabs() throws Exception {
        activity = openEditor(colourPage(), true);
        // One row per tab: the paper colour, then the stroke colour. As a worked case for tab 7,
        // 241x127/255 = 120.03 gives 120, while 200x127/255 = 99.6 gives 100 and 120x127/255 =
        // 59.8 gives 60, so these values are rounded rather than truncated. For tab 3, 241x1.5 =
        // 361.5 is capped at 255.
        int[][] expected = {
                {PAPER, INK},
                {WHITE, Color.rgb(0, 0, 64)},                                  // equalized
                {WHITE, BLACK},                                                // scanned look
                {Color.rgb(255, 255, 180), Color.rgb(30, 45, 135)},            // contrast x 1.5, capped
                {Color.rgb(203, 203, 203), Color.rgb(33, 33, 33)},             // grey .299 R + .587 G + .114 B
                {WHITE, BLACK},                                                // only black and white
                {Color.rgb(255, 234, 154), Color.rgb(54, 64, 124)},            // + 0x22, capped
                {Color.rgb(120, 100, 60), Color.rgb(10, 15, 45)}};             // x 127/255
        // Tab 0 is clicked last, after the other filters, so it checks that going back to it
        // restores the original colours.
        for (int t : new int[]{1, 2, 3, 4, 5, 6, 7, 0}) {
            tab(t);
            assertEquals("tab " + t, expected[t][0], shown().getPixel(10, 10));
            assertEquals("tab " + t, expected[t][1], shown().getPixel(60, 40));
        }
    }

    @Test
    public void missingOriginalGoesBack() throws Exception {
        activity = openEditor(colourPage(), false);
        // Without the original file on disk, the editor shows this toast as soon as it opens.
        assertEquals("Image File is removed from its source", ShadowToast.getTextOfLatestToast());
        // idleFor moves the main looper clock 400 ms ahead, so delayed work posted after the toast
        // runs and the pages screen comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(screen() instanceof ImagesFragment);
    }
}
