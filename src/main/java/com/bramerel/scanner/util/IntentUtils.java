package com.bramerel.scanner.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.util.DisplayMetrics;

public final class IntentUtils
{
    /**
     * The screen size, set once in App.onCreate before any screen reads it.
     */
    public static DisplayMetrics displayMetrics;

    /**
     * A file:// Uri handed to another app fails from API 24 on, so files always go out through
     * the FileProvider.
     */
    public static final boolean useFileProvider = true;

    public static void rateApp(Context context)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, getStoreUri(context)));
    }

    public static void shareApp(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getStoreUri(context).toString());
        context.startActivity(Intent.createChooser(intent, null));
    }

    private static Uri getStoreUri(Context context)
    {
        return Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    /**
     * True when some installed activity accepts the intent.
     */
    public static boolean isResolvable(Intent intent, Context context)
    {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * The type the content provider gives for the Uri; file Uris are not expected here, see
     * useFileProvider.
     */
    public static String getMimeType(Context context, Uri uri)
    {
        return context.getContentResolver().getType(uri);
    }

    public static void shareFile(Context context, Uri uri, String mimeType)
    {
        context.startActivity(Intent.createChooser(createSendIntent(uri, mimeType), null));
    }

    public static void shareFile(Context context, int textResId, Uri uri, String mimeType)
    {
        Intent intent = createSendIntent(uri, mimeType);
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(textResId));
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Offers only e-mail apps (the mailto selector), with the file attached.
     */
    public static void sendEmail(Context context, String address, int subjectResId, int bodyResId, Uri uri, String mimeType)
    {
        Intent intent = createSendIntent(uri, mimeType);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(subjectResId));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(bodyResId));
        intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Offers every app that takes the file, with the body text beside it.
     */
    public static void sendEmailBody(Context context, int bodyResId, Uri uri, String mimeType)
    {
        shareFile(context, bodyResId, uri, mimeType);
    }

    public static void openFile(Context context, Uri uri, String mimeType)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void vibrate(Context context, int milliseconds)
    {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    private static Intent createSendIntent(Uri uri, String mimeType)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
