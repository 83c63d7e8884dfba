/*
 * Robolectric tests that drive MagicActivity through ExampleActivity, mostly via the string call
 * entry the page uses. Results come back either as call's return value or as a broadcast event
 * that ExampleActivity loads as a javascript: URL, which lastEvent reads after flushing the main
 * looper. Location tests also drive pause and resume through the controller to show updates follow
 * the lifecycle.
 */
package net.fennono.android.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MagicActivityTest {

	private ActivityController<ExampleActivity> controller;
	private ExampleActivity activity;
	private MagicActivity magic;

	@Before
	public void setUp(){
		// setup() runs create, start and resume, so the helper is already configured and the
		// receiver registered.
		controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		activity = controller.get();
		magic = activity.magicActivity;
	}

	/**
	 * Broadcast delivery is queued on the main looper, so it is idled before reading; with no new
	 * event the previous URL is returned unchanged.
	 */
	private String lastEvent(){
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	@Test
	public void callRunsTheNamedMethodWhateverItsCase(){
		// An all-caps name still resolves, so matching ignores case; unknown names on either
		// helper give "".
		assertEquals(Locale.getDefault().getCountry(), magic.call("GETLOCALECOUNTRY"));
		assertEquals("", magic.call("noSuchMethod", "x"));
		assertEquals("", activity.magicContext.call("noSuchMethod"));
	}

	@Test
	public void eventsAreEscapedAndSentOnlyOnceConfigured(){
		// Traced: quote becomes \", backslash becomes \\, the newline becomes the two characters
		// \n, the carriage return is dropped ("d\re" gives "de"), and the null argument becomes
		// "".
		magic.sendWebviewEvent("ev", "a\"b\\c\nd\re", null);
		assertEquals("javascript:window.FN(\"ev\", \"a\\\"b\\\\c\\nde\", \"\")", lastEvent());

		// With an empty function name the next event is never loaded, so the last URL stays the
		// earlier one.
		magic.configWebviewEvent(ExampleActivity.EVENT_ACTION, "url", "");
		magic.sendWebviewEvent("other");
		assertEquals("javascript:window.FN(\"ev\", \"a\\\"b\\\\c\\nde\", \"\")", lastEvent());
	}

	@Test
	public void scanCodeStartsTheScannerAndSendsItsResult(){
		ShadowActivity shadow = shadowOf(activity);
		magic.call("scanCode", "t1");
		// Without configScanCode, scanCode starts nothing.
		assertNull(shadow.getNextStartedActivity());

		// Scanner activity, the result extra to read ("code") and the event name ("scanned").
		magic.configScanCode(Activity.class, "code", "scanned");
		magic.call("scanCode", "t1");
		Intent scan = shadow.peekNextStartedActivityForResult().intent;
		assertEquals(Activity.class.getName(), scan.getComponent().getClassName());
		shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "12345"));
		// The extra's value becomes the first argument and the "t1" passed to scanCode is echoed
		// back as the second.
		assertEquals("javascript:window.FN(\"scanned\", \"12345\", \"t1\")", lastEvent());

		magic.call("scanCode");
		scan = shadow.peekNextStartedActivityForResult().intent;
		shadow.receiveResult(scan, Activity.RESULT_CANCELED, null);
		// A cancelled result with no data and no tag sends empty strings for both.
		assertEquals("javascript:window.FN(\"scanned\", \"\", \"\")", lastEvent());
	}

	private Location location(double longitude, double latitude){
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		// Each fix advances the clock one second, so successive fixes carry strictly later wall
		// and elapsed-realtime stamps.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	@Test
	public void locateAnswersTheLastFixAndSendsChanges(){
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager lm = shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		lm.simulateLocation(location(1.5, 2.5));

		// Answers the last fix as "longitude:latitude": location(1.5, 2.5) gives "1.5:2.5".
		assertEquals("1.5:2.5", magic.call("locate"));
		lm.simulateLocation(location(3.0, 4.0));
		assertEquals("javascript:window.FN(\"location\", \"3.0\", \"4.0\")", lastEvent());
		lm.simulateLocation(location(5.0, 6.0));
		// Plain locate reports only the first change (3.0, 4.0); the next fix sends nothing.
		assertEquals("javascript:window.FN(\"location\", \"3.0\", \"4.0\")", lastEvent());

		// "on" returns the newest fix, 5.0:6.0, and keeps sending every later change.
		assertEquals("5.0:6.0", magic.call("locate", "on"));
		lm.simulateLocation(location(7.0, 8.0));
		assertEquals("javascript:window.FN(\"location\", \"7.0\", \"8.0\")", lastEvent());

		controller.pause();
		lm.simulateLocation(location(11.0, 12.0));
		// While paused no event is sent; resuming restarts updates, as the 13.0, 14.0 fix shows.
		assertEquals("javascript:window.FN(\"location\", \"7.0\", \"8.0\")", lastEvent());
		controller.resume();
		lm.simulateLocation(location(13.0, 14.0));
		assertEquals("javascript:window.FN(\"location\", \"13.0\", \"14.0\")", lastEvent());

		// "off" answers "" and stops updates, so the 15.0, 16.0 fix is never sent.
		assertEquals("", magic.call("locate", "off"));
		lm.simulateLocation(location(15.0, 16.0));
		assertEquals("javascript:window.FN(\"location\", \"13.0\", \"14.0\")", lastEvent());
	}

	@Test
	public void toastLoadingAndDialogsShow(){
		magic.call("toast", "hi");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		// Besides the toast, an "activity" event echoes the text and its length, "short" by
		// default.
		assertEquals("javascript:window.FN(\"activity\", \"toast\", \"hi\", \"short\")", lastEvent());
		// A third argument of "true" selects LENGTH_LONG and reports "long".
		magic.call("toast", "long one", "true");
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertEquals("javascript:window.FN(\"activity\", \"toast\", \"long one\", \"long\")", lastEvent());

		magic.call("loading", "Wait", "Loading...", "true");
		// The dialog is shown through the main looper, so it is idled before checking; calling
		// loading with no arguments dismisses it.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		magic.call("loading");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loading.isShowing());

		magic.alert("Title", "Message", android.R.drawable.ic_dialog_alert, "OK");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(alert).getTitle());
		assertEquals("Message", shadowOf(alert).getMessage());
		assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());

		// confirm returns its dialog already showing; the negative button carries the last label.
		AlertDialog confirm = magic.confirm("Sure?", "Really", 0, "Yes", null, "No");
		assertTrue(confirm.isShowing());
		assertEquals("No", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void systemScreensKeyboardAndExit(){
		ShadowActivity shadow = shadowOf(activity);
		// With no argument the general settings screen opens; otherwise the given action is used.
		magic.call("openSetting");
		assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivity().getAction());
		magic.call("openSetting", Settings.ACTION_WIFI_SETTINGS);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadow.getNextStartedActivity().getAction());
		// checkActivities(true) makes starting an unresolvable intent fail, which openSetting
		// turns into a toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		magic.call("openSetting", "no.such.SETTING");
		assertEquals("Can't open Setting on this device.", ShadowToast.getTextOfLatestToast());

		// Only checked to run without throwing.
		magic.call("openOptionsMenu");

		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The WebView is made the current focus and the keyboard is shown for it before releaseIMM
		// hides it.
		shadow.setCurrentFocus(activity.webView);
		imm.showSoftInput(activity.webView, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		magic.call("releaseIMM");
		assertFalse(shadowOf(imm).isSoftInputVisible());

		magic.call("exit");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadsOpenTheirUrl(){
		// The listener comes from getDownloadListener, set in ExampleActivity; a download opens
		// its URL with ACTION_VIEW.
		shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://example.org/file.zip", "agent", "", "application/zip", 10L);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/file.zip"), view.getData());

		shadowOf(activity.getApplication()).checkActivities(true);
		// An unresolvable scheme starts nothing and does not throw.
		shadowOf(activity.webView).getDownloadListener().onDownloadStart("unknown:file.zip", "agent", "", "application/zip", 10L);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void checkPermissionAsksForWhatIsMissing(){
		String[] needed = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};
		shadowOf(activity.getApplication()).grantPermissions(needed);
		magic.checkPermission();
		// With every permission granted no request is made.
		assertNull(shadowOf(activity).getLastRequestedPermission());

		shadowOf(activity.getApplication()).denyPermissions(needed);
		magic.checkPermission();
		// Once denied, all three are requested together in this order.
		assertArrayEquals(needed, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}
}
