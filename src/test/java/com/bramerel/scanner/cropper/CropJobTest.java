/*
 * Robolectric tests of the cropper on one seeded page. seedPage starts MainActivity and inserts a
 * one-page document whose original is either a generated sheet PNG or a path never written. The
 * tests reach the cropper from the editor's crop tab or from showImageDetail. They check the
 * detected quad, corner dragging with the magnifier, smart select and select all, the saved
 * perspective-corrected crop, and the return to the documents screen when the original is missing
 * or the crop can't be written. Crop work runs off the main looper, so the helpers settle
 * repeatedly, up to 60 rounds, until the progress layout hides or the expected fragment is
 * current.
 */
package com.bramerel.scanner.cropper;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramerel.scanner.R;
import com.bramerel.scanner.TestSupport;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.database.AppDatabase;
import com.bramerel.scanner.database.ImageDao;
import com.bramerel.scanner.fragments.DocumentsFragment;
import com.bramerel.scanner.fragments.ImageEditorFragment;
import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.model.ScanFile;
import com.bramerel.scanner.support.views.BorderDetection.BorderDetectionImageView;
import com.bramerel.scanner.util.StorageFiles;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CropJobTest {
    // A 280x300 image with a slightly turned light sheet: TL, TR, BR, BL.
    private static final float[] SHEET = {40, 30, 240, 45, 230, 270, 30, 255};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This DAO comes from the process-wide database instance, the same one the app under test
     * writes to.
     */
    private final ImageDao images = AppDatabase.getInstance(app).getImageDao();
    /**
     * seedPage assigns this field, so each test must call seedPage before current(), view(),
     * menu() or await() are used.
     */
    private MainActivity activity;

    @Test
    public void cropsPageFromEditorAndReloadsIt() throws Exception {
        ScanFile page = seedPage(true);
        activity.showImageEditor(page);
        TestSupport.settle();
        ((BottomNavigationView) view(R.id.bnvImageEditor)).setSelectedItemId(R.id.action_crop);
        settleCrop();
        BorderDetectionImageView imageView = (BorderDetectionImageView) view(R.id.bdivImage);
        // A frame draws the selection; the done reads its corners from there.
        imageView.draw(new Canvas(Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888)));
        // The selection is cloned so the expected output size stays as it was when done was
        // pressed.
        float[] sel = imageView.getSelectionCoordinates().clone();
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // Done saves the crop off the main thread and returns to the editor.
        await(ImageEditorFragment.class);

        ScanFile saved = images.getImage(page.getId());
        // Before any filter is applied, the filtered path is the cropped file itself.
        assertEquals(saved.getCroppedPath(), saved.getFilteredPath());
        assertTrue(saved.getFilteredPath().contains("/Photo Scanner/Cropped Images/"));
        Bitmap crop = BitmapFactory.decodeFile(saved.getFilteredPath());
        // The output size is the selection's on-screen extent, truncated to int: the first
        // corner's x to the second's, and the first corner's y to the third's.
        assertEquals((int) (sel[2] - sel[0]), crop.getWidth());
        assertEquals((int) (sel[5] - sel[1]), crop.getHeight());
        // Perspective-corrected: the sheet fills the output, even close to its corners.
        int w = crop.getWidth(), h = crop.getHeight();
        // The samples are the centre and points 5% in from each corner; a red channel above 200
        // means the sample hit the light sheet, not the darker surroundings.
        for (int[] p : new int[][]{{w / 2, h / 2}, {w / 20, h / 20}, {w - w / 20, h / 20}, {w / 20, h - h / 20}, {w - w / 20, h - h / 20}})
            assertTrue(Color.red(crop.getPixel(p[0], p[1])) > 200);
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.ivImageEditor)).getDrawable()).getBitmap();
        // The editor shows the new crop, so its bitmap has the crop's width.
        assertEquals(w, shown.getWidth());
    }

    @Test
    public void detectsSheetAndSelectsRectangleOrAll() throws Exception {
        ScanFile page = seedPage(true);
        activity.showImageDetail(page);
        // showImageDetail opens the cropper directly, and detection runs before the progress
        // layout hides.
        settleCrop();
        BorderDetectionImageView imageView = (BorderDetectionImageView) view(R.id.bdivImage);
        int iw = imageView.getImageWidth(), ih = imageView.getImageHeight();
        // The quad keeps TL, TR, BL, BR.
        assertNear(new float[]{SHEET[0] / 280, SHEET[1] / 300, SHEET[2] / 280, SHEET[3] / 300,
                SHEET[6] / 280, SHEET[7] / 300, SHEET[4] / 280, SHEET[5] / 300}, imageView.getQuad().getCoords());

        // Dragging the top-left corner moves it and shows the magnifier; releasing hides it.
        View magnifier = view(R.id.mvCropper);
        float[] co = imageView.getQuad().getCoords();
        // Normalized coords times the image size give the top-left corner in image pixels; oldX
        // stays normalized for the comparison after the drag.
        float x = co[0] * iw, y = co[1] * ih, oldX = co[0];
        // The outline's top-left corner is drawn where the photo shows that corner.
        Bitmap frame = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        imageView.draw(new Canvas(frame));
        // The shadow darkens the photo around the selection and leaves the sheet inside it as it is.
        Bitmap photo = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        // The test treats (113, 118) as inside the selection, where the frame equals the photo,
        // and (10, 10) as outside, where the red channel drops.
        assertEquals(photo.getPixel(113, 118), frame.getPixel(113, 118));
        assertTrue(Color.red(frame.getPixel(10, 10)) < Color.red(photo.getPixel(10, 10)));
        float[] onScreen = {x, y};
        // The image matrix maps image pixels to view coordinates, and these must match the first
        // selection pair within 1 px.
        imageView.getImageMatrix().mapPoints(onScreen);
        assertArrayEquals(onScreen, Arrays.copyOf(imageView.getSelectionCoordinates(), 2), 1f);
        touch(imageView, MotionEvent.ACTION_DOWN, x, y);
        touch(imageView, MotionEvent.ACTION_MOVE, x + 10, y + 5);
        // A 10 px move shifts the normalized x by 10/iw; with an image width of 280 that is about
        // 0.036.
        assertEquals(oldX + 10f / iw, imageView.getQuad().getCoords()[0], 0.001);
        // drawsSomething samples only the centre pixel, so the magnifier counts as shown when that
        // pixel is not transparent.
        assertTrue(drawsSomething(magnifier));
        touch(imageView, MotionEvent.ACTION_UP, x + 10, y + 5);
        assertFalse(drawsSomething(magnifier));

        menu(R.id.action_smart_select);
        // Smart select expects the axis-aligned box around the sheet's extremes: x from min 30 to
        // max 240 and y from min 30 to max 270, each normalized by 280 or 300.
        float l = 30 / 280f, t = 30 / 300f, r = 240 / 280f, b = 270 / 300f;
        assertNear(new float[]{l, t, r, t, l, b, r, b}, imageView.getQuad().getCoords());
        menu(R.id.action_select_all);
        // Select all yields exactly the whole image, so the tolerance is zero.
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, imageView.getQuad().getCoords(), 0f);
    }

    /** When the crop can't be written, the cropper goes back (on the main thread). */
    @Test
    public void failedWriteGoesBack() throws Exception {
        ScanFile page = seedPage(true);
        activity.showImageDetail(page);
        settleCrop();
        File cropped = StorageFiles.getCroppedDir();
        // The cropped directory is deleted and replaced by a plain file, so writing the crop into
        // it fails; createNewFile returning true confirms the swap happened.
        cropped.delete();
        try {
            assertTrue(cropped.createNewFile());
            ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
            await(DocumentsFragment.class);
        } finally {
            // Removing the file in finally lets later runs create the directory again.
            cropped.delete();
        }
    }

    @Test
    public void pageWithoutOriginalGoesBack() throws Exception {
        // The original path names a file that is never written, so loading it fails and the app
        // returns to the documents screen.
        ScanFile page = seedPage(false);
        activity.showImageDetail(page);
        await(DocumentsFragment.class);
    }

    private ScanFile seedPage(boolean withOriginal) throws Exception {
        activity = TestSupport.startMain().get();
        File original = new File(app.getCacheDir(), "page.png");
        // The original path is stored either way; only the PNG itself depends on withOriginal.
        if (withOriginal) TestSupport.sheetPng(original, 280, 300, SHEET);
        ScanEntry doc = new ScanEntry();
        doc.setName("Doc");
        // A page count of one matches the single image row inserted below.
        doc.incrementPageCount();
        ScanFile page = new ScanFile();
        page.setDocumentId(AppDatabase.getInstance(app).getDocumentDao().insertDocument(doc));
        page.setOriginalPath(original.getAbsolutePath());
        // The generated id is stored back so tests can reload the row with getImage.
        page.setId(images.insertImage(page));
        return page;
    }

    private static void assertNear(float[] expected, float[] actual) {
        // A tolerance of 0.03 in normalized units is about 8 px on the 280-wide image.
        assertArrayEquals(expected, actual, 0.03f);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; the coordinates are in the
        // view's own space.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static boolean drawsSomething(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2) != 0;
    }

    private void menu(int id) {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Menu actions can start a new detection, so this waits for the progress layout as after
        // opening.
        settleCrop();
    }

    /** Settles until the cropper's progress is hidden again (its CropTask runs on AsyncTask's pool). */
    private void settleCrop() {
        TestSupport.settle();
        View progress = current().getView().findViewById(R.id.progressBarLayout);
        // After 60 extra rounds the loop gives up silently, and the following assertions report
        // the failure.
        for (int i = 0; i < 60 && progress.getVisibility() == View.VISIBLE; i++) TestSupport.settle();
    }

    private void await(Class<?> type) {
        for (int i = 0; i < 60 && !type.isInstance(current()); i++) TestSupport.settle();
        // The same bounded wait as settleCrop; this assert turns a timeout into a failure.
        assertTrue(type.isInstance(current()));
    }

    private View view(int id) {
        // Ids resolve inside the current fragment's view, so the same id reaches whichever screen
        // is showing.
        return current().getView().findViewById(id);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContainerMain);
    }
}
