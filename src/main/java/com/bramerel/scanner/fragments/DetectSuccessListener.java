/*
 * Success callback for text detection that does not handle the result itself but schedules the
 * owner's processOcrResult on the owner's taskRunner, so the work runs wherever that runner
 * executes it.
 */
package com.bramerel.scanner.fragments;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.text.FirebaseVisionText;

class DetectSuccessListener implements OnSuccessListener<FirebaseVisionText> {
    private final ImageEditorFragment owner;

    DetectSuccessListener(ImageEditorFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(final FirebaseVisionText result) {
        owner.taskRunner.schedule(() -> owner.processOcrResult(result));
    }
}
