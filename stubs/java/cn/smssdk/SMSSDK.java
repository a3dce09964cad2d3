// Stand-in for MobTech's SMSSDK (cn.smssdk), an outside SMS service that can't be had here: only the
// members this app calls. It makes a random code per phone, "sends" it by logging
// "SMS to <phone>: <code>", checks the submitted code, and answers the registered handlers on the
// main thread.
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSSDK {
	private static final String TAG = "SMSSDK";

	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;
	public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

	private static final List<EventHandler> sHandlers = new ArrayList<EventHandler>();
	private static final Map<String, String> sCodes = new HashMap<String, String>();
	private static final SecureRandom sRandom = new SecureRandom();

	public static synchronized void registerEventHandler(EventHandler handler) {
		sHandlers.add(handler);
	}

	public static synchronized void unregisterAllEventHandler() {
		sHandlers.clear();
	}

	public static synchronized void getVerificationCode(String country, String phone) {
		String code = String.format("%04d", sRandom.nextInt(10000));
		sCodes.put(country + phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		Log.i(TAG, "SMS to " + phone + ": " + code);
		post(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, false);
	}

	public static synchronized void submitVerificationCode(String country, String phone, String code) {
		if (code == null || !code.equals(sCodes.get(country + phone))) {
			post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("verification code error"));
			return;
		}
		sCodes.remove(country + phone);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("country", country);
		data.put("phone", phone);
		post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
	}

	private static void post(final int event, final int result, final Object data) {
		// Handlers run on the main thread here, whereas the real SMSSDK delivers afterEvent on a
		// thread other than the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<EventHandler> handlers;
				synchronized (SMSSDK.class) {
					handlers = new ArrayList<EventHandler>(sHandlers);
				}
				for (EventHandler handler : handlers) {
					handler.afterEvent(event, result, data);
				}
			}
		});
	}
}
