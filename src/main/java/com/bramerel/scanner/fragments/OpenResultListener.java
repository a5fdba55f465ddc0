/*
 * Click handler that first has the owner create the PDF file and then opens the owner's share
 * dialog for the given file name, so the file is made before the dialog appears.
 */
package com.bramerel.scanner.fragments;

import android.view.View;

class OpenResultListener implements View.OnClickListener {

    private final ImageEditorFragment owner;
    private final String fileName;

    OpenResultListener(ImageEditorFragment owner, String fileName) {
        this.owner = owner;
        this.fileName = fileName;
    }

    @Override
    public void onClick(View v) {
        // first create physical PDF file
        owner.createPdfFile();

        // then show share dialog
        owner.showShareDialog(fileName);

    }
}
