package com.bramerel.scanner;

import android.app.Application;

import com.bramerel.scanner.util.IntentUtils;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Read by the screens that size images to the display.
        IntentUtils.displayMetrics = getResources().getDisplayMetrics();
    }
}
