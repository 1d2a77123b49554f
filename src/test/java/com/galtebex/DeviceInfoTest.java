/*
 * Checks the Analytics and DroidUtil plugins through the page bridge: the fields getExtendedInfo
 * returns, how connectivityType follows the network that Phone sets, the status for unknown
 * actions, and what hideKeyboard and showGPS leave on Robolectric's shadows.
 */
package com.galtebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics and DroidUtil, called from the page. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	/**
	 * Fails the test unless the answer is OK, then returns its message object.
	 */
	private static JSONObject info(BG bg) throws Exception {
		JSONObject answer = Phone.call(bg, "Analytics", "getExtendedInfo", "[]");
		assertEquals("OK", answer.getString("status"));
		return answer.getJSONObject("message");
	}

	@Test
	public void extendedInfoKeepsOneDeviceIdAcrossCallsAndLaunches() throws Exception {
		BG bg = Phone.launch();
		JSONObject info = info(bg);

		String duid = info.getString("duid");
		// Forty lowercase hex characters, not the dashed UUID form; the same value is expected as
		// applicationId and notificationId.
		assertTrue(duid, duid.matches("[0-9a-f]{40}"));
		assertEquals(duid, info.getString("applicationId"));
		assertEquals(duid, info.getString("notificationId"));
		assertFalse(info.has("legacyDuid"));
		assertEquals("wifi", info.getString("connectivityType"));
		assertEquals(Locale.getDefault().toString(), info.getString("locale"));
		assertTrue(info.getBoolean("hasCamera"));
		assertEquals(duid, info(bg).getString("duid"));
		// The same duid is expected on a second call and on a fresh launch within the test, where
		// the app's stored data survives.
		assertEquals(duid, info(Phone.launch()).getString("duid"));
	}

	@Test
	public void connectivityTypeFollowsThePhonesNetwork() throws Exception {
		BG bg = Phone.launch();
		// A mobile network with subtype name EDGE must read as 2g, and type -1, meaning no active
		// network, as none.
		Phone.network(ConnectivityManager.TYPE_MOBILE, "EDGE");
		assertEquals("2g", info(bg).getString("connectivityType"));
		Phone.network(-1, null);
		assertEquals("none", info(bg).getString("connectivityType"));
	}

	@Test
	public void unknownActionsAreClassNotFound() throws Exception {
		BG bg = Phone.launch();
		// Unknown actions give CLASS_NOT_FOUND_EXCEPTION here, unlike MessageSign, which answers
		// INVALID_ACTION.
		assertEquals("CLASS_NOT_FOUND_EXCEPTION", Phone.call(bg, "Analytics", "other", "[]").getString("status"));
		assertEquals("CLASS_NOT_FOUND_EXCEPTION", Phone.call(bg, "DroidUtil", "other", "[]").getString("status"));
	}

	@Test
	public void droidUtilHidesKeyboardAndOpensLocationSettings() throws Exception {
		BG bg = Phone.launch();
		InputMethodManager imm = (InputMethodManager) bg.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Showing the soft keyboard first gives hideKeyboard something to hide.
		imm.showSoftInput(bg.appView, 0);
		assertEquals("OK", Phone.call(bg, "DroidUtil", "hideKeyboard", "[]").getString("status"));
		assertFalse(shadowOf(imm).isSoftInputVisible());

		assertEquals("OK", Phone.call(bg, "DroidUtil", "showGPS", "[]").getString("status"));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(bg).getNextStartedActivity().getAction());
	}
}
