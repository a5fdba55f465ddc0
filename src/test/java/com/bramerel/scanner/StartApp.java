/*
 * Drives the app from its launcher intent the way a device would, then records where it landed.
 * Each started activity is built and set up, and the main looper is idled so that posted work and
 * any startActivity call run. The next started intent, if any, becomes the next activity, and the
 * loop ends when an activity starts nothing. The last activity's window, or a dialog showing over
 * it, is printed and drawn to a PNG.
 */
package com.bramerel.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: sends the launcher intent to the launcher activity as a device would,
 * follows the activities it starts, prints the screen it reached and saves it as target/start-screen.png.
 * Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // The component class name of each intent picks the class to build; a class that is
            // not an Activity fails asSubclass.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each one is followed once.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View screen = activity.getWindow().getDecorView();
        String shown = "";
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog wins over the fragments, since it covers the activity's view.
        if (dialog != null && dialog.isShowing()) {
            screen = dialog.getWindow().getDecorView();
            shown = "dialog " + dialog.getClass().getName();
        } else if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
                shown += "fragment " + fragment.getClass().getName() + " ";
        }
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("screen: " + shown);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
