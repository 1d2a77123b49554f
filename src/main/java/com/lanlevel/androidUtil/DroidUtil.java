/*
 * Exposes two native actions to the web layer: hiding the soft keyboard for the web view and
 * opening the system location-source settings screen. Any other action returns
 * CLASS_NOT_FOUND_EXCEPTION.
 */
package com.lanlevel.androidUtil;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import org.json.JSONArray;

public class DroidUtil extends Plugin {

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		if (action.equals("hideKeyboard")) {
			return hideKeyboard();
		}else if(action.equals("showGPS")){
			return showGpsSettings();
		}else {
			return new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
		}
	}

	private PluginResult hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 hides the keyboard whether it was shown implicitly or explicitly.
		imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
		return new PluginResult(PluginResult.Status.OK);
	}
	private PluginResult showGpsSettings(){
		Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		ctx.startActivity(myIntent);
		// Returns OK once the screen is launched, not after the user changes a setting.
		return new PluginResult(PluginResult.Status.OK);
	}

}
