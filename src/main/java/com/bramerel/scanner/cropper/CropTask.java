/*
 * Runs one crop-corner detection step on a background thread, then pushes the resulting quad into
 * the fragment's view on the UI thread. start() cancels whatever task the static current slot
 * holds and executes a new one, so only the latest request is tracked. The mode string picks the
 * detection kind in doInBackground, is returned unchanged, and then picks the view updates in
 * onPostExecute. callback.onStart and onLoaded bracket the run.
 */
package com.bramerel.scanner.cropper;

import android.os.AsyncTask;

import com.bramerel.scanner.ui.LoadCallback;

class CropTask extends AsyncTask<Void, Void, String> {
    /**
     * Shared by all instances; it holds the last started task so that start and cancelCurrent can
     * cancel it.
     */
    private static CropTask current;
    private final LoadCallback<Void> callback;
    private final CropperFragment fragment;
    private final String mode;

    private CropTask(CropperFragment fragment, String mode, LoadCallback<Void> callback) {
        this.fragment = fragment;
        this.mode = mode;
        this.callback = callback;
    }

    static void start(CropperFragment fragment, String mode, LoadCallback<Void> callback) {
        if (current != null) {
            current.cancel(true);
            current = null;
        }

        current = new CropTask(fragment, mode, callback);
        current.execute();
    }
    static void cancelCurrent()
    {
        if(current!=null)
        {
            current.cancel(true);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // quad becomes detection mode 3, which detectDocument handles like 0 in its default
        // branch. rectangle becomes 1, the bounding box, and unknown strings also use 0.
        switch (mode) {
            case "quad":
                fragment.runDetection(3);
                break;
            case "rectangle":
                fragment.runDetection(1);
                break;
            case "full":
                // the full selection needs no detection
                break;
            case "start":
                fragment.runDetection(0);
                break;
            default:
                fragment.runDetection(0);
        }
        return mode;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected void onPostExecute(String result) {
        // Every mode applies the quad and installs the corner listener. All modes except quad and
        // rectangle also call refreshQuad between those two steps.
        switch (result) {
            case "quad":
                fragment.applyQuad();
                fragment.setTouchListener();
                break;
            case "rectangle":
                fragment.applyQuad();
                fragment.setTouchListener();
                break;
            case "full":
                fragment.applyQuad();
                fragment.refreshQuad();
                fragment.setTouchListener();
                break;
            case "start":
                fragment.applyQuad();
                fragment.refreshQuad();
                fragment.setTouchListener();
                break;
            default:
                fragment.applyQuad();
                fragment.refreshQuad();
                fragment.setTouchListener();
        }
        callback.onLoaded(null);
    }

}
