/*
 * Holds app and device state in one eagerly created singleton and builds outbound store links.
 * init or initWithActivity fill it once: a main-thread handler, the application context, a
 * SessionData cache, the signing certificate in hex, the cache path, SdkCore setup, and then
 * display, locale and package details. openUrl adds referrer parameters built from utmSource,
 * utmMedium and packageName, turns a bare id into a store details URL, and opens it in the store
 * app when that app is enabled, otherwise in whatever activity resolves it. post, postDelayed and
 * toast use the handler, so they need initialization first.
 */
package com.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

public class SdkManager {

	/**
	 * Created when the class loads, and every static helper reads and writes this one instance.
	 */
	private static final SdkManager instance = new SdkManager();
	/**
	 * Held weakly so the activity can still be collected; getActivity then returns null.
	 */
	private WeakReference<Activity> activityRef;

	public Context context;
	public int screenWidth;
	public int screenHeight;
	public int screenDensityDpi;
	public String referrerId = "0";
	public String referrerTag = "0";
	public float density;

	public SessionData cache;
	public String packageName;
	public String versionName;
	public int versionCode = 1;
	public String signInfo;
	public static String cachePath;
	public String country;
	public String language;
	public Handler handler;
	/**
	 * Device API level, read once when the class loads.
	 */
	public static final int sdkVersion = Build.VERSION.SDK_INT;
	private static String cachedKey = null;
	private static String cachedSignature = null;
	/**
	 * Written into the referrer as utm_medium, ahead of an underscore and the package name, and
	 * logged as "app id".
	 */
	private int utmMedium = 0;
	private String utmSource;
	private float scale;
	private float widthDp;
	
	public static SdkManager getInstance() {
		return instance;
	}

	/**
	 * Returns the package of the first activity that matches the intent, or null when the list is
	 * empty.
	 */
	private static String resolvePackage(Context context, Intent sendIntent) {
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(sendIntent, 0);
        if (infos.size() > 0) {
            return infos.get(0).activityInfo.packageName;
        }
		return null;
	}
	
	/**
	 * Returns the MD5 digest as lowercase hex, two characters per byte (32 in all). If the digest
	 * cannot be made, it returns the input unchanged. getBytes uses the platform default charset.
	 */
	public static String md5(String string) {
	    byte[] hash;
	    try {
	        hash = MessageDigest.getInstance("md5").digest(string.getBytes());
	    } catch (Exception e) {
	    	return string;
	    }
	    StringBuilder hex = new StringBuilder(hash.length << 1);
	    for (byte b : hash) {
	      // High nibble first, then low. Masking with 0xf after the shift removes sign extension,
	      // so byte 0xC3 gives 'c' then '3'.
	      hex.append(Character.forDigit((b >> 4) & 0xf, 16));
	      hex.append(Character.forDigit(b & 0xf, 16));
	    }
	    return hex.toString();
	}

	public static void setUtmMedium(int medium) {
		getInstance().utmMedium = medium;
	}
	
	public static void setActivity(Activity activity) {
		getInstance().activityRef = new WeakReference<Activity>(activity);
	}
	
	/**
	 * Stores the activity first, then initializes with its application context.
	 */
	public static void initWithActivity(Activity activity, String source, String cacheApiUrl) {
		getInstance().activityRef = new WeakReference<Activity>(activity);
		getInstance().initialize(activity.getApplicationContext(), source, cacheApiUrl);
	}
	
	private static void openMarket(Context context, String googleStoreUrl, Intent intent) {
		// Rewrites the https details prefix to the market scheme so the store app takes the link.
		// Other URLs pass through unchanged.
		googleStoreUrl = googleStoreUrl.replace("https://play.google.com/store/apps/details?id=", "market://details?id=");
		intent.setPackage("com.android.vending");
		intent.setData(Uri.parse(googleStoreUrl));
		startActivitySafely(context, intent);
	}
	
	public static void init(Context context, String source, String cacheApiUrl) {
		getInstance().initialize(context, source, cacheApiUrl);
	}
	
	public static void post(Runnable runnable) {
		getInstance().handler.post(runnable);
	}
	
	public static void postDelayed(Runnable runnable, int delay) {
		getInstance().handler.postDelayed(runnable, delay);
	}
	
	public static void openUrl(String url, String event) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		url = buildStoreUrl(url, event);
		boolean hasMarketUrl = isMarketUrl(url);
		Context context = getInstance().context;
		
		if (hasMarketUrl && isGooglePlayInstalled()) {
			openMarket(context, url, intent);
		} else {
			openInBrowser(context, url, intent);
		}
	}
	
	/**
	 * Same hex output as md5, computed with character arithmetic. Byte 0xAB gives 'a','b', and the
	 * output has twice as many chars as the input has bytes.
	 */
	private static char[] bytesToHex(byte[] data) {
		final int len = data.length;
		final char[] out = new char[len << 1];

		for (int i = 0, j = 0; i < len; i++) {
			int high = (data[i] >> 4) & 0x0F;
			int low = data[i] & 0x0F;
			out[j++] = (char) (high < 10 ? '0' + high : 'a' + high - 10);
			out[j++] = (char) (low < 10 ? '0' + low : 'a' + low - 10);
		}

		return out;
	}
	
	public static Context getContext() {
		return getInstance().context;
	}

	/**
	 * Adds the referrer only if "&referrer" is absent, so repeat calls do not stack it. %3D and
	 * %26 encode '=' and '&'. For source "abc", event "x", medium 5 and package "p", it appends
	 * "&referrer=utm_source%3Dabc%26utm_campaign%3Dx%26utm_medium%3D5_p".
	 */
	private static String appendReferrer(String url, String event) {
		boolean hasReferrer = url.contains("&referrer");
		
		if (!hasReferrer) {
			StringBuffer sb = new StringBuffer();
			url = sb.append(url)
					.append("&referrer=utm_source%3D")
					.append(getInstance().utmSource)
					.append("%26utm_campaign%3D")
					.append(event)
					.append("%26utm_medium%3D")
					.append(getInstance().utmMedium)
					.append("_")
					.append(getInstance().packageName)
					.toString();
		}
		
		return url;
	}
	
	private static void startActivitySafely(Context context, Intent intent) {
		try {
			// NEW_TASK lets an application context start an activity. Failures, such as no
			// activity handling the intent, are printed and swallowed.
			context.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void openInBrowser(Context context, String url, Intent intent) {
		intent.setData(Uri.parse(url));
		String packageName = resolvePackage(context, intent);
		
		if (packageName != null) {
			intent.setPackage(packageName);
		}
		startActivitySafely(context, intent);
	}

	private void initialize(Context context, String source, String cacheApiUrl) {
		// Returns early once context, handler and cache are all set, so a later call keeps the
		// first source and cache path.
		if (this.context != null && handler != null && cache != null) {
			return;
		}
		handler = new Handler(Looper.getMainLooper());
		this.utmSource = source;
		this.context = context.getApplicationContext();
		cache = new SessionData();
		// getCertFingerprint reads this.context, so it must come after the assignment above.
		this.signInfo = getCertFingerprint();
		// A cacheApiUrl of "api" gives "/api/".
		cachePath = "/" + cacheApiUrl + "/";
		SdkCore.getInstance().init(context);
		// loadDeviceInfo logs utmSource and cachePath, so it runs after both are set.
		loadDeviceInfo(context);
	}
	
	/**
	 * True when the state is ENABLED or DEFAULT. Any exception, such as for a package that is not
	 * installed, gives false.
	 */
	public static boolean isAppEnabled(String packageName) {
		boolean enabled = true;
	
		try {
			Context context = getInstance().context;
			PackageManager pm = context.getPackageManager();
			int enabledState = pm.getApplicationEnabledSetting(packageName);
			enabled = enabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || enabledState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
		} catch(Exception e) {
			enabled = false;
		}
		
		return enabled;
	}
	
	public static Activity getActivity() {
		WeakReference<Activity> reference = getInstance().activityRef;
		
		return reference != null ? reference.get() : null;
	}

	private static String buildStoreUrl(String url, String event) {
		url = appendReferrer(url, event);
		
		// Input not starting with "http" is taken as a package id. The referrer was already
		// appended, so it follows the id.
		if (!url.startsWith("http")) {
			url = "https://play.google.com/store/apps/details?id=" + url;
		}
		
		return url;
	}
	
	/**
	 * Posts to the main-thread handler so the Toast is built on a looper thread. A null message is
	 * ignored.
	 */
	public static void toast(final String message) {
		if (message == null) {
			return;
		}
		post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getInstance().context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static boolean isMarketUrl(String googleStoreUrl) {
		return googleStoreUrl.startsWith("https://play.google.com/store/apps/details?id=");
	}
	
	public static boolean isGooglePlayInstalled() {
		return isAppEnabled("com.android.vending");
	}
	
	/**
	 * Base64 of the SHA-1 digest of the first signing certificate, trimmed to drop the trailing
	 * newline that Base64.DEFAULT adds. Returns null when there are no signatures or the lookup
	 * fails.
	 */
	private static String getSignatureHash() {
		try {
			PackageInfo info = getContext().getPackageManager().getPackageInfo(
					getContext().getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;

			if (signatures.length > 0) {
				Signature signature = signatures[0];
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String base64 = Base64.encodeToString(md.digest(), Base64.DEFAULT);

				return base64.trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public void loadDeviceInfo(Context context) {
		this.context = context.getApplicationContext();
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		screenDensityDpi = displayMetrics.densityDpi;
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
		density = displayMetrics.density;
		// For example, 1080 px at density 3.0 gives 360 dp and a scale of 1.0.
		widthDp = screenWidth / density;
		scale = widthDp / 360;
		
		Locale locale = Locale.getDefault();
		language = locale.getLanguage();
		country = locale.getCountry();
		
		try {
			packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			// If the lookup fails, versionCode keeps its default of 1 and versionName stays null.
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Android device: ").append(Build.DEVICE).append("\n")
						 .append("Cpu: ").append(Build.CPU_ABI).append("\n")
						 .append("key: ").append(getSignatureHash()).append("\n")
						 .append("finger print: ").append(Build.FINGERPRINT).append("\n")
						 .append("manufacture: ").append(Build.MANUFACTURER).append("\n")
						 .append("model: ").append(Build.MODEL).append("\n")
						 .append("density: ").append(density).append("\n")
						 .append("density dpi: ").append(screenDensityDpi).append("\n")
						 .append("width: ").append(screenWidth).append("\n")
						 .append("height: ").append(screenHeight).append("\n")
						 .append("language: ").append(language).append("\n")
						 .append("country: ").append(country).append("\n")
						 .append("package name: ").append(packageName).append("\n")
						 .append("version name: ").append(versionName).append("\n")
						 .append("version code: ").append(versionCode).append("\n")
						 .append("sign info: ").append(signInfo).append("\n")
						 .append("app id: ").append(utmMedium).append("\n")
						 .append("source: ").append(utmSource).append("\n")
						 .append("cache: ").append(cachePath);
			
			Log.e("SdkLog", stringBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the first signing certificate as X.509 and returns its full encoding in hex. Returns
	 * null on any failure, including an empty signatures array.
	 */
	public String getCertFingerprint() {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature sig = pi.signatures[0];
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
			String sigText = new String(bytesToHex(cert.getEncoded()));

			return sigText.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
