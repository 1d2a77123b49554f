/*
 * Checks one launch end to end: a leftover file in the data folder is deleted, the start page is
 * the bundled index.html, the splash sits behind the web view, and the bridge already answers
 * Analytics calls.
 */
package com.galtebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchClearsLeftoverImagesShowsSplashLoadsPageAndAnswersCalls() throws Exception {
		File leftover = new File(Phone.DATA + "cbt");
		new File(Phone.DATA).mkdirs();
		leftover.createNewFile();

		BG bg = Phone.launch();

		assertFalse(leftover.exists());
		assertEquals("file:///android_asset/www/index.html", shadowOf(bg.appView).getLastLoadedUrl());
		// open throws when the asset is absent, so this checks that the page is bundled.
		bg.getAssets().open("www/index.html").close();
		View root = (View) bg.appView.getParent();
		// This holds only while onPageFinished has not run, since DroidGap clears this background
		// there.
		assertEquals(R.drawable.splash, shadowOf(root.getBackground()).getCreatedFromResId());
		JSONObject answer = Phone.call(bg, "Analytics", "getLanguage", "[]");
		assertEquals(Locale.getDefault().toString(), answer.getJSONObject("message").getString("locale"));
	}
}
