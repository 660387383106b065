/*
 * Every activity built on this class starts the SDK in onCreate, passing itself, its package name
 * and api.
 */
package com.android.video.player.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.sdk.SdkManager;

/**
 * Base of the app's activities. Each one hands itself to the SDK, which initialises itself once.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkManager.initWithActivity(this, getPackageName(), "api");
    }
}
