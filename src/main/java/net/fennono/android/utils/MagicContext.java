/*
 * Exposes app, device, key-value storage and network queries to WebView JavaScript through
 * @JavascriptInterface methods, and through pcall, which maps a method name and string arguments
 * onto the same methods and returns string results. Every query goes through the application
 * Context taken at construction. The storage accessors only work after appStorage has opened a
 * SharedPreferences file; before that they return their default or false. Installed-package
 * lookups turn PackageManager entries into AppInfo records, which the JSON methods then serialize.
 * Network checks take a mask built from the CONNECT_* bit flags.
 */
package net.fennono.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicContext extends MagicCall {
	/**
	 * Distinct powers of two, so they can be combined with | into one mask and each tested alone
	 * with & in isNetworkAvailable(int).
	 */
	public static int CONNECT_WIFI=1;
	public static int CONNECT_MOBI=2;
	public static int CONNECT_ETHERNET=4;
	/**
	 * Every query dereferences this, so it must be non-null; the Activity constructor leaves it
	 * null when given null.
	 */
	private Context context=null;
	/**
	 * When non-null, getMeta looks here for "meta_"-prefixed keys before reading the manifest.
	 */
	private SharedPreferences debugSettings=null;
	/**
	 * Stays null until appStorage is called; every appStorage* accessor checks it first.
	 */
	private SharedPreferences settings=null;
	/**
	 * Name and mode are kept so appStorageReload can reopen the same file with the same mode.
	 */
	private String sharedPreferencesName=null;
	private int sharedPreferencesMode=0;
	private Context debugContext=null;
	/**
	 * Only the application context is kept, so this object never holds a reference to the Activity
	 * itself.
	 */
	public MagicContext(Activity act){
		if(act!=null){
			context=act.getApplicationContext();
		}
	}
	public MagicContext(Context ctx){
		context=ctx.getApplicationContext();
	}
	@JavascriptInterface
	public boolean appStorageRemove(String key){
		// commit writes synchronously and reports whether the write succeeded; the result is also
		// false when no storage is open.
		return settings!=null&&settings.edit().remove(key).commit();
	}

	public void appStorageClear(){
		if(settings!=null)
			settings.edit().clear().commit();
	}
	public void appStorage(String name,int mode){
		sharedPreferencesName=name;
		sharedPreferencesMode=mode;
		// Replaces any previously opened file; all later get and set calls go to this one.
		settings=context.getSharedPreferences(name,mode);
	}
	@JavascriptInterface
	public void appStorageReload(){
		// Does nothing until appStorage has been called at least once.
		if(sharedPreferencesName!=null)
			appStorage(sharedPreferencesName,sharedPreferencesMode);
	}
	public void appStorage(String name){
		appStorage(name,Context.MODE_PRIVATE);
	}
	@JavascriptInterface
	public String  appStorageGet(String name,String defaultV){
		String ret=defaultV;
		if(settings!=null)
			if(settings.contains(name))
				ret=settings.getString(name, defaultV);
		return ret;
	}
	@JavascriptInterface
	public int appStorageGetInt(String name,int defaultV){
		int ret=defaultV;
		if(settings!=null)
			if(settings.contains(name))
				ret=settings.getInt(name, defaultV);
		return ret;
	}

	@JavascriptInterface
	public long appStorageGetLong(String name,long defaultV){
		long ret=defaultV;
		if(settings!=null)
			if(settings.contains(name))
				ret=settings.getLong(name, defaultV);
		return ret;
	}

	@JavascriptInterface
	public boolean appStorageSet(String name,String value){
		boolean ret=false;
		if(settings!=null){
			ret= settings.edit().putString(name, value).commit();
		}
		return ret;
	}
	@JavascriptInterface
	public boolean appStorageSetInt(String name,int value){
		boolean ret=false;
		if(settings!=null){
			ret= settings.edit().putInt(name, value).commit();
		}
		return ret;
	}
	@JavascriptInterface
	public boolean appStorageSetLong(String name,long value){
		boolean ret=false;
		if(settings!=null){
			ret= settings.edit().putLong(name, value).commit();
		}
		return ret;
	}

	@JavascriptInterface
	public String getMeta(String name){
		String val=null;
		try{
			if(context!=null){
				// debug settings may override manifest meta-data
				if(debugSettings!=null){
					// A debug value wins; the manifest is consulted only when this lookup gives
					// null.
					val=debugSettings.getString("meta_"+name, null);
				}

				if(val==null){
					// Throws NameNotFoundException if the package cannot be found; the catch below
					// then leaves val null.
					ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					if(ai!=null&&ai.metaData!=null){
						// Bundle.getString gives null when the meta-data value is not a string,
						// for example an integer entry.
						val=ai.metaData.getString(name);  
					}
				}
			}

		}catch(Exception e){

			System.out.println(e.toString());
		}
		return val;
	}
	public boolean isActivityTop( String activityName){
		boolean ret=false;
		if(activityName!=null){
			ActivityManager am=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the most recent task is requested, and its top activity's package name is
			// compared with activityName.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			for (ActivityManager.RunningTaskInfo rti : taskInfo){
				if(activityName.equals(rti.topActivity.getPackageName())){
					ret=true; 
					break;
				}
			}
		}
		return ret;
	}
	public boolean  isServiceRunning(Context ctx,String serviceName){
		boolean ret=false;
		if(serviceName!=null){
			ActivityManager am=(ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every running service; the match is an exact comparison
			// with the component's class name.
			List<ActivityManager.RunningServiceInfo> service=am.getRunningServices(Integer.MAX_VALUE);
			for (ActivityManager.RunningServiceInfo rsi : service){
				if(serviceName.equals(rsi.service.getClassName())){
					ret=true;
					break;
				}
			}
		}
		return ret;
	}
	@JavascriptInterface
	public boolean  isServiceRunning(String serviceName){
		return isServiceRunning(context,serviceName);
	}

	@JavascriptInterface
	public String getAndroidId(){
		String androidId = "";
		try {
			// On any exception the trace is printed and the empty string is returned.
			androidId =Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return androidId;
	}
	@JavascriptInterface
	public String getDeviceId(){
		String deviceId = "";
		try {
			try {
				// A SecurityException, such as a missing phone-state permission, leaves deviceId
				// empty, so the fallback below takes over.
				deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (SecurityException e) {
			}
			// fall back to the Android ID when no usable IMEI is available
			if (TextUtils.isEmpty(deviceId) || deviceId.equals("000000000000000")) {
				deviceId = getAndroidId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceId;
	}

	public String getPhoneNumber(){
		String phoneNumber = "";
		try {
			// Only SecurityException is caught; if the number is unavailable the TelephonyManager
			// value, possibly null, is returned as is.
			phoneNumber =((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();	
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return phoneNumber;
	}

	public String getSimSN(){
		String simSerialNumber = "";
		try {
			simSerialNumber =((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return simSerialNumber;
	}

	public void downloadApk(WebView wv,String apkUrl){
		// The WebView's user agent is sent so the server sees the same client as the page did, and
		// the notification stays visible after completion; the id returned by enqueue is not kept.
		DownloadManager.Request request=new DownloadManager.Request(Uri.parse(apkUrl));
		request.setMimeType("application/vnd.android.package-archive");
		request.addRequestHeader("User-Agent",wv.getSettings().getUserAgentString());
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}
	@JavascriptInterface
	public  boolean isAppInstalled(String packageName){
		// The null check is needed because getInstalledAppInfo calls equalsIgnoreCase on
		// packageName.
		return packageName!=null&&getInstalledAppInfo(packageName)!=null;
	}
	public  AppInfo getInstalledAppInfo(String packageName){
		AppInfo app=null;
		PackageManager pm=context.getPackageManager();
		List<PackageInfo> pinfo = pm.getInstalledPackages(0);
		for(int i =0;i<pinfo.size();i++){
			PackageInfo pi = pinfo.get(i);
			// Matching ignores case and stops at the first hit; with no match the method returns
			// null.
			if(packageName.equalsIgnoreCase(pi.packageName)){
				app=new AppInfo();
				app.appName=pi.applicationInfo.loadLabel(pm).toString();
				app.packageName=pi.packageName;
				app.versionName=pi.versionName;
				app.versionCode=pi.versionCode;
				break;
			}
		}
		return app; 
	}

	/**
	 * Each app becomes an object with the short keys app, pkg, ver and code, e.g.
	 * {"app":"Name","pkg":"a.b","ver":"1.0","code":3}; if a put fails, that entry is skipped.
	 */
	public  JSONArray getInstalledAppJSONArray(String packagePrefix){
		JSONArray json =new JSONArray();
		ArrayList<AppInfo> lst=getInstalledApp(packagePrefix);
		for(AppInfo app:lst){
			try
			{
				JSONObject obj=new JSONObject();
				obj.put("app", app.appName);
				obj.put("pkg",app.packageName);
				obj.put("ver",app.versionName);
				obj.put("code",app.versionCode);
				json.put(obj);
			}catch(Exception e)
			{

			}

		}
		return json; 
	}
	@JavascriptInterface
	public  String getInstalledAppJSON(String packagePrefix){
		JSONArray json=getInstalledAppJSONArray(packagePrefix);
		return json.toString();
	}
	public  ArrayList<AppInfo> getInstalledApp(String packagePrefix){
		ArrayList<AppInfo> result=new ArrayList<AppInfo>();
		PackageManager pm=context.getPackageManager();
		List<PackageInfo> pinfo = pm.getInstalledPackages(0);
		// Null selects all non-system packages, "*" selects every package including system ones,
		// and any other value selects non-system packages whose name starts with it.
		boolean includeNative=false;
		// "*" lists every package, system apps included
		if(packagePrefix!=null){
			if(packagePrefix.equals("*")){
				packagePrefix=null;
				includeNative=true;
			}
		}
		for(int i =0;i<pinfo.size();i++){
			PackageInfo pi = pinfo.get(i); 
			if(packagePrefix!=null){
				if(pi.packageName.startsWith(packagePrefix)){
					ApplicationInfo applicationInfo = pi.applicationInfo;
					// flags & FLAG_SYSTEM is either 0 or the flag's value, so <= 0 means a
					// non-system app unless includeNative overrides it.
					if(((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)||includeNative) {
						AppInfo app=new AppInfo();
						app.appName=pi.applicationInfo.loadLabel(pm).toString();
						app.packageName=pi.packageName;
						app.versionName=pi.versionName;
						app.versionCode=pi.versionCode;
						result.add(app);
					}
				}
			}else{
				ApplicationInfo applicationInfo = pi.applicationInfo;
				if(((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)||includeNative) {
					AppInfo app=new AppInfo();
					app.appName=pi.applicationInfo.loadLabel(pm).toString();
					app.packageName=pi.packageName;
					app.versionName=pi.versionName;
					app.versionCode=pi.versionCode;
					result.add(app);
				}
			}
		}
		return result; 
	}


	/**
	 * Each call does a fresh PackageManager lookup and returns null on any failure; the getters
	 * below turn that null into "".
	 */
	public  AppInfo getAppInfo(){
		AppInfo app=new AppInfo();
		try
		{ 
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			app.appName=info.applicationInfo.loadLabel(manager).toString();
			app.packageName=info.packageName;
			app.versionName=info.versionName;
			app.versionCode = info.versionCode;
		}catch(Exception e)
		{
			app=null;
		}
		return app; 
	}
	@JavascriptInterface
	public String getVersionName(){
		AppInfo info=this.getAppInfo();
		String ret="";
		if(info!=null)
			ret=info.versionName;
		return ret;
	}
	@JavascriptInterface
	public String getPackageName(){
		AppInfo info=this.getAppInfo();
		String ret="";
		if(info!=null)
			ret=info.packageName;
		return ret;
	}
	@JavascriptInterface
	public  String getAppName(){
		AppInfo info=this.getAppInfo();
		String ret="";
		if(info!=null)
			ret=info.appName;
		return ret;
	}
	@JavascriptInterface
	public String getVersionCode(){
		AppInfo info=this.getAppInfo();
		String ret="";
		// Converts the number to decimal text, e.g. 12 becomes "12".
		if(info!=null)
			ret=Integer.toString(info.versionCode);
		return ret;
	}
	@JavascriptInterface
	public boolean isNetworkAvailable()
	{
		// 2|1|4 = 7, so a connection of any of the three transports counts.
		int mode=CONNECT_MOBI|CONNECT_WIFI|CONNECT_ETHERNET;
		return isNetworkAvailable(mode);
	}
	public boolean isNetworkAvailable(int nwType)
	{
		boolean ret=false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) 
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Returns true at the first connected network whose type is selected in the
					// mask. Example: nwType = CONNECT_WIFI (1) with only mobile connected gives 1
					// & 2 = 0, so nothing matches and false is returned.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						if((info[i].getType()== ConnectivityManager.TYPE_WIFI && (nwType&CONNECT_WIFI)==CONNECT_WIFI)||
								(info[i].getType()== ConnectivityManager.TYPE_MOBILE && (nwType&CONNECT_MOBI)==CONNECT_MOBI)||
								(info[i].getType()== ConnectivityManager.TYPE_ETHERNET && (nwType&CONNECT_ETHERNET)==CONNECT_ETHERNET))
							return true;
					}
				}
			}

		}
		return ret;
	}
	@Override
	protected String pcall(String method, String ... params){
		String result="";
		// Starts true, so an empty or null method name skips the dispatch and still takes the
		// found path with an empty result.
		boolean found=true;
		if(!TextUtils.isEmpty(method)){
			if(method.equalsIgnoreCase("appStorageRemove")){
				if(params.length>0){
					if(this.appStorageRemove(params[0]))
						result="true";
					else
						result="false";
				}
			}else if(method.equalsIgnoreCase("appStorageReload")){
				this.appStorageReload();
			}else if(method.equalsIgnoreCase("appStorageGet")){
				if(params.length>1){
					result=this.appStorageGet(params[0],params[1]);
				}
			}else if(method.equalsIgnoreCase("appStorageSet")){
				if(params.length>1){
					if(this.appStorageSet(params[0],params[1]))
						result="true";
					else
						result="false";
				}
			}else if(method.equalsIgnoreCase("getMeta")){
				if(params.length>0){
					String meta=this.getMeta(params[0]);
					if(meta!=null)
						result=meta;
				}
			}else if(method.equalsIgnoreCase("isServiceRunning")){
				if(params.length>0){
					if(this.isServiceRunning(params[0]))
						result="true";
					else
						result="false";
				}
			}else if(method.equalsIgnoreCase("getAndroidId")){
				result=this.getAndroidId();
			}else if(method.equalsIgnoreCase("getDeviceId")){
				result=this.getDeviceId();
			}else if(method.equalsIgnoreCase("isAppInstalled")){
				if(params.length>0){
					if(this.isAppInstalled(params[0]))
						result="true";
					else
						result="false";
				}
			}else if(method.equalsIgnoreCase("getInstalledAppJSON")){
				if(params.length>0){
					result=this.getInstalledAppJSON(params[0]);
				}
			}else if(method.equalsIgnoreCase("getPackageName")){
				result=this.getPackageName();
			}else if(method.equalsIgnoreCase("getAppName")){
				result=this.getAppName();
			}else if(method.equalsIgnoreCase("getVersionCode")){
				result=this.getVersionCode();
			}else if(method.equalsIgnoreCase("getInstalledAppJSON")){
				if(params.length>0){
					result=this.getInstalledAppJSON(params[0]);
				}
			}else if(method.equalsIgnoreCase("isNetworkAvailable")){
				if(this.isNetworkAvailable())
					result="true";
				else
					result="false";
			}else{
				found=false;
			}
		}
		// unknown methods are delegated to the base class
		if(found)
			super.pcallDebug(method,result,params);
		else
			result=super.pcall(method,params);
		return result;
	}
	/**
	 * Empty entry point; it runs nothing.
	 */
	public static void main(String args[]){
	}
	/**
	 * A non-static inner class, so each instance needs an enclosing MagicContext; fields default
	 * to "" and 0 until filled from a PackageInfo.
	 */
	public class AppInfo{
		public String appName="";
		public String packageName="";
		public String versionName="";
		public int versionCode=0;
	}
}
