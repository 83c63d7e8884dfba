/*
 * Base for objects handed to a WebView's JavaScript; the page reaches only call, which forwards to
 * pcall, where a subclass answers names, else logs and returns "".
 */
package net.fennono.android.utils;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Arrays;

public abstract class MagicCall {

	@JavascriptInterface
	public String call(String method, String... params){
		return pcall(method, params);
	}

	/**
	 * Any name not answered by an override lands here, so the page gets an empty string instead of
	 * an exception.
	 */
	protected String pcall(String method, String... params){
		Log.d("FennoNo!", "[call] unknown method: " + method + " " + Arrays.toString(params));
		return "";
	}

	protected void pcallDebug(String method, String result, String... params){
		Log.d("FennoNo!", "[call] " + method + " " + Arrays.toString(params) + " = " + result);
	}

}
