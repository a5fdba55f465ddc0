/*
 * Tests of the pages screen of a document and of the image DAO. document() stores a document and
 * its pages, each with original, cropped and filtered files on disk. pagesOfADocument then drives
 * one long sequence through the UI: reorder, edit, share, delete, move to another or a new
 * document, rename, share and delete the document. Each step checks the database and the files.
 * sortIndexesAndCounts calls the DAO directly with no UI. Before each test the database is cleared
 * and the DAOs are fetched.
 */
package com.bramerel.scanner.fragments;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuItemImpl;
import com.bramerel.scanner.R;
import com.bramerel.scanner.TestSupport;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.database.AppDatabase;
import com.bramerel.scanner.database.DocumentDao;
import com.bramerel.scanner.database.ImageDao;
import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.model.ScanFile;
import com.bramerel.scanner.util.StorageFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PagesJobTest {
    private DocumentDao documents;
    private ImageDao images;
    private MainActivity activity;

    @Before
    public void freshDatabase() throws Exception {
        TestSupport.freshDatabase();
        AppDatabase database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        documents = database.getDocumentDao();
        images = database.getImageDao();
    }

    /** A document of w x h pages, each with its three files, stored through the DAOs. */
    static long document(String name, int pages, int w, int h) throws Exception {
        AppDatabase database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        ScanEntry document = new ScanEntry();
        document.setName(name);
        document.setPageCount(pages);
        long id = database.getDocumentDao().insertDocument(document);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < pages; i++) {
            ScanFile page = new ScanFile();
            page.setDocumentId(id);
            page.setSortIndex(i);
            page.setOriginalPath(TestSupport.save(bitmap, new File(StorageFiles.getOriginalDir(), name + i + ".png")).getPath());
            page.setCroppedPath(TestSupport.save(bitmap, new File(StorageFiles.getCroppedDir(), name + i + ".png")).getPath());
            page.setFilteredPath(TestSupport.save(bitmap, new File(StorageFiles.getFilteredDir(), name + i + ".png")).getPath());
            database.getImageDao().insertImage(page);
        }
        return id;
    }

    private long[] ids(long documentId) {
        // Returns the ids in the order getImages gives them. sortIndexesAndCounts shows that this
        // order is ascending sort index.
        List<ScanFile> pages = images.getImages(documentId);
        long[] ids = new long[pages.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = pages.get(i).getId();
        return ids;
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContainerMain);
    }

    private <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    private View row(int list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
        // positions on screen can be used.
        return ((RecyclerView) view(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(View view) {
        view.performClick();
        TestSupport.settle();
    }

    /** Items of a page's menu: 0 edit, 1 share, 2 delete, 3 move. */
    private void pageMenu(int position, int item) {
        row(R.id.rvImages, position).findViewById(R.id.ibtMore).performClick();
        ((MenuItemImpl) ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(item)).invoke();
        TestSupport.settle();
    }

    private void toolbar(int id) {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        TestSupport.settle();
    }

    private static void answer(int button) {
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }

    private static void name(String text) {
        // The naming dialog is an androidx AlertDialog, so it is taken as the latest dialog of any
        // kind rather than through ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etDocumentName)).setText(text);
        click(dialog.getButton(BUTTON_POSITIVE));
    }

    private ShareFragment share() {
        return (ShareFragment) screen().getChildFragmentManager().findFragmentByTag("ShareFragment");
    }

    @Test
    public void pagesOfADocument() throws Exception {
        // Alpha has three pages and Beta has one. After clicking document row 0, the three page
        // labels read 1 to 3, which shows that row 0 is Alpha.
        long alpha = document("Alpha", 3, 40, 50);
        long beta = document("Beta", 1, 40, 50);
        activity = TestSupport.startMain().get();
        click(row(R.id.rvDocuments, 0));
        long[] order = ids(alpha);
        for (int i = 0; i < 3; i++)
            assertEquals(String.valueOf(i + 1), ((TextView) row(R.id.rvImages, i).findViewById(R.id.tvImageName)).getText().toString());
        // Change order on, a drag of page 1 onto page 3 (as ItemTouchHelper reports it), change order off.
        click(view(R.id.tbChangeOrder));
        // The private dragHelper field is reached by reflection so that a drag can be reported
        // without touch events.
        Field drag = ImagesFragment.class.getDeclaredField("dragHelper");
        drag.setAccessible(true);
        RecyclerView list = view(R.id.rvImages);
        ((ItemTouchHelper.Callback) drag.get(screen())).onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        click(view(R.id.tbChangeOrder));
        assertArrayEquals(new long[]{order[1], order[2], order[0]}, ids(alpha));
        // The thumbnail follows the new first page's filtered file.
        assertEquals(images.getImage(order[1]).getFilteredPath(), documents.getDocument(alpha).getThumbnail());

        pageMenu(0, 0);
        assertTrue(screen() instanceof ImageEditorFragment);
        assertEquals(order[1], screen().getArguments().getLong("image_id"));
        // Going back returns to the pages screen so that the next page menu can be opened.
        activity.onBackPressed();
        TestSupport.settle();
        pageMenu(0, 1);
        assertEquals(order[1], share().getArguments().getLong("image_id"));
        ShareJobTest.close(share());

        // The page is read before deletion so that its files can be checked afterwards.
        ScanFile deleted = images.getImage(order[1]);
        pageMenu(0, 2);
        answer(BUTTON_POSITIVE);
        assertNull(images.getImage(order[1]));
        assertEquals(2, documents.getDocument(alpha).getPageCount());
        // Deleting the page removes all three of its files, and the page count drops from 3 to 2.
        assertFalse(deleted.getOriginalFile().exists() || deleted.getCroppedFile().exists() || deleted.getFilteredFile().exists());

        pageMenu(0, 3);
        ListView targets = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // List item 1 is the target that moves the page into Beta: Alpha goes from 2 pages to 1
        // and Beta from 1 to 2.
        targets.performItemClick(targets.getAdapter().getView(1, null, targets), 1, 1);
        answer(BUTTON_POSITIVE);
        assertEquals(beta, images.getImage(order[2]).getDocumentId());
        assertEquals(1, documents.getDocument(alpha).getPageCount());
        assertEquals(2, documents.getDocument(beta).getPageCount());

        pageMenu(0, 3);
        // The neutral button moves the page into a new document, named through the dialog that
        // follows.
        answer(BUTTON_NEUTRAL);
        name("Gamma");
        // Moving out Alpha's last page deletes Alpha, and the screen switches its arguments to
        // Gamma.
        assertNull(documents.getDocument(alpha));
        long gamma = images.getImage(order[0]).getDocumentId();
        assertEquals("Gamma", documents.getDocument(gamma).getName());
        assertEquals(1, documents.getDocument(gamma).getPageCount());
        assertEquals(gamma, screen().getArguments().getLong("document_id"));

        toolbar(R.id.action_rename);
        name("Delta");
        assertEquals("Delta", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        assertEquals("Delta", documents.getDocument(gamma).getName());
        toolbar(R.id.action_share);
        assertEquals(gamma, share().getArguments().getLong("document_id"));
        ShareJobTest.close(share());
        // Deleting Gamma's only page deletes the document and returns to the documents list.
        pageMenu(0, 2);
        answer(BUTTON_POSITIVE);
        assertNull(documents.getDocument(gamma));
        assertTrue(screen() instanceof DocumentsFragment);

        // Only Beta is left, so row 0 opens it.
        click(row(R.id.rvDocuments, 0));
        List<ScanFile> betaPages = images.getImages(beta);
        toolbar(R.id.action_delete);
        answer(BUTTON_POSITIVE);
        assertNull(documents.getDocument(beta));
        assertEquals(0, images.countImages(beta));
        // Deleting the document from the toolbar removes its page rows and their files.
        for (ScanFile page : betaPages) assertFalse(page.getFilteredFile().exists() || page.getOriginalFile().exists());
        assertTrue(screen() instanceof DocumentsFragment);
    }

    @Test
    public void sortIndexesAndCounts() throws Exception {
        long alpha = document("Alpha", 3, 4, 4);
        long beta = document("Beta", 2, 4, 4);
        List<ScanFile> pages = images.getImages(alpha);
        // Sort indexes 30, 20 and 10 reverse the insertion order, so getImages returns the third
        // inserted page first.
        for (int i = 0; i < 3; i++) pages.get(i).setSortIndex(30 - 10 * i);
        images.updateSortIndexes(pages.toArray(new ScanFile[0]));
        long[] order = ids(alpha);
        assertArrayEquals(new long[]{pages.get(2).getId(), pages.get(1).getId(), pages.get(0).getId()}, order);
        assertEquals(order[0], images.getFirstImage(alpha).getId());
        assertEquals(order[2], images.getLastImage(alpha).getId());
        // No document with id beta + 1 exists here, so there is no first image.
        assertNull(images.getFirstImage(beta + 1));
        assertEquals(3, images.countImages(alpha));
        assertEquals(2, images.countImages(beta));
        images.deleteImage(order[1]);
        assertEquals(2, images.countImages(alpha));
    }
}
