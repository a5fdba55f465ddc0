package com.bramerel.scanner.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static com.bramerel.scanner.util.ImageUtils.ScaleMode.CROP;
import static com.bramerel.scanner.util.ImageUtils.ScaleMode.FIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Shared rules under util/ that several jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /** The folders sit side by side under "Photo Scanner" (the exports list reads ".../Photo Scanner/Exports/"); files are named and copied there. */
    @Test
    public void storageFoldersNamingAndCopy() throws Exception {
        File exports = StorageFiles.getExportsDir();
        assertTrue(exports.isDirectory());
        assertTrue(exports.getPath().endsWith("/Photo Scanner/Exports"));
        File root = exports.getParentFile();
        assertEquals(new File(root, "Original"), StorageFiles.getOriginalDir());
        assertEquals(new File(root, "Cropped Images"), StorageFiles.getCroppedDir());
        assertEquals(new File(root, "Filtered Images"), StorageFiles.getFilteredDir());
        assertTrue(StorageFiles.getCroppedDir().isDirectory() && StorageFiles.getFilteredDir().isDirectory());

        File png = StorageFiles.createTempPngFile();
        assertEquals(StorageFiles.getOriginalDir(), png.getParentFile());
        assertTrue(png.getName().endsWith(".png") && png.exists());
        assertNotEquals(png, StorageFiles.createTempPngFile());
        File pdf = StorageFiles.createTypedTempFile(StorageFiles.FileType.PDF);
        assertTrue(pdf.getName().endsWith(".pdf"));
        assertTrue(StorageFiles.createTempFile().getName().endsWith(".tmp"));
        // Crops and filtered images are named by the timestamp, which must stay one name in the folder.
        assertEquals(StorageFiles.getCroppedDir(), new File(StorageFiles.getCroppedDir(), TimestampUtils.getTimestamp() + ".png").getParentFile());

        // Open and share hand out content Uris, for exports and for temp files alike.
        for (File file : new File[]{new File(exports, "a.pdf"), pdf}) {
            Uri uri = StorageFiles.getUriForFile(RuntimeEnvironment.getApplication(), file);
            assertEquals("content", uri.getScheme());
            assertTrue(uri.getPath().endsWith("/" + file.getName()));
        }

        Files.write(png.toPath(), new byte[]{1, 2, 3});
        File copy = new File(StorageFiles.getOriginalDir(), "copy.png");
        StorageFiles.copyFile(png, copy);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertTrue(png.exists());
    }

    /** FIT keeps the aspect inside the target, CROP takes a centred region of the target's aspect; both ways round. */
    @Test
    public void fitAndCropRects() {
        assertEquals(new Rect(0, 0, 1000, 750), ImageUtils.getFitRect(4000, 3000, 1000, 1000, FIT));
        assertEquals(new Rect(0, 0, 750, 1000), ImageUtils.getFitRect(3000, 4000, 1000, 1000, FIT));
        assertEquals(new Rect(0, 0, 1000, 1000), ImageUtils.getFitRect(4000, 3000, 1000, 1000, CROP));
        assertEquals(new Rect(500, 0, 3500, 3000), ImageUtils.getCropRect(4000, 3000, 1000, 1000, CROP));
        assertEquals(new Rect(0, 500, 3000, 3500), ImageUtils.getCropRect(3000, 4000, 1000, 1000, CROP));
        assertEquals(new Rect(0, 0, 4000, 3000), ImageUtils.getCropRect(4000, 3000, 1000, 1000, FIT));

        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Bitmap fit = ImageUtils.cropAndScale(source, 100, 100, FIT);
        assertEquals(100, fit.getWidth());
        assertEquals(75, fit.getHeight());
        Bitmap crop = ImageUtils.cropAndScale(source, 100, 100, CROP);
        assertEquals(100, crop.getWidth());
        assertEquals(100, crop.getHeight());
    }

    /** Blank means null or only spaces (search, default names); typed names are trimmed. */
    @Test
    public void blankAndTrimRules() {
        assertTrue(StringUtils.isBlank(null) && StringUtils.isBlank("  "));
        assertFalse(StringUtils.isBlank(" a "));
        assertEquals("Doc", StringUtils.defaultIfBlank(" ", "Doc"));
        assertEquals(" a ", StringUtils.defaultIfBlank(" a ", "Doc"));
        assertEquals("", StringUtils.trimToEmpty(null));
        assertEquals("", ViewUtils.getTextOrEmpty(null));
        assertEquals("name", ViewUtils.getTextOrEmpty(new SpannableStringBuilder(" name ")));
    }
}
