/*
 * Signs and hashes strings for the web layer. "hash" returns the Base64 SHA-256 of args[0]; "sign"
 * reads a PEM-encoded RSA key pair from args[1], signs args[0] with SHA-256 and returns the
 * signature as hex. The static overloads do the work and can be called without the plugin, while
 * the JSONArray overloads only unpack arguments and wrap the results.
 */
package com.lanlevel.crypto;

import android.util.Log;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

import org.apache.commons.codec.binary.Hex;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.json.JSONArray;
import org.json.JSONException;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMReader;

public class MessageSign extends Plugin {

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult result;

		if (action.equals("sign")) {
			result = signMessage(args);
		} else if (action.equals("hash")) {
			result = createHash(args);
		} else {
			result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		}
		return result;
	}

	private PluginResult createHash(JSONArray args) {
		PluginResult result;
		try {
			String bodyText = args.getString(0);
			result = new PluginResult(PluginResult.Status.OK, createHash(bodyText));
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing argument fails here and is reported as JSON_EXCEPTION.
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		return result;
	}

    public static String createHash(String bodyText) {
        // SHA-256 gives 32 bytes, which Base64-encodes to 44 characters.
        return new Sha256Hash(bodyText).toBase64();
	}

	public PluginResult signMessage(JSONArray args) {
		PluginResult result;
		try {
			// Argument order is message first, key second.
			String armoredKey = args.getString(1);
			String message = args.getString(0);
			String signature = signMessage(armoredKey, message);

			if (signature == null) {
				result = new PluginResult(PluginResult.Status.ERROR);
			} else {
				result = new PluginResult(PluginResult.Status.OK, signature );
			}
		} catch (JSONException e) {
			// Unlike createHash, a bad argument here returns ERROR carrying the exception text.
			e.printStackTrace();
			// create an error packet and return it
			result = new PluginResult(PluginResult.Status.ERROR, e.toString());
		}
		return result;
	}

	/**
	 * Returns null when the key cannot be read or signing fails. The JSONArray overload then
	 * reports ERROR.
	 */
	public static String signMessage(String armoredKey, String message) {
		String output = null;
		Signature sig;
		try {
			Log.d("SimpleSign", message);
			// Registering the provider on each call is harmless: addProvider leaves an
			// already-installed provider in place and returns -1.
			Security.addProvider(new BouncyCastleProvider());
			StringReader reader = new StringReader(armoredKey);
			PEMReader r = new PEMReader(reader);

			// The PEM must decode to a KeyPair, as a private key block does. Any other object, or
			// none, is a key that cannot be read.
			Object key = r.readObject();
			if (!(key instanceof KeyPair)) {
				return null;
			}
			KeyPair pair = (KeyPair) key;

			sig = Signature.getInstance("SHA256WithRSAEncryption");
			sig.initSign(pair.getPrivate());

			// The message bytes use the platform default charset.
			sig.update(message.getBytes());
			byte[] signatureBytes = sig.sign();

			// Hex encoding doubles the length: a 2048-bit RSA key gives a 256-byte signature, or
			// 512 hex characters.
			output = new String(Hex.encodeHex(signatureBytes));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}
		return output;
	}
}
