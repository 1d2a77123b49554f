/*
 * Shared by every test: launch prepares the data folder, the camera feature and Wi-Fi, then builds
 * BG through its lifecycle; call and callback are the two ways the page hears from plugins, and
 * camera plays the camera screen between them. A capture must go call, then camera, then callback,
 * since camera takes the intent the call started and callback reads the script that its result
 * produced.
 */
package com.galtebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanlevel.imageCapture.imageCaptureActivity;
import com.phonegap.DroidGap;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.openssl.PEMWriter;

/**
 * Plays the phone around the app in Robolectric: the app's data folder, a camera and a network as a
 * phone has them, the page's side of the bridge, and the camera screen's surface, buttons and keys.
 */
final class Phone {
	static final String DATA = "/data/data/com.galtebex/";
	/**
	 * Counts over the whole run and is never reset, so ids run LowResCapture1, LowResCapture2 and
	 * so on across tests.
	 */
	private static int callbacks;

	static BG launch() {
		new File(DATA).mkdirs();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Each launch resets the network to connected Wi-Fi with an empty subtype, undoing any
		// earlier network call.
		network(ConnectivityManager.TYPE_WIFI, "");
		return Robolectric.buildActivity(BG.class).setup().get();
	}

	/** Sets the active network as a phone reports it, with its subtype name; a type of -1 for none. */
	static void network(int type, String subtypeName) {
		NetworkInfo info = null;
		if (type >= 0) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
					NetworkInfo.State.CONNECTED);
			// Filled in by reflection so that getTypeName and getSubtypeName report names as a
			// phone does, such as MOBILE and EDGE.
			ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
			ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** A page call through the bridge, as the page makes it; returns the answer. */
	static JSONObject call(BG bg, String service, String action, String jsonArgs) throws JSONException {
		DroidGap.PluginManager bridge = (DroidGap.PluginManager) shadowOf(bg.appView)
				.getJavascriptInterface("PluginManager");
		return new JSONObject(bridge.exec(service, action, service + ++callbacks, jsonArgs));
	}

	/** The last later result the page got, from its pluginCallback(callbackId, result). */
	static JSONObject callback(BG bg) throws JSONException {
		String js = shadowOf(bg.appView).getLastEvaluatedJavascript();
		// For pluginCallback("LowResCapture3", {"status":"OK"}); this takes the text after the
		// first ", " up to the last ')', giving {"status":"OK"}; the ids Phone makes are a service
		// name plus a number, so the first ", " is the separator.
		return new JSONObject(js.substring(js.indexOf(", ") + 2, js.lastIndexOf(')')));
	}

	static final Consumer<imageCaptureActivity> SHOOT = camera -> {
		buttons(camera).get(0).performClick();
		Camera device = ReflectionHelpers.getField(camera, "mCamera");
		// After the click, Robolectric's shadow camera reports a successful focus on the screen's
		// mCamera field.
		shadowOf(device).invokeAutoFocusCallback(true, device);
	};
	static final Consumer<imageCaptureActivity> CANCEL = camera -> buttons(camera).get(1).performClick();

	/**
	 * Opens the camera screen that BG started, brings up its surface, lets the user act on it,
	 * and hands its result back to BG; returns the camera screen.
	 */
	static imageCaptureActivity camera(BG bg, Consumer<imageCaptureActivity> user) {
		Intent started = shadowOf(bg).getNextStartedActivity();
		imageCaptureActivity camera = Robolectric.buildActivity(imageCaptureActivity.class, started).setup().get();
		SurfaceView surface = (SurfaceView) views(camera.getWindow().getDecorView(), SurfaceView.class).get(0);
		SurfaceHolder holder = surface.getHolder();
		// The fake holder never creates a surface itself, so each registered callback is told of
		// creation and size by hand, as the system does before a preview.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
		}
		user.accept(camera);
		// Passing the same intent BG started lets receiveResult match it to BG's request and call
		// onActivityResult.
		shadowOf(bg).receiveResult(started, shadowOf(camera).getResultCode(),
				shadowOf(camera).getResultIntent());
		return camera;
	}

	/** The traditional "RSA PRIVATE KEY" PEM of the key pair's private half, as the page holds it. */
	static String pem(KeyPair pair) throws IOException {
		StringWriter out = new StringWriter();
		PEMWriter writer = new PEMWriter(out);
		writer.writeObject(pair.getPrivate());
		// Closing flushes the buffered writer before the text is read.
		writer.close();
		return out.toString();
	}

	static List<View> buttons(Activity activity) {
		return views(activity.getWindow().getDecorView(), Button.class);
	}

	/**
	 * Depth-first, parent before children: a layout holding buttons A then B yields [A, B], so
	 * get(0) and get(1) follow layout order.
	 */
	static List<View> views(View view, Class<?> type) {
		List<View> found = new ArrayList<View>();
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}
}
