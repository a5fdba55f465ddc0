/*
 * Robolectric tests for adding pages. A gallery pick from the documents screen and a camera shot
 * from a document's pages screen each pass through the cropper and the editor, then back. A second
 * test checks that the camera needs both permissions and an installed capture activity. Permission
 * prompts are answered by granting in the shadow application and calling
 * onRequestPermissionsResult. Decoding and saving run off the looper, so the helpers settle until
 * the expected fragment is current.
 */
package com.bramerel.scanner.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bramerel.scanner.R;
import com.bramerel.scanner.TestSupport;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.cropper.CropperFragment;
import com.bramerel.scanner.database.AppDatabase;
import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.model.ScanFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddPageJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() throws Exception {
        // Each test starts from an empty database, so counts such as one document and one page
        // hold.
        TestSupport.freshDatabase();
    }

    @Test
    public void addsPageFromGalleryThenCameraThroughCropperAndEditor() throws Exception {
        // One sheet PNG serves both as the gallery result and as the camera's output bytes.
        File png = TestSupport.sheetPng(new File(app.getCacheDir(), "sheet.png"), 400, 560, 60, 50, 340, 70, 330, 500, 70, 480);
        MainActivity activity = TestSupport.startMain().get();
        ShadowActivity shadow = shadowOf(activity);

        // Gallery from the documents screen: asks for storage first, retries once granted.
        click(activity, R.id.fabAddImage);
        // The add button opens its menu; the gallery entry is clicked next.
        click(activity, R.id.fabAddImageGallery);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The gallery path asks only for storage; only the first requested permission is checked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Grant result 0 is PERMISSION_GRANTED, and after it the activity retries the pick it was
        // asked for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // After the editor's done, the gallery flow returns to the documents screen it started
        // from.
        cropAndEdit(activity, DocumentsFragment.class);

        List<ScanEntry> docs = AppDatabase.getInstance(app).getDocumentDao().searchDocuments("", 4);
        assertEquals(1, docs.size());
        ScanEntry doc = docs.get(0);
        assertEquals(1, doc.getPageCount());
        ScanFile page = AppDatabase.getInstance(app).getImageDao().getImages(doc.getId()).get(0);
        // The new document's thumbnail is the page's filtered file, which is still the cropped
        // file.
        assertEquals(page.getFilteredPath(), doc.getThumbnail());
        assertEquals(page.getCroppedPath(), page.getFilteredPath());
        assertTrue(page.getFilteredFile().isFile() && page.getFilteredPath().contains("/Photo Scanner/Cropped Images/"));
        RecyclerView list = activity.findViewById(R.id.rvDocuments);
        assertEquals(1, list.getAdapter().getItemCount());

        // Camera from the document's pages screen, with a camera app installed.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(R.id.cvDocument).performClick();
        await(activity, ImagesFragment.class);
        // Without an activity resolving ACTION_IMAGE_CAPTURE, the camera path stops with a toast,
        // as the second test shows.
        installCamera();
        click(activity, R.id.fabAddImage);
        click(activity, R.id.fabAddImageCamera);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the PNG to the app's output Uri through the content resolver, as a
        // camera app would.
        try (OutputStream stream = app.getContentResolver().openOutputStream(out)) {
            stream.write(Files.readAllBytes(png.toPath()));
        }
        // RESULT_OK with null data: the app reads the image from the output Uri it supplied.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        cropAndEdit(activity, ImagesFragment.class);

        // The camera page joins the opened document, bringing it to two pages.
        assertEquals(2, AppDatabase.getInstance(app).getDocumentDao().getDocument(doc.getId()).getPageCount());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rvImages)).getAdapter().getItemCount());
    }

    @Test
    public void cameraNeedsBothPermissionsAndACameraApp() {
        MainActivity activity = TestSupport.startMain().get();
        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.id.fabAddImage);
        click(activity, R.id.fabAddImageCamera);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The camera path asks for storage and camera together, in that order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, request.requestedPermissions);
        // -1 is PERMISSION_DENIED for both permissions, so the app shows the denied toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        assertEquals(app.getString(R.string.error_permission_denied), ShadowToast.getTextOfLatestToast());
        // Taking this entry off the queue lets the assertNull below see only what the next click
        // starts.
        shadow.getNextStartedActivityForResult(); // the permission dialog

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(activity, R.id.fabAddImageCamera);
        // With both permissions but no camera app, the app shows msg_unable_to_add_documnet and
        // starts nothing.
        assertEquals(app.getString(R.string.msg_unable_to_add_documnet), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivityForResult());

        installCamera();
        click(activity, R.id.fabAddImageCamera);
        Uri out = shadow.getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri uses the app's scan_file_authority and points into the Original folder;
        // the path is the failure message.
        assertEquals(app.getString(R.string.scan_file_authority), out.getAuthority());
        assertTrue(out.getPath(), out.getPath().contains("/Photo Scanner/Original/"));
    }

    private static void cropAndEdit(MainActivity activity, Class<?> back) {
        Fragment cropper = await(activity, CropperFragment.class);
        ((Toolbar) cropper.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        await(activity, ImageEditorFragment.class);
        // In the editor, action_done is found as a view in the fragment's layout and clicked.
        click(activity, R.id.action_done);
        await(activity, back);
    }

    private void installCamera() {
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit activity starts only match filters that include CATEGORY_DEFAULT, so without it
        // the capture intent would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // These component names exist only in the shadow package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** Settles until the given screen shows: the app decodes and saves on threads that are not loopers. */
    private static Fragment await(MainActivity activity, Class<?> type) {
        for (int i = 0; i < 60 && !type.isInstance(current(activity)); i++) TestSupport.settle();
        // The bounded wait allows up to 60 settle rounds; this assert turns a timeout into a
        // failure.
        assertTrue(type.isInstance(current(activity)));
        return current(activity);
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContainerMain);
    }

    private static void click(MainActivity activity, int id) {
        // The view is looked up in the current fragment, and each click is followed by a settle so
        // its effects run.
        current(activity).getView().findViewById(id).performClick();
        TestSupport.settle();
    }
}
