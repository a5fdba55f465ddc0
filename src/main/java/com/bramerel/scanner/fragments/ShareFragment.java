/*
 * Shows an export dialog that turns a scanned document's pages, a single image, or a block of text
 * into a file in the exports directory, then hands that file to a share, email or send-other
 * intent. One of three static entry points stores a mode code and an id or text in the arguments.
 * onActivityCreated reads them, wires the three share buttons to the matching export-and-intent
 * methods, and chooses which format, page-size, card-layout and password controls appear. Each
 * export first checks the chosen name through createOutputFile, then does the file work on the
 * worker scheduler and passes the finished file to a callback. The spinner listeners keep
 * exportFormat, pageSize and idCardOption current, and the exports read them together with the
 * quality slider and password box. An interstitial ad is loaded using the stored consent status
 * and shown when the share options are revealed.
 */
package com.bramerel.scanner.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bramerel.scanner.App;
import com.bramerel.scanner.R;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.model.ScanFile;
import com.bramerel.scanner.ui.BaseDialogFragment;
import com.bramerel.scanner.ui.TextWatcherAdapter;
import com.bramerel.scanner.ui.ValueListener;
import com.bramerel.scanner.ui.scheduler.Scheduler;
import com.bramerel.scanner.ui.scheduler.SchedulerFactory;
import com.bramerel.scanner.util.ImageUtils;
import com.bramerel.scanner.util.IntentUtils;
import com.bramerel.scanner.util.StorageFiles;
import com.bramerel.scanner.util.TimestampUtils;
import com.bramerel.scanner.util.ViewUtils;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareFragment extends BaseDialogFragment {

    /**
     * Argument key for the mode: 0 for a document, 1 for a single image, 2 for text.
     * onActivityCreated treats any value other than 0 and 1 as text.
     */
    private static final String KEY_OPERATION = "share_document";
    private static final String KEY_IMAGE_ID = "image_id";
    private static final String KEY_DOC_ID = "document_id";
    private static final String KEY_TEXT = "share_text";

    /**
     * Current choices from the format, page-size and card-layout spinners. onActivityCreated sets
     * their defaults, the listeners overwrite them, and the export methods read them when a button
     * is pressed.
     */
    private StorageFiles.FileType exportFormat;
    private StorageFiles.PaperSize pageSize;
    private StorageFiles.YesNoOption idCardOption;

    // Normal Views
    private TextInputEditText nameEditText;
    private CheckBox overwriteCheckBox;
    private Spinner exportTypeSpinner;
    private Button fileManagerButton;
    private Button emailButton, shareOtherButton;
    private TextView pageSizeLabel, idCardLabel;
    private ImageButton closeButton;
    private Spinner pageTypeSpinner, idCardSpinner;
    private SeekBar qualitySeekBar;
    private TextView qualityLabel;
    private CheckBox passwordCheckBox;
    private TextInputLayout nameLayout, passwordLayout;
    private TextInputEditText passwordEditText;
    private Button exportButton;
    private LinearLayout shareLayout;

    /**
     * Created in onViewCreated and reloaded after each close, so a loaded ad can be ready the next
     * time the share options are opened.
     */
    private InterstitialAd interstitialAd;
    AdRequest adRequest;

    /**
     * Runs the file-writing tasks. It is stopped in onStop and released in onDestroy.
     */
    private Scheduler worker;

    public ShareFragment() {
        // The scheduler exists from construction, so any button wired in onActivityCreated can
        // schedule work on it.
        worker = SchedulerFactory.create(true);
    }

    /**
     * The id and mode travel in the arguments Bundle, so the dialog can read them back after the
     * fragment manager recreates it.
     */
    public static void showForDocument(long docId, FragmentManager manager) {
        ShareFragment frag = new ShareFragment();
        final Bundle args = new Bundle();
        args.putLong(KEY_DOC_ID, docId);
        args.putInt(KEY_OPERATION, 0);
        frag.setArguments(args);
        frag.show(manager, "ShareFragment");
    }

    /**
     * The id is stored under KEY_IMAGE_ID and read back with imageDao.getImage.
     */
    public static void showForImage(long imageId, FragmentManager manager) {
        ShareFragment frag = new ShareFragment();
        final Bundle args = new Bundle();
        args.putLong(KEY_IMAGE_ID, imageId);
        args.putInt(KEY_OPERATION, 1);
        frag.setArguments(args);
        frag.show(manager, "ShareFragment");
    }

    /**
     * The text itself is carried in the arguments. Text mode removes PNG from its format list, so
     * it always exports a PDF.
     */
    public static void showForText(String text, FragmentManager manager) {
        ShareFragment frag = new ShareFragment();
        final Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        args.putInt(KEY_OPERATION, 2);
        frag.setArguments(args);
        frag.show(manager, "ShareFragment");
    }

    /**
     * Document mode puts all pages into one PDF and offers it through a general share intent.
     */
    private void shareImagesPdf(ScanFile... file) {
        exportImagesToPdf(internalFile -> {
            IntentUtils.shareFile(getContext(), StorageFiles.getUriForFile(getContext(), internalFile), "application/pdf");
        }, file);
    }

    /**
     * Same export as shareImagesPdf, but the file is attached to an email with subject and body
     * from resources and an empty recipient string.
     */
    private void emailPdf(ScanFile... file) {
        exportImagesToPdf(internalFile -> {
            IntentUtils.sendEmail(getContext(), "", R.string.email_subject, R.string.email_body, StorageFiles.getUriForFile(getContext(), internalFile), "application/pdf");
        }, file);
    }

    /**
     * Passes the PDF on with only the email body text, through IntentUtils.sendEmailBody.
     */
    private void sendPdfViaOther(ScanFile... file) {
        exportImagesToPdf(internalFile -> {
            IntentUtils.sendEmailBody(getContext(), R.string.email_body, StorageFiles.getUriForFile(getContext(), internalFile), "application/pdf");
        }, file);
    }

    /**
     * Image mode follows the format spinner. PNG writes the image as it is; any other format wraps
     * the single image in a one-page PDF. The MIME type passed on matches the format.
     */
    private void shareImage(ScanFile file) {
        if (exportFormat == StorageFiles.FileType.PNG) {
            exportPng(internalFile -> {
                IntentUtils.shareFile(getContext(), StorageFiles.getUriForFile(getContext(), internalFile), "image/*");
            }, file);
        } else {
            exportImagesToPdf(internalFile -> {
                IntentUtils.shareFile(getContext(), StorageFiles.getUriForFile(getContext(), internalFile), "application/pdf");
            }, file);
        }
    }

    /**
     * Same format split as shareImage, but the result goes to an email with subject and body.
     */
    private void shareImageByEmail(ScanFile file) {
        if (exportFormat == StorageFiles.FileType.PNG) {
            exportPng(internalFile -> {
                IntentUtils.sendEmail(getContext(), "", R.string.email_subject, R.string.email_body, StorageFiles.getUriForFile(getContext(), internalFile), "image/*");
            }, file);
        } else {
            exportImagesToPdf(internalFile -> {
                IntentUtils.sendEmail(getContext(), "", R.string.email_subject, R.string.email_body, StorageFiles.getUriForFile(getContext(), internalFile), "application/pdf");
            }, file);
        }
    }

    /**
     * Same format split as shareImage, sent with only the email body text.
     */
    private void sendImageViaOther(ScanFile file) {
        if (exportFormat == StorageFiles.FileType.PNG) {
            exportPng(internalFile -> {
                IntentUtils.sendEmailBody(getContext(), R.string.email_body, StorageFiles.getUriForFile(getContext(), internalFile), "image/*");
            }, file);
        } else {
            exportImagesToPdf(internalFile -> {
                IntentUtils.sendEmailBody(getContext(), R.string.email_body, StorageFiles.getUriForFile(getContext(), internalFile), "application/pdf");
            }, file);
        }
    }

    /**
     * In text mode exportFormat can only be PDF, because PNG was removed from the list before the
     * spinner was filled.
     */
    private void shareTextPdf(String text) {
        if (exportFormat != StorageFiles.FileType.PNG) {
            exportTextToPdf(internalFile -> {
                IntentUtils.shareFile(getContext(), StorageFiles.getUriForFile(getContext(), internalFile), "application/pdf");
            }, text);
        }
    }

    private void emailTextPdf(String text) {
        if (exportFormat != StorageFiles.FileType.PNG) {
            exportTextToPdf(internalFile -> {
                IntentUtils.sendEmail(getContext(), "", R.string.email_subject, R.string.email_body, StorageFiles.getUriForFile(getContext(), internalFile), "application/pdf");
            }, text);
        }
    }

    private void sendTextPdf(String text) {
        if (exportFormat != StorageFiles.FileType.PNG) {
            exportTextToPdf(internalFile -> {
                IntentUtils.sendEmailBody(getContext(), R.string.email_body, StorageFiles.getUriForFile(getContext(), internalFile), "application/pdf");
            }, text);
        }
    }

    /**
     * Builds the PDF in a temp file on the worker, then either encrypts it into outputFile or
     * copies it there, and calls onFileReady only after that. An empty array or a rejected file
     * name returns before any progress is shown.
     */
    private void exportImagesToPdf(ValueListener<File> onFileReady, ScanFile... file) {
        if (file.length == 0) {
            return;
        }

        File outputFile = createOutputFile();

        if (outputFile == null) {
            return;
        }

        showProgress();

        // The quality slider is inverted into a compression level
        int quality = 9 - (qualitySeekBar.getProgress());
        // The password and checkbox are read here, before the task is scheduled, so edits made
        // while the export runs do not change it.
        String password = ViewUtils.getTrimmedText(passwordEditText);
        boolean shouldAddPasswordProtection = passwordCheckBox.isChecked() && !password.trim().isEmpty();

        // Everything inside runs as one scheduled task. hideProgress at its end runs after success
        // and after the error toast alike.
        worker.schedule(() -> {
            try {
                // The document is written to a temp file, so outputFile is only written after
                // doc.close has finished the temp PDF.
                File tempPdfFile = StorageFiles.createTypedTempFile(StorageFiles.FileType.PDF);
                // count tracks how many pages have been started. totalPx is the height already
                // used, measured from the top, on the current page in stacked mode.
                int count = 0;
                int totalPx = 0;
                Document doc = new Document();
                PdfWriter.getInstance(doc, new FileOutputStream(tempPdfFile));

                // Points left above the first image on a page and between stacked images.
                int gap = 20;
                // A value of 1 selects the stacked layout below; any other value puts each image
                // centred on its own page.
                int pdfType = idCardOption.getValue();

                for (ScanFile f : file) {
                    Bitmap source = BitmapFactory.decodeFile(f.resolvePath());
                    // A page whose file is missing or can't be decoded is left out.
                    if (source == null) continue;

                    int width;
                    int height;

                    // IMAGE_SIZE makes the page exactly the size of this image. Any other size
                    // gives every page its fixed dimensions.
                    if (pageSize == StorageFiles.PaperSize.IMAGE_SIZE) {
                        width = source.getWidth();
                        height = source.getHeight();
                    } else {
                        width = pageSize.getWidth();
                        height = pageSize.getHeight();
                    }

                    // Each target dimension drops to the image's own size when the image is
                    // smaller than the paper size. Example: paper 600 by 800 and an image 400 by
                    // 1000 give a target of 400 by 800.
                    int scaledWidth = width;
                    if (source.getWidth() < pageSize.getWidth()) {
                        scaledWidth = source.getWidth();
                    }

                    int scaledHeight = height;
                    if (source.getHeight() < pageSize.getHeight()) {
                        scaledHeight = source.getHeight();
                    }

                    // Below, the placement uses the width and height of this FIT result, not the
                    // target values.
                    Bitmap bmp = ImageUtils.cropAndScale(source, scaledWidth, scaledHeight, ImageUtils.ScaleMode.FIT);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The bitmap is encoded losslessly here, and quality is applied afterwards
                    // through setCompressionLevel. Lowering the 100 would change the output twice.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    try {
                        Image image = null;
                        try {
                            image = Image.getInstance(stream.toByteArray());
                            image.setCompressionLevel(quality);

                            try {
                                // Set on every pass because iText applies a page size when the
                                // next page starts, so each page created below takes the size
                                // worked out for its image.
                                doc.setPageSize(new Rectangle(width, height));
                                doc.setMargins(0, 0, 0, 0);

                                // count is raised every time doc.newPage() runs, so doc.open() is reached
                                // only once, before the first image is placed.
                                if (count == 0) {
                                    doc.open();
                                }
                                if (pdfType == 1) {
                                    // Several images are stacked on one page
                                    try {
                                        // A new page starts for the first image, or when this
                                        // image's target height would reach the page bottom.
                                        // Example: height 800 and targets of 300. The first image
                                        // sits at 20 and leaves totalPx 340; the second fits since
                                        // 640 < 800 and leaves 660; the third needs 960 and starts
                                        // a new page.
                                        if (count == 0 || totalPx + scaledHeight >= height) {
                                            totalPx = 0;
                                            doc.newPage();
                                            count++;
                                        }
                                        // The top gap is added only at the start of a page, as the
                                        // offset of its first image.
                                        if (totalPx == 0) {
                                            totalPx = totalPx + gap;
                                        }

                                        float x = (width - bmp.getWidth()) / 2.0f;
                                        // iText measures y from the bottom, so subtracting the
                                        // image height plus the used height puts the image's top
                                        // edge totalPx below the page top.
                                        float y = height - (bmp.getHeight() + totalPx);

                                        image.setAbsolutePosition(x, y);
                                        totalPx = totalPx + scaledHeight + gap;
                                        doc.add(image);
                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        // Centres the image. Example: a 400 by 500 image on a 600
                                        // by 800 page sits at x 100, y 150.
                                        float x = (width - bmp.getWidth()) / 2.0f;
                                        float y = (height -
                                                bmp.getHeight()) / 2.0f;
                                        image.setAbsolutePosition(x, y);

                                        // Each image gets a page of its own here, using the page
                                        // size set just above.
                                        doc.newPage();
                                        count++;
                                        doc.add(image);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Closing finishes the temp PDF before it is read back for encryption or copying.
                doc.close();

                // With a password, the encrypted copy becomes outputFile; without one, the temp
                // PDF is copied over unchanged. The temp file is deleted either way.
                if (shouldAddPasswordProtection) {
                    try {
                        encryptPdf(tempPdfFile.getAbsolutePath(), outputFile.getAbsolutePath(), password.getBytes());
                    } catch (Exception e) {
                        // Nothing is shared; the catch below shows the error.
                        tempPdfFile.delete();
                        throw e;
                    }

                    tempPdfFile.delete();
                } else {
                    FileUtils.copyFile(tempPdfFile, outputFile);
                    tempPdfFile.delete();
                }

                // Called from inside the scheduled task, once outputFile is complete.
                onFileReady.onValue(outputFile);
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() ->
                        this.showToast(R.string.msg_something_went_wrong));

            }

            hideProgress();
        });
    }

    /**
     * The same password bytes are passed twice to setEncryption(). getBytes() uses the platform charset, which
     * is UTF-8 on Android.
     */
    public void encryptPdf(String src, String dest, byte[] password) throws DocumentException, IOException {
        // The reader opens the finished PDF and the stamper writes an AES-128 encrypted copy to
        // dest that allows printing. Closing the stamper writes dest, and the reader is closed
        // after it.
        PdfReader reader = new PdfReader(src);
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(dest));

        stamper.setEncryption(password, password, PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        stamper.close();
        reader.close();
    }

    /**
     * Lays the whole text out as one phrase on pages of the chosen size with 10-point margins,
     * then encrypts or copies it into outputFile as exportImagesToPdf does. Here progress appears
     * only once the temp file exists, and the password fields are read inside the task.
     */
    private void exportTextToPdf(ValueListener<File> onFileReady, String text) {

        final File outputFile = createOutputFile();
        if (outputFile == null) {
            return;
        }

        worker.schedule(() -> {
            File tempPdfFile = null;
            try {
                // If no temp file can be created, the task ends with the error toast before any
                // progress is shown.
                tempPdfFile = StorageFiles.createTypedTempFile(StorageFiles.FileType.PDF);
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(() -> this.showToast(R.string.msg_something_went_wrong));
                return;
            }

            showProgress();

            // The text is wrapped in a chunk, then a paragraph, then a phrase, so doc.add lays it
            // out as one flowing block that continues onto new pages as needed.
            Chunk chunk = new Chunk(text);
            Paragraph paragraph = new Paragraph(chunk);
            Phrase phrase = new Phrase();
            phrase.add(paragraph);

            try {
                FileOutputStream outputStream = new FileOutputStream(tempPdfFile);
                Document doc = new Document();
                doc.setPageSize(new Rectangle(pageSize.getWidth(), pageSize.getHeight()));
                doc.setMargins(10, 10, 10, 10);
                PdfWriter.getInstance(doc, outputStream);
                doc.open();
                doc.add(phrase);
                doc.close();
            } catch (IOException | DocumentException e) {
                // Nothing half-written is shared.
                e.printStackTrace();
                handler.post(() -> this.showToast(R.string.msg_something_went_wrong));
                hideProgress();
                return;
            }

            String password = ViewUtils.getTrimmedText(passwordEditText);
            boolean shouldAddPasswordProtection = passwordCheckBox.isChecked() && !password.trim().isEmpty();

            // If encryption fails, the temp file is deleted, the task ends with the toast, and
            // onFileReady is never called.
            if (shouldAddPasswordProtection) {
                try {
                    encryptPdf(tempPdfFile.getAbsolutePath(), outputFile.getAbsolutePath(), password.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    tempPdfFile.delete();
                    handler.post(() -> this.showToast(R.string.msg_something_went_wrong));
                    hideProgress();
                    return;
                }

                tempPdfFile.delete();
            } else {
                try {
                    FileUtils.copyFile(tempPdfFile, outputFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                tempPdfFile.delete();
            }
            onFileReady.onValue(outputFile);
            hideProgress();
        });
    }

    /**
     * Returns the target file in the exports directory, or null after showing an error under the
     * name field. Callers stop on null before any work is scheduled.
     */
    private File createOutputFile() {
        // Only letters, digits, space, plus, hyphen, pipe and colon are kept. Example: 'Scan #1
        // (final).pdf' becomes 'Scan 1 finalpdf'.
        String filename = ViewUtils.getTrimmedText(nameEditText)
                .replaceAll("[^A-Za-z0-9 +\\-|:]", "");
        // The 50-character cap applies after filtering and before the extension is added.
        if (filename.length() > 50) {
            filename = filename.substring(0, 50);
        }
        // A name made only of removed characters or spaces stops here.
        if (filename.trim().isEmpty()) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getString(R.string.error_enter_file_name));
            return null;
        }
        // The extension follows the current exportFormat, so the same name can exist once as PNG
        // and once as PDF.
        File result = new File(StorageFiles.getExportsDir(), filename.concat(exportFormat.getExtension()));
        // An existing file is replaced only when the overwrite box is ticked.
        if (result.exists() && !overwriteCheckBox.isChecked()) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getString(R.string.error_file_exists));
            return null;
        }

        // Clears any earlier error once the name is accepted.
        nameLayout.setErrorEnabled(false);
        nameLayout.setError(null);

        return result;
    }

    /**
     * Writes the single image as a lossless PNG. A file that cannot be decoded leaves bmp null, so
     * compress throws and the catch shows the error toast.
     */
    private void exportPng(ValueListener<File> onFileReady, ScanFile file) {

        File outputFile = createOutputFile();

        if (outputFile == null) {
            return;
        }

        showProgress();

        worker.schedule(() -> {
            try {
                Bitmap bmp = BitmapFactory.decodeFile(file.resolvePath());
                // try-with-resources closes the stream before onFileReady receives the file.
                try (FileOutputStream fileOut = new FileOutputStream(outputFile)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
                }

                onFileReady.onValue(outputFile);

            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() ->
                        this.showToast(R.string.msg_something_went_wrong));

            }
            hideProgress();
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.share_image_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The mode decides which share methods the buttons call and which controls are shown.
        final int operation = getSafeArguments().getInt(KEY_OPERATION);

        // A mutable list, because document and text modes remove PNG from position 0 and keep PDF.
        final List<StorageFiles.FileType> formats =
                new ArrayList<>(Arrays.asList(StorageFiles.FileType.PNG, StorageFiles.FileType.PDF));
        final StorageFiles.PaperSize[] sizes = StorageFiles.PaperSize.values();
        final StorageFiles.YesNoOption[] options = StorageFiles.YesNoOption.values();

        // The slider starts at its highest step, which the export turns into compression level 0.
        qualitySeekBar.setProgress(9);
        qualitySeekBar.setMax(9);
        qualitySeekBar.setVisibility(View.GONE);
        qualityLabel.setVisibility(View.GONE);

        if (operation == 0) {
            // The page list is read once here, so the buttons share exactly the pages that existed
            // when the dialog opened.
            final long documentId = getSafeArguments().getLong(KEY_DOC_ID);
            final String docName = documentDao.getDocumentName(documentId, TimestampUtils.getTimestamp());
            final ScanFile[] files = imageDao.getImages(documentId).toArray(new ScanFile[0]);
            fileManagerButton.setOnClickListener((v) -> shareImagesPdf(files));
            emailButton.setOnClickListener((v) -> emailPdf(files));
            shareOtherButton.setOnClickListener((v) -> sendPdfViaOther(files));
            pageTypeSpinner.setVisibility(View.VISIBLE);
            pageSizeLabel.setVisibility(View.VISIBLE);
            idCardSpinner.setVisibility(View.VISIBLE);
            idCardLabel.setVisibility(View.VISIBLE);
            // Document mode offers PDF only, with the name field prefilled from the document's
            // name.
            ViewUtils.setTextSafely(nameEditText, docName);
            formats.remove(0);
        } else if (operation == 1) {
            final long imageID = getSafeArguments().getLong(KEY_IMAGE_ID);
            final ScanFile file = imageDao.getImage(imageID);
            fileManagerButton.setOnClickListener((v) -> shareImage(file));
            emailButton.setOnClickListener((v) -> shareImageByEmail(file));
            shareOtherButton.setOnClickListener((v) -> sendImageViaOther(file));

            // Image mode keeps PNG first, so PNG is the default format. Page size and card layout
            // are hidden.
            pageTypeSpinner.setVisibility(View.GONE);
            pageSizeLabel.setVisibility(View.GONE);
            idCardSpinner.setVisibility(View.GONE);
            idCardLabel.setVisibility(View.GONE);
            ViewUtils.setTextSafely(nameEditText, TimestampUtils.getTimestamp());
        } else {
            final String text = getSafeArguments().getString(KEY_TEXT);
            fileManagerButton.setOnClickListener((v) -> shareTextPdf(text));
            emailButton.setOnClickListener((v) -> emailTextPdf(text));
            shareOtherButton.setOnClickListener((v) -> sendTextPdf(text));
            pageTypeSpinner.setVisibility(View.VISIBLE);
            pageSizeLabel.setVisibility(View.VISIBLE);
            idCardSpinner.setVisibility(View.GONE);
            idCardLabel.setVisibility(View.GONE);
            ViewUtils.setTextSafely(nameEditText, TimestampUtils.getTimestamp());
            formats.remove(0);
            qualitySeekBar.setVisibility(View.GONE);
            qualityLabel.setVisibility(View.GONE);
            // Greys out the first paper size, which also makes the default below fall back to the
            // second size.
            sizes[0].setScale(0);
        }

        // Reveals shareLayout and shows an interstitial ad if one has finished loading.
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareLayout.setVisibility(View.VISIBLE);
                showAd();
            }
        });

        // The first format left in the list is the default: PNG in image mode, PDF otherwise.
        exportFormat = formats.get(0);

        // Falls back to the second paper size when the first is disabled, the same rule that
        // onNothingSelected applies below.
        if (sizes[0].getScale() == 1) {
            pageSize = sizes[0];
        } else {
            pageSize = sizes[1];
        }

        idCardOption = options[0];


        closeButton.setOnClickListener((v) -> closeDialog());

        // Typing clears any name error left by createOutputFile.
        nameEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                nameLayout.setErrorEnabled(false);
                nameLayout.setError(null);
            }
        });

        exportTypeSpinner.setAdapter(
                new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_list_item_1,
                        formats
                ));
        // The spinner also reports its first selection, so this sets the PDF-only controls once at
        // start: shown for PDF, hidden for PNG.
        exportTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                exportFormat = formats.get(position);

                if (exportFormat == StorageFiles.FileType.PDF) {
                    qualitySeekBar.setVisibility(View.VISIBLE);
                    qualityLabel.setVisibility(View.VISIBLE);
                    passwordCheckBox.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    pageTypeSpinner.setVisibility(View.VISIBLE);
                    pageSizeLabel.setVisibility(View.VISIBLE);
                } else {
                    qualitySeekBar.setVisibility(View.GONE);
                    qualityLabel.setVisibility(View.GONE);
                    passwordCheckBox.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.GONE);
                    pageTypeSpinner.setVisibility(View.GONE);
                    pageSizeLabel.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                exportFormat = formats.get(0);
            }
        });

        final ArrayAdapter<StorageFiles.PaperSize> pageSizeAdapter = new ArrayAdapter<StorageFiles.PaperSize>(
                getContext(),
                android.R.layout.simple_list_item_1,
                sizes
        ) {
            @Override
            public boolean isEnabled(int position) {
                // Sizes with scale 0 are still listed but cannot be chosen from the dropdown.
                return sizes[position].getScale() != 0;
            }
        };
        pageTypeSpinner.setAdapter(pageSizeAdapter);
        pageTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                pageSize = sizes[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (sizes[0].getScale() == 1) {
                    pageSize = sizes[0];
                } else {
                    pageSize = sizes[1];
                }
            }
        });

        final ArrayAdapter<StorageFiles.YesNoOption> idCardAdapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_list_item_1,
                options
        );

        idCardSpinner.setAdapter(idCardAdapter);
        idCardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Value 1 moves the page spinner to its third entry and disables the first size;
                // any other value enables the first size again. notifyDataSetChanged redraws the
                // list so the change shows.
                idCardOption = options[position];

                if(idCardOption.getValue() == 1) {
                    pageTypeSpinner.setSelection(2);
                    sizes[0].setScale(0);
                    pageSizeAdapter.notifyDataSetChanged();
                } else {
                    sizes[0].setScale(1);
                    pageSizeAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                idCardOption = options[0];
            }
        });

        // The password field can be edited only while the box is ticked.
        passwordCheckBox.setOnCheckedChangeListener((view, isChecked) -> {
            passwordLayout.setEnabled(isChecked);
            passwordEditText.setEnabled(isChecked);
        });

        passwordCheckBox.setChecked(false);
        overwriteCheckBox.setChecked(false);
        // Ticking overwrite clears a file-exists error at once; unticking leaves the field
        // unchanged.
        overwriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    nameLayout.setErrorEnabled(false);
                    nameLayout.setError(null);
                }
            }
        });

        // Text mode starts the page-size spinner at its seventh entry.
        if(operation==2)
        {
            pageTypeSpinner.setSelection(6);
        }
    }

    /**
     * Shows the ad only if loading has finished; otherwise the share options appear without one.
     */
    private void showAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private void closeDialog() {
        dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the scheduler whenever the dialog leaves the screen.
        worker.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the scheduler when the fragment is destroyed, after any stop done in onStop.
        worker.release();
    }

    @Override
    protected void handleBackPress() {
        closeDialog();
    }

    /**
     * Runs before onActivityCreated, so every view field is bound before the listeners set up
     * there use it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameEditText = view.findViewById(R.id.tietName);
        nameLayout = view.findViewById(R.id.tilName);
        overwriteCheckBox = view.findViewById(R.id.cbOverwrite);
        exportTypeSpinner = view.findViewById(R.id.spExportType);
        fileManagerButton = view.findViewById(R.id.btExporToFileManager);
        emailButton = view.findViewById(R.id.btShareOnEmail);
        shareOtherButton = view.findViewById(R.id.btShareOther);
        closeButton = view.findViewById(R.id.ibtClose);
        pageTypeSpinner = view.findViewById(R.id.spPageType);
        pageSizeLabel = view.findViewById(R.id.tvPageSize);
        idCardSpinner = view.findViewById(R.id.spIdCard);
        idCardLabel = view.findViewById(R.id.tvIdCard);
        qualitySeekBar = view.findViewById(R.id.sbPdfQuality);
        qualityLabel = view.findViewById(R.id.tvPdfQualityLabel);
        passwordCheckBox = view.findViewById(R.id.cbAddPassword);
        passwordLayout = view.findViewById(R.id.tilPassword);
        passwordEditText = view.findViewById(R.id.tietPassword);
        exportButton = view.findViewById(R.id.btExportTo);
        shareLayout = view.findViewById(R.id.shareView);
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.inters_ad_unit_id));
        // Requests a fresh ad after one is closed, so the next press of the export button can show
        // it.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                loadAd();
            }
        });
        loadAd();
    }

    private void loadAd() {
        // Skips the request when an ad is already loaded; otherwise builds it from the stored
        // consent status.
        if (!interstitialAd.isLoaded()) {
            ConsentStatus status = ConsentInformation.getInstance(getActivity().getApplicationContext()).getConsentStatus();
            // Non-personalized consent adds the extras bundle from MainActivity to the AdMob
            // request; any other status sends a plain request.
            if (status == ConsentStatus.NON_PERSONALIZED) {
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, MainActivity.buildNonPersonalizedExtras())
                        .build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }
            interstitialAd.loadAd(adRequest);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && getActivity().getApplication() instanceof App) {

        }
    }

}
