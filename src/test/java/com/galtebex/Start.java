/*
 * Runs the calls in the calls system property and prints each answer, shooting the camera screen
 * whenever an answer keeps its callback open.
 */
package com.galtebex;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches BG as a phone does, prints the page it loaded, then passes each page call of
 * the calls property (one a line: service action JSON-arguments) through the bridge and prints the
 * answer. A call that opens the camera screen takes the picture there, as the user would, and the
 * later result the page gets is printed too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		BG bg = Phone.launch();
		System.out.println("page: " + shadowOf(bg.appView).getLastLoadedUrl());
		for (String line : System.getProperty("calls", "").split("\n")) {
			// The limit of 3 keeps spaces inside the JSON: MessageSign hash ["a b"] splits into
			// MessageSign, hash and ["a b"].
			String[] call = line.trim().split("\\s+", 3);
			// Blank lines split into one empty element and are skipped.
			if (call.length < 2) {
				continue;
			}
			JSONObject answer = Phone.call(bg, call[0], call[1], call.length > 2 ? call[2] : "[]");
			System.out.println(call[0] + " " + call[1] + ": " + answer);
			if (answer.getBoolean("keepCallback")) {
				Phone.camera(bg, Phone.SHOOT);
				System.out.println("callback: " + Phone.callback(bg));
			} else if (shadowOf(bg).peekNextStartedActivity() != null) {
				System.out.println("opened: " + shadowOf(bg).getNextStartedActivity());
			}
		}
	}
}
