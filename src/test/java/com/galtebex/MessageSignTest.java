/*
 * Checks MessageSign through the bridge: sign takes a base string and a PKCS#1 PEM private key and
 * answers a hex SHA256withRSA signature, hash answers the Base64 SHA-256 of its argument, and bad
 * input gives ERROR or INVALID_ACTION.
 */
package com.galtebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageSignTest {
	@Test
	public void signGivesAHexSignatureThatTheKeysPublicHalfVerifies() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		BG bg = Phone.launch();
		// Phone.pem passes only the private half; the public half stays in the test for verifying.
		JSONObject answer = Phone.call(bg, "MessageSign", "sign", new JSONArray().put("base string").put(Phone.pem(pair)).toString());

		assertEquals("OK", answer.getString("status"));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update("base string".getBytes());
		// The message is hex, so it is decoded to raw signature bytes before verifying.
		assertTrue(verifier.verify(Hex.decodeHex(answer.getString("message").toCharArray())));
	}

	@Test
	public void hashGivesBase64Sha256() throws Exception {
		JSONObject answer = Phone.call(Phone.launch(), "MessageSign", "hash", "[\"body\"]");
		String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("body".getBytes()));
		assertEquals(expected, answer.getString("message"));
	}

	@Test
	public void missingOrUnreadableKeyIsAnErrorAndUnknownActionInvalid() throws Exception {
		BG bg = Phone.launch();
		// A missing key argument and text that is not PEM must both give ERROR.
		assertEquals("ERROR", Phone.call(bg, "MessageSign", "sign", "[\"base string\"]").getString("status"));
		assertEquals("ERROR", Phone.call(bg, "MessageSign", "sign", "[\"base string\", \"not a key\"]").getString("status"));
		assertEquals("INVALID_ACTION", Phone.call(bg, "MessageSign", "other", "[]").getString("status"));
	}
}
