/*
 * Locates the app's folders under external storage, makes temp files and turns files into URIs. It
 * also defines enums for file extensions, paper sizes and a yes/no choice. Each folder getter
 * creates its folder and parents on first use, and returns the File whether or not creation
 * succeeded. createTempPngFile writes into the originals folder; the other temp files go to the
 * default temp directory.
 */
package com.bramerel.scanner.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.bramerel.scanner.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public final class StorageFiles
{
    public enum FileType
    {
        JPG("jpg"),
        PNG("png"),
        PDF("pdf"),
        TEMP("tmp");

        private final String extension;

        FileType(String extension)
        {
            this.extension = extension;
        }

        /**
         * Adds the leading dot, so JPG gives ".jpg", ready to use as a createTempFile suffix.
         */
        public String getExtension()
        {
            return "." + extension;
        }
    }

    public enum PaperSize
    {
        IMAGE_SIZE("Image size", 0, 0, 1),
        A3("A3", 842, 1191, 1),
        A4("A4", 595, 842, 1),
        A5("A5", 420, 595, 1),
        B4("B4", 729, 1032, 1),
        B5("B5", 516, 729, 1),
        LETTER("Letter", 612, 792, 1),
        TABLOID("Tabloid", 792, 1224, 1),
        /**
         * Same dimensions as TABLOID with width and height swapped.
         */
        LEDGER("Ledger", 1224, 792, 1),
        LEGAL("Legal", 612, 1008, 1),
        STATEMENT("Statement", 396, 612, 1),
        EXECUTIVE("Executive", 540, 720, 1);

        private final String label;
        private final int width;
        private final int height;

        PaperSize(String label, int width, int height, int scale)
        {
            this.label = label;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }

        /**
         * Mutable state on an enum constant, so setScale changes the value for every user of that
         * constant in the process.
         */
        private int scale;

        public int getScale()
        {
            return scale;
        }

        public int getHeight()
        {
            return height;
        }

        public String getLabel()
        {
            return label;
        }

        public int getWidth()
        {
            return width;
        }

        public void setScale(int scale)
        {
            this.scale = scale;
        }

        @Override
        public String toString()
        {
            // List adapters that call toString show the label rather than the constant name.
            return getLabel();
        }
    }

    public enum YesNoOption
    {
        /**
         * Callers read the label and value: IdCard_Value maps to "No"/0 and A3 to "Yes"/1.
         */
        IdCard_Value("No", 0),
        A3("Yes", 1);


        private final String label;
        private final int value;

        YesNoOption(String label, int value)
        {
            this.label = label;
            this.value = value;
        }

        public String getLabel()
        {
            return label;
        }

        public int getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            return getLabel();
        }
    }


    /**
     * File drops the extra slashes in the child names, so this resolves to a folder named Photo
     * Scanner.
     */
    private static final File rootDir = new File(Environment.getExternalStorageDirectory(), "/Photo Scanner/");
    private static final File croppedDir = new File(rootDir, "/Cropped Images/");
    private static final File filteredDir = new File(rootDir, "/Filtered Images/");

    private static final File originalDir = new File(rootDir, "/Original/");
    private static final File exportsDir = new File(rootDir, "/Exports/");

    public static void copyFile(File source, File destination) throws IOException
    {
        FileUtils.copyFile(source, destination);
    }

    public static File createTempPngFile() throws IOException
    {
        // The prefix is the current time in milliseconds; createTempFile adds random digits, so
        // two calls in the same millisecond still get distinct files.
        return File.createTempFile(String.valueOf(System.currentTimeMillis()), ".png", getOriginalDir());
    }

    public static File createTempFile() throws IOException
    {
        return File.createTempFile(String.valueOf(System.currentTimeMillis()), FileType.TEMP.getExtension());
    }

    public static File createTypedTempFile(FileType type) throws IOException
    {
        return File.createTempFile(String.valueOf(System.currentTimeMillis()), type.getExtension());
    }

    public static File getCroppedDir()
    {
        if (!croppedDir.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            croppedDir.mkdirs();
        }

        return croppedDir;
    }

    public static File getExportsDir()
    {
        if (!exportsDir.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            exportsDir.mkdirs();
        }

        return exportsDir;
    }

    public static File getFilteredDir()
    {
        if (!filteredDir.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            filteredDir.mkdirs();
        }

        return filteredDir;
    }

    public static File getOriginalDir()
    {
        if (!originalDir.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            originalDir.mkdirs();
        }

        return originalDir;
    }

    public static Uri getUriForFile(Context context, File file)
    {
        // With the provider flag on, the authority string resource must match the FileProvider
        // declared for the app, or the lookup throws.
        return IntentUtils.useFileProvider
                ? FileProvider.getUriForFile(context, context.getString(R.string.scan_file_authority), file)
                : Uri.fromFile(file);
    }
}
