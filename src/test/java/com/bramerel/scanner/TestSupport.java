package com.bramerel.scanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;

import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.database.AppDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the job tests: running the app's loopers and threads, and images made for a run. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper and every background looper until the app's work (threads, Glide, AsyncTasks) settles. */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        boolean wasQuiet = false;
        while (System.currentTimeMillis() < end) {
            boolean quiet = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    quiet = false;
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quitMeanwhile) {
                        // a background looper that quit after the check has nothing left to run
                    }
                }
            }
            if (quiet && wasQuiet) return;
            wasQuiet = quiet;
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Drops the app's database singleton, which would otherwise outlive the test that opened it. */
    public static void freshDatabase() throws ReflectiveOperationException {
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Marks ad consent as settled, as an earlier start would have, so the app goes straight to MainActivity. */
    public static void settleConsent() {
        RuntimeEnvironment.getApplication().getSharedPreferences("adConsent", Context.MODE_PRIVATE)
                .edit().putBoolean("ConsentFlag", true).commit();
    }

    /** MainActivity started as ConsentActivity starts it, on the documents screen. */
    public static ActivityController<MainActivity> startMain() {
        settleConsent();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** A light sheet (quadrilateral with the given corners, x0,y0..x3,y3) on a dark background, saved as PNG. */
    public static File sheetPng(File file, int width, int height, float... corners) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 30, 30));
        Path path = new Path();
        path.moveTo(corners[0], corners[1]);
        for (int i = 2; i < corners.length; i += 2) path.lineTo(corners[i], corners[i + 1]);
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(235, 235, 230));
        canvas.drawPath(path, paint);
        return save(bitmap, file);
    }

    /** Saves a bitmap as PNG. */
    public static File save(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
