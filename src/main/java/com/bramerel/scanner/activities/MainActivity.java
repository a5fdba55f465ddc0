/*
 * Hosts the app's single fragment container and navigation drawer, and every screen switch goes
 * through showFragment targeting flContainerMain. onCreate sets up the views and shows the
 * document list. It keeps the drawer usable only while that list is on top, loads a banner ad, and
 * turns shared image paths from the launching intent into either one cropper session or a new
 * multi-page document. Image and document rows are written through documentDao and imageDao, and
 * the cropper and editor flows move an image into a document before opening the editor. Back
 * presses close the drawer, collapse search, or ask for a second press before finishing.
 */
package com.bramerel.scanner.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.bramerel.scanner.R;
import com.bramerel.scanner.fragments.AboutFragment;
import com.bramerel.scanner.fragments.DocumentsFragment;
import com.bramerel.scanner.fragments.ExportsFragment;
import com.bramerel.scanner.fragments.HelpFragment;
import com.bramerel.scanner.fragments.ImageEditorFragment;
import com.bramerel.scanner.fragments.ImagesFragment;
import com.bramerel.scanner.fragments.SettingsFragment;
import com.bramerel.scanner.cropper.CropperFragment;
import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.model.ScanFile;
import com.bramerel.scanner.ui.BaseActivity;
import com.bramerel.scanner.util.ActivityRequester;
import com.bramerel.scanner.util.IntentUtils;
import com.bramerel.scanner.util.StorageFiles;
import com.bramerel.scanner.util.TimestampUtils;

import org.opencv.android.OpenCVLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives drawer menu selections itself, and every screen it opens replaces the content of
 * flContainerMain.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        ExportsFragment.FragmentInteractionListener {
    // Loads the OpenCV native libraries
    static {
        OpenCVLoader.initDebug();
    }

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Exit prompt built once in onCreate; handleExit uses whether it is showing to tell a first
     * back press from a second.
     */
    private Snackbar snackbar;
    /**
     * Banner ad view; it stays null until onCreate looks it up, which is why hideAdView checks it.
     */
    private AdView adView;

    /**
     * Kept as a field so the requester created in onCreate stays referenced while the activity
     * lives.
     */
    private ActivityRequester updateRequester;

    /**
     * Resets navigation to the document list: each popBackStack call queues removal of the top
     * entry, so looping over the count read once empties the stack before the list is shown again.
     */
    private void showDocumentsFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        int stackCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < stackCount; i++)
            fragmentManager.popBackStack();
        showFragment(DocumentsFragment.newInstance(), DocumentsFragment.class.getSimpleName(), R.id.flContainerMain, true);
    }

    private void showExportsFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A name with flag 0 removes every entry above the one named after DocumentsFragment but
        // keeps that entry, so Exports is stacked directly on the document list rather than on
        // other screens.
        fragmentManager.popBackStack(DocumentsFragment.class.getSimpleName(), 0);
        showFragment(ExportsFragment.newInstance(), ExportsFragment.class.getSimpleName(), R.id.flContainerMain, true);
    }

    private void handleExit() {

        // Two-step exit: the first back press on the list only shows the short snackbar, and a
        // press while it is still on screen finishes the activity.
        if (!snackbar.isShown())
            snackbar.show();

        else finish();
    }

    // Network extras requesting non-personalized ads
    public static Bundle buildNonPersonalizedExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    private void handleSharedIntent() {

        // Reads the "share" path list from the launching intent; with no extras, a missing list or
        // an empty list nothing happens.
        final Bundle extras = getIntent().getExtras();
        ArrayList<String> filePaths = new ArrayList<>();

        if (extras != null)
            filePaths = extras.getStringArrayList("share");


        if (filePaths != null && filePaths.size() > 0) {
            final ArrayList<String> paths = filePaths;
            // Called from onCreate on the main thread, so runOnUiThread runs the work, including
            // file copies and database writes, right away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A single path goes to the cropper as a loose image with document id 0; two
                    // or more paths become a new document.
                    if (paths.size() == 1) {
                        openSingleImage(paths.get(0), 0);
                        return;
                    }

                    // The document row is inserted first so its generated id can be stamped on
                    // every page row.
                    ScanEntry document = new ScanEntry();
                    document.setName("Doc_".concat(TimestampUtils.getTimestamp()));

                    final long documentId = documentDao.insertDocument(document);
                    int index = 0;

                    for (String path : paths) {
                        final ScanFile image = new ScanFile();
                        image.setOriginalPath(path);
                        image.setCreatedAt(TimestampUtils.getTimestamp());
                        // Clock-based sort index, so pages added in this loop sort in loop order,
                        // though pages stored within the same millisecond tie.
                        image.setSortIndex(System.currentTimeMillis());

                        final File sourceFile = new File(path);
                        final File destinationDir = StorageFiles.getOriginalDir();
                        File file;
                        // The loop index keeps names distinct when several copies share one
                        // timestamp, e.g. <timestamp>_0.png and <timestamp>_1.png.
                        String name = TimestampUtils.getTimestamp() + "_" + index;
                        name += StorageFiles.FileType.PNG.getExtension();
                        file = new File(destinationDir, name);

                        // If copying throws, the stack trace is printed and the loop carries on
                        // with the same destination path.
                        try {
                            StorageFiles.copyFile(sourceFile, file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The row is inserted first to get its id, then updated once the cropped,
                        // filtered and document fields are set.
                        image.setOriginalPath(file.getAbsolutePath());
                        final long id = imageDao.insertImage(image);
                        image.setId(id);


                        // Shared pages skip cropping: the copied file also serves as the cropped
                        // and filtered path.
                        final String croppedPath = file.getAbsolutePath();

                        image.setCroppedPath(croppedPath);
                        image.setFilteredPath(croppedPath);
                        image.setDocumentId(documentId);
                        imageDao.updateImage(image);

                        // The document row is rewritten after each page so its page count and
                        // thumbnail track the pages added so far; the thumbnail ends on the last
                        // page's resolved path.
                        document.setId(documentId);
                        document.incrementPageCount();
                        document.setThumbnail(file.getAbsolutePath());
                        document.setCreatedAt(TimestampUtils.getTimestamp());
                        document.setThumbnail(image.resolvePath());
                        documentDao.updateDocument(document);

                        // The shared source file is removed after its copy is recorded;
                        // File.delete reports failure only through its ignored return value.
                        sourceFile.delete();
                        index++;
                    }

                    // Opens the page list of the new document once every page is stored.
                    showImagesFragment(documentId);
                }
            });
        }
    }

    public static void hideKeyboard(Context context) {

        // The context is cast to Activity, so it must be one; with no focused view there is no
        // window token and the method returns without hiding anything.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final View view = ((Activity) context).getCurrentFocus();
        if (view == null)
            return;

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // Returning true marks the tapped item as selected in the drawer; rate and share return
        // false, so the current item stays checked.
        switch (menuItem.getItemId()) {

            case R.id.action_about:
                closeDrawer();
                showAboutFragment();
                return true;

            case R.id.action_exports:
                closeDrawer();
                showExportsFragment();
                return true;

            case R.id.action_home:
                closeDrawer();
                showDocumentsFragment();
                return true;

            case R.id.action_rate:
                closeDrawer();
                IntentUtils.rateApp(this);
                return false;

            case R.id.action_remove_ads:
                closeDrawer();
                showRemoveAdsMessage();
                return true;

            case R.id.action_settings:
                closeDrawer();
                showSettingsFragment();
                return true;

            case R.id.action_share:
                closeDrawer();
                IntentUtils.shareApp(this);
                return false;
        }

        // Unknown ids are ignored and leave the selection unchanged.
        return false;
    }

    public void closeDrawer() {
        // Closes the start drawer only when it is open.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);

        }
    }


    public void showImageDetail(ScanFile image) {

        // Opens the cropper for an image that already has a row, passing the image's own document
        // id.
        showFragment(CropperFragment.newInstance(CropperFragment.createArguments(image.getId(), image.getDocumentId())), CropperFragment.TAG, R.id.flContainerMain, true);
    }

    /**
     * Inserts a fresh image row with only the original path, creation time and a clock-based sort
     * index, then opens the cropper on that row id and docId; cropped and filtered paths are not
     * set here.
     */
    public void openSingleImage(String selectedImagePath, long docId) {

        final ScanFile image = new ScanFile();
        image.setOriginalPath(selectedImagePath);
        image.setCreatedAt(TimestampUtils.getTimestamp());
        image.setSortIndex(System.currentTimeMillis());

        File sourceFile = new File(selectedImagePath);

        final long id = imageDao.insertImage(image);
        image.setId(id);

        showFragment(CropperFragment.newInstance(CropperFragment.createArguments(id, docId)), CropperFragment.TAG, R.id.flContainerMain, true);
    }

    public void showAboutFragment() {

        showFragment(AboutFragment.newInstance(), AboutFragment.class.getSimpleName(), R.id.flContainerMain, true);
    }

    public void showImagesFragment(long documentId) {

        showFragment(ImagesFragment.newInstance(ImagesFragment.createArguments(documentId)), ImagesFragment.class.getSimpleName(), R.id.flContainerMain, true);
    }


    public void showHelpFragment() {

        showFragment(HelpFragment.newInstance(), HelpFragment.class.getSimpleName(), R.id.flContainerMain, true);
    }

    public void showRemoveAdsMessage() {

        showToast("Coming soon!");
    }

    public void showSettingsFragment() {

        showFragment(SettingsFragment.newInstance(), SettingsFragment.class.getSimpleName(), R.id.flContainerMain, true);
    }

    public void showImageEditor(ScanFile image) {
        showFragment(ImageEditorFragment.newInstance(ImageEditorFragment.createArguments(image)), ImageEditorFragment.class.getSimpleName(), R.id.flContainerMain, true);
    }

    public void hideAdView() {

        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {

        // Back handling order: an open drawer closes first; on the document list an expanded
        // search collapses before the exit prompt; any other screen gets the default behaviour,
        // which pops the fragment back stack.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);

        else {

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContainerMain);
            if (fragment instanceof DocumentsFragment) {

                DocumentsFragment documentsFragment = (DocumentsFragment) fragment;
                if (documentsFragment.isSearchExpanded())
                    documentsFragment.collapseSearch();
                else
                    handleExit();
            } else super.onBackPressed();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!OpenCVLoader.initDebug()) {
            Log.d("MainActivity", "static initializer: ");
        }
        // The content view must be set before the view lookups below can find anything.
        setContentView(R.layout.main_activity);

        drawerLayout = findViewById(R.id.drawerMain);
        navigationView = findViewById(R.id.nvMain);
        // The exit snackbar is anchored to the fragment container.
        snackbar = Snackbar.make(findViewById(R.id.flContainerMain), R.string.msg_exit_app, Snackbar.LENGTH_SHORT);
        navigationView.setNavigationItemSelectedListener(this);

        showDocumentsFragment();

        // After every back stack change, Home is checked and the drawer unlocked only when the
        // document list is the visible fragment; any other screen locks the drawer closed.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContainerMain);
                if (fragment instanceof DocumentsFragment) {
                    navigationView.setCheckedItem(R.id.action_home);
                    unlockDrawer();
                } else {
                    lockDrawer();
                }
            }
        });

        MobileAds.initialize(this);

        adView = findViewById(R.id.adView);

        // A consent status of NON_PERSONALIZED adds the npa extras to the request, and any other
        // status builds a plain request.
        AdRequest adRequest = ConsentInformation.getInstance(getApplicationContext())
                .getConsentStatus() == ConsentStatus.NON_PERSONALIZED
                ? new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, buildNonPersonalizedExtras()).build()
                : new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // A recreated activity keeps its intent, whose shares were already turned into pages.
        if (savedInstanceState == null)
            handleSharedIntent();

        c.c.a.a_2.a(this);


        // The requester is created for this activity and asked to act once on each onCreate.
        updateRequester = new ActivityRequester(this);
        updateRequester.requestAction();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void checkHomeItem() {
        navigationView.setCheckedItem(R.id.action_home);
    }

    public void lockDrawer() {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut against swipe gestures, while openDrawer
        // can still open it from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Moves an image into documentId and opens the editor on it. The image's current document id
     * chooses the path: 0 means it is not yet in a document, so the cropper is removed and its
     * back stack entry popped inclusively before the editor is added. Otherwise, one back press
     * leaves the current screen, and an editor already in the manager is reset instead of being
     * added again.
     */
    public void openImageEditorForImage(ScanFile image, long documentId) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        final long docId = image.getDocumentId();
        if (docId == 0) {
            Fragment cropperFragment = fragmentManager.findFragmentByTag(CropperFragment.TAG);
            if (cropperFragment instanceof CropperFragment) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(cropperFragment);
                fragmentTransaction.commit();
                fragmentManager.popBackStack(CropperFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            image.setDocumentId(documentId);
            imageDao.updateImage(image);
            // The page count is refreshed from the images table only when the target document row
            // exists, e.g. a document holding 3 image rows gets images_count 3.
            if (documentDao.getDocument(documentId) != null)
                documentDao.updateImagesCount(documentId, imageDao.countImages(documentId));

            showFragment(ImageEditorFragment.newInstance(ImageEditorFragment.createArguments(image)), ImageEditorFragment.class.getSimpleName(), R.id.flContainerMain, true);



        } else {
            onBackPressed();

            // The image is reassigned and saved after the back press, so it belongs to documentId
            // before the editor is set up again.
            image.setDocumentId(documentId);
            imageDao.updateImage(image);
            if (documentDao.getDocument(documentId) != null)
                documentDao.updateImagesCount(documentId, imageDao.countImages(documentId));

            Fragment imageEditor = fragmentManager.findFragmentByTag(ImageEditorFragment.class.getSimpleName());
            if (imageEditor instanceof ImageEditorFragment) {
                ((ImageEditorFragment) imageEditor).setupEditor();
            } else
                showFragment(ImageEditorFragment.newInstance(ImageEditorFragment.createArguments(image)), ImageEditorFragment.class.getSimpleName(), R.id.flContainerMain, true);
        }
    }

    public void openDrawer() {

        if (!drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.openDrawer(GravityCompat.START);

    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
