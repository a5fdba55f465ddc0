/*
 * Failure callback for the text-detection task: prints the exception's stack trace, then hands
 * control back to the owner through onDetectionFailed.
 */
package com.bramerel.scanner.fragments;

import com.google.android.gms.tasks.OnFailureListener;

class DetectFailureListener implements OnFailureListener {
    private final ImageEditorFragment owner;

    DetectFailureListener(ImageEditorFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        owner.onDetectionFailed();
    }
}
