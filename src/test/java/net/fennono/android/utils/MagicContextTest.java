/*
 * Robolectric tests of MagicContext reached through ExampleActivity, whose onCreate already
 * pointed its storage at the "example" preferences. Each test seeds framework state through
 * Robolectric shadows (package manager, activity, telephony, connectivity and download managers)
 * and then reads it back through call or a typed method. Through call every answer is a string, so
 * booleans come back as "true"/"false" and nulls as "".
 */
package net.fennono.android.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MagicContextTest {

	private ExampleActivity activity;
	private Application app;
	private MagicContext magic;

	@Before
	public void setUp(){
		activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		app = activity.getApplication();
		magic = activity.magicContext;
	}

	/**
	 * versionName and versionCode derive from the label length, so "Alpha" gives "1.5" and 5;
	 * system decides FLAG_SYSTEM.
	 */
	private void install(String packageName, String label, boolean system){
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.versionName = "1." + label.length();
		pi.versionCode = label.length();
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = packageName;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	@Test
	public void appStorageKeepsValuesInSharedPreferences(){
		// The value lands in the "example" preferences file, and the upper-case name still
		// resolves.
		assertEquals("true", magic.call("appStorageSet", "name", "Ann"));
		assertEquals("Ann", app.getSharedPreferences("example", Context.MODE_PRIVATE).getString("name", null));
		assertEquals("Ann", magic.call("APPSTORAGEGET", "name", "none"));
		// A missing key answers the given default.
		assertEquals("none", magic.call("appStorageGet", "other", "none"));
		assertTrue(magic.appStorageSetInt("count", 3));
		assertEquals(3, magic.appStorageGetInt("count", 0));
		assertEquals(7, magic.appStorageGetInt("absent", 7));
		// 1L << 40 is beyond int range, so the long path is really exercised.
		assertTrue(magic.appStorageSetLong("big", 1L << 40));
		assertEquals(1L << 40, magic.appStorageGetLong("big", 0L));
		assertEquals(-1L, magic.appStorageGetLong("absent", -1L));

		assertEquals("true", magic.call("appStorageRemove", "name"));
		assertEquals("none", magic.call("appStorageGet", "name", "none"));
		magic.appStorageClear();
		// After clear, the int read falls back to its default 0.
		assertEquals(0, magic.appStorageGetInt("count", 0));

		// Switching to "second" sends later writes there; "example" never gets "key", and after
		// reload the value is still readable.
		magic.appStorage("second", Context.MODE_PRIVATE);
		magic.appStorageSet("key", "v2");
		magic.call("appStorageReload");
		assertEquals("v2", magic.appStorageGet("key", ""));
		assertEquals("", app.getSharedPreferences("example", Context.MODE_PRIVATE).getString("key", ""));
	}

	@Test
	public void getMetaAnswersTheManifestMetaData(){
		Bundle meta = new Bundle();
		meta.putString("channel", "store");
		// Metadata is set straight on this app's ApplicationInfo, as the manifest would supply it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		assertEquals("store", magic.call("getMeta", "channel"));
		assertNull(magic.getMeta("missing"));
		// getMeta gives null for a missing key, which call turns into "".
		assertEquals("", magic.call("getMeta", "missing"));
	}

	@Test
	public void runningTasksAndServices(){
		ActivityManager am = (ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example.top", "com.example.top.Main");
		shadowOf(am).setTasks(Arrays.asList(task));
		// Matches on the top task's package; with one task, any other package is false.
		assertTrue(magic.isActivityTop("com.example.top"));
		assertFalse(magic.isActivityTop("com.example.other"));

		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("com.example.top", "com.example.top.SyncService");
		shadowOf(am).setServices(Arrays.asList(service));
		// Matched against the running service's class name.
		assertEquals("true", magic.call("isServiceRunning", "com.example.top.SyncService"));
		assertEquals("false", magic.call("isServiceRunning", "com.example.top.Other"));
	}

	@Test
	public void deviceIdentityFallsBackToTheAndroidId(){
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		ShadowTelephonyManager tm = shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE));
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		tm.setDeviceId("356938035643809");
		tm.setLine1Number("5551234");
		tm.setSimSerialNumber("8901");
		assertEquals("a1b2c3", magic.call("getAndroidId"));
		assertEquals("356938035643809", magic.call("getDeviceId"));
		assertEquals("5551234", magic.getPhoneNumber());
		assertEquals("8901", magic.getSimSN());

		tm.setDeviceId("000000000000000");
		assertEquals("a1b2c3", magic.getDeviceId());
		tm.setDeviceId("356938035643809");
		// Without the phone permission the device id also falls back to the Android id.
		tm.setReadPhoneStatePermission(false);
		assertEquals("a1b2c3", magic.getDeviceId());
	}

	@Test
	public void installedAppsUnderAPrefix() throws Exception {
		install("com.example.alpha", "Alpha", false);
		install("com.example.system", "System", true);
		install("org.other.beta", "Beta", false);

		assertEquals("true", magic.call("isAppInstalled", "com.example.alpha"));
		assertEquals("false", magic.call("isAppInstalled", "com.example.none"));
		assertEquals("Alpha", magic.getInstalledAppInfo("com.example.alpha").appName);

		// The prefix "com.example." gives 1: the system app is left out and "org.other.beta" is
		// outside the prefix.
		assertEquals(1, magic.getInstalledApp("com.example.").size());
		JSONArray json = new JSONArray(magic.call("getInstalledAppJSON", "com.example."));
		assertEquals(1, json.length());
		// Each JSON entry carries app, pkg, ver and code; Alpha's are "1.5" and 5 from install.
		assertEquals("Alpha", json.getJSONObject(0).getString("app"));
		assertEquals("com.example.alpha", json.getJSONObject(0).getString("pkg"));
		assertEquals("1.5", json.getJSONObject(0).getString("ver"));
		assertEquals(5, json.getJSONObject(0).getInt("code"));

		// "*" lists every package, system apps included.
		String all = magic.getInstalledAppJSON("*");
		assertTrue(all.contains("com.example.system"));
		assertTrue(all.contains("org.other.beta"));
	}

	@Test
	public void thisAppsInfo(){
		// This app's own package info is edited in place, so the getters see it.
		PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		own.versionName = "2.4";
		own.versionCode = 24;
		own.applicationInfo.nonLocalizedLabel = "Example";
		assertEquals(app.getPackageName(), magic.call("getPackageName"));
		assertEquals("Example", magic.call("getAppName"));
		// The numeric version code is answered as the string "24".
		assertEquals("24", magic.call("getVersionCode"));
		assertEquals("2.4", magic.getVersionName());
		assertEquals("2.4", magic.getAppInfo().versionName);
	}

	private NetworkInfo network(int type, NetworkInfo.State state){
		// Every network is marked available and differs only in state.
		return ShadowNetworkInfo.newInstance(null, type, 0, true, state);
	}

	@Test
	public void networkOfTheAskedTypes(){
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING));
		// Mobile disconnected and Wi-Fi only connecting count as no network.
		assertEquals("false", magic.call("isNetworkAvailable"));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
		assertEquals("true", magic.call("isNetworkAvailable"));
		assertTrue(magic.isNetworkAvailable(MagicContext.CONNECT_WIFI));
		// The flags combine by OR; only Wi-Fi is connected, so asking for mobile or Ethernet is
		// false.
		assertFalse(magic.isNetworkAvailable(MagicContext.CONNECT_MOBI | MagicContext.CONNECT_ETHERNET));
	}

	@Test
	public void downloadApkEnqueuesTheUrl(){
		// Enqueues exactly one DownloadManager request.
		magic.downloadApk(activity.webView, "https://example.org/app.apk");
		DownloadManager dm = (DownloadManager)app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		Cursor enqueued = dm.query(new DownloadManager.Query());
		assertTrue(enqueued.moveToFirst());
		// The request is found through the ID column of the first queued row, then checked for the
		// URL and the APK MIME type.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID))));
		assertEquals(Uri.parse("https://example.org/app.apk"), request.getUri());
		assertEquals("application/vnd.android.package-archive", request.getMimeType());
	}
}
