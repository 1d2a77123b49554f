/*
 * Stand-in for the deposit backend, which can't be had here: a small HTTP server on a loopback port
 * that takes the deposit that LowResCapture dispatch posts. It checks that the Auth header's
 * auth_body_hash is the Base64 SHA-256 of the body it received and that both cheque images are in
 * the payload, then answers 200 with a receipt made from the payload (its fields, and the sizes of
 * frontImage and backImage in bytes), or 400 with a JSON array of error keys saying why.
 * Start it with the port as its argument (the README shows how).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositBackend {
	private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final String[] IMAGES = { "frontImage", "backImage" };

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("deposit backend on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the backend on the loopback port given, or on a free one for 0. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", DepositBackend::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		JSONArray errors = new JSONArray();
		JSONObject receipt = new JSONObject();
		try {
			if (!bodyHash(body).equals(authField(exchange.getRequestHeaders().getFirst("Auth"), "auth_body_hash"))) {
				errors.put("error.deposit.bodyhash");
			}
			JSONObject payload = new JSONObject(new String(body, StandardCharsets.UTF_8));
			for (Iterator<String> keys = payload.keys(); keys.hasNext();) {
				String key = keys.next();
				receipt.put(key, payload.get(key));
			}
			for (String image : IMAGES) {
				if (payload.has(image)) {
					receipt.put(image, Base64.getDecoder().decode(payload.getString(image)).length);
				} else {
					errors.put("error.deposit." + image + ".missing");
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			errors.put("error.deposit.payload");
		}
		byte[] answer = (errors.length() == 0 ? receipt.toString() : errors.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(errors.length() == 0 ? 200 : 400, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static String bodyHash(byte[] body) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A field of the Auth header (Auth realm="",key="url-encoded value",...), or null. */
	private static String authField(String auth, String name) {
		for (Matcher m = AUTH_FIELD.matcher(auth == null ? "" : auth); m.find();) {
			if (m.group(1).equals(name)) {
				return URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
