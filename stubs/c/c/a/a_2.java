package c.c.a;

import android.content.Context;

/**
 * Stand-in for an outside library that MainActivity.onCreate calls under this name. Its caller
 * does not show what that library does, so this does nothing.
 */
public class a_2 {

    public static void a(Context context) {
    }
}
