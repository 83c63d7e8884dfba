/*
 * Minimal host Activity that the tests drive: it builds a JavaScript-enabled WebView, exposes a
 * MagicActivity and a MagicContext to the page under those same names, and forwards every
 * lifecycle callback and activity result to the MagicActivity. Page events travel as broadcasts on
 * EVENT_ACTION whose "url" extra the receiver loads into the WebView, so MagicActivity never
 * touches the WebView directly. Fields are package-private so tests can reach the WebView and both
 * helpers. Starting callbacks call super first and the helper second, while teardown callbacks
 * call the helper first, so the helper always runs inside a live activity.
 */
package net.fennono.android.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

// What an app does to let its WebView page call MagicActivity and MagicContext.
public class ExampleActivity extends Activity {

	/**
	 * The same action is passed to configWebviewEvent and to the IntentFilter; if they differ,
	 * events are broadcast but never reach the page.
	 */
	static final String EVENT_ACTION = "net.fennono.android.utils.example.EVENT";

	WebView webView;
	MagicActivity magicActivity;
	MagicContext magicContext;

	/**
	 * Events arrive as javascript: URLs (the tests see window.FN(...) strings), so loading the
	 * extra runs the page's callback with the event's arguments.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			webView.loadUrl(intent.getStringExtra("url"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);

		magicActivity = new MagicActivity(this);
		magicContext = new MagicContext(this);
		// Selects the SharedPreferences file "example" that later appStorage calls read and write.
		magicContext.appStorage("example");
		webView.addJavascriptInterface(magicActivity, "MagicActivity");
		webView.addJavascriptInterface(magicContext, "MagicContext");
		webView.setDownloadListener(magicActivity.getDownloadListener());

		// "url" must match the extra read in onReceive, and "FN" is the global the page must
		// define to get events.
		magicActivity.configWebviewEvent(EVENT_ACTION, "url", "FN");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; it is registered
		// before onActivityCreate so no early event is lost.
		registerReceiver(eventReceiver, new IntentFilter(EVENT_ACTION), Context.RECEIVER_NOT_EXPORTED);
		magicActivity.onActivityCreate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		magicActivity.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart(){
		super.onStart();
		magicActivity.onActivityStart();
	}

	@Override
	protected void onResume(){
		super.onResume();
		magicActivity.onActivityResume();
	}

	@Override
	protected void onPause(){
		magicActivity.onActivityPause();
		super.onPause();
	}

	@Override
	protected void onStop(){
		magicActivity.onActivityStop();
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		magicActivity.onActivityDestroy();
		// Pairs with the registration in onCreate; skipping it leaks the receiver past the
		// activity.
		unregisterReceiver(eventReceiver);
		super.onDestroy();
	}
}
