package com.bramerel.scanner.fragments;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.j.b_2;

class DetectSuccessListener implements OnSuccessListener<b_2> {
    private final ImageEditorFragment owner;

    DetectSuccessListener(ImageEditorFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(final b_2 result) {
        // The result is processed on owner.taskRunner instead of inside the callback.
        owner.taskRunner.execute(() -> owner.processOcrResult(result));
    }
}
