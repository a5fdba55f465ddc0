/*
 * Shows the pages of one document, whose id comes from the "document_id" argument, in a
 * RecyclerView whose adapter shares the images list, and lets the user add, reorder, edit, share,
 * delete or move pages. onViewCreated finds the views and reads the id. onActivityCreated, which
 * runs after it in the fragment lifecycle, wires the listeners. onStart refills the list from
 * imageDao. New pages come from the camera or gallery through onActivityResult, are decoded and
 * scaled on backgroundExecutor, and go to MainActivity.openSingleImage. Deletes and moves change
 * both the image records and the document page counts, and a document left with no images is
 * deleted and the screen closed.
 */
package com.bramerel.scanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bramerel.scanner.R;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.adapters.gallery.GalleryAdapter;
import com.bramerel.scanner.adapters.gallery.GalleryListener;
import com.bramerel.scanner.dialogs.RenameDocumentDialog;
import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.model.ScanFile;
import com.bramerel.scanner.ui.BaseFragment;
import com.bramerel.scanner.ui.DragCallback;
import com.bramerel.scanner.ui.ViewAnimations;
import com.bramerel.scanner.ui.scheduler.Scheduler;
import com.bramerel.scanner.ui.scheduler.SchedulerFactory;
import com.bramerel.scanner.util.ImageUtils;
import com.bramerel.scanner.util.IntentUtils;
import com.bramerel.scanner.util.PermissionUtils;
import com.bramerel.scanner.util.StorageFiles;
import com.bramerel.scanner.util.TimestampUtils;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

public class ImagesFragment extends BaseFragment implements GalleryListener, Toolbar.OnMenuItemClickListener {

    /**
     * These codes serve both startActivityForResult and the permission requests, so a granted
     * permission can re-run the matching open method in onRequestPermissionsResult.
     */
    private static final int REQUEST_OPEN_CAMERA = 1;
    private static final int REQUEST_OPEN_GALLERY = 2;

    private FloatingActionButton addImageFab;
    private FloatingActionButton addImageCameraFab;
    private FloatingActionButton addImageGalleryFab;
    private ToggleButton changeOrderToggle;
    private RecyclerView imageList;
    private Toolbar toolbar;

    /**
     * Set in onViewCreated; 0 when the argument is absent.
     */
    private long documentId;
    /**
     * openCamera points the camera's EXTRA_OUTPUT here and onActivityResult reads it back;
     * processPickedImage then reassigns it to the PNG copy and to the scaled file.
     */
    private File tempImageFile;

    /**
     * The adapter was built on this same list instance, so every change here needs a matching
     * adapter notify call.
     */
    private final List<ScanFile> images = new ArrayList<>();
    private final GalleryAdapter adapter = new GalleryAdapter(images, this);
    /**
     * Drags call moveImage; the helper is attached only while the order toggle is on.
     */
    private final DragCallback dragHelper = new DragCallback(this::moveImage);
    /**
     * Used by processPickedImage to run decoding, file writing and scaling through schedule.
     */
    private final Scheduler backgroundExecutor = SchedulerFactory.create(true);

    /**
     * Recomputed from the gallery button's visibility on each toggle, not flipped.
     */
    private boolean fabsExpanded = false;

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new ImagesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The expanded state is read from what is on screen, then the arrow rotation and both
     * secondary buttons follow it. Because onViewCreated hides the secondary buttons, the first
     * click expands them.
     */
    private void toggleFabs(View toggledView) {
        fabsExpanded = !ViewAnimations.isVisible(addImageGalleryFab);
        ViewAnimations.rotateArrow(toggledView, fabsExpanded);
        if (fabsExpanded) {
            ViewAnimations.fadeSlideIn(addImageCameraFab);
            ViewAnimations.fadeSlideIn(addImageGalleryFab);
        } else {
            ViewAnimations.fadeSlideOut(addImageCameraFab);
            ViewAnimations.fadeSlideOut(addImageGalleryFab);
        }
    }

    /**
     * true attaches the drag helper so the list can be reordered in memory; false saves the
     * current order and ends the drag mode.
     */
    private void onChangeOrderToggled(boolean newValue) {
        if (!newValue) {
            // The order is stored as sort indexes that rise one millisecond per image from now.
            // For example, now = 1000 and three images give 1001, 1002 and 1003, in list order.
            long time = System.currentTimeMillis();
            for (ScanFile image : images) {
                image.setSortIndex(++time);
            }
            // All indexes are written in one call. reloadImages then reads the saved order back
            // from imageDao.
            imageDao.updateSortIndexes(images.toArray(new ScanFile[0]));
            reloadImages();

            // After reordering, the new first image becomes the document thumbnail. When
            // getFirstImage returns null the thumbnail is left as it was.
            ScanFile thumbnail = imageDao.getFirstImage(documentId);
            if (thumbnail != null) {
                documentDao.updateThumbnail(documentId, thumbnail.resolvePath());
            }
            showToast(R.string.msg_images_order_updated);
            // Detaching after saving stops further drags from changing the list until the toggle
            // is turned on again.
            dragHelper.detachFromRecyclerView();
            return;
        }
        dragHelper.attachToRecyclerView(imageList);
        showToast(R.string.msg_drag_images_to_change_order);
    }

    /**
     * On yes, every listed image is removed (record and files) before the document record, and
     * then the screen closes through deleteDocument.
     */
    private void confirmDeleteDocument() {
        AlertDialog.Builder confirmDeleteDialog = new AlertDialog.Builder(getContext());
        confirmDeleteDialog.setMessage(R.string.msg_delete_document_confirmation);
        confirmDeleteDialog.setPositiveButton(R.string.label_yes, (dialog, which) -> {
            deleteAllImages();
            deleteDocument();
            dialog.dismiss();
        });
        confirmDeleteDialog.setNegativeButton(R.string.label_no, (dialog, which) -> dialog.dismiss());
        confirmDeleteDialog.create().show();
    }

    /**
     * Removes one page: its image record, the stored count, its three files and its list entry.
     * Removing the last page also deletes the document and closes the screen.
     */
    private void confirmDeleteImage(ScanFile image, int position) {
        AlertDialog.Builder confirmDeleteDialog = new AlertDialog.Builder(getContext());
        confirmDeleteDialog.setMessage(R.string.msg_delete_image_confirmation);
        confirmDeleteDialog.setPositiveButton(R.string.label_yes, (dialog, which) -> {
            dialog.dismiss();

            // The record goes first, so the count read back below no longer includes this image.
            imageDao.deleteImage(image.getId());
            // The count is read back from imageDao after the deletion, not decremented in memory.
            documentDao.updateImagesCount(documentId, imageDao.countImages(documentId));

            File originalFile = image.getOriginalFile();
            File croppedFile = image.getCroppedFile();
            File filteredFile = image.getFilteredFile();
            // Each of the three files is deleted only if it exists; the result of delete is not
            // checked.
            if (originalFile.exists()) {
                originalFile.delete();
            }
            if (croppedFile.exists()) {
                croppedFile.delete();
            }
            if (filteredFile.exists()) {
                filteredFile.delete();
            }
            images.remove(position);
            adapter.notifyItemRemoved(position);
            // Rows after the removed one shift up by one, so they are rebound to pick up their new
            // positions.
            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
            showToast(R.string.msg_image_deleted);
            // hasImages is asked after the deletion. When it is false, deleteDocument shows a
            // toast, removes the record and goes back.
            if (!documentDao.hasImages(documentId)) {
                deleteDocument();
            }
        });
        confirmDeleteDialog.setNegativeButton(R.string.label_no, (dialog, which) -> dialog.dismiss());
        confirmDeleteDialog.create().show();
    }

    /**
     * Adjacent swaps shift every entry in between by one place. For example, [A,B,C,D] moved from
     * 0 to 2 gives B,A,C,D and then B,C,A,D. Only memory changes; the order is saved when the
     * toggle is turned off.
     */
    private void moveImage(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(images, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(images, i, i - 1);
            }
        }
        adapter.notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Only a MainActivity host is asked to go back; any other host leaves the screen open.
     */
    private void goBack() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onBackPressed();
        }
    }

    /**
     * The dialog starts with the current title. The toolbar changes only when renameDocument
     * reports more than 0 rows changed.
     */
    private void showRenameDialog() {
        new RenameDocumentDialog(getContext(), String.valueOf(toolbar.getTitle()), newName -> {
            if (documentDao.renameDocument(documentId, newName) > 0) {
                toolbar.setTitle(newName);
            }
        }).show();
    }

    /**
     * The share sheet is shown as a child fragment for the whole document.
     */
    private void shareDocument() {
        ShareFragment.showForDocument(documentId, getChildFragmentManager());
    }

    /**
     * Replaces the list contents from imageDao. An empty document closes the screen, and any
     * exception from that back press is printed and ignored.
     */
    private void reloadImages() {
        images.clear();
        images.addAll(imageDao.getImages(documentId));
        // The whole list was replaced, so a full refresh is used instead of per-item
        // notifications.
        adapter.notifyDataSetChanged();
        if (images.isEmpty() && getActivity() instanceof MainActivity) {
            try {
                ((MainActivity) getActivity()).onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The key written here is the one onViewCreated reads.
     */
    public static Bundle createArguments(long documentId) {
        Bundle bundle = new Bundle();
        bundle.putLong("document_id", documentId);
        return bundle;
    }

    /**
     * Missing permissions trigger a request and re-entry through onRequestPermissionsResult. No
     * resolvable camera app gives a toast. Otherwise the photo is sent to a fresh temp file.
     */
    private void openCamera() {
        if (PermissionUtils.hasCameraAndStoragePermissions(getContext())) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (IntentUtils.isResolvable(cameraIntent, getActivity())) {
                try {
                    // Assigned before the camera starts, because onActivityResult turns this file
                    // into the URI to process.
                    tempImageFile = StorageFiles.createTempFile();
                    Uri uri = StorageFiles.getUriForFile(getContext(), tempImageFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(cameraIntent, REQUEST_OPEN_CAMERA);
                } catch (IOException e) {
                    e.printStackTrace();
                    showToast(R.string.msg_something_went_wrong);
                }
            } else {
                showToast(R.string.msg_unable_to_add_documnet);
            }
        } else {
            PermissionUtils.requestCameraAndStoragePermissions(this, REQUEST_OPEN_CAMERA);
        }
    }

    /**
     * Walks only the images currently loaded in the list and deletes each record and its three
     * files. No page count is updated, since the caller deletes the document next.
     */
    private void deleteAllImages() {
        for (ScanFile it : images) {
            imageDao.deleteImage(it.getId());
            File originalFile = it.getOriginalFile();
            File croppedFile = it.getCroppedFile();
            File filteredFile = it.getFilteredFile();
            if (originalFile.exists()) {
                originalFile.delete();
            }
            if (croppedFile.exists()) {
                croppedFile.delete();
            }
            if (filteredFile.exists()) {
                filteredFile.delete();
            }
        }
        images.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * The toast is shown before the record is removed and the screen is left.
     */
    private void deleteDocument() {
        showToast(R.string.msg_document_deleted);
        documentDao.deleteDocument(documentId);
        goBack();
    }

    /**
     * Moves a page to another existing document or to a new one. The image's document id is
     * compared with the ids of document entries.
     */
    private void showMoveDialog(ScanFile scanFile, int position) {

        // The source document is looked up from the image's own document id, not from documentId.
        ScanEntry currentDocument = documentDao.getDocument(scanFile.getDocumentId());
        // The choices are whatever searchDocuments returns for an empty query.
        List<ScanEntry> documents = documentDao.searchDocuments("", 1);

        int nDocuments = documents.size();
        String[] documentsArray = new String[nDocuments];
        // The current document is preselected; index 0 is used if it is not found among the
        // results.
        int checked = 0;
        for (int i = 0; i < nDocuments; i++) {
            documentsArray[i] = documents.get(i).getName();
            if (documents.get(i).getId() == currentDocument.getId()) {
                checked = i;
            }
        }

        AlertDialog.Builder selectTargetDocument = new AlertDialog.Builder(getContext());
        selectTargetDocument.setTitle(R.string.label_select_target_document);
        // No item listener is set; the positive button reads the checked row from the dialog's
        // list view.
        selectTargetDocument.setSingleChoiceItems(documentsArray, checked, null);
        selectTargetDocument.setPositiveButton(R.string.label_move, (dialog, which) -> {
            dialog.dismiss();
            AlertDialog alert = (AlertDialog) dialog;
            int selectedItem = alert.getListView().getCheckedItemPosition();
            ScanEntry targetDocument = documents.get(selectedItem);
            // Choosing the current document changes nothing.
            if (targetDocument.getId() == currentDocument.getId()) {
                return;
            }
            // Counts are adjusted in memory, then written for both documents. The image is pointed
            // at the target by setDocumentId.
            targetDocument.setPageCount(targetDocument.getPageCount() + 1);
            currentDocument.setPageCount(currentDocument.getPageCount() - 1);

            scanFile.setDocumentId(targetDocument.getId());
            documentDao.updateImagesCount(currentDocument.getId(), currentDocument.getPageCount());
            documentDao.updateImagesCount(targetDocument.getId(), targetDocument.getPageCount());

            // This write moves the page, since scanFile now carries the target's id.
            imageDao.updateImage(scanFile);
            // The source keeps a thumbnail taken from its new first image. A source with no images
            // left is deleted.
            if (documentDao.hasImages(currentDocument.getId())) {
                ScanFile thumbnailFile = imageDao.getFirstImage(currentDocument.getId());
                if (thumbnailFile != null) {
                    currentDocument.setThumbnail(thumbnailFile.resolvePath());
                    documentDao.updateDocument(currentDocument);
                }
            } else {
                documentDao.deleteDocument(currentDocument.getId());
            }
            // The moved page no longer belongs here, so it drops out of the list. An emptied list
            // closes the screen.
            reloadImages();
        });

        // Moves the page into a newly created document, named in a second dialog that defaults to
        // a timestamp.
        selectTargetDocument.setNeutralButton(R.string.label_new_document, (dialog, which) -> {

            final RenameDocumentDialog targetDialog = new RenameDocumentDialog(getContext(), TimestampUtils.getTimestamp(), newName -> {
                ScanEntry newDocument = new ScanEntry();
                newDocument.incrementPageCount();
                newDocument.setThumbnail(scanFile.getFilteredPath());
                newDocument.setCreatedAt(TimestampUtils.getTimestamp());
                newDocument.setName(newName);
                // The id returned by insertDocument is the one the image is pointed at and the one
                // opened below.
                long newDocumentId = documentDao.insertDocument(newDocument);

                currentDocument.setPageCount(currentDocument.getPageCount() - 1);

                scanFile.setDocumentId(newDocumentId);
                newDocument.setPageCount(newDocument.getPageCount() + 1);

                documentDao.updateImagesCount(currentDocument.getId(), currentDocument.getPageCount());
                documentDao.updateImagesCount(newDocument.getId(), newDocument.getPageCount());

                imageDao.updateImage(scanFile);
                if (documentDao.hasImages(currentDocument.getId())) {
                    ScanFile thumbnailFile = imageDao.getFirstImage(currentDocument.getId());
                    if (thumbnailFile != null) {
                        currentDocument.setThumbnail(thumbnailFile.resolvePath());
                        documentDao.updateDocument(currentDocument);
                    }
                } else {
                    documentDao.deleteDocument(currentDocument.getId());
                }

                // This screen is closed and the new document's page list is opened in its place.
                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.onBackPressed();
                    activity.showImagesFragment(newDocumentId);
                }
            });

            targetDialog.show();
            // The selection dialog is closed once the name dialog is showing.
            dialog.dismiss();

        });
        selectTargetDocument.setNegativeButton(R.string.label_cancel, (dialog, which) -> dialog.dismiss());
        selectTargetDocument.show();
    }

    private void processPickedImage(Uri imageUri) {
        // The whole pipeline runs inside the scheduled task: decode, write a PNG, scale, then hand
        // the file to the image screen.
        backgroundExecutor.schedule(() -> {
            try {
                showProgress();

                // Total height of the status, action and navigation bars, taken off the screen
                // height below.
                int barsHeight = ImageUtils.getStatusBarHeight(getActivity()) + ImageUtils.getActionBarHeight(getActivity()) + ImageUtils.getNavigationBarHeight(getActivity());
                Point screenSize = new Point(IntentUtils.displayMetrics.widthPixels, IntentUtils.displayMetrics.heightPixels);
                RequestBuilder<Bitmap> bitmapRequest = Glide.with(getContext().getApplicationContext())
                        .asBitmap();
                bitmapRequest.load(imageUri);
                // Glide downsamples with CENTER_INSIDE and may cache on disk. get() below blocks
                // this task until the bitmap is ready.
                Future<Bitmap> bitmapFuture = bitmapRequest.apply(new RequestOptions().downsample(DownsampleStrategy.CENTER_INSIDE).diskCacheStrategy(DiskCacheStrategy.ALL))
                        .submit();

                tempImageFile = StorageFiles.createTempFile();
                try (FileOutputStream fileOutputStream = new FileOutputStream(tempImageFile)) {
                    // PNG is lossless, so the quality value 100 does not change the output.
                    bitmapFuture.get().compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }

                // Scale the image down to the screen area left below the system and action bars
                Compressor compressor = new Compressor(getContext());
                compressor.setMaxWidth(screenSize.x);
                // For example, a 1080 by 1920 screen with 300 pixels of bars gives a 1080 by 1620
                // limit.
                compressor.setMaxHeight(screenSize.y - barsHeight);
                compressor.setQuality(100);
                compressor.setCompressFormat(Bitmap.CompressFormat.PNG);
                // compressToFile returns another file, which replaces the reference to the PNG
                // copy.
                tempImageFile = compressor.compressToFile(tempImageFile);

                hideProgress();

                if (tempImageFile != null && tempImageFile.exists() && getActivity() instanceof MainActivity) {
                    // The activity call is posted through handler instead of being made from the
                    // scheduler task.
                    handler.post(() -> ((MainActivity) getActivity()).openSingleImage(tempImageFile.getAbsolutePath(), documentId));
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.msg_something_went_wrong);
                hideProgress();
            }
        });
    }

    /**
     * Opens a chooser for any image type. The picked URI arrives in onActivityResult under
     * REQUEST_OPEN_GALLERY.
     */
    private void openGallery() {
        if (PermissionUtils.hasStoragePermission(getContext())) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.msg_select_picture)), REQUEST_OPEN_GALLERY);
        } else {
            PermissionUtils.requestStoragePermission(this, REQUEST_OPEN_GALLERY);
        }
    }

    @Override
    public void onMoreClick(ScanFile imageFile, View anchorView, int position) {
        PopupMenu imageOptions = new PopupMenu(anchorView.getContext(), anchorView);
        Menu imageOptionsMenu = imageOptions.getMenu();
        imageOptionsMenu.add(R.string.label_edit).setOnMenuItemClickListener(item -> {
            imageOptions.dismiss();
            onItemClick(imageFile, position);
            return true;
        });
        imageOptionsMenu.add(R.string.label_share).setOnMenuItemClickListener(item -> {
            imageOptions.dismiss();
            ShareFragment.showForImage(imageFile.getId(), getChildFragmentManager());
            return true;
        });
        imageOptionsMenu.add(R.string.label_delete).setOnMenuItemClickListener(item -> {
            imageOptions.dismiss();
            confirmDeleteImage(imageFile, position);
            return true;
        });
        imageOptionsMenu.add(R.string.label_move_to_other_document).setOnMenuItemClickListener(item -> {
            imageOptions.dismiss();
            showMoveDialog(imageFile, position);
            return true;
        });
        imageOptions.show();
    }

    @Override
    public void onItemClick(ScanFile image, int position) {
        // performClick flips the toggle off and runs its listener, so a pending reorder is saved
        // before the editor opens.
        if (changeOrderToggle.isChecked()) {
            changeOrderToggle.performClick();
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showImageEditor(image);
        }
    }

    @Override
    public void onItemLongClick() {
        // Calls IntentUtils.vibrate only while reordering is on.
        if (changeOrderToggle.isChecked()) {
            IntentUtils.vibrate(getContext(), 100);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views used here were found in onViewCreated, which runs first.
        toolbar.setNavigationOnClickListener(v -> goBack());
        toolbar.setOnMenuItemClickListener(this);
        addImageFab.setOnClickListener(this::toggleFabs);
        changeOrderToggle.setOnClickListener(v -> onChangeOrderToggled(changeOrderToggle.isChecked()));
        imageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down hides the main button and scrolling up shows it; dy of 0 changes
                // nothing.
                if (dy > 0) {
                    if (addImageFab.isShown()) {
                        addImageFab.hide();
                    }
                } else if (dy < 0) {
                    if (!addImageFab.isShown()) {
                        addImageFab.show();
                    }
                }
            }
        });
        addImageCameraFab.setOnClickListener(v -> openCamera());
        addImageGalleryFab.setOnClickListener(v -> openGallery());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_OPEN_CAMERA:
                if (Activity.RESULT_OK == resultCode) {
                    processPickedImage(Uri.fromFile(tempImageFile));
                }
                break;
            case REQUEST_OPEN_GALLERY:
                if (Activity.RESULT_OK == resultCode && data != null && data.getData() != null) {
                    processPickedImage(data.getData());
                }
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                confirmDeleteDocument();
                return true;
            case R.id.action_share:
                shareDocument();
                return true;
            case R.id.action_rename:
                showRenameDialog();
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_OPEN_CAMERA:
                if (PermissionUtils.hasCameraAndStoragePermissions(getContext())) {
                    openCamera();
                } else {
                    showToast(R.string.error_permission_denied);
                }
                break;
            case REQUEST_OPEN_GALLERY:
                if (PermissionUtils.hasStoragePermission(getContext())) {
                    openGallery();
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

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start picks up pages added or edited on other screens. The title
        // falls back to the document-images label.
        reloadImages();
        toolbar.setTitle(documentDao.getDocumentName(documentId, getString(R.string.label_document_images)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The id must be read here, before onStart, because reloadImages and the title query use
        // it.
        documentId = getSafeArguments().getLong("document_id", 0);
        imageList = view.findViewById(R.id.rvImages);
        addImageFab = view.findViewById(R.id.fabAddImage);
        addImageCameraFab = view.findViewById(R.id.fabAddImageCamera);
        addImageGalleryFab = view.findViewById(R.id.fabAddImageGallery);
        toolbar = view.findViewById(R.id.toolbar);

        imageList.setAdapter(adapter);

        toolbar.inflateMenu(R.menu.images_menu);
        // The toggle lives inside the menu item's action view, so the menu must be inflated first.
        changeOrderToggle = toolbar.getMenu().findItem(R.id.action_change_order).getActionView().findViewById(R.id.tbChangeOrder);

        // Starting hidden makes the first toggleFabs call expand the secondary buttons.
        ViewAnimations.hideInstantly(addImageCameraFab);
        ViewAnimations.hideInstantly(addImageGalleryFab);
    }

    @Override
    protected int getLayoutResId() {
        // The layout must contain every id looked up in onViewCreated.
        return R.layout.images_fragment;
    }
}
