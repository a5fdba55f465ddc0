/*
 * Drives a one-page scan editor. It loads a stored scan image and lets the user apply one of eight
 * tab-selected filters, rotate the image, or hand it to an external editor. It can also run
 * on-device text recognition that builds a searchable PDF, and it saves the result back to the
 * image and document records. Two bitmaps carry this state: originalBitmap is the source that
 * every filter reads, and editedBitmap is what is shown, rotated, recognized, edited and written
 * out. Heavy work goes through taskRunner and returns to the view through handler posts, and
 * setupEditor runs from onActivityCreated because it needs the views bound in onViewCreated.
 */
package com.bramerel.scanner.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import com.burhanrashid52.imageeditor.EditImageActivity;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.bramerel.scanner.R;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.dialogs.RenameDocumentDialog;
import com.bramerel.scanner.model.ScanEntry;
import com.bramerel.scanner.model.ScanFile;
import com.bramerel.scanner.ui.BaseFragment;
import com.bramerel.scanner.ui.scheduler.Scheduler;
import com.bramerel.scanner.ui.scheduler.SchedulerFactory;
import com.bramerel.scanner.util.StorageFiles;
import com.bramerel.scanner.util.StringUtils;
import com.bramerel.scanner.util.TimestampUtils;
import com.bramerel.scanner.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

@SuppressWarnings("unused")
public class ImageEditorFragment extends BaseFragment implements TabLayout.OnTabSelectedListener
{
	/**
	 * Request code for launching the external editor; onActivityResult only accepts a result that
	 * carries this value.
	 */
	private static int editRequestCode = 101;
	/**
	 * Queue for the filter, rotation, recognition, editor-result and save tasks; each task calls
	 * showProgress itself.
	 */
	Scheduler taskRunner = SchedulerFactory.create(true);
	private BottomNavigationView bottomNavigation;
	private TabLayout tabLayout;
	private ImageView imageView, backButton, doneButton;
	/**
	 * originalBitmap is the filter source and is replaced only by rotation; editedBitmap holds the
	 * current result and is replaced by filters, rotation and editor results.
	 */
	private Bitmap originalBitmap, editedBitmap;
	private TextView documentNameView;
	private boolean imageFound;
	/**
	 * Image row loaded in setupEditor; saveImage updates its filtered path and document id before
	 * persisting it.
	 */
	private ScanFile imageRecord;
	private InterstitialAd interstitialAd;
	AdRequest adRequest;

	/**
	 * Builds a PDF path in the exports directory from the document name. Characters other than
	 * letters, digits, space, plus, minus, pipe and colon are dropped, and the result is cut to 50
	 * characters, so "Scan #1 (copy)" becomes "Scan 1 copy". A blank result falls back to the
	 * current epoch seconds, and if the file already exists, "_ocr_" plus those seconds is
	 * appended to the name.
	 */
	@NonNull
	final File createPdfFile()
	{
		String name = ViewUtils.getTrimmedText(documentNameView);
		name = name.replaceAll("[^A-Za-z0-9 +\\-|:]", "");
		if (name.length() > 50)
		{
			name = name.substring(0, 50);
		}

		long stamp = System.currentTimeMillis() / 1000l;

		if (name.trim().isEmpty())
		{
			name = Long.toString(stamp);
		}

		File file = new File(StorageFiles.getExportsDir(), name.concat(".pdf"));

		if (file.exists())
		{
			name = name.concat("_ocr_").concat(Long.toString(stamp));
			file = new File(StorageFiles.getExportsDir(), name.concat(".pdf"));
		}

		return file;
	}

	/**
	 * Builds a grayscale copy of originalBitmap using the luma weights 0.299, 0.587 and 0.114,
	 * keeping each pixel's alpha; pure red (255,0,0) becomes gray 76. Pixels are read and written
	 * with one bulk array each.
	 */
	private Bitmap toGrayscale()
	{
		int width, height;
		height = originalBitmap.getHeight();
		width = originalBitmap.getWidth();

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int[] pixels = new int[width * height];

		int count = 0;
		int[] newPixels = new int[width * height];
		originalBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		for (int pixel : pixels)
		{
			int A = Color.alpha(pixel);
			int R = Color.red(pixel);
			int G = Color.green(pixel);
			int B = Color.blue(pixel);


			int gray = (int) (0.299 * R + 0.587 * G + 0.114 * B);

			newPixels[count++] = Color.argb(A, gray, gray, gray);
		}

		bmpGrayscale.setPixels(newPixels, 0, width, 0, 0, width, height);
		return bmpGrayscale;
	}

	/**
	 * Lightens by drawing the mutable copy onto itself through a lighting filter. The filter keeps
	 * each channel and adds 0x22 (34), clamped at 255, so a channel of 100 becomes 134 and 240
	 * becomes 255.
	 */
	private Bitmap applyBrightenFilter()
	{
		Bitmap result_src = originalBitmap.copy(originalBitmap.getConfig(), true);

		Canvas c = new Canvas(result_src);

		Paint paint = new Paint(Color.RED);

		ColorFilter filter = new LightingColorFilter(0xFFFFFFFF, 0x00222222); // lighten
		paint.setColorFilter(filter);

		Matrix matrix = new Matrix();

		c.drawBitmap(result_src, matrix, paint);

		return result_src;
	}

	/**
	 * Used together with createArguments; the bundle must carry "image_id" for setupEditor to find
	 * the record.
	 */
	public static Fragment newInstance(Bundle args)
	{
		Fragment fragment = new ImageEditorFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Bottom-navigation handler; returning true marks the item as handled, and unknown ids fall
	 * through to false.
	 */
	private boolean handleMenuItem(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_crop:
			{
				if (getActivity() instanceof MainActivity)
				{
					((MainActivity) getActivity()).showImageDetail(imageRecord);
				}
				return true;
			}
			case R.id.action_ocr:
			{
				runTextRecognition();
				return true;
			}
			case R.id.action_rotate_90:
			{
				rotateImage();
				return true;
			}
			case R.id.action_share:
			{
				ShareFragment.showForImage(imageRecord.getId(), getChildFragmentManager());

				return true;
			}
			case R.id.action_editor:
			{
				// The editor activity receives the bitmap through this static field and returns
				// its result the same way; onActivityResult reads and clears it.
				EditImageActivity.bitmap = editedBitmap;
				startActivityForResult(new Intent(getActivity(), EditImageActivity.class), editRequestCode);
				return true;
			}
		}

		return false;
	}

	/**
	 * Rotates both bitmaps 90 degrees clockwise, so later filters, which start from
	 * originalBitmap, keep the new orientation. If a rotation returns null, that bitmap stays as
	 * it was.
	 */
	private void rotateImage()
	{
		taskRunner.schedule(() ->
		{
			showProgress();

			try
			{
				Bitmap rotatedOriginal = rotateBitmap90(originalBitmap);
				if (rotatedOriginal != null) originalBitmap = rotatedOriginal;

				Bitmap edited = rotateBitmap90(editedBitmap);

				if (edited != null) editedBitmap = edited;

				// The view update is posted through handler rather than made inside the scheduled
				// task.
				handler.post(() ->
				{
					imageView.setImageBitmap(editedBitmap);
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			hideProgress();
		});
	}

	final void showShareDialog(String text)
	{
		ShareFragment.showForText(text, getChildFragmentManager());
	}

	// Binarizes the image for a scanned-document look
	private Bitmap applyScanFilter()
	{
		// Works on a mutable copy, so originalBitmap stays untouched as the source for other tabs.
		Bitmap result_src = originalBitmap.copy(originalBitmap.getConfig(), true);

		// kSize sets both the Gaussian window and the structuring element used below.
		int kSize = 1;

		Mat src = new Mat();
		Utils.bitmapToMat(result_src, src);

		Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

		Imgproc.GaussianBlur(src, src, new Size(kSize, kSize), 0);
		// Each pixel becomes 255 when it is brighter than the mean of its 15x15 neighborhood minus
		// 14, and 0 otherwise, which keeps dark strokes under uneven lighting.
		Imgproc.adaptiveThreshold(src, src, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 14);

		Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(kSize, kSize));

		// Opening and then closing with the same kernel first removes small specks and then fills
		// small gaps.
		Imgproc.morphologyEx(src, src, Imgproc.MORPH_OPEN, kernel);
		Imgproc.morphologyEx(src, src, Imgproc.MORPH_CLOSE, kernel);

		Imgproc.threshold(src, src, 180, 255, Imgproc.THRESH_BINARY);

		// Otsu picks its own cutoff from the histogram, so the threshold argument of 0 is ignored.
		Imgproc.threshold(src, src, 0, 255, Imgproc.THRESH_OTSU);

		Imgproc.GaussianBlur(src, src, new Size(kSize, kSize), 0);

		Imgproc.threshold(src, src, 0, 255, Imgproc.THRESH_OTSU);

		// The single-channel result is written back into the copied bitmap.
		Utils.matToBitmap(src, result_src);

		return result_src;
	}

	/**
	 * Turns recognized text into a one-page PDF the size of editedBitmap in points, so a 1200x1600
	 * image gives a 1200x1600-point page. Each word is placed at its bounding box, and the text is
	 * then pulled back out of that PDF for a dialog. When there are zero blocks, the method ends
	 * with a "No text found" toast.
	 */
	final void processOcrResult(FirebaseVisionText firebaseVisionText)
	{
		List<FirebaseVisionText.TextBlock> blockList = firebaseVisionText.getTextBlocks();
		if (blockList.size() == 0)
		{
			hideProgress();
			Toast.makeText(getActivity(), "No text found", Toast.LENGTH_SHORT).show();
			return;
		} else
		{
			try
			{
				// The temporary file outlives the document object and is handed to the save
				// button's listener; deleteOnExit removes it when the process ends.
				File tempPdfFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".pdf");
				tempPdfFile.deleteOnExit();
				PDRectangle pageSize = new PDRectangle(editedBitmap.getWidth(), editedBitmap.getHeight());
				// PDFBox on Android must be initialized with a context before fonts and documents
				// are used.
				PDFBoxResourceLoader.init(getActivity().getApplicationContext());
				PDDocument document = new PDDocument();

				PDPage pdfPage = new PDPage(pageSize);
				document.addPage(pdfPage);
				// A Type0 font loaded from the bundled TTF lets showText encode characters beyond
				// the standard fonts.
				PDType0Font font = PDType0Font.load(document, getActivity().getAssets().open("LiberationSans-Regular.ttf"));

				PDPageContentStream contentStream = new PDPageContentStream(document, pdfPage);
				for (int blockIndex = 0; blockIndex < blockList.size(); blockIndex++)
				{
					List<FirebaseVisionText.Line> lines = blockList.get(blockIndex).getLines();
					for (int l = 0; l < lines.size(); l++)
					{
						List<FirebaseVisionText.Element> elements = lines.get(l).getElements();

						for (int e = 0; e < elements.size(); e++)
						{
							RectF rectF = new RectF(elements.get(e).getBoundingBox());
							final double k = 0.865;
							// PDF coordinates start at the bottom-left, so the box top is flipped
							// against the page's upper edge: with a 1600-point page and a box top
							// of 200, the text starts at y 1400.
							float x = rectF.left + pdfPage.getMediaBox().getLowerLeftX();
							float y = -rectF.top + pdfPage.getMediaBox().getUpperRightY();

							contentStream.beginText();
							contentStream.setNonStrokingColor(0, 0, 0);

							// The font size scales the box height by the font bounding-box height
							// in thousandths, multiplies by 0.865, then subtracts the ascent and
							// the descent in thousandths. For example, a 40-pixel box with a
							// bounding-box height of 1200 gives 48, then 41.52, and with ascent
							// 900 and descent -200 ends at 40.82.
							float rect_height_fontScaleY = (rectF.height()) * (font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000f);
							float font_height = (float) ((rect_height_fontScaleY * k) - (font.getFontDescriptor().getAscent()) / 1000f - (font.getFontDescriptor().getDescent()) / 1000f);

							contentStream.setFont(font, font_height);
							contentStream.newLineAtOffset(x, y);
							contentStream.showText(elements.get(e).getText());
							contentStream.endText();
						}
					}
				}
				// The stream is closed before saving so that its content is written to the page.
				contentStream.close();
				document.save(tempPdfFile);

				String docText = null;
				try
				{
					PDFTextStripper stripper = new PDFTextStripper();
					// The page range covers the single page that was added.
					stripper.setStartPage(0);
					stripper.setEndPage(1);
					docText = stripper.getText(document);
				}
				catch (IOException e)
				{
					Log.e("OCR", "Exception thrown while stripping text", e);
				} finally
				{
					try
					{
						// Closing in finally releases the document whether or not stripping
						// succeeded; the file saved above stays usable.
						document.close();
					}
					catch (IOException e)
					{
						Log.e("OCR", "Exception thrown while closing document", e);
					}
				}

				hideProgress();

				// Null or empty stripped text shows a toast instead of the dialog, even though
				// text blocks were found.
				if (!TextUtils.isEmpty(docText))
				{
					String finalDocText = docText;
					handler.post(() ->
					{
						// The dialog is built on the handler's thread; its four buttons get
						// listeners that hold the recognized text, the temporary PDF or the
						// dialog.
						final Dialog dialog = new Dialog(getActivity());
						dialog.setTitle(R.string.label_ocr);
						dialog.setContentView(R.layout.popup_view_ocr);
						dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						TextView ocrText = dialog.findViewById(R.id.ocrText);
						ocrText.setText(finalDocText);
						Button cancelButton = dialog.findViewById(R.id.cancedialog);
						Button copyButton = dialog.findViewById(R.id.copydialog);
						Button saveButton = dialog.findViewById(R.id.PDF1dialog);
						Button saveEditButton = dialog.findViewById(R.id.PDF2dialog);
						copyButton.setOnClickListener(new CopyTextListener(this, finalDocText));
						saveButton.setOnClickListener(new SavePdfListener(this, tempPdfFile, dialog));
						saveEditButton.setOnClickListener(new OpenResultListener(this, finalDocText));
						cancelButton.setOnClickListener(new DismissDialogListener(this, dialog));
						dialog.setCancelable(true);
						dialog.show();
					});
				} else
				{
					handler.post(() -> Toast.makeText(getActivity(), "Cannot detect text", Toast.LENGTH_SHORT).show());
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests a new interstitial only when none is loaded. With non-personalized consent the
	 * request carries the extras from MainActivity; otherwise a default request is built.
	 * onAdClosed calls this again so that an ad is ready for the next show.
	 */
	private void loadAdRequest()
	{
		if (!interstitialAd.isLoaded())
		{
			if (ConsentInformation.getInstance(getActivity().getApplicationContext()).getConsentStatus() == ConsentStatus.NON_PERSONALIZED)
			{
				adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, MainActivity.buildNonPersonalizedExtras())
						.build();
			} else
			{
				adRequest = new AdRequest.Builder()
						.build();
			}
			interstitialAd.loadAd(adRequest);
		}
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.image_editor_fragment;
	}

	/**
	 * Rotates a copy of the bitmap 90 degrees clockwise through OpenCV into a new bitmap with
	 * width and height swapped, so 1200x1600 becomes 1600x1200; the input bitmap itself is not
	 * rotated.
	 */
	private Bitmap rotateBitmap90(Bitmap bitmap)
	{
		Mat src1 = new Mat();
		Mat src = new Mat();

		Utils.bitmapToMat(bitmap.copy(bitmap.getConfig(), true), src1);
		Core.rotate(src1, src, Core.ROTATE_90_CLOCKWISE);

		Bitmap finalBmp = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getWidth(), bitmap.getConfig());
		Utils.matToBitmap(src, finalBmp);

		return finalBmp;
	}

	/**
	 * Recognizes text in editedBitmap, so the result reflects the current filter, rotation and
	 * editor changes. This task does not hide progress; processOcrResult and onDetectionFailed
	 * both call hideProgress.
	 */
	private void runTextRecognition()
	{
		taskRunner.schedule(() ->
		{
			showProgress();

			FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(editedBitmap);

			FirebaseVision.getInstance().getOnDeviceTextRecognizer().processImage(image)
					.addOnSuccessListener(new DetectSuccessListener(this))
					.addOnFailureListener(new DetectFailureListener(this));
		});
	}

	final void onDetectionFailed()
	{
		hideProgress();
		handler.post(() -> Toast.makeText(getActivity(), "Cannot detect text", Toast.LENGTH_SHORT).show());
	}

	/**
	 * Persists the image record and its document entry on taskRunner. When withImage is set,
	 * editedBitmap is written as a PNG at quality 100, reusing the record's filtered path, or
	 * creating a timestamped file in the filtered directory when that path is blank. When
	 * andFinish is set, the method navigates back on the UI thread after the database writes.
	 */
	private void saveImage(boolean withImage, boolean andFinish)
	{
		// The name is read before scheduling, so the task uses the text shown at call time.
		final String documentName = ViewUtils.getTrimmedText(documentNameView);

		taskRunner.schedule(() ->
		{
			showProgress();

			if (withImage)
			{
				File imageSaveFile = null;
				if (StringUtils.isBlank(imageRecord.getFilteredPath()))
				{
					imageSaveFile = new File(StorageFiles.getFilteredDir(), TimestampUtils.getTimestamp().concat(StorageFiles.FileType.PNG.getExtension()));
				} else
				{
					imageSaveFile = new File(imageRecord.getFilteredPath());
				}
				try (FileOutputStream out = new FileOutputStream(imageSaveFile))
				{
					editedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// The record points at the written file before updateImage below persists it.
				imageRecord.setFilteredPath(imageSaveFile.getAbsolutePath());
			}

			// Zero or an unknown document id creates an entry, and the new id is stored back
			// through setDocumentId.
			ScanEntry entry = documentDao.getDocument(imageRecord.getDocumentId());
			if (entry == null)
			{
				entry = new ScanEntry();
				entry.incrementPageCount();
				// This thumbnail is replaced three lines below by the resolvePath value.
				entry.setThumbnail(imageRecord.getFilteredPath());
				entry.setCreatedAt(TimestampUtils.getTimestamp());
				entry.setName(documentName);
				entry.setThumbnail(imageRecord.resolvePath());
				final long id = documentDao.insertDocument(entry);
				imageRecord.setDocumentId(id);
			} else
			{
				entry.setName(documentName);
				entry.setThumbnail(imageRecord.resolvePath());
				documentDao.updateDocument(entry);
			}

			// The image row is updated last, so it stores the new document id and filtered path.
			imageDao.updateImage(imageRecord);

			if (andFinish)
			{
				if (getActivity() instanceof MainActivity)
				{
					getActivity().runOnUiThread(() ->
					{
						((MainActivity) getActivity()).onBackPressed();
					});
				}
			}

			hideProgress();
		});
	}

	private void showAd()
	{
		if (interstitialAd.isLoaded())
		{
			interstitialAd.show();
		}
	}

	/**
	 * Runs a filter on taskRunner and shows its result. synchronized guards only the scheduling
	 * call, since the filter itself runs later. A filter that returns null or throws leaves
	 * editedBitmap unchanged.
	 */
	private synchronized void applyFilter(BitmapSupplier supplier)
	{
		taskRunner.schedule(() ->
		{
			showProgress();
			try
			{
				Bitmap filteredImage = supplier.get();

				if (filteredImage != null) editedBitmap = filteredImage;

				handler.post(() ->
				{
					imageView.setImageBitmap(editedBitmap);
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			hideProgress();
		});
	}

	/**
	 * Scales every channel by 2.0 + (-0.5) = 1.5 with saturation: 100 becomes 150, 200 becomes
	 * 255, and an opaque alpha of 255 stays 255.
	 */
	private Bitmap increaseContrast()
	{
		Bitmap result_src = originalBitmap.copy(originalBitmap.getConfig(), true);

		Mat src = new Mat();
		Utils.bitmapToMat(result_src, src);

		double alpha = 2.0;
		double beta = -0.5;

		Core.addWeighted(src, alpha, src, beta, 0.0, src);

		Utils.matToBitmap(src, result_src);

		return result_src;
	}

	/**
	 * Equalizes the luminance histogram in YCrCb, so brightness spreads over the full range
	 * without shifting the chroma channels. It then applies the same 1.5 channel stretch as
	 * increaseContrast.
	 */
	private Bitmap applyEqualizeFilter()
	{
		Bitmap result_src = originalBitmap.copy(originalBitmap.getConfig(), true);

		Mat image = new Mat();
		Utils.bitmapToMat(result_src, image);
		Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2YCrCb);
		List<Mat> planes = new ArrayList<Mat>();
		Core.split(image, planes);
		// equalize the first channel only
		Imgproc.equalizeHist(planes.get(0), planes.get(0));
		Core.merge(planes, image);
		Imgproc.cvtColor(image, image, Imgproc.COLOR_YCrCb2BGR);

		double alpha = 2.0;
		double beta = -0.5;

		Core.addWeighted(image, alpha, image, beta, 0.0, image);

		Utils.matToBitmap(image, result_src);

		return result_src;
	}

	/**
	 * Packs the document and image ids into a bundle for newInstance; setupEditor reads image_id
	 * and defaults it to 0.
	 */
	public static Bundle createArguments(ScanFile scanFile)
	{
		Bundle bundle = new Bundle();
		bundle.putLong("document_id", scanFile.getDocumentId());
		bundle.putLong("image_id", scanFile.getId());
		return bundle;
	}

	/**
	 * Darkens by multiplying each color channel by 0x7F/0xFF, about one half, while keeping alpha:
	 * 200 becomes about 100.
	 */
	private Bitmap applyDarkenFilter()
	{
		Bitmap result_src = originalBitmap.copy(originalBitmap.getConfig(), true);

		Canvas c = new Canvas(result_src);

		Paint paint = new Paint(Color.RED);

		ColorFilter filter = new LightingColorFilter(0xFF7F7F7F, 0x00000000);    // darken
		paint.setColorFilter(filter);

		Matrix matrix = new Matrix();

		c.drawBitmap(result_src, matrix, paint);

		return result_src;
	}

	/**
	 * Makes a black-and-white copy with a fixed cutoff: luma above 128 becomes white, 128 and
	 * below becomes black, and alpha is kept. A pixel of (200,100,50) has a luma of about 124 and
	 * turns black.
	 */
	private Bitmap applyThresholdFilter()
	{
		int width = originalBitmap.getWidth();
		int height = originalBitmap.getHeight();
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, originalBitmap.getConfig());

		// Pixels are read and set one at a time, which costs two calls per pixel on large scans.
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				int pixelColor = originalBitmap.getPixel(x, y);

				int A, R, G, B;

				A = Color.alpha(pixelColor);
				R = Color.red(pixelColor);
				G = Color.green(pixelColor);
				B = Color.blue(pixelColor);

				int gray = (int) (0.2989 * R + 0.5870 * G + 0.1140 * B);

				int NEW_COLOR = 0;

				if (gray > 128) NEW_COLOR = 255;
				else NEW_COLOR = 0;

				bmpGrayscale.setPixel(x, y, Color.argb(A, NEW_COLOR, NEW_COLOR, NEW_COLOR));
			}
		}
		return bmpGrayscale;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		// setupEditor runs here because onViewCreated has already bound the views it uses.
		super.onActivityCreated(savedInstanceState);

		setupEditor();
	}

	/**
	 * Loads the record and both bitmaps, shows the document name, saves the entry, and wires up
	 * the rename, done and back actions. If the record or its original file is missing, it shows a
	 * toast and navigates back after 400 ms.
	 */
	public void setupEditor()
	{
		final Bundle bundle = getSafeArguments();
		final long imageID = bundle.getLong("image_id", 0); //default value 0

		imageRecord = imageDao.getImage(imageID);
		imageFound = imageRecord != null && imageRecord.getOriginalFile().exists();
		if (!imageFound)
		{
			Log.e("ImageEditorFragment", "onViewCreated: ", new Exception("Image not found!"));
			Toast.makeText(getActivity(), "Image File is removed from its source", Toast.LENGTH_SHORT).show();
			handler.postDelayed(() ->
			{
				if (getActivity() instanceof MainActivity)
				{
					((MainActivity) getActivity()).onBackPressed();
				}
				hideProgress();
			}, 400L);
			return;
		}

		try
		{
			// The cropped copy is preferred as the filter source. The edited image prefers the
			// filtered file and falls back to the cropped copy.
			originalBitmap = BitmapFactory.decodeFile(imageRecord.getCroppedFile().exists() ? imageRecord.getCroppedPath() : imageRecord.getOriginalPath());
			editedBitmap = BitmapFactory.decodeFile(imageRecord.getFilteredFile().exists() ? imageRecord.getFilteredPath() : imageRecord.getCroppedPath());
		}
		catch (Exception ex)
		{
			Log.e("ImageEditorFragment", "onActivityCreated: ", new Exception("IO Error!"));
			try
			{
				showProgress();
				handler.postDelayed(() ->
				{
					if (getActivity() instanceof MainActivity)
					{
						((MainActivity) getActivity()).onBackPressed();
					}
					hideProgress();
				}, 400L);
			}
			catch (Exception e)
			{
				ex.printStackTrace();
			}
			return;
		}

		imageView.setImageBitmap(editedBitmap);

		bottomNavigation.setOnNavigationItemSelectedListener(this::handleMenuItem);
		tabLayout.addOnTabSelectedListener(this);

		// A nonzero document id looks up the stored name; otherwise the name is built from the
		// record's creation time, and it must be set before the saveImage call that reads it.
		if (imageRecord.getDocumentId() != 0)
		{
			String name = documentDao.getDocumentName(imageRecord.getDocumentId(), imageRecord.getCreatedAt());
			documentNameView.setText(name);
		} else
		{
			documentNameView.setText("Doc_".concat(imageRecord.getCreatedAt()));
		}

		// Save the document entry without writing the image
		saveImage(false, false);

		// Renaming uses the document id set by the earlier saveImage call, and the view changes
		// only when the rename updates at least one row.
		documentNameView.setOnClickListener(view ->
				new RenameDocumentDialog(view.getContext(), ViewUtils.getTrimmedText(documentNameView),
						newName ->
						{
							if (documentDao.renameDocument(imageRecord.getDocumentId(), newName) > 0)
							{
								documentNameView.setText(newName);
							}
						}
				).show());

		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Saves the image and leaves, then shows an interstitial if one has loaded.
				saveImage(true, true);
				showAd();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getActivity() instanceof MainActivity)
				{
					((MainActivity) getActivity()).onBackPressed();
				}
			}
		});
	}

	/**
	 * Accepts only the editor's request code with a non-null shared bitmap. The bitmap is copied,
	 * the shared one is recycled and the static field is cleared, so a later result cannot reuse a
	 * recycled bitmap.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == editRequestCode)
		{
			if (EditImageActivity.bitmap != null)
			{
				taskRunner.schedule(() ->
				{
					showProgress();
					try
					{
						editedBitmap = EditImageActivity.bitmap.copy(EditImageActivity.bitmap.getConfig(), true);
						EditImageActivity.bitmap.recycle();
						EditImageActivity.bitmap = null;
						handler.post(() ->
						{
							imageView.setImageBitmap(editedBitmap);
						});
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					hideProgress();
				});
			}
		}
	}

	/**
	 * Binds the views that setupEditor needs and starts loading an interstitial.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		bottomNavigation = view.findViewById(R.id.bnvImageEditor);
		imageView = view.findViewById(R.id.ivImageEditor);
		tabLayout = view.findViewById(R.id.tlFilters);
		documentNameView = view.findViewById(R.id.tvDocumentName);
		doneButton = view.findViewById(R.id.action_done);
		backButton = view.findViewById(R.id.action_back);

		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getString(R.string.inters_ad_unit_id));
		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				loadAdRequest();
			}
		});

		loadAdRequest();
	}

	/**
	 * Assumes the host is MainActivity and hides its banner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		((MainActivity) getActivity()).hideAdView();
	}

	/**
	 * Tab positions map to filters, and position 0 restores a fresh copy of originalBitmap. Every
	 * filter starts from originalBitmap, so switching tabs replaces the previous filter rather
	 * than stacking on it, and it drops editor changes held in editedBitmap.
	 */
	@Override
	public void onTabSelected(TabLayout.Tab tab)
	{
		switch (tab.getPosition())
		{
			case 0:
				applyFilter(() ->
				{
					return originalBitmap.copy(originalBitmap.getConfig(), true);
				});
				break;
			case 1:
				applyFilter(this::applyEqualizeFilter);
				break;
			case 2:
				applyFilter(this::applyScanFilter);
				break;
			case 3:
				applyFilter(this::increaseContrast);
				break;
			case 4:
				applyFilter(this::toGrayscale);
				break;
			case 5:
				applyFilter(this::applyThresholdFilter);
				break;
			case 6:
				applyFilter(this::applyBrightenFilter);
				break;
			case 7:
				applyFilter(this::applyDarkenFilter);
				break;
		}
	}


	@Override
	public void onTabUnselected(TabLayout.Tab tab)
	{
	}


	/**
	 * Reselecting the current tab does not reapply its filter.
	 */
	@Override
	public void onTabReselected(TabLayout.Tab tab)
	{
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Filter contract for applyFilter; returning null keeps the current edited bitmap.
	 */
	@FunctionalInterface
	private interface BitmapSupplier
	{
		Bitmap get();
	}
}
