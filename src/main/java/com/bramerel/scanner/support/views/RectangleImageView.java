/*
 * An image view whose measured height is always 1.25 times the width it is offered, ignoring the
 * height spec; for example, 400 px wide becomes 500 px tall.
 */
package com.bramerel.scanner.support.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RectangleImageView extends AppCompatImageView {

    public RectangleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width * 1.25f);
        setMeasuredDimension(width, height);
    }
}
