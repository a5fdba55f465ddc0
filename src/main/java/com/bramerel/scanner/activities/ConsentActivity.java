/*
 * Acts as the launch and share entry screen: it shows a splash, turns shared images into local
 * compressed PNG files, and settles ad consent before handing off to MainActivity. onCreate routes
 * by intent action, and image shares run on an AsyncTask. The task's result path or paths come
 * back on the main thread through handleSharedText or handleSharedFiles. Both lead to a check of
 * the "ConsentFlag" boolean in the "adConsent" preferences: once it is set, MainActivity opens at
 * once with the paths under the "share" extra; otherwise the consent SDK is queried and, when
 * needed, a consent form is loaded and shown. The launch paths end in openMainActivity or
 * openMainActivityWithFiles, which also finish this activity.
 */
package com.bramerel.scanner.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.bramerel.scanner.R;
import com.bramerel.scanner.util.ImageUtils;
import com.bramerel.scanner.util.IntentUtils;
import com.bramerel.scanner.util.StorageFiles;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Future;

public class ConsentActivity extends AppCompatActivity {
    /**
     * prefs holds the shared message under "share_url". consentPrefs is assigned only in the two
     * checkConsentThenOpen methods, which run before requestConsentInfo and the form callbacks
     * that write to it.
     */
    SharedPreferences prefs, consentPrefs;
    ProgressBar progressBar;
    private ConsentForm form;
    /**
     * Kept so onDestroy can cancel whichever task is still running.
     */
    private SingleImageTask singleImageTask;
    private MultiImageTask multiImageTask;

    private void checkConsentThenOpen(String text) {
        consentPrefs = getSharedPreferences("adConsent", MODE_PRIVATE);
        // The flag defaults to false, so a first launch, or any launch after the preferences are
        // cleared, goes through requestConsentInfo.
        boolean hasConsent = consentPrefs.getBoolean("ConsentFlag", false);
        // If consent has been requested then open up the main application. Otherwise, request consent information.
        if(!hasConsent) requestConsentInfo();
        else openMainActivity(text);
    }
  
    /**
     * Same check as checkConsentThenOpen, but it passes the list of saved file paths instead of a
     * single text.
     */
    private void checkConsentThenOpenWithFiles(ArrayList<String> files) {
        consentPrefs = getSharedPreferences("adConsent", MODE_PRIVATE);
        boolean hasConsent = consentPrefs.getBoolean("ConsentFlag", false);
        // If consent has been requested then open up the main application. Otherwise, request consent information.
        if(!hasConsent) requestConsentInfo();
        else openMainActivityWithFiles(files);
    }
  
    /**
     * Asks the consent SDK for the status tied to the publisher id. The answer arrives
     * asynchronously in one of the two callbacks, and each branch opens MainActivity itself unless
     * it shows the consent form, whose listener opens it instead.
     */
    private void requestConsentInfo() {
        String publisherId = getString(R.string.publisher_id);
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{publisherId},
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        switch (consentStatus) {
                            case PERSONALIZED:
                                consentPrefs.edit().putBoolean("ConsentFlag", true).apply();
                                setPersonalized();
                                openMainActivity("");
                                break;
                            case NON_PERSONALIZED:
                                consentPrefs.edit().putBoolean("ConsentFlag", true).apply();
                                setNonPersonalized();
                                openMainActivity("");
                                break;
                            case UNKNOWN:
                                // When isRequestLocationInEeaOrUnknown() is false, an unknown status is treated as personalized
                                // and is still recorded as settled.
                                if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                                    showConsentForm();
                                } else {
                                    consentPrefs.edit().putBoolean("ConsentFlag", true).apply();
                                    setPersonalized();
                                    openMainActivity("");
                                }
                                break;
                            // Any other status sets personalized ads without writing the flag, so
                            // the consent request runs again on the next launch.
                            default:
                                setPersonalized();
                                openMainActivity("");
                        }
                    }

                    // A failed lookup falls back to personalized ads and leaves the flag unset, so
                    // the next launch retries.
                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        setPersonalized();
                        openMainActivity("");
                    }
                }
        );
    }

    /**
     * NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh task, and finish() drops
     * this splash, so Back does not return here.
     */
    private void openMainActivity(String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Null or empty text adds no extras. Otherwise the single path is wrapped in a one-item
        // list, so MainActivity reads the same "share" key it gets for several files.
        if (!TextUtils.isEmpty(text)) {
            ArrayList<String> items = new ArrayList<>();
            items.add(text);
            Bundle b = new Bundle();
            b.putStringArrayList("share", items);
            intent.putExtras(b);
        }
        startActivity(intent);
        finish();
    }
  
    private void openMainActivityWithFiles(ArrayList<String> files) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A null or empty list, as when every image failed, opens MainActivity with no extras.
        if (files != null && files.size() > 0) {
            Bundle b = new Bundle();
            b.putStringArrayList("share", files);
            intent.putExtras(b);
        }
        startActivity(intent);
        finish();
    }

    private void handleSharedText(String text) {
        checkConsentThenOpen(text);
    }

    private void handleSharedFiles(ArrayList<String> files) {
        checkConsentThenOpenWithFiles(files);
    }

    /**
     * The EXTRA_TEXT message is stored under "share_url" with commit(), which writes synchronously
     * before the image work starts.
     */
    private void handleSendImage(Intent intent) {
        String message = intent.getStringExtra(Intent.EXTRA_TEXT);
        prefs.edit().putString("share_url", message).commit();
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            singleImageTask = new SingleImageTask();
            singleImageTask.execute(imageUri);
        }
    }

    /**
     * Same as handleSendImage but for ACTION_SEND_MULTIPLE, whose EXTRA_STREAM is a list of URIs
     * handled by one MultiImageTask.
     */
    private void handleSendImages(Intent intent) {
        String message = intent.getStringExtra(Intent.EXTRA_TEXT);
        prefs.edit().putString("share_url", message).commit();
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null && imageUris.size() > 0) {
            multiImageTask = new MultiImageTask();
            multiImageTask.execute(imageUris);
        }
    }

    /**
     * Builds the consent form for the privacy policy page and starts it.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://policy.example/privacy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The form offers both personalized and non-personalized options. build() assigns form
        // before load(), and loading finishes asynchronously in onConsentFormLoaded, which is
        // where the form is shown.
        ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // The flag is written whatever the choice, so later launches skip the form. When
                // the user prefers ad-free, no status is set here.
                consentPrefs.edit().putBoolean("ConsentFlag", true).apply();
                if (!userPrefersAdFree) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            setPersonalized();
                            break;
                        case NON_PERSONALIZED:
                            setNonPersonalized();
                            break;
                        case UNKNOWN:
                            // If the user consent status is still unknown request non-personalized ads
                            setNonPersonalized();
                            break;
                    }
                }
                openMainActivity("");
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                setPersonalized();
                openMainActivity("");
            }

            @Override
            public void onConsentFormLoaded() {
                // The load can finish after the activity has started closing, and then the form is
                // not shown.
                if(!isFinishing()) {
                    boolean formShown = showFormIfBuilt();
                    if(!formShown) {
                        // Without a consent form, fall back to personalized ads
                        setPersonalized();
                        openMainActivity("");
                    }
                }
            }

            @Override
            public void onConsentFormOpened() {
            }
        });
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        form = builder.build();
        form.load();
    }

    /**
     * @return false if there is no consent form, true otherwise
     */
    private boolean showFormIfBuilt() {
        // form is set in showConsentForm before load() starts, so by the time onConsentFormLoaded
        // calls this it is normally non-null.
        if(form != null) {
            form.show();
            return true;
        }
        else return false;
    }

    /**
     * Writes the status to the SDK's ConsentInformation for this context; it does not touch the
     * ConsentFlag preference.
     */
    private void setNonPersonalized(){
        ConsentInformation consentInformation = ConsentInformation.getInstance(ConsentActivity.this);
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    private void setPersonalized(){
        ConsentInformation consentInformation = ConsentInformation.getInstance(ConsentActivity.this);
        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);
        progressBar = findViewById(R.id.progressSplash);


        // Opened under the name "p"; only the "share_url" entry is written in this activity.
        prefs = getSharedPreferences("p", MODE_PRIVATE);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A null action or type throws inside the try; the catch then opens the app without a
        // share.
        try {
             if (action.equals(Intent.ACTION_SEND)) {
                if (type.startsWith("image/")) {
                    handleSendImage(intent); // Handle single image being sent
                 }
             } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                if (type.startsWith("image/")) {
                    handleSendImages(intent); // Handle multiple images being sent
                 }
             } else {
                 checkConsentThenOpen("");
             }
        } catch(Exception e){
            checkConsentThenOpen("");
         }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt a task blocked in Glide's get(). A cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no MainActivity launch follows from it.
        if(singleImageTask != null) singleImageTask.cancel(true);
        if(multiImageTask != null) multiImageTask.cancel(true);
    }

    /**
     * Converts one shared image URI into a compressed PNG in storage and returns its absolute
     * path, or "" if any step fails.
     */
    private class SingleImageTask extends AsyncTask<Uri, Integer, String> {
        @Override
        protected String doInBackground(Uri... uri) {
            Uri imageUri = uri[0];
            String savedFilePath = "";

            try {
                int statusBarHeight = ImageUtils.getStatusBarHeight(ConsentActivity.this);
                int actionBarHeight = ImageUtils.getActionBarHeight(ConsentActivity.this);
                int navigationBarHeight = ImageUtils.getNavigationBarHeight(ConsentActivity.this);
                // The usable height is the screen height minus the status, action and navigation
                // bars. For example, a screen 2340 px tall with bars of 63, 147 and 126 px gives
                // barsHeight 336 and a maximum height of 2004.
                int barsHeight = statusBarHeight + actionBarHeight + navigationBarHeight;
                // Reads the static IntentUtils.displayMetrics, which must already be filled in;
                // otherwise the exception is caught and the path stays "".
                Point point = new Point(IntentUtils.displayMetrics.widthPixels, IntentUtils.displayMetrics.heightPixels);

                RequestOptions options = new RequestOptions().downsample(DownsampleStrategy.CENTER_INSIDE).diskCacheStrategy(DiskCacheStrategy.ALL);

                RequestBuilder<Bitmap> bmpRequest = Glide.with(getApplicationContext()).asBitmap();
                bmpRequest.load(imageUri);

                // submit() starts the load on Glide's threads. get() below blocks this background
                // thread until the bitmap or a failure arrives, and a failure surfaces as an
                // exception caught by the outer catch.
                Future<Bitmap> bmpTarget = bmpRequest.apply(options).submit();

                // compressing the image
                File srcFile = StorageFiles.createTempFile();
                try (FileOutputStream out = new FileOutputStream(srcFile)) {
                    Bitmap bmp = bmpTarget.get();
                    // The bitmap is first saved as a lossless PNG, since Bitmap.compress ignores
                    // the quality value for PNG. The Compressor then rescales that file to the
                    // screen bounds.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }

                Compressor compressor = new Compressor(getApplicationContext());

                compressor.setMaxWidth(point.x);
                compressor.setMaxHeight(point.y - barsHeight);
                compressor.setQuality(100);
                compressor.setCompressFormat(Bitmap.CompressFormat.PNG);

                savedFilePath =  compressor.compressToFile(srcFile).getAbsolutePath();
             } catch (Exception e) {
                e.printStackTrace();
             }
            // Any failure leaves savedFilePath as "", which handleSharedText passes on as an empty
            // text, so no share extra is added.
            return savedFilePath;
        }

        @Override
        protected void onPostExecute(String path) {
            // Runs on the main thread, so the consent check and the activity launch happen there.
            handleSharedText(path);
            super.onPostExecute(path);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Runs every URI in the passed lists through the same decode, PNG save and compress steps as
     * SingleImageTask, and collects the paths that succeed.
     */
    private class MultiImageTask extends AsyncTask<ArrayList<Uri>, Integer, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(ArrayList<Uri>... arrayLists) {
            int statusBarHeight = ImageUtils.getStatusBarHeight(ConsentActivity.this);
            int actionBarHeight = ImageUtils.getActionBarHeight(ConsentActivity.this);
            int navigationBarHeight = ImageUtils.getNavigationBarHeight(ConsentActivity.this);
            int barsHeight = statusBarHeight + actionBarHeight + navigationBarHeight;
            Point point = new Point(IntentUtils.displayMetrics.widthPixels, IntentUtils.displayMetrics.heightPixels);

            ArrayList<String> savedFiles = new ArrayList<>();
            // execute passes a single list, but every vararg list is walked.
            for (ArrayList<Uri> arrayList : arrayLists) {
                for (Uri uri : arrayList) {
                    try {

                        // compressing the image
                        RequestOptions options = new RequestOptions().downsample(DownsampleStrategy.CENTER_INSIDE).diskCacheStrategy(DiskCacheStrategy.ALL);

                        RequestBuilder<Bitmap> bmpRequest = Glide.with(getApplicationContext()).asBitmap();
                        bmpRequest.load(uri);

                        Future<Bitmap> bmpTarget = bmpRequest.apply(options).submit();
                        File srcFile = StorageFiles.createTempFile();
                        try (FileOutputStream out = new FileOutputStream(srcFile)) {
                            Bitmap bmp = bmpTarget.get();
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }

                        Compressor compressor = new Compressor(getApplicationContext());

                        compressor.setMaxWidth(point.x);
                        compressor.setMaxHeight(point.y - barsHeight);
                        compressor.setQuality(100);
                        compressor.setCompressFormat(Bitmap.CompressFormat.PNG);

                        String tempFile = compressor.compressToFile(srcFile).getAbsolutePath();

                        savedFiles.add(tempFile);

                    } catch (Exception e) {
                        // A failed image is skipped, so the result can be shorter than the input;
                        // it keeps the order of the images that worked.
                        continue;                    }
                }
            }
            return savedFiles;
        }

        @Override
        protected void onPostExecute(ArrayList<String> paths){
            // Same hand-off as SingleImageTask, with the list, possibly empty, going to the files
            // variant.
            handleSharedFiles(paths);
            super.onPostExecute(paths);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

    }
}
