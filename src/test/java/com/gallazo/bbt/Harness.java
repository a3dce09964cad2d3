/*
 * Gives every test class a fresh backend in a temporary folder, started before each test and
 * stopped after it, and helpers that act for the user or the backend. waitFor drives the main
 * looper and sleeps in real time, so the app's background requests to the backend can complete
 * between checks. post sends one command in the app's head and body envelope. bind and signedIn
 * build on it to put an account and a robot binding in place before a screen opens.
 */
package com.gallazo.bbt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.MD5;

import backend.Backend;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each test gets a fresh backend stand-in; helpers drive the app's screens as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	/**
	 * Each test gets its own folder, so backend data never carries over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start(tmp.newFolder("backend"));
	}

	@After
	public void stopBackend() {
		// Subclass @After methods run before this one under JUnit ordering, so they can still
		// reach the backend.
		backend.stop();
	}

	/** Runs the main looper until the condition holds (background requests answer meanwhile). */
	protected static void waitFor(BooleanSupplier condition) {
		// Within 15 s of real time the condition must hold, or the test fails with "timed out". A
		// condition that is already true returns without idling.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Running the looper delivers pending callbacks, and the 10 ms sleep gives worker
			// threads time to answer.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and visible before it is
		// returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		// Each started activity is taken from the shadow's queue once, so two calls return two
		// different intents.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The SMS stand-in's last code for the phone, from its log line. */
	protected static String smsCode(String phone) {
		String code = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Every log line is scanned and the last match wins, so after a resend the newest code
			// is returned.
			if (item.msg != null && item.msg.startsWith("SMS to " + phone + ": ")) {
				code = item.msg.substring(("SMS to " + phone + ": ").length());
			}
		}
		assertNotNull("no SMS to " + phone, code);
		return code;
	}

	/** Posts one command to the backend as the app does and returns the answer. */
	protected static JSONObject post(String auth, int command, JSONObject body) throws Exception {
		// Each call opens a new connection, and the app's network layer is expected to route it to
		// this test's backend.
		HttpURLConnection conn = (HttpURLConnection) new URL("https://service.example:15000/babat").openConnection();
		conn.setDoOutput(true);
		String content = new JSONObject().put("head", new JSONObject().put("auth", auth).put("command", command))
				.put("body", body).toString();
		try (OutputStream out = conn.getOutputStream()) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
			// The \A delimiter reads the whole answer as one token. An empty answer makes next()
			// throw.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	/** Binds the robot of this IMEI to the account as the bind screen does: ID code (4104), then bind (4112). */
	protected void bind(String auth, String imei) throws Exception {
		// The answers are ignored, so a refused bind shows up only in later checks. The second
		// call must follow the first, because it sends the code the backend issued for the first.
		post(auth, 4104, new JSONObject().put("apsn", imei));
		post(auth, 4112, new JSONObject().put("apsn", imei).put("code", backend.idCode(imei)));
	}

	/** Registers an account on the backend and stores it in the app as a login does; returns the auth. */
	protected static String signedIn(String phone, String pwd) throws Exception {
		// An empty auth is sent because the account does not exist yet. The stored password is the
		// same MD5 that was sent, so the app holds what a real login would.
		JSONObject answer = post("", 4098, new JSONObject().put("username", phone).put("password", MD5.md5ForString(pwd))
				.put("nickname", "nick"));
		JSONObject user = answer.getJSONObject("body").getJSONObject("userInfo");
		String auth = answer.getJSONObject("head").getString("auth");
		AccountManager am = AccountManager.instance(RuntimeEnvironment.getApplication());
		// Only the uid, phone, password hash, nickname and a 1 in the eleventh position are filled
		// in. The other fields stay empty or zero.
		am.setAccountInfo(RuntimeEnvironment.getApplication(), user.getInt("uid"), phone, MD5.md5ForString(pwd), 0, "",
				"", "nick", "", "", 1, "");
		am.setAuth(RuntimeEnvironment.getApplication(), auth);
		return auth;
	}

	/** The backend's record of the account with this phone. */
	protected JSONObject user(String phone) {
		try {
			JSONArray users = backend.state().getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				// Matches on the stored username, which is the phone number given at registration.
				if (phone.equals(users.getJSONObject(i).getString("username"))) {
					return users.getJSONObject(i);
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		// This is reached only when no user matches. A JSON error is wrapped above instead.
		throw new AssertionError("no user " + phone);
	}
}
