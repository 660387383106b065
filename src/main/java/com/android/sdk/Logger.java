/*
 * Buffers log lines in memory, echoing each one to logcat, and appends them in batches to a "log"
 * file under the app's external files directory on a new background thread, either when 64 lines
 * have built up or when flush is called.
 */
package com.android.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

public class Logger {
	private static boolean enabled = true;
	private static String buffer[] = new String[64];
	private static char bufferCount;
	
	public static void flush() {
		if (bufferCount == 0) {
			return;
		}
		// Copies the filled slots into a snapshot array so the writer thread has its own array
		// while the shared buffer fills again from index zero.
		final String[] array = new String[bufferCount];
		System.arraycopy(buffer, 0, array, 0, array.length);
		bufferCount = 0;
		(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Context context = SdkManager.getContext();
					String logPath = context.getExternalFilesDir("") + "/log";
					// FileWriter opens in append mode, so each flush adds after earlier flushes,
					// with one newline after each entry.
					try (FileWriter writer = new FileWriter(logPath, true)) {
						for (int i = 0; i < array.length; i++) {
							writer.write(array[i]);
							writer.append('\n');
						}
						writer.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		})).start();
	}
	
	public static void setEnabled(Context context, boolean isEnabled) {
		enabled = isEnabled;
		// Deletes the existing file whether the flag turns on or off, so the next flush starts a
		// new file.
		new File(context.getExternalFilesDir("") + "/log").delete();
	}

	public static void log(String info) {
		if (!enabled) {
			return;
		}
		Log.e("SdkLog", info);
		append(info);
	}
	
	private static void append(String info) {
		// With 64 slots the count reaches 64 on the 64th entry, which flushes and resets it to
		// zero before the next write.
		buffer[bufferCount] = info;
		bufferCount++;
		
		if (bufferCount >= buffer.length) {
			flush();
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
