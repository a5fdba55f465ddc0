package com.bramerel.scanner.util;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

public final class ViewUtils
{

    /**
     * Helper method to get the trimmed input of an EditText view as a string.
     *
     * @param editable the editable input from an EditText view
     */
    public static String getTextOrEmpty(Editable editable)
    {
        return editable != null ? editable.toString().trim() : "";
    }

    /**
     * Helper method to get the trimmed text of a TextView as a string.
     *
     * @param textView The text view to get the text from
     */
    public static String getTrimmedText(TextView textView)
    {
        // Unlike getTextOrEmpty, a null view throws here.
        return textView.getText().toString().trim();
    }

    /**
     * Same chain as loadImageWithThumbnail, with a fixed 0.1f in place of thumbSize plus the
     * placeholder resource.
     */
    public static void loadRoundedImage(ImageView iv, String url, int placeholderResId, long signature)
    {
        RequestBuilder<Drawable> builder = Glide
                .with(iv)
                .load(url);
        builder.thumbnail(0.1f);
        builder.apply(new RequestOptions()
                .signature(new ObjectKey(signature))
                .placeholder(placeholderResId)
                .circleCrop())
                .into(iv);
    }

    public static void loadImageWithThumbnail(ImageView iv, String url, long signature, float thumbSize)
    {
        RequestBuilder<Drawable> builder = Glide
                .with(iv)
                .load(url);
        builder.thumbnail(thumbSize);
        builder.apply(new RequestOptions().signature(new ObjectKey(signature)))
                .into(iv);
    }

    public static void setTextSafely(TextView tv, Object value)
    {
        // String.valueOf turns a null value into the text "null" instead of throwing, but tv
        // itself must not be null.
        tv.setText(String.valueOf(value));
    }
}
