/*
 * Drives LowResCapture as the page would: a capture call opens the camera screen, Phone.camera
 * acts on it and returns its result to BG, and Phone.callback reads the later answer the page got.
 * Stored files are checked by decrypting them under Phone.DATA with the token the capture call
 * carried, so captureArgs and decrypt must share TOKEN.
 */
package com.galtebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlevel.imageCapture.imageCaptureActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LowResCapture capture, fetch and clear, called from the page. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	/**
	 * Sixteen ASCII characters give 16 bytes, a valid AES-128 key for decrypt; the error test
	 * swaps index 7 for null or the five-character "short".
	 */
	static final String TOKEN = "0123456789abcdef";

	/**
	 * These tests check only some positions: 0 picks front or back, 3 and 4 come back as the
	 * thumbnail's 120 by 60 pixels, 5 is the overlay text, and 7 is the token.
	 */
	static String captureArgs(boolean front) {
		return new JSONArray().put(front).put(1600).put(30).put(120).put(60)
				.put(front ? "Front of cheque" : "Back of cheque").put(12).put(TOKEN).toString();
	}

	static byte[] decrypt(String file) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(TOKEN.getBytes(), "AES"));
		return cipher.doFinal(Files.readAllBytes(new File(Phone.DATA + file).toPath()));
	}

	@Test
	public void shootSavesTheEncryptedPictureAndGivesThePageTheThumbnail() throws Exception {
		BG bg = Phone.launch();
		JSONObject answer = Phone.call(bg, "LowResCapture", "capture", captureArgs(true));
		// The first answer carries no picture; keepCallback leaves the page's callback open for
		// the result that comes after the shot.
		assertEquals("NO_RESULT", answer.getString("status"));
		assertTrue(answer.getBoolean("keepCallback"));

		imageCaptureActivity camera = Phone.camera(bg, Phone.SHOOT);

		View screen = camera.getWindow().getDecorView();
		assertEquals(1, Phone.views(screen, SurfaceView.class).size());
		ImageView guidelines = (ImageView) Phone.views(screen, ImageView.class).get(0);
		assertEquals(R.drawable.frontguidelines, shadowOf(guidelines.getDrawable()).getCreatedFromResId());
		TextView overlay = (TextView) Phone.views(screen, TextView.class).get(0);
		assertEquals("Front of cheque", overlay.getText().toString());
		// Two buttons, which Phone.SHOOT and Phone.CANCEL take as shoot and cancel by their order.
		assertEquals(2, Phone.buttons(camera).size());

		JSONObject result = Phone.callback(bg);
		assertEquals("OK", result.getString("status"));
		byte[] thumbnail = Base64.getDecoder().decode(result.getString("message"));
		// The page gets the thumbnail in the clear, while the stored thumbnail file is encrypted
		// with the token, and both must hold the same bytes.
		assertArrayEquals(decrypt(imageCaptureActivity.FRONT_THUMB), thumbnail);
		Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
		assertEquals(120, bitmap.getWidth());
		assertEquals(60, bitmap.getHeight());
		assertTrue(decrypt(imageCaptureActivity.FRONT_FILE).length > 0);
	}

	@Test
	public void cameraKeyTakesTheBackThenFetchAndClear() throws Exception {
		BG bg = Phone.launch();
		Phone.call(bg, "LowResCapture", "capture", captureArgs(false));
		Phone.camera(bg, camera -> camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
		assertEquals("OK", Phone.callback(bg).getString("status"));

		JSONObject back = Phone.call(bg, "LowResCapture", "fetch", new JSONArray().put(false).put(TOKEN).toString());
		assertEquals("OK", back.getString("status"));
		assertArrayEquals(decrypt(imageCaptureActivity.BACK_FILE), Base64.getDecoder().decode(back.getString("message")));
		// Only the back was shot in this launch, so asking for the front is an error, and so is
		// asking for the back under a different 16-character token.
		JSONObject front = Phone.call(bg, "LowResCapture", "fetch", new JSONArray().put(true).put(TOKEN).toString());
		assertEquals("ERROR", front.getString("status"));
		JSONObject wrongToken = Phone.call(bg, "LowResCapture", "fetch", new JSONArray().put(false).put("fedcba9876543210").toString());
		assertEquals("ERROR", wrongToken.getString("status"));

		assertEquals("OK", Phone.call(bg, "LowResCapture", "clear", "[]").getString("status"));
		assertFalse(new File(Phone.DATA + imageCaptureActivity.BACK_FILE).exists());
		assertFalse(new File(Phone.DATA + imageCaptureActivity.BACK_THUMB).exists());
	}

	@Test
	public void cancelAndAMissingOrShortAuthTokenAreErrors() throws Exception {
		BG bg = Phone.launch();
		Phone.call(bg, "LowResCapture", "capture", captureArgs(true));
		Phone.camera(bg, Phone.CANCEL);
		JSONObject cancelled = Phone.callback(bg);
		assertEquals("ERROR", cancelled.getString("status"));
		assertEquals("CANCELLED", cancelled.getString("message"));

		// JSONObject.NULL at index 7 must fail the call at once, and the next assert shows that no
		// camera screen was started.
		String noToken = new JSONArray(captureArgs(true)).put(7, JSONObject.NULL).toString();
		assertEquals("ERROR", Phone.call(bg, "LowResCapture", "capture", noToken).getString("status"));
		assertNull(shadowOf(bg).getNextStartedActivity());

		// The short token still opens the camera screen, which Phone.camera needs, and the error
		// comes in the later callback.
		Phone.call(bg, "LowResCapture", "capture", new JSONArray(captureArgs(true)).put(7, "short").toString());
		Phone.camera(bg, Phone.SHOOT);
		assertEquals("ERROR", Phone.callback(bg).getString("status"));
	}
}
