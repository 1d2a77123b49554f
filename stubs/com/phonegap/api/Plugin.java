/*
 * Stand-in for the PhoneGap 1.x plugin base class, which no registry serves: DroidGap creates each
 * plugin named in res/xml/plugins.xml, sets ctx and webView, and hands it the page's calls.
 */
package com.phonegap.api;

import android.content.Intent;
import android.webkit.WebView;

import com.phonegap.DroidGap;

import org.json.JSONArray;

public abstract class Plugin {
	public DroidGap ctx;
	public WebView webView;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	/** The result of an activity that this plugin started through ctx.startActivityForResult. */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/** Sends a later result to the page's callback. */
	public void success(PluginResult result, String callbackId) {
		ctx.sendResult(result, callbackId);
	}

	public void error(PluginResult result, String callbackId) {
		ctx.sendResult(result, callbackId);
	}
}
