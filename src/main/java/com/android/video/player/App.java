/*
 * Exposes the running Application through a static field set in onCreate.
 */
package com.android.video.player;

import android.app.Application;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
