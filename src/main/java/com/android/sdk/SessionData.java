package com.android.sdk;

/**
 * The session cache that SdkManager creates when it initialises. Nothing reads it yet.
 */
public class SessionData {
}
