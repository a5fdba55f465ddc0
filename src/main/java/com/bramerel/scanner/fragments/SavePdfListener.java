/*
 * Click handler that copies an existing PDF into a new file obtained from the owner's
 * createPdfFile, then opens the copy through a content URI from StorageFiles with the
 * "application/pdf" type.
 */
package com.bramerel.scanner.fragments;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;

import com.bramerel.scanner.util.IntentUtils;
import com.bramerel.scanner.util.StorageFiles;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

class SavePdfListener implements View.OnClickListener {
    private final ImageEditorFragment owner;
    private final File pdfFile;
    private final Dialog dialog;

    SavePdfListener(ImageEditorFragment owner, File pdfFile, Dialog dialog) {
        this.owner = owner;
        this.pdfFile = pdfFile;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Creates a new file through the owner and passes both files to FileUtils.copyFile. On IOException the
        // dialog is dismissed and nothing is opened.
        File mPdfFile = owner.createPdfFile();
        try {
            FileUtils.copyFile(pdfFile, mPdfFile);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            if (!owner.getActivity().isFinishing()) {
                dialog.dismiss();
            }
            return;
        }
        // Reached only after a successful copy; on this path the dialog is left open, since only
        // the failure path dismisses it.
        Uri uri = StorageFiles.getUriForFile(owner.getContext(), mPdfFile);
        IntentUtils.openFile(owner.getContext(), uri, "application/pdf");
    }
}
