/*
 * Posts deposits to DepositBackend on a free loopback port: setUp starts the server, launches the
 * app and shoots the front, so each test begins with one side captured, and tearDown stops the
 * server.
 */
package com.galtebex;

import static org.junit.Assert.assertEquals;

import backend.DepositBackend;

import com.sun.net.httpserver.HttpServer;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LowResCapture dispatch, called from the page, against the deposit backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
	private HttpServer backend;
	private BG bg;

	@Before
	public void setUp() throws Exception {
		backend = DepositBackend.start(0);
		bg = Phone.launch();
		Phone.call(bg, "LowResCapture", "capture", CaptureTest.captureArgs(true));
		Phone.camera(bg, Phone.SHOOT);
	}

	@After
	public void tearDown() {
		backend.stop(0);
	}

	private JSONObject dispatch(int port) throws Exception {
		String pem = Phone.pem(KeyPairGenerator.getInstance("RSA").generateKeyPair());
		// The plugin fixes the argument order; these tests check only the payload's amount, the
		// URL on the given port and the token used for the capture.
		JSONArray args = new JSONArray().put(new JSONObject().put("amount", "12.50"))
				.put("http://127.0.0.1:" + port + "/deposit").put(new JSONObject()).put(CaptureTest.TOKEN).put(pem)
				.put("1700000000").put("nonce").put("RSA-SHA256").put("1.0").put("key")
				.put("POST&deposit&auth_body_hash%3D{{bodyhash}}").put(5000);
		return Phone.call(bg, "LowResCapture", "dispatch", args.toString());
	}

	@Test
	public void bothSidesGiveTheReceipt() throws Exception {
		Phone.call(bg, "LowResCapture", "capture", CaptureTest.captureArgs(false));
		Phone.camera(bg, Phone.SHOOT);

		// The backend answers 200 only when the Auth header's auth_body_hash is the Base64 SHA-256
		// of the body, so OK also proves that hash.
		JSONObject answer = dispatch(backend.getAddress().getPort());

		assertEquals("OK", answer.getString("status"));
		JSONObject receipt = new JSONObject(answer.getString("message"));
		assertEquals("12.50", receipt.getString("amount"));
		String back = Phone.call(bg, "LowResCapture", "fetch", new JSONArray().put(false).put(CaptureTest.TOKEN).toString())
				.getString("message");
		// The receipt's backImage is the byte count the backend decoded; it must equal the size of
		// the back picture that fetch returns.
		assertEquals(Base64.getDecoder().decode(back).length, receipt.getInt("backImage"));
	}

	@Test
	public void refusalGivesTheServersErrorsAndNoAnswerATimeout() throws Exception {
		JSONObject refused = dispatch(backend.getAddress().getPort());
		assertEquals("ERROR", refused.getString("status"));
		// The backend's 400 body, a JSON array of error keys, becomes the message unchanged.
		assertEquals("[\"error.deposit.backImage.missing\"]", refused.getString("message"));

		backend.stop(0);
		// Nothing listens on the port now, and the plugin reports the timeout key.
		JSONObject unanswered = dispatch(backend.getAddress().getPort());
		assertEquals("[\"error.deposit.timeout\"]", unanswered.getString("message"));
	}
}
