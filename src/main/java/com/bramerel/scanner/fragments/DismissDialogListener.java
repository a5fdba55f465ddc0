/*
 * Click handler that closes a given dialog, skipping the dismiss when the owner's activity is
 * already finishing so no call is made on a closing window.
 */
package com.bramerel.scanner.fragments;

import android.app.Dialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener {
    private final ImageEditorFragment owner;
    private final Dialog dialog;

    DismissDialogListener(ImageEditorFragment owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (!owner.getActivity().isFinishing()) {
            dialog.dismiss();
        }
    }
}
