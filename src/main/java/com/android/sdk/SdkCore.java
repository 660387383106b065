/*
 * Process-wide singleton whose init keeps the application context of whatever context it is given,
 * so passing an activity does not keep that activity.
 */
package com.android.sdk;

import android.content.Context;

/**
 * The SDK's core, started by SdkManager with the app's context.
 */
public class SdkCore {

	private static final SdkCore instance = new SdkCore();
	private Context context;

	public static SdkCore getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}
}
