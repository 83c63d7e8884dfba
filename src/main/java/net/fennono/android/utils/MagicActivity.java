/*
 * Bridges a host Activity and a web page's script: pcall maps method names to native helpers for
 * dialogs, toasts, settings, the keyboard, code scanning and location, and passes unknown names to
 * the superclass's pcall. Results go back to the page through sendWebviewEvent, which builds a
 * javascript: URL and broadcasts it in an Intent whose action and extra key come from
 * configWebviewEvent. The host must call configWebviewEvent and configScanCode before events or
 * scans can work. It must also forward onActivityResult, onActivityPause and onActivityResume so
 * that scan results arrive and location updates stop and restart with the Activity. Scan and
 * location state sit in fields that later callbacks read back.
 */
package net.fennono.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MagicActivity extends MagicCall {

	/**
	 * Matched in onActivityResult to tell a scan result apart from other results; the permission
	 * code is only passed to requestPermissions.
	 */
	private final int ACTIVITY_REQUEST_CODE_SCAN = 1001;
	private final int ACTIVITY_REQUEST_CODE_PERMISSION = 1002;
	private ProgressDialog loadingDialog;

	/**
	 * Activity launched by scanCode; while it is null, scanning only logs. CONFIG_SCANCODE_BUNDLE
	 * is the extra key that the scan result is read from.
	 */
	private Class CONFIG_SCANCODE_CLASS = null;
	private String CONFIG_SCANCODE_BUNDLE = "";

	/**
	 * Broadcast action, the extra key carrying the script URL, and the page's window function
	 * name; if any of them is empty, sendWebviewEvent does nothing.
	 */
	private String WEBVIEW_EVENT_RECEIVER = "";
	private String WEBVIEW_EVENT_BUNDLE = "";
	private String WEBVIEW_EVENT_FUNCTION = "";

	/**
	 * Sent as the first argument to the page function; configScanCode replaces the scan event name
	 * with its jsActionName.
	 */
	private String WEBVIEW_EVENT_TYPE_SCANCODE = "scanCode";
	private String WEBVIEW_EVENT_TYPE_ACTIVITY = "activity";

	/**
	 * Tag from the latest scanCode call, sent back with the scan result so the page can match the
	 * reply to its request.
	 */
	private String WEBVIEW_TAG_SCANCODE = "";

	private String WEBVIEW_EVENT_TYPE_LOCATION = "location";

	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	private String locationProvider = null;
	/**
	 * Minimum interval in milliseconds and minimum distance in meters passed to every
	 * requestLocationUpdates call.
	 */
	private long locationTime = 100L;
	private float locationDistance = 1f;

	private Activity activity;

	public void configWebviewEvent(String receiver, String bundle, String js){
		WEBVIEW_EVENT_RECEIVER = receiver;
		WEBVIEW_EVENT_BUNDLE = bundle;
		WEBVIEW_EVENT_FUNCTION = js;
	}

	public void configScanCode(Class clazz, String bundle, String jsActionName){
		CONFIG_SCANCODE_BUNDLE = bundle;
		CONFIG_SCANCODE_CLASS = clazz;
		WEBVIEW_EVENT_TYPE_SCANCODE = jsActionName;
	}

	public void sendWebviewEvent(String event, String... params){
		if(
			!TextUtils.isEmpty(WEBVIEW_EVENT_RECEIVER)
			&& !TextUtils.isEmpty(WEBVIEW_EVENT_BUNDLE)
			&& !TextUtils.isEmpty(WEBVIEW_EVENT_FUNCTION)
		){
			// The event name goes in unescaped. For function onEvt, event toast and params hi and
			// short, the result is javascript:window.onEvt("toast", "hi", "short").
			String url = "javascript:window."+WEBVIEW_EVENT_FUNCTION+"(\"" + event + "\"";
			for(String param: params){
				String tmpMsg = param==null?"":param;
				// A null param becomes an empty string. Backslashes are doubled first so the
				// backslashes added for quotes and newlines are not doubled again. replaceAll
				// takes regexes and regex replacements, so each backslash is written twice over.
				// Input a"b becomes a\"b, and carriage returns are dropped.
				tmpMsg = tmpMsg.replaceAll("\\\\", "\\\\\\\\");
				tmpMsg = tmpMsg.replaceAll("\"", "\\\\\"");
				tmpMsg = tmpMsg.replaceAll("\n", "\\\\n");
				tmpMsg = tmpMsg.replaceAll("\r", "");
				url += ", \"" + tmpMsg + "\"";
			}
			url += ")";

			Log.d("FennoNo!", "[sendWebviewEvent] url: " + url);
			try{
				Intent intent = new Intent(WEBVIEW_EVENT_RECEIVER);
				Bundle bundle = new Bundle();
				bundle.putString(WEBVIEW_EVENT_BUNDLE, url);
				intent.putExtras(bundle);
				// Sent through the application context; any exception is swallowed, so a failed
				// send is silent.
				activity.getApplicationContext().sendBroadcast(intent);
			}catch(Exception ex){}
		}
	}

	/**
	 * Runs only on API 23 and up, and asks for all missing permissions in a single request;
	 * nothing is shown when all are granted.
	 */
	public void checkPermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			List<String> missing = new ArrayList<String>();
			for(String permission: new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}){
				if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
					missing.add(permission);
				}
			}
			if(missing.size() > 0){
				activity.requestPermissions(missing.toArray(new String[0]), ACTIVITY_REQUEST_CODE_PERMISSION);
			}
		}
	}

	public static void main(final String[] args){}

	public MagicActivity(Activity act){
		activity = act;
	}

	/**
	 * Names are compared with equalsIgnoreCase, and the lowercased name is what reaches pcallDebug
	 * or super.pcall. Boolean params count as true only for the text "true" in any case. loading
	 * with two params shows a non-cancelable dialog, with three params uses the third as
	 * cancelable, and with any other count dismisses. toast with no params does nothing but still
	 * counts as handled.
	 */
	@Override
	protected String pcall(String method, String... params){
		String result = "";
		boolean processed = true;

		method = method.toLowerCase();

		if(!TextUtils.isEmpty(method)){
			if(method.equalsIgnoreCase("exit")){
				exit();
			}else if(method.equalsIgnoreCase("quit")){
				quit();
			}else if(method.equalsIgnoreCase("releaseIMM")){
				releaseIMM();
			}else if(method.equalsIgnoreCase("openSetting")){
				if(params.length > 0){
					openSetting(params[0]);
				}else{
					openSetting();
				}
			}else if(method.equalsIgnoreCase("openOptionsMenu")){
				openOptionsMenu();
			}else if(method.equalsIgnoreCase("loading")){
				if(params.length == 2){
					loading(params[0], params[1]);	
				}else if(params.length == 3){
					loading(params[0], params[1], !TextUtils.isEmpty(params[2]) && params[2].equalsIgnoreCase("true"));	
				}else{
					loading();
				}
			}else if(method.equalsIgnoreCase("getLocaleCountry")){
				result = getLocaleCountry();
			}else if(method.equalsIgnoreCase("println") && params.length > 0){
				println(params[0]);
			}else if(method.equalsIgnoreCase("toast")){
				if(params.length == 1){
					toast(params[0]);
				}else if(params.length > 1){
					toast(params[0], !TextUtils.isEmpty(params[1]) && params[1].equalsIgnoreCase("true"));
				}
			}else if(method.equalsIgnoreCase("scanCode")){
				if(params.length > 0){
					scanCode(params[0]);
				}else{
					scanCode("");
				}
			}else if(method.equalsIgnoreCase("locate")){
				if(params.length == 0){
					result = locate("once");
				}else{
					result = locate(params[0]);
				}
			}else{
				// Unknown names, and println with no params, fall through to the superclass.
				processed = false;
			}
		}

		if(processed){
			super.pcallDebug(method, result, params);
		}else{
			result = super.pcall(method, params);
		}

		return result;
	}

	/**
	 * Passes the download URL to any app that can view it; when no app can, the stack trace is
	 * printed and nothing else happens.
	 */
	public class CommonDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try{
				activity.startActivity(intent);
			}catch(ActivityNotFoundException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * The tag is stored before launch so onActivityResult can return it. With no class configured,
	 * no scan event is ever sent.
	 */
	public void scanCode(String tag){
		this.WEBVIEW_TAG_SCANCODE = tag;
		Log.d("FennoNo!", "CONFIG_SCANCODE_CLASS is"+this.CONFIG_SCANCODE_CLASS);
		if(CONFIG_SCANCODE_CLASS != null){
			Intent intent = new Intent(activity.getApplicationContext(), CONFIG_SCANCODE_CLASS);
			activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SCAN);
		}else{
			Log.d("FennoNo!", "CONFIG_SCANCODE_CLASS is null");
		}
	}

	@JavascriptInterface
	public String locate(final String mode) {
		String result = "";

		if(!TextUtils.isEmpty(mode) && mode.equalsIgnoreCase("off")){
			if(this.locationManager != null && this.locationListener != null){
				this.locationManager.removeUpdates(this.locationListener);
			}
			this.locationManager = null;
			this.locationListener = null;
		}else{
			if(this.locationManager == null){
				this.locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
			}

			if(this.locationListener == null){
				//获取GPS定位信息，回调函数
				this.locationListener = new LocationListener()
				{

					//当位置改变时触发
					@Override
					public void onLocationChanged(Location location)
					{
						// The listener is checked because an update can still arrive after off has
						// cleared it.
						if(MagicActivity.this.locationListener != null && location != null){
							String longitude = location.getLongitude()+"";
							String latitude = location.getLatitude()+"";
							Log.d("FennoNo!", "location changed "+longitude + ":" + latitude);
							sendWebviewEvent(WEBVIEW_EVENT_TYPE_LOCATION, longitude, latitude);

							// One-shot mode: only the listener is cleared, so the next locate call
							// builds a new one and keeps the manager.
							if(!mode.equalsIgnoreCase("on")){
								locationManager.removeUpdates(locationListener);
								locationListener = null;
							}
						}
					}

					//当GPS位置信息可用性改变时触发
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras)
					{
						Log.d("FennoNo!", "provider status changed "+provider + ":" + status);
					}

					//当provider可用时触发
					@Override
					public void onProviderEnabled(String provider)
					{
						Log.d("FennoNo!", "provider "+provider+" enabled");
					}

					//当provider不可用时触发
					@Override
					public void onProviderDisabled(String provider)
					{
						Log.d("FennoNo!", "provider "+provider+" disabled");
					}
				};
			}
		}

		// After off both fields are null, so this block is skipped and an empty string is
		// returned.
		if(this.locationManager != null && this.locationListener != null){
			//获取所有可用的位置提供器
			List<String> providers = this.locationManager.getProviders(true);
			Log.d("FennoNo!", "available providers are " + providers);

			// Every available provider gets the same listener, in the order passive, GPS, network,
			// and the last one registered becomes locationProvider. If network is available, it
			// wins. A SecurityException stops the remaining registrations.
			this.locationProvider = null;
			try{
				if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
					this.locationProvider = LocationManager.PASSIVE_PROVIDER;
					this.locationManager.requestLocationUpdates(this.locationProvider, this.locationTime, this.locationDistance, this.locationListener);
				}
				if (providers.contains(LocationManager.GPS_PROVIDER)) {
					this.locationProvider = LocationManager.GPS_PROVIDER;
					this.locationManager.requestLocationUpdates(this.locationProvider, this.locationTime, this.locationDistance, this.locationListener);
				}
				if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
					this.locationProvider = LocationManager.NETWORK_PROVIDER;
					this.locationManager.requestLocationUpdates(this.locationProvider, this.locationTime, this.locationDistance, this.locationListener);
				}
			}catch(SecurityException se){
				se.printStackTrace();
			}

			if(!TextUtils.isEmpty(this.locationProvider)){
				try{
					// Registers the chosen provider once more, then reads its cached fix.
					// Longitude 2.35 and latitude 48.85 give 2.35:48.85.
					this.locationManager.requestLocationUpdates(this.locationProvider, this.locationTime, this.locationDistance, this.locationListener);
					Location location = this.locationManager.getLastKnownLocation(this.locationProvider);
					if(location != null){
						result = location.getLongitude() + ":" + location.getLatitude();
						Log.d("FennoNo!", "getLastKnownLocation = " + result);
					}else{
						Log.d("FennoNo!", "getLastKnownLocation=null");
					}
				}catch(SecurityException se){
					se.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				Log.d("FennoNo!", "Not found valid location provider");
			}
		}

		return result;
	}

	/**
	 * The host must forward its results here. A cancelled scan or missing data still sends the
	 * event with an empty code, so the page always gets a reply. A missing extra gives null, which
	 * sendWebviewEvent turns into an empty string.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == ACTIVITY_REQUEST_CODE_SCAN){
			String scannedCode = "";
			boolean resultOK =(resultCode==Activity.RESULT_OK);
			if(resultOK&&data!=null){
				scannedCode = data.getStringExtra(CONFIG_SCANCODE_BUNDLE);
			}
			Log.d("FennoNo!", "ACTIVITY_REQUEST_CODE_SCAN " + scannedCode);
			sendWebviewEvent(WEBVIEW_EVENT_TYPE_SCANCODE, scannedCode, WEBVIEW_TAG_SCANCODE);
		}
	}

	public void onActivityCreate(){}

	public void onActivityDestroy(){}

	/**
	 * Only removes updates and keeps all fields, so onActivityResume can register again with the
	 * same provider. locationProvider is set only after locate has found a provider.
	 */
	public void onActivityPause(){
		if(this.locationProvider != null && this.locationManager != null && this.locationListener != null){
			this.locationManager.removeUpdates(this.locationListener);
		}
	}

	public void onActivityResume(){
		if(this.locationProvider != null && this.locationManager != null && this.locationListener != null){
			try{
				// A SecurityException here is ignored, leaving updates off.
				this.locationManager.requestLocationUpdates(this.locationProvider, this.locationTime, this.locationDistance, this.locationListener);
			}catch(SecurityException se){
			}
		}
	}

	public void onActivityStart(){}

	public void onActivityStop(){}

	@JavascriptInterface
	public void exit(){
		activity.finish();
	}

	public void quit(){
		System.exit(0);
	}

	public void releaseIMM(){
		if(activity != null){
			// The keyboard is hidden only when a view has focus and has a window token.
			if(activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null){
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}


	public DownloadListener getDownloadListener(){
		return new CommonDownloadListener();
	}

	public void alert(String title, String msg, int icon, String btnOK){
		alert(title, msg, icon, btnOK, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
			}
		});
	}

	/**
	 * Not cancelable, so only the OK button closes it; the four-argument form passes a listener
	 * that does nothing.
	 */
	public void alert(String title, String msg, int icon, String btnOK, DialogInterface.OnClickListener okClick){
		if(activity != null){
			new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setIcon(icon)
				.setPositiveButton(btnOK, okClick)
				.show();
		}
	}

	@JavascriptInterface
	public void openSetting(String option){
		try{
			// option is used as an Intent action, and null or empty opens the general settings
			// screen. Any failure shows a short toast.
			activity.startActivityForResult(new Intent(TextUtils.isEmpty(option) ? android.provider.Settings.ACTION_SETTINGS : option), 0);
		}catch(Exception ex){
			toast("Can't open Setting on this device.", false);
			ex.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void openSetting(){
		openSetting(null);
	}
	
	@JavascriptInterface
	public void openOptionsMenu(){
		activity.openOptionsMenu();
	}

	@JavascriptInterface
	public void loading(){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Runs on the UI thread; the field is cleared in finally even when dismiss throws.
				if(MagicActivity.this.loadingDialog != null && MagicActivity.this.loadingDialog.isShowing()){
					try{
						MagicActivity.this.loadingDialog.dismiss();
					}catch(Exception ex){}finally{MagicActivity.this.loadingDialog = null;}
				}
			}
		});
	}

	@JavascriptInterface
	public void loading(final String title, final String content){
		loading(title, content, false);
	}
	
	@JavascriptInterface
	public void loading(final String title, final String content, final boolean cancelable){
		// Dismiss and show are both queued on the UI thread in this order, so an earlier dialog
		// closes before the field points at the new one.
		loading();
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				MagicActivity.this.loadingDialog = ProgressDialog.show(activity, title, content, cancelable);
			}
		});
	}
	
	@JavascriptInterface
	public String getLocaleCountry(){
		// The country code of the default locale, which can be empty.
		Locale locale = Locale.getDefault();
		return locale.getCountry();
	}
	
	@JavascriptInterface
	public void println(final String out){
		System.out.println(out);
	}

	/**
	 * Returns the dialog already shown, or null when there is no Activity.
	 */
	public AlertDialog confirm(String title, String msg, int icon, String btnOK, DialogInterface.OnClickListener okClick, String btnNO, DialogInterface.OnClickListener noClick){
		AlertDialog alert = null;
		if(activity != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setIcon(icon)
				.setCancelable(false)
				.setPositiveButton(btnOK, okClick)
				.setNegativeButton(btnNO, noClick);
			alert = builder.create();
			alert.show();
		}
		return alert;
	}

	public AlertDialog confirm(String title, String msg, int icon, String btnOK, DialogInterface.OnClickListener okClick, String btnNO){
		return confirm(title, msg, icon, btnOK, okClick, btnNO, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){}
		});	
	}

	@JavascriptInterface
	public void toast(final String msg){
		toast(msg, false);
	}

	@JavascriptInterface
	public void toast(final String msg, final boolean isLong){
		if(activity != null){
			// The page is told first with event activity and params toast, the message, and long
			// or short; the native toast is shown after.
			sendWebviewEvent(WEBVIEW_EVENT_TYPE_ACTIVITY, "toast", msg, (isLong?"long":"short"));
			Toast.makeText(activity, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}

}
