/*
 * Click handler that puts a fixed string on the system clipboard as plain text and reports the
 * result with a short toast. Context and activity are read from the owning ImageEditorFragment at
 * click time, not when the listener is built.
 */
package com.bramerel.scanner.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

class CopyTextListener implements View.OnClickListener {
    private final ImageEditorFragment owner;
    private final String clipText;

    CopyTextListener(ImageEditorFragment owner, String clipText) {
        this.owner = owner;
        this.clipText = clipText;
    }

    @Override
    public void onClick(View v) {
        // Any exception in the clipboard steps lands in the catch, including a null context once
        // the fragment is detached, and shows the failure toast instead.
        try {
            ClipboardManager clipboard = (ClipboardManager) owner.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", clipText);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(owner.getActivity(), "Text Copied", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(owner.getActivity(), "Failed to copy to the formatted text to clipboard", Toast.LENGTH_SHORT).show();
        }
    }
}
