/*
 * Computes the source and destination rectangles for drawing a bitmap into a target size, and
 * reads action bar and system bar heights. cropAndScale pairs the two rectangle helpers. In CROP
 * mode it takes a centred part of the source with the target's aspect ratio and fills the whole
 * target. In FIT mode it keeps the whole source and shrinks the target to the source's aspect
 * ratio.
 */
package com.bramerel.scanner.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ImageUtils
{
    public enum ScaleMode
    {
        CROP,
        FIT
    }

    /**
     * FIT example: source 4000×3000 (aspect 1.33) into 1000×1000 (aspect 1.0) takes the first
     * branch and gives 1000×750. In any other mode the whole target is used.
     */
    public static Rect getFitRect(int width, int height, int dstWidth, int dstHeight, ScaleMode mode)
    {
        if (mode == ScaleMode.FIT)
        {
            float aspect = (float) width / height;
            float dstAspect = (float) dstWidth / dstHeight;

            if (aspect > dstAspect)
            {
                return new Rect(0, 0, dstWidth, (int) (dstWidth / aspect));
            }
            else
            {
                return new Rect(0, 0, (int) (dstHeight * aspect), dstHeight);
            }
        }
        else
        {
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }

    /**
     * CROP example: source 4000×3000 into 1000×1000 keeps width 3000·1.0 = 3000 and left
     * (4000-3000)/2 = 500, giving Rect(500,0,3500,3000). Any other mode uses the whole source.
     */
    public static Rect getCropRect(int width, int height, int dstWidth, int dstHeight, ScaleMode mode)
    {
        if (mode == ScaleMode.CROP)
        {
            float srcAspect = (float) width / height;
            float dstAspect = (float) dstWidth / dstHeight;

            if (srcAspect > dstAspect)
            {
                int srcRectWidth = (int) (height * dstAspect);
                int srcRectLeft = (width - srcRectWidth) / 2;

                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, height);
            }
            else
            {
                int srcRectHeight = (int) (width / dstAspect);
                int scrRectTop = (height - srcRectHeight) / 2;

                return new Rect(0, scrRectTop, width, scrRectTop + srcRectHeight);
            }
        }
        else
        {
            return new Rect(0, 0, width, height);
        }
    }

    /**
     * maxResolution is the target width and maxDimension the target height. If a FIT size
     * truncates to 0 pixels, createBitmap throws.
     */
    public static Bitmap cropAndScale(Bitmap source, int maxResolution, int maxDimension, ScaleMode mode)
    {
        int origWidth = source.getWidth();
        int origHeight = source.getHeight();

        Rect srcRect = getCropRect(origWidth, origHeight, maxResolution, maxDimension, mode);
        Rect dstRect = getFitRect(origWidth, origHeight, maxResolution, maxDimension, mode);

        Bitmap output = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Bitmap filtering smooths the drawing when the source is scaled into the destination
        // rectangle.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, srcRect, dstRect, paint);

        return output;
    }

    public static int getActionBarHeight(Context context)
    {
        // Reads actionBarSize from the current theme and falls back to 0 when the theme does not
        // define it.
        TypedArray t = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        return t.getDimensionPixelSize(0, 0);
    }

    public static int getNavigationBarHeight(Context context)
    {
        // getIdentifier returns 0 when the platform has no such dimension, which yields a height
        // of 0.
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return (id > 0) ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context)
    {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (id > 0) ? context.getResources().getDimensionPixelSize(id) : 0;
    }

}
