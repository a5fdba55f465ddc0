/*
 * Lists scanned documents, filtered by a debounced search query and ordered by sortOrder, and lets
 * the user add a new image from the camera or the gallery. Both sources start an activity for a
 * result under request code 1 (camera) or 2 (gallery), and the same codes are used for permission
 * requests, so a granted permission retries the same action. A result is processed by processImage
 * on a background scheduler, which decodes, saves and shrinks the image, then opens it in
 * MainActivity on the main thread. Views are looked up in onViewCreated, listeners are attached in
 * onActivityCreated, and the list reloads in onStart.
 */
package com.bramerel.scanner.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bramerel.scanner.R;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.adapters.documents.DocumentAdapter;
import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.ui.BaseFragment;
import com.bramerel.scanner.ui.ResultTask;
import com.bramerel.scanner.ui.ViewAnimations;
import com.bramerel.scanner.ui.scheduler.Scheduler;
import com.bramerel.scanner.ui.scheduler.SchedulerFactory;
import com.bramerel.scanner.util.IntentUtils;
import com.bramerel.scanner.util.PermissionUtils;
import com.bramerel.scanner.util.StorageFiles;
import com.bramerel.scanner.util.ImageUtils;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class DocumentsFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    /**
     * Background scheduler that runs the image processing in processImage.
     */
    private final Scheduler executor = SchedulerFactory.create(true);
    /**
     * The adapter holds this same list instance, so refreshDocuments must change it in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private final List<ScanEntry> documents = new ArrayList<>();
    private final DocumentAdapter documentAdapter = new DocumentAdapter(documents, this::openDocument);
    // 1 = name asc, 2 = name desc, 3 = created on asc, 4 = created on desc
    private int sortOrder = 4;
    /**
     * Starts empty and is changed only by the debounced search task.
     */
    private String searchQuery = "";
    private boolean fabMenuExpanded = false;

    private RecyclerView recyclerView;
    private Toolbar toolbar;
    public SearchView searchView;
    private FloatingActionButton addImageFab, addCameraFab, addGalleryFab;
    private RelativeLayout emptyView;
    /**
     * photoFile is where the camera app writes its picture; outputFile holds the processed image
     * that is opened afterwards.
     */
    private File photoFile, outputFile;

    public DocumentsFragment() {
    }

    public static Fragment newInstance() {
        return new DocumentsFragment();
    }

    /**
     * The expanded state is read back from the gallery button's visibility instead of trusting the
     * flag. Example: gallery button visible gives expanded true, the arrow rotates with false, the
     * flag flips to false, and both small buttons fade out.
     */
    private void toggleFabMenu(View view) {
        fabMenuExpanded = ViewAnimations.isVisible(addGalleryFab);

        ViewAnimations.rotateArrow(view, !fabMenuExpanded);
        fabMenuExpanded = !fabMenuExpanded;

        if (fabMenuExpanded) {
            ViewAnimations.fadeSlideIn(addCameraFab);
            ViewAnimations.fadeSlideIn(addGalleryFab);
        } else {
            ViewAnimations.fadeSlideOut(addCameraFab);
            ViewAnimations.fadeSlideOut(addGalleryFab);
        }
    }

    /**
     * Opens the images screen for the tapped document's id; nothing happens if the host activity
     * is not a MainActivity.
     */
    private void openDocument(ScanEntry documentEntry, int position) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.showImagesFragment(documentEntry.getId());
        }
    }

    private void openMainMenu() {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.openDrawer();
        }
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        // One task instance is reused so that removeCallbacks can cancel the run that is still
        // pending.
        private final ResultTask<String> searchTask = new ResultTask<String>() {
            @Override
            public void run() {
                if (getResult() != null) {
                    searchQuery = getResult();
                    refreshDocuments();
                }
            }
        };

        @Override
        public boolean onQueryTextChange(String query) {
            // Debounce the search while typing
            handler.removeCallbacks(searchTask);
            // Only the latest text is kept. Typing "abc" quickly cancels the runs for "a" and
            // "ab", so a single search for "abc" runs 256 ms after the last keystroke.
            searchTask.setResult(query);
            handler.postDelayed(searchTask, 256);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView's default behaviour.
            return false;
        }
    };

    /**
     * Reloads synchronously from documentDao using the current query and sort order. It uses
     * emptyView, so it can only run after onViewCreated.
     */
    private void refreshDocuments() {
        documents.clear();

        documents.addAll(documentDao.searchDocuments(
                searchQuery,
                sortOrder));

        documentAdapter.notifyDataSetChanged();

        if (documents.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Without camera and storage permission it requests them under code 1, and
     * onRequestPermissionsResult calls this method again once they are granted.
     */
    private void launchCamera() {
        if (PermissionUtils.hasCameraAndStoragePermissions(getContext())) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (IntentUtils.isResolvable(intent, getActivity())) {
                try {
                    // The file is created before the camera starts because the camera app writes
                    // the full-size picture to the EXTRA_OUTPUT URI and returns no data, so
                    // onActivityResult reads it back from photoFile.
                    photoFile = StorageFiles.createTempPngFile();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            StorageFiles.getUriForFile(getContext(), photoFile));
                    // request code 1: camera
                    startActivityForResult(intent, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                    showToast(R.string.msg_something_went_wrong);
                }
            } else {
                // Shown when no installed app can handle the capture intent.
                showToast(R.string.msg_unable_to_add_documnet);
            }
        } else {
            PermissionUtils.requestCameraAndStoragePermissions(this, 1);
        }
    }

    private void processImage(final Uri imageUri) {
        executor.schedule(() -> {
            try {
                // The progress indicator is hidden both after success and in the catch block.
                showProgress();

                // Total height of the status, action and navigation bars, which is taken off the
                // screen height below.
                final int imageOffset = ImageUtils.getStatusBarHeight(getActivity()) + ImageUtils.getActionBarHeight(getActivity()) + ImageUtils.getNavigationBarHeight(getActivity());
                final Point size = new Point(IntentUtils.displayMetrics.widthPixels, IntentUtils.displayMetrics.heightPixels);

                // Glide decodes the image downsampled CENTER_INSIDE, and submit() returns a
                // Future; get() below blocks this background thread until decoding finishes.
                final Future<Bitmap> sourceFuture = Glide.with(getActivity())
                        .asBitmap()
                        .load(imageUri)
                        .apply(new RequestOptions()
                                .downsample(DownsampleStrategy.CENTER_INSIDE)
                                .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .submit();

                // Save it as PNG
                outputFile = StorageFiles.createTempPngFile();
                // try-with-resources closes the stream even if compress throws. PNG is lossless,
                // so the quality value 100 is ignored.
                try (FileOutputStream outFile = new FileOutputStream(outputFile)) {
                    sourceFuture.get().compress(Bitmap.CompressFormat.PNG, 100, outFile);
                }

                // The camera's temp file is deleted once its decoded copy has been written to
                // outputFile.
                if (photoFile != null && photoFile.exists()) {
                    photoFile.delete();
                }

                // Re-encode the image, bounded by the screen size without the system bars
                Compressor compressor = new Compressor(getContext());
                // Example: on a 1080x2340 screen with bars of 63, 147 and 126 px, the bounds
                // become 1080 wide and 2340 - 336 = 2004 high.
                compressor.setMaxWidth(size.x);
                compressor.setMaxHeight(size.y - imageOffset);
                compressor.setQuality(100);
                compressor.setCompressFormat(Bitmap.CompressFormat.PNG);
                // compressToFile returns a new file, which replaces outputFile.
                outputFile = compressor.compressToFile(outputFile);

                hideProgress();

                // openSingleImage is posted to the handler so it runs on the main thread instead
                // of this scheduler thread.
                if (outputFile != null && outputFile.exists() && getActivity() instanceof MainActivity) {
                    handler.post(() -> ((MainActivity) getActivity()).openSingleImage(outputFile.getAbsolutePath(), 0));
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.msg_something_went_wrong);
                hideProgress();
            }
        });
    }

    /**
     * Asks any app that offers image content, through a chooser, under request code 2; without
     * storage permission it requests it under the same code.
     */
    private void pickImage() {
        if (PermissionUtils.hasStoragePermission(getContext())) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // request code 2: gallery
            startActivityForResult(Intent.createChooser(intent, getString(R.string.msg_select_picture)), 2);
        } else {
            PermissionUtils.requestStoragePermission(this, 2);
        }
    }

    /**
     * Attaches listeners to the views found in onViewCreated, which runs before this callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        addImageFab.setOnClickListener(view -> {
            toggleFabMenu(view);
        });

        toolbar.setNavigationOnClickListener(v -> openMainMenu());
        toolbar.setOnMenuItemClickListener(this);

        Menu menu = toolbar.getMenu();
        // MenuBuilder is the support library's menu type; making optional icons visible shows
        // icons beside overflow items.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }

        // Search is enabled only if the menu item has an action view, so searchView can stay null.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null && searchItem.getActionView() != null) {
            searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(queryListener);
        }

        // Hides the add button while scrolling down and shows it again while scrolling up; dy of 0
        // changes nothing.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy > 0) {
                    if (addImageFab.isShown())
                        addImageFab.hide();
                } else if(dy < 0) {
                    if (!addImageFab.isShown())
                        addImageFab.show();
                }
            }
        });

        addCameraFab.setOnClickListener(view -> {
            launchCamera();
        });

        addGalleryFab.setOnClickListener(view -> {
            pickImage();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The codes match those passed by launchCamera and pickImage.
        switch (requestCode) {
            case 1: // camera
                if (resultCode == Activity.RESULT_OK) {
                    // The camera returns no URI, so the picture is read from the file that
                    // launchCamera handed to it.
                    processImage(Uri.fromFile(photoFile));
                }
                break;

            case 2: // gallery
                // The gallery result carries the chosen image's URI in the intent data.
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    processImage(data.getData());
                }
                break;
        }
    }

    /**
     * The sort items set sortOrder to 1–4 as noted on the field and reload the list. The camera
     * and gallery items start the same flows as the floating buttons. Any other id returns false,
     * leaving it unhandled here.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort_by_name_asc:
                sortOrder = 1;
                refreshDocuments();
                return true;

            case R.id.action_sort_by_name_desc:
                sortOrder = 2;
                refreshDocuments();
                return true;

            case R.id.action_sort_by_created_on_asc:
                sortOrder = 3;
                refreshDocuments();
                return true;

            case R.id.action_sort_by_created_on_desc:
                sortOrder = 4;
                refreshDocuments();
                return true;

            case R.id.action_camera:
                launchCamera();
                return true;

            case R.id.action_gallery:
                pickImage();
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Decides by checking the permissions again rather than reading grantResults, then retries the
     * action that asked for them or shows a denial message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 2: // gallery
                if (PermissionUtils.hasStoragePermission(getContext())) {
                    pickImage();
                } else {
                    showToast(R.string.error_permission_denied);
                }
                break;

            case 1: // camera
                if (PermissionUtils.hasCameraAndStoragePermissions(getContext())) {
                    launchCamera();
                } else {
                    showToast(R.string.error_permission_denied);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reloading on every start means documents changed on another screen appear when the user
     * comes back; the drawer's home item is also marked as checked.
     */
    @Override
    public void onStart() {
        super.onStart();

        refreshDocuments();

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).checkHomeItem();
        }
    }

    /**
     * The menu is inflated here so onActivityCreated can find the search item. The two small
     * buttons are hidden at once so the menu starts collapsed, matching toggleFabMenu, which reads
     * the state from the gallery button's visibility.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.rvDocuments);
        addImageFab = view.findViewById(R.id.fabAddImage);
        addCameraFab = view.findViewById(R.id.fabAddImageCamera);
        addGalleryFab = view.findViewById(R.id.fabAddImageGallery);
        toolbar = view.findViewById(R.id.toolbar);

        recyclerView.setAdapter(documentAdapter);

        toolbar.inflateMenu(R.menu.documents_menu);

        emptyView = view.findViewById(R.id.noDocs);
        ViewAnimations.hideInstantly(addCameraFab);
        ViewAnimations.hideInstantly(addGalleryFab);
    }

    public void collapseSearch() {
        toolbar.collapseActionView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.documents_fragment;
    }

    /**
     * Returns false until a search view has been found in the menu.
     */
    public boolean isSearchExpanded() {
        if (searchView != null) {
            return !searchView.isIconified();
        }
        return false;
    }
}
