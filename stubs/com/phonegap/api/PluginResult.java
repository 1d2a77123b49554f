/*
 * Stand-in for the PhoneGap 1.x class of the same name, which no registry serves: a plugin's answer
 * to a page call (a status, an optional message, and whether the callback stays open for a later
 * result), written from its callers in this app.
 */
package com.phonegap.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginResult {
	public enum Status { NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR }

	private final Status status;
	private final Object message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this(status, (Object) null);
	}

	public PluginResult(Status status, String message) {
		this(status, (Object) message);
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, (Object) message);
	}

	private PluginResult(Status status, Object message) {
		this.status = status;
		this.message = message;
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	/** The answer as the page reads it: {"status": name, "message": ..., "keepCallback": ...}. */
	public String toJSONString() {
		try {
			// The status goes out as its name here, while PhoneGap's own PluginResult sends it as
			// the status's ordinal number.
			return new JSONObject().put("status", status.name()).put("message", message)
					.put("keepCallback", keepCallback).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
