// Stand-in for JPush's JPushInterface (cn.jpush.android.api), an outside push service that can't be had
// here: only the members this app uses. init gives one registration id per install (kept in
// SharedPreferences) and broadcasts it to the app's receiver.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";

	private static final String PREFS = "jpush";
	private static final String KEY_ID = "registration_id";

	public static void init(Context context) {
		final Context app = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				String id = sp.getString(KEY_ID, "");
				if (id.isEmpty()) {
					// The id is drawn at random here and kept in preferences; in the real JPush
					// SDK the registration id is issued by JPush's servers.
					id = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
					sp.edit().putString(KEY_ID, id).commit();
				}
				Intent intent = new Intent(ACTION_REGISTRATION_ID);
				intent.setPackage(app.getPackageName());
				intent.putExtra(EXTRA_REGISTRATION_ID, id);
				app.sendBroadcast(intent);
			}
		});
	}

	public static String getRegistrationID(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
	}
}
