/*
 * Starts the PhoneGap web view on the bundled index page with a splash screen and a 60-second load
 * timeout, after deleting four leftover files from the app's private data directory.
 */
package com.galtebex;

import android.os.Build;
import android.os.Bundle;

import com.phonegap.DroidGap;

import java.io.File;

public class BG extends DroidGap {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		cleanup();
		super.setIntegerProperty("splashscreen", R.drawable.splash);
		super.setIntegerProperty("loadUrlTimeoutValue", 60000);
		super.loadUrl("file:///android_asset/www/index.html");

		// Nav dump is switched on only below Honeycomb (API 11).
		appView.getSettings().setNavDump(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
	}

	void cleanup() {
		deleteImageFile("cff");
		deleteImageFile("cft");
		deleteImageFile("cbf");
		deleteImageFile("cbt");
	}

	void deleteImageFile(String filename) {
		File imageFile = new File("/data/data/" + getPackageName() + "/" + filename);
		if (imageFile.exists()) {
			// The result of delete is not checked, so a file that cannot be removed is left as is.
			imageFile.delete();
		}
	}
}
