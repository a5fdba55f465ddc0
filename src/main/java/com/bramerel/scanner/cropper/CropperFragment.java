/*
 * Shows a stored scan image in a border-detection view, finds a likely document outline with
 * OpenCV, lets the user drag its corners, and writes a perspective-corrected crop as a new PNG.
 * onActivityCreated loads the record named by the image_id argument and calls setupCropper, which
 * builds a screen-sized bitmap and starts a CropTask. That task calls runDetection off the UI
 * thread, which replaces the quad field, and then calls applyQuad and setTouchListener on the UI
 * thread. Toolbar items restart the task in another mode or call saveCrop, which saves the warped
 * bitmap, updates the record through imageDao and opens the editor for the document_id argument.
 */
package com.bramerel.scanner.cropper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramerel.scanner.R;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.model.ScanFile;
import com.bramerel.scanner.support.views.BorderDetection.BorderDetectionImageView;
import com.bramerel.scanner.support.views.BorderDetection.MagnifierView;
import com.bramerel.scanner.support.views.BorderDetection.Quad;
import com.bramerel.scanner.ui.BaseFragment;
import com.bramerel.scanner.ui.LoadCallback;
import com.bramerel.scanner.ui.locale.DefaultLocale;
import com.bramerel.scanner.ui.scheduler.Scheduler;
import com.bramerel.scanner.ui.scheduler.SchedulerFactory;
import com.bramerel.scanner.util.ImageUtils;
import com.bramerel.scanner.util.IntentUtils;
import com.bramerel.scanner.util.StorageFiles;
import com.bramerel.scanner.util.TimestampUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.utils.Converters;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CropperFragment extends BaseFragment {
    public static final String TAG = CropperFragment.class.getSimpleName();
    static {
        // Loads the OpenCV native library when the class is initialised, before any Mat is built.
        OpenCVLoader.initDebug();
    }
    private BorderDetectionImageView imageView;
    /**
     * Package-visible so that CropTask's steps can reach it. setupCropper starts it as the unit
     * square, and detectDocument replaces it with corners divided by the view's image width and
     * height and rounded to two decimals.
     */
    Quad quad;
    private MagnifierView magnifier;
    private File imageFile;
    private Bitmap bitmap;
    private ScanFile image;
    /**
     * Set in saveCrop before warpPerspective runs, because warpPerspective reads this field, not
     * its parameter, for the output size. Pairs are read as top-left (0,1), top-right (2,3),
     * bottom-left (4,5) and bottom-right (6,7).
     */
    private float[] selectionCoordinates;
    /**
     * Shows the progress indicator when a CropTask starts and hides it when the task delivers its
     * result.
     */
    private final LoadCallback<Void> callback = new LoadCallback<Void>() {

        @Override
        public void onLoaded(Void data) {
            hideProgress();
        }

        @Override
        public void onStart() {
            showProgress();
        }
    };
    private Scheduler executor = SchedulerFactory.create(true);

    public static Fragment newInstance(Bundle args) {
        CropperFragment f = new CropperFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * The displayed bitmap is warped to the user's selection only when hasSelection reports moved
     * corners; otherwise it is written unchanged. Output is a full-quality PNG named by timestamp
     * in the cropped directory. Both image paths then point at that file, the record is saved and
     * the editor opens on the UI thread. A host other than MainActivity, or any failure on the
     * way, ends in the catch, which hides progress and, for a MainActivity host, posts a back
     * press.
     */
    private void saveCrop() {

        executor.schedule(() -> {

            showProgress();

            try {
                selectionCoordinates = imageView.getSelectionCoordinates() ;
                File file = new File(StorageFiles.getCroppedDir(), TimestampUtils.getTimestamp().concat(StorageFiles.FileType.PNG.getExtension()));
                // A mutable ARGB_8888 copy lets warpPerspective write its result into it without
                // altering the bitmap the view still shows.
                Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                // try-with-resources closes the stream even when compress or the warp throws.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    if (hasSelection(selectionCoordinates)) {
                        warpPerspective(bitmapCopy, selectionCoordinates)
                                .compress(Bitmap.CompressFormat.PNG, 100, out);
                    } else {
                        bitmapCopy.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }

                if (getActivity() instanceof MainActivity) {
                    hideProgress();

                    // Both the cropped path and the filtered path point at the new PNG.
                    image.setCroppedPath(file.getAbsolutePath());
                    image.setFilteredPath(file.getAbsolutePath());

                    imageDao.updateImage(image);

                    getActivity().runOnUiThread(() -> {
                        ((MainActivity) getActivity()).openImageEditorForImage(image, getSafeArguments().getLong("document_id", 0L));
                    });

                } else {
                    throw new Exception("Error");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                hideProgress();
                if (getActivity() instanceof MainActivity) {
                    handler.post(((MainActivity) getActivity())::onBackPressed);
                }
            }

        });
    }

    /**
     * Decodes the original file and fits it to the screen width and to the screen height minus the
     * status, action and navigation bars. The target size starts at the display size and takes the
     * bitmap's own width or height when that is smaller. Example: a 1080x1920 display with 300 px
     * of bars and a 3000x4000 photo keeps a 1080x1920 target; if the fitted result is still taller
     * than 1620 px, it is fitted again to 1080x1620.
     */
    private void loadBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        int headerAndFooterHeight = ImageUtils.getStatusBarHeight(getActivity()) + ImageUtils.getActionBarHeight(getActivity()) + ImageUtils.getNavigationBarHeight(getActivity());
        Point displaySize = new Point(IntentUtils.displayMetrics.widthPixels, IntentUtils.displayMetrics.heightPixels);
        int safeWidth = displaySize.x;
        int safeHeight = displaySize.y;
        // decodeFile returns null for a file it cannot decode, so the checks below need a readable
        // image.
        bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (bitmap.getWidth() < safeWidth) {
            safeWidth = bitmap.getWidth();
        }
        if (bitmap.getHeight() < safeHeight - headerAndFooterHeight) {
            safeHeight = bitmap.getHeight();
        }
        bitmap = ImageUtils.cropAndScale(bitmap, safeWidth, safeHeight, ImageUtils.ScaleMode.FIT);
        if (bitmap.getHeight() > displaySize.y - headerAndFooterHeight) {
            bitmap = ImageUtils.cropAndScale(bitmap, safeWidth, displaySize.y - headerAndFooterHeight, ImageUtils.ScaleMode.FIT);
        }
        // This second check reruns the fit only when the previous pass still left the height above
        // the usable area.
        if (bitmap.getHeight() > displaySize.y - headerAndFooterHeight) {
            bitmap = ImageUtils.cropAndScale(bitmap, safeWidth, displaySize.y - headerAndFooterHeight, ImageUtils.ScaleMode.FIT);
        }
    }

    /**
     * The sign of the cross product of edges p0-p1 and p1-p2 gives the turn direction. Example:
     * (0,0),(0,1),(1,1),(1,0) gives -1, so entries 1 to 3 are reversed, giving
     * (0,0),(1,0),(1,1),(0,1), which scores +1. Entry 0 always stays in place.
     */
    private static void ensureClockwise(org.opencv.core.Point[] corners) {
        // reverse the winding order when the first turn goes the other way
        if ((corners[0].x - corners[1].x) * (corners[1].y - corners[2].y) - (corners[0].y - corners[1].y) * (corners[1].x - corners[2].x) < 0) {
            for (int i = 1, j = corners.length - 1; i < j; i++, j--) {
                org.opencv.core.Point temp = corners[i];
                corners[i] = corners[j];
                corners[j] = temp;
            }
        }
    }

    /**
     * The bitmap must be loaded before the view, the magnifier and the detection task use it. The
     * quad starts as the unit square in top-left, top-right, bottom-left, bottom-right order until
     * detection replaces it.
     */
    private void setupCropper() {
        loadBitmap();
        imageView.setImageBitmap(bitmap);
        quad = new Quad(0, 0, 1, 0, 0, 1, 1, 1);
        magnifier.setBitmap(bitmap);
        CropTask.start(this, "quad", callback);
    }

    /**
     * Returns a new array in the order top-left, top-right, bottom-right, bottom-left. The
     * smallest and largest x+y give slots 0 and 2, and the smallest and largest y-x give slots 1
     * and 3. Example: (10,10),(90,12),(88,95),(8,92) have sums 20, 102, 183 and 100 and
     * differences 0, -78, 7 and 84. That yields TL (10,10), BR (88,95), TR (90,12) and BL (8,92).
     */
    private org.opencv.core.Point[] orderCorners(org.opencv.core.Point[] corners) {
        List<org.opencv.core.Point> points = new ArrayList<>(Arrays.asList(corners));
        org.opencv.core.Point[] ordered = new org.opencv.core.Point[]{null, null, null, null};
        Comparator<org.opencv.core.Point> bySum = new Comparator<org.opencv.core.Point>() {
            @Override
            public int compare(org.opencv.core.Point o1, org.opencv.core.Point o2) {
                return Double.valueOf(o1.x + o1.y).compareTo(Double.valueOf(o2.x + o2.y));
            }
        };
        Comparator<org.opencv.core.Point> byDifference = new Comparator<org.opencv.core.Point>() {
            @Override
            public int compare(org.opencv.core.Point o1, org.opencv.core.Point o2) {
                return Double.valueOf(o1.y - o1.x).compareTo(Double.valueOf(o2.y - o2.x));
            }
        };
        ordered[0] = Collections.min(points, bySum);
        ordered[2] = Collections.max(points, bySum);
        ordered[1] = Collections.min(points, byDifference);
        ordered[3] = Collections.max(points, byDifference);
        return ordered;
    }

    /**
     * Computes the cosine of the angle at p0 between the rays to p1 and p2 as their dot product
     * over the product of their lengths. The 1e-10 keeps the denominator non-zero for a
     * zero-length ray. Example: p0 (0,0), p1 (1,0), p2 (0,1) gives 0, a right angle.
     */
    private double angleCosine(org.opencv.core.Point p1, org.opencv.core.Point p2, org.opencv.core.Point p0) {
        double dx1 = p1.x - p0.x;
        double dy1 = p1.y - p0.y;
        double dx2 = p2.x - p0.x;
        double dy2 = p2.y - p0.y;
        return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }

    /**
     * Builds the bundle that onActivityCreated reads for image_id and saveCrop reads for
     * document_id. Both readers fall back to 0 when a key is absent.
     */
    public static Bundle createArguments(long imageId, long documentId) {
        Bundle bundle = new Bundle();
        bundle.putLong("image_id", imageId);
        bundle.putLong("document_id", documentId);
        return bundle;
    }

    /**
     * Looks for the largest four-sided contour whose corners are all near right angles and turns
     * it into the quad. The bitmap is median-blurred and each of its three colour channels is
     * edge-detected separately. Contours from all channels collect in one list, and the best one
     * across every pass wins. Mode 1 uses the axis-aligned bounding box, mode 2 leaves the quad as
     * it is, and any other mode re-approximates four corners and moves the view's corners to them.
     */
    private void detectDocument(Bitmap bmp, int mode) {
        // -1 means nothing has qualified yet. Because the area test is >=, the first qualifying
        // contour is taken and a later one of equal area replaces it.
        int largest_contour_index = -1;

        double largest_area = 0.0;

        final int CANNY_MIN_TRESHOLD = 10;
        final int CANNY_MAX_TRESHOLD = 20;

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        List<Mat> listMat = new ArrayList<Mat>();

        Mat imgSource = new Mat();
        Mat edges = new Mat();
        Utils.bitmapToMat(bmp, imgSource); // convert bitmap to Mat
        Imgproc.cvtColor(imgSource, edges, Imgproc.COLOR_RGB2BGR); // convert the color layout of the loaded Mat
        // to blur it for better edge detection
        Mat cloneGrey = edges.clone();
        Imgproc.medianBlur(edges, cloneGrey, 9);

        // A single-channel 8-bit Mat, which gets one channel per pass.
        Mat grayChannel = new Mat(cloneGrey.size(), CvType.CV_8UC1);
        Mat thresholdMat = new Mat();

        listMat.add(cloneGrey);
        List<Mat> sourceMat = new ArrayList<Mat>();
        sourceMat.add(grayChannel);
        // Each pass copies channel c of the blurred image into grayChannel through the {c, 0}
        // mapping, so outlines are searched in each colour channel separately.
        for (int c = 0; c < 3; c++) {
            int[] ch = {c, 0};
            MatOfInt fromTo = new MatOfInt(ch);
            Core.mixChannels(listMat, sourceMat, fromTo);
            // try threshold to each channel using while loop to find contours
            int thresholdLevel = 0;
            // With a bound of 1, the body runs once per channel with thresholdLevel 0.
            while(thresholdLevel < 1){
                if (thresholdLevel == 0) {
                    Imgproc.Canny(grayChannel, thresholdMat, CANNY_MIN_TRESHOLD, CANNY_MAX_TRESHOLD, 3, true);
                    // One dilation with the default kernel thickens the edges so that small gaps
                    // close and outlines can form closed contours.
                    Imgproc.dilate(thresholdMat, thresholdMat, new Mat(), new org.opencv.core.Point(-1, -1), 1);
                }
                else {
                    Imgproc.adaptiveThreshold(grayChannel, thresholdMat, 1, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, (edges.width() + edges.height()) / 200, thresholdLevel);
                }
                // RETR_LIST ignores nesting, so inner contours are candidates too. findContours
                // appends to the list, so an index taken in an earlier pass still names its contour.
                Imgproc.findContours(thresholdMat, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
                // Each pass walks the whole accumulated list, so contours found for earlier
                // channels are scored again.
                for (MatOfPoint contour : contours) {
                    // find contour and filter them
                    MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
                    // approximate contour by polygon
                    double approxDistance = Imgproc.arcLength(contour2f, true) * 0.02;
                    MatOfPoint2f approxCurve2f = new MatOfPoint2f();
                    Imgproc.approxPolyDP(contour2f, approxCurve2f, approxDistance, true);
                    // we take the largest contour with 4 points on it
                    double area = Imgproc.contourArea(contour);
                    if (approxCurve2f.total() == 4 && area >= largest_area) {
                        approxCurve2f.convertTo(new MatOfPoint(), CvType.CV_32S); // convert to MatOfPoint
                        List<org.opencv.core.Point> pts = approxCurve2f.toList();
                        double maxCosine = 0;
                        double minCosine = 0.3;
                        // Checks the angles at vertices 1, 2 and 3; since a quadrilateral's angles
                        // sum to 360 degrees, the fourth follows. |cos| below 0.3 allows roughly
                        // 72.5 to 107.5 degrees.
                        for (int j = 2; j < 5; j++) {
                            double cosine = Math.abs(angleCosine(pts.get(j % 4), pts.get(j - 2), pts.get(j - 1)));
                            maxCosine = Math.max(maxCosine, cosine);
                        }
                        // we only take the ones whose angles are all close to 90 degrees
                        // with tolerance
                        if (maxCosine < minCosine) {
                            largest_area = area;
                            largest_contour_index = contours.indexOf(contour);
                        }
                    }
                }
                thresholdLevel++;
            }
        }

        // Nothing changes when no contour qualified or when its bounding box is 120 px wide or
        // less, so the quad keeps its earlier value.
        if (largest_contour_index >= 0) {
            Rect bounder = Imgproc.boundingRect(contours.get(largest_contour_index));
            if (bounder.width > 120) { // skip detections that are too narrow
                switch (mode) {
                    case 1:
                        // Corners are top-left (x,y), top-right (x+w,y), bottom-left (x,y+h) and
                        // bottom-right (x+w,y+h), each divided by the view's image size. Example:
                        // x 54 and width 972 against an image width of 1080 give 0.05 and 0.95.
                        // parseFloat accepts the trailing F but reads only '.' as the decimal
                        // point, so the locale must format with one.
                        quad = new Quad(Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", bounder.x / (double) imageView.getImageWidth()) + "F"), Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", bounder.y / (double) imageView.getImageHeight()) + "F"), Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", (bounder.x + bounder.width) / (double) imageView.getImageWidth()) + "F"), Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", bounder.y / (double) imageView.getImageHeight()) + "F"), Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", bounder.x / (double) imageView.getImageWidth()) + "F"), Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", (bounder.y + bounder.height) / (double) imageView.getImageHeight()) + "F"), Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", (bounder.x + bounder.width) / (double) imageView.getImageWidth()) + "F"), Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", (bounder.y + bounder.height) / (double) imageView.getImageHeight()) + "F"));
                        break;
                    case 2:
                        break;
                    case 0:
                    default:
                        // The raw contour is simplified again with the same 2% rule; a result with
                        // other than four corners returns null and leaves the quad untouched.
                        org.opencv.core.Point[] pts = approximateQuad(contours.get(largest_contour_index).toArray());
                        if (pts != null) {
                            ensureClockwise(pts);
                            pts = orderCorners(pts);
                            float topLeftX = Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", pts[0].x / imageView.getImageWidth()) + "F");
                            float topLeftY = Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", pts[0].y / imageView.getImageHeight()) + "F");
                            float topRightX = Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", pts[1].x / imageView.getImageWidth()) + "F");
                            float topRightY = Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", pts[1].y / imageView.getImageHeight()) + "F");
                            float bottomLeftX = Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", pts[3].x / imageView.getImageWidth()) + "F");
                            float bottomLeftY = Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", pts[3].y / imageView.getImageHeight()) + "F");
                            float bottomRightX = Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", pts[2].x / imageView.getImageWidth()) + "F");
                            float bottomRightY = Float.parseFloat(String.format(DefaultLocale.defaultLocale,"%.2f", pts[2].y / imageView.getImageHeight()) + "F");
                            // Quad takes its corners in the order top-left, top-right,
                            // bottom-left, bottom-right, which is why pts[3] is passed before
                            // pts[2].
                            quad = new Quad(topLeftX, topLeftY, topRightX, topRightY,
                                    bottomLeftX, bottomLeftY, bottomRightX, bottomRightY);
                            // move corners accordingly
                            imageView.moveCorner(quad.nearestCorner(topLeftX, topLeftY), topLeftX, topLeftY);
                            imageView.moveCorner(quad.nearestCorner(topRightX, topRightY), topRightX, topRightY);
                            imageView.moveCorner(quad.nearestCorner(bottomLeftX, bottomLeftY), bottomLeftX, bottomLeftY);
                            imageView.moveCorner(quad.nearestCorner(bottomRightX, bottomRightY), bottomRightX, bottomRightY);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Maps the selected quadrilateral onto the full bitmap rectangle, reading the selection as
     * pixel positions. Pairs (0,1), (4,5), (6,7) and (2,3) go to (0,0), (0,h), (w,h) and (w,0).
     * The result is written back into the given bitmap, so it must be mutable and of the same
     * size. It is then scaled to the selection's top width and left height. Example: TL (100,50),
     * TR (900,60) and BL (90,1200) give 800x1150. A size of 0 or less makes createScaledBitmap
     * throw, which saveCrop's catch handles.
     */
    private Bitmap warpPerspective(Bitmap bitmap, float[] selectionCoordinates) {
        Mat src = new Mat();
        Mat dst = new Mat();

        Utils.bitmapToMat(bitmap, src);

        List<org.opencv.core.Point> points1 = new ArrayList<>();
        points1.add(new org.opencv.core.Point(selectionCoordinates[0], selectionCoordinates[1]));
        points1.add(new org.opencv.core.Point(selectionCoordinates[4], selectionCoordinates[5]));
        points1.add(new org.opencv.core.Point(selectionCoordinates[6], selectionCoordinates[7]));
        points1.add(new org.opencv.core.Point(selectionCoordinates[2], selectionCoordinates[3]));
        List<org.opencv.core.Point> points2 = new ArrayList<>();
        points2.add(new org.opencv.core.Point(0, 0));
        points2.add(new org.opencv.core.Point(0, bitmap.getHeight()));
        points2.add(new org.opencv.core.Point(bitmap.getWidth(), bitmap.getHeight()));
        points2.add(new org.opencv.core.Point(bitmap.getWidth(), 0));


        Mat startM = Converters.vector_Point2f_to_Mat(points1);
        Mat endM = Converters.vector_Point2f_to_Mat(points2);

        Mat perspectiveTransform = Imgproc.getPerspectiveTransform(startM, endM);

        Imgproc.warpPerspective(src,
                dst,
                perspectiveTransform,
                new Size(bitmap.getWidth(), bitmap.getHeight()),
                Imgproc.INTER_LINEAR | Imgproc.WARP_FILL_OUTLIERS,
                Core.BORDER_DEFAULT,
                new Scalar(1.0));

        Utils.matToBitmap(dst, bitmap);

        return Bitmap.createScaledBitmap(bitmap, (int) (this.selectionCoordinates[2] - this.selectionCoordinates[0]), (int) (this.selectionCoordinates[5] - this.selectionCoordinates[1]), false);
    }

    /**
     * Returns exactly four corners, or null when the 2% simplification leaves any other count, so
     * callers must check for null.
     */
    private static org.opencv.core.Point[] approximateQuad(org.opencv.core.Point[] inputPoints) {
        MatOfPoint2f f2d = new MatOfPoint2f(inputPoints), approx = new MatOfPoint2f();
        // approximate with 2% tolerance
        double approxDistance = Imgproc.arcLength(f2d, true) * 0.02;
        Imgproc.approxPolyDP(f2d, approx, approxDistance, true);
        if (approx.total() != 4) {
            return null;
        } else {
            return approx.toArray();
        }
    }

    /**
     * True only with at least 8 values and one of top-left x, top-left y, top-right y or
     * bottom-left x above 0.1. Indices 2, 5, 6 and 7 are never looked at. With no selection,
     * saveCrop writes the unwarped copy.
     */
    private boolean hasSelection(float[] selectionCoordinates) {
        if (selectionCoordinates.length >= 8) {
            if (selectionCoordinates[0] > .1F || selectionCoordinates[1] > .1F
                    || selectionCoordinates[3] > .1F || selectionCoordinates[4] > .1F) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Runs on CropTask's background thread. Any exception is printed and dropped, which leaves
     * quad as it was, so onPostExecute then applies the earlier quad.
     */
    void runDetection(int mode) {
        try {
            detectDocument(bitmap, mode);
        } catch (Exception ignored){ignored.printStackTrace();}
    }

    /**
     * During a drag the magnifier moves to the side away from the corner. x below 0.5 turns
     * ALIGN_PARENT_RIGHT on with a non-zero value, and other positions turn it off with 0; the
     * Gravity constants only choose the branch.
     */
    void setTouchListener() {
        imageView.setListener(new BorderDetectionImageView.SelectionListener() {
            @Override
            public void onCornerMoved(float x, float y) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) magnifier.getLayoutParams();
                int magnifierPosition = x < 0.5 ? Gravity.RIGHT : Gravity.LEFT;
                if (magnifierPosition == Gravity.LEFT) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                }
                magnifier.setLayoutParams(layoutParams);
                magnifier.requestLayout();
                magnifier.onCornerMoved(x, y);
            }

            @Override
            public void onCornerReleased() {
                magnifier.onCornerReleased();
            }
        });
    }

    /**
     * Resets the quad in place and redraws the view. CropTask calls this after applyQuad for every
     * mode except quad and rectangle.
     */
    void refreshQuad() {
        quad.reset();
        imageView.invalidate();
    }

    /**
     * The image_id defaults to 0. A missing record or a missing original file is logged and a back
     * press is posted, so the cropper never starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long imageID = getSafeArguments().getLong("image_id", 0L);
        image = imageDao.getImage(imageID);
        if (image != null && image.getOriginalFile().exists()) {
            imageFile = image.getOriginalFile();
            setupCropper();
        } else {
            Log.e(TAG, "onActivityCreated: ", new Exception("Image not found!"));
            if (getActivity() instanceof MainActivity)
                handler.post(((MainActivity) getActivity())::onBackPressed);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.cropper_fragment;
    }

    /**
     * This cast is unchecked, unlike the other places, so the fragment must be hosted by
     * MainActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((MainActivity) getActivity()).hideAdView();
        super.onCreate(savedInstanceState);
    }

    /**
     * Stops a running detection so it cannot update views after the fragment stops. A cancelled
     * AsyncTask skips onPostExecute, so callback.onLoaded is not called for it.
     */
    @Override
    public void onStop() {
        super.onStop();
        CropTask.cancelCurrent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These lookups must happen here, because onViewCreated runs before onActivityCreated,
        // whose setupCropper uses both views.
        imageView = view.findViewById(R.id.bdivImage);

        magnifier = view.findViewById(R.id.mvCropper);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.cropper_menu);

        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).onBackPressed();
        });

        // smart select detects a bounding box, select all skips detection, quad detects four
        // corners and done saves the crop. Unhandled items return false.
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_smart_select:
                    CropTask.start(this, "rectangle", callback);
                    return true;
                case R.id.action_select_all:
                    CropTask.start(this, "full", callback);
                    return true;
                case R.id.action_quad:
                    CropTask.start(this, "quad", callback);
                    return true;
                case R.id.action_done:
                    saveCrop();
                    return true;
            }
            return false;
        });

    }

    /**
     * Hands the current quad to the view and redraws it; CropTask calls this on the UI thread
     * after runDetection has replaced quad.
     */
    void applyQuad() {
        imageView.setQuad(quad);
        imageView.invalidate();
    }
}
