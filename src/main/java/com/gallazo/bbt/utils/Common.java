/*
 * Static helpers and shared constants for the app: cache keys, request command codes and server
 * URLs. It also holds process-wide values (version, MAC addresses, derived device ID, screen size)
 * that are computed on first use and kept in static fields. generatePostContent wraps a request
 * body in a head that carries the AccountManager auth token and a command code. errCode2String
 * maps server return codes from RetCode to resource strings. The other methods start tones and
 * vibrations, check connectivity and cameras, build a folder on external storage, and close every
 * tracked activity before exiting the process.
 */
package com.gallazo.bbt.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.gallazo.bbt.R;
import com.gallazo.bbt.activity.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Common {

	private static final String TAG = "Common";

	public static final String CACHE_KEY_USERINFO = "userinfo";
	public static final String CACHE_KEY_BIND_USER_LIST = "bind_user_list";
	public static final String CACHE_KEY_SHARE_LIST = "share_list";
	public static final String CACHE_KEY_STUDY_LIST = "study_list";
	public static final String CACHE_KEY_HABIT_LIST = "habit_list";
	public static final String CACHE_KEY_ACTION_LIST = "action_list";
	public static final String CACHE_KEY_EVENT_LIST = "event_list";
	public static final String CACHE_KEY_ROBOT_LIST = "robot_list";
	public static final String CACHE_KEY_AP_CONFIG = "ap_config";
	public static final String CACHE_KEY_UPLOAD_TOKEN = "upload_token";
	public static final String CACHE_KEY_ACTION = "action";

	public static final String ACTION_EXIT_APP = "com.gallazo.bbt.exit_app";

	public static final String VERSION_KEY = "version";

	/**
	 * Filled by initVariable; until it runs, the version getters return an empty name and 0.
	 */
	public static String mVersionName = "";
	public static int mVersionCode = 0;
	public static String mEth0Mac = "";
	public static String mWifiMac = "";
	public static String mImei = "";
	/**
	 * -1 means not yet read; the first Activity passed to a screen getter fixes the value for the
	 * whole process.
	 */
	public static int mScreenWidth = -1;
	public static int mScreenHeight = -1;

	public static final int PASSWORD_LEN_MIN = 6;
	public static final int PASSWORD_LEN_MAX = 20;
	public static final int MOBILE_PHONE_NUM_MAX = 11;

	public static final int COMMAND_GET_CODE = 0x1004;
	public static final int COMMAND_REGISTER = 0x1002;
	public static final int COMMAND_LOGIN = 0x1000;
	public static final int COMMAND_FIND_PASSWORD = 0x1006;
	public static final int COMMAND_INVITE = 0x1200;
	public static final int COMMAND_AUTH = 0x120C;
	public static final int COMMAND_FEEDBACK = 0x1225;
	public static final int COMMAND_BIND_DEVICE = 0x1010;
	public static final int COMMAND_BIND_DEVICE_GET_CODE = 0x1008;
	public static final int COMMAND_UNBIND = 0x1034;
	public static final int COMMAND_GET_BIND_USER_LIST = 0x1020;
	public static final int COMMAND_GET_SHARE_LIST = 0x1024;
	public static final int COMMAND_DELETE_SHARE = 0x1026;
	public static final int COMMAND_GET_AP_CONFIG = 0x1038;
	public static final int COMMAND_SET_AP_CONFIG = 0x1028;
	public static final int COMMAND_MODIFY_PASSWORD = 0x1042;
	public static final int COMMAND_GET_BIND_DEVICE_LIST = 0x1022;
	public static final int COMMAND_MODIFY_USER_INFO = 0x1032;
	public static final int COMMAND_NOTIFY_UPLOAD_COMPLETE = 0x1046;
	public static final int COMMAND_SET_PUSHID = 0x2000;

	public static final int COMMAND_CONTROL_ACTION = 0x1018;
	public static final int COMMAND_GET_HABIT = 0x1212;
	public static final int COMMAND_SET_HABIT = 0x1210;
	public static final int COMMAND_GET_EVENT = 0x1229;
	public static final int COMMAND_SET_EVENT = 0x1214;
	public static final int COMMAND_GET_STUDY_LIST = 0x1219;
	public static final int COMMAND_SET_ACTION = 0x1070;
	public static final int COMMAND_GET_ACTION = 0x1068;
	public static final int COMMAND_PLAY_ACTION = 0x1221;

	/**
	 * Both URLs share HOST_DOMAIN; the service endpoint uses port 15000, while the upload-token
	 * URL uses the default HTTPS port.
	 */
	public static final String HOST_DOMAIN = "service.example";
	public static final String SERVICE_URL = "https://" + HOST_DOMAIN + ":15000/babat";
	public static final String GET_UPLOAD_TOKEN_URL = "https://" + HOST_DOMAIN + "/babat/upload.php";

	/**
	 * Return codes that errCode2String maps to message strings; SUCCESS has no case there and
	 * falls to the default message.
	 */
	public class RetCode {
		public static final int SUCCESS = 0;
		public static final int PARAM_ERROR = -10000;
		public static final int USER_NOT_EXIST = -10001;
		public static final int USER_EXIST = -10002;
		public static final int CODE_ERROR = -10003;
		public static final int CODE_TIME_OUT = -10004;
		public static final int DEVICE_OFFLINE = -10005;
		public static final int NO_BINDING_DEVICE = -10006;
		public static final int IS_BINDING = -10007;
		public static final int NO_BINDING_USER = -10008;
		public static final int NO_SHARE = -10009;
		public static final int UNKNOWN_ERROR = -1;
	}

	/**
	 * Must run before getVersionName or getVersionCode return real values; a failed package lookup
	 * leaves the defaults in place.
	 */
	public static void initVariable(Context context) {
		PackageInfo pi = null;

		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
					0);
			mVersionName = pi.versionName;
			mVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	public static String getVersionName() {
		return mVersionName;
	}

	public static int getVersionCode() {
		return mVersionCode;
	}

	public static boolean isConnNetWork(Context context) {
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null and the result is false; otherwise the result is
		// whether that network is connected.
		NetworkInfo network = conManager.getActiveNetworkInfo();

		return (network != null)
				&& conManager.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Builds {"head":{auth, command, timestamp, sequence}, "body": body}, where timestamp and
	 * sequence are always 0 and auth stays empty until AccountManager.setAuth has run. A null body
	 * skips the head too, so the result is the empty object "{}".
	 */
	public static String generatePostContent(Context context, int cmd, JSONObject jsonBodyObj)  {
		JSONObject jsonObj = new JSONObject();

		if (jsonBodyObj != null) {
			try {
				JSONObject jsonHeadObj = new JSONObject();
				jsonHeadObj.put("auth", AccountManager.instance(context).getAuth());
				jsonHeadObj.put("command", cmd);
				jsonHeadObj.put("timestamp", 0);
				jsonHeadObj.put("sequence", 0);

				jsonObj.put("head", jsonHeadObj);
				jsonObj.put("body", jsonBodyObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Log.d(TAG, "generatePostContent, json=" + jsonObj.toString());
		return jsonObj.toString();
	}

	/**
	 * 获取IMEI
	 */
	public static String getImei(Context context) {
		// The ID is derived once and then cached. The Wi-Fi MAC is used if known; otherwise a
		// random value seeded by the clock is used. Either is then passed through
		// MD5.md5ForString. A random fallback is held only in memory, so a new process can derive
		// a different ID.
		if (TextUtils.isEmpty(mImei)) {
			String imei = getWifiMacAddr(context);
			if (TextUtils.isEmpty(imei)) {
				Random random = new Random(System.currentTimeMillis());
				imei = "RANDOM" + random.nextLong();
			}

			mImei = MD5.md5ForString(imei);
		}

		Log.d(TAG, "getImei, mac=" + mImei);

		return mImei;
	}

	public static String getUploadKey(Context context, String path) {
		// The suffix after the last dot is kept, so "clip/a.mp4" gives the key
		// "<id>/<millis>.mp4". With no dot, lastIndexOf gives -1 and the whole path becomes the
		// suffix.
		String postfix = path.substring(path.lastIndexOf(".") + 1);
		return getImei(context) + "/" + System.currentTimeMillis() + "." + postfix;
	}

	/**
	 * 获取eth0的mac
	 */
	public static String getEth0MacAddress(Context context) {
		// The file is read again on every call while the cached value is empty, so a failed or
		// empty read is retried later.
		if (TextUtils.isEmpty(mEth0Mac)) {
			try {
				char[] buf = new char[1024];
				StringBuffer strBuf = new StringBuffer(1000);
				BufferedReader reader = new BufferedReader(new FileReader(
						"/sys/class/net/eth0/address"));

				// Reads the sysfs file in 1024-char chunks until the end of the stream and stores
				// the text as read, without trimming.
				while (true) {
					int numRead = reader.read(buf);
					if (numRead == -1) {
						break;
					}
					String readData = String.valueOf(buf, 0, numRead);
					strBuf.append(readData);
				}

				mEth0Mac = strBuf.toString();
				reader.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		Log.d(TAG, "getEth0MacAddress, mac=" + mEth0Mac);

		return mEth0Mac;
	}

	/**
	 * 获取Wifi的mac
	 */
	public static String getWifiMacAddr(Context context) {
		// A null or empty MAC from WifiManager is not cached, so the lookup repeats on the next
		// call.
		if (TextUtils.isEmpty(mWifiMac)) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mWifiMac = wifiInfo.getMacAddress();
		}

		Log.d(TAG, "getWifiMacAddr, mac=" + mWifiMac);

		return mWifiMac;
	}

	/**
	 * 获取屏幕宽度
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Activity context) {
		// Later rotation or a different Activity does not change the cached width.
		if (-1 == mScreenWidth) {
			mScreenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
		}
		return mScreenWidth;
	}

	/**
	 * 获取屏幕的高度
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Activity context) {
		if (-1 == mScreenHeight) {
			mScreenHeight = context.getWindowManager().getDefaultDisplay()
					.getHeight();
		}
		return mScreenHeight;
	}

	/**
	 * Plays the ringback tone on a loop, already started; the caller owns the returned player and
	 * must stop and release it. If create throws one of the caught exceptions, the result is null.
	 */
	public static MediaPlayer phoneWaitSound(Context context) {
		MediaPlayer mp = null;
		try {
			mp = MediaPlayer.create(context, R.raw.outbound_ringback_tone);
			mp.setLooping(true);
			mp.start();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return mp;
	}

	/**
	 * Plays the hold tone once, without looping; the caller releases the player.
	 */
	public static MediaPlayer playHoldSound(Context context) {
		MediaPlayer mp = null;
		try {
			mp = MediaPlayer.create(context, R.raw.hold_tone);
			mp.start();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return mp;
	}

	/**
	 * Unlike the other tone helpers, this prepares the looping ringtone without starting it, so
	 * the caller must call start().
	 */
	public static MediaPlayer phoneSound(Context context) {
		MediaPlayer mp = null;
		try {
			mp = MediaPlayer.create(context, R.raw.ringtone_long);
			mp.setLooping(true);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return mp;
	}

	public static MediaPlayer shortMsgSound(Context context) {
		MediaPlayer mp = null;
		try {
			mp = MediaPlayer.create(context, R.raw.message);
			mp.start();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return mp;
	}

	public static Vibrator vibrate(Context context, boolean repeat) {
		Vibrator vib;
		vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		long[] pattern = {1000, 1000, 1000, 1000, 1000}; // OFF/ON/OFF/ON/OFF...
		// Repeat index 1 loops the pattern from its second entry, so the first delay is skipped on
		// every repeat; -1 plays the pattern once.
		vib.vibrate(pattern, repeat ? 1 : -1);

		return vib;
	}

	public static Vibrator msgVibrate(Context context, boolean repeat) {
		Vibrator vib;
		vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// Uses the same repeat rule as vibrate() with a shorter pattern; when repeating, only
		// cancel() on the returned Vibrator stops it.
		long[] pattern = {100, 10, 100, 100}; // OFF/ON/OFF/ON/OFF...
		vib.vibrate(pattern, repeat ? 1 : -1);

		return vib;
	}

	public static Vibrator keyVibrate(Context context, boolean repeat) {
		Vibrator vib;
		vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		long[] pattern = {60, 10, 60, 60}; // OFF/ON/OFF/ON/OFF...
		vib.vibrate(pattern, repeat ? 1 : -1);

		return vib;
	}

	@SuppressLint("NewApi")
	public static boolean hasFrontCamera() {
		// Camera.getNumberOfCameras exists from API level 9, so older systems report no front
		// camera.
		if (Build.VERSION.SDK_INT >= 9) {
			int count = Camera.getNumberOfCameras();
			for (int i = 0; i < count; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				// Returns on the first front-facing camera found; a device with no cameras gives
				// false.
				if (info != null
						&& info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return true;
				}
			}
		}
		return false;
	}

	public static void terminateApp() {
		// Finishes every tracked activity that is not already finishing, then ends the process
		// with System.exit(0).
		int activitySize = BaseActivity.mActivityList.size();
		for (int i = 0; i < activitySize; i++) {
			Activity activity = BaseActivity.mActivityList.get(i);
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}

		System.exit(0);

	}

	private static String getRootDir() {
		String sdcardState = Environment.getExternalStorageState();
		// With no mounted external storage the root is an empty string, and getRecordDir then
		// returns that empty string without creating anything.
		boolean sdCardExist = sdcardState.equals(Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		String rootDir = "";
		if (sdCardExist) {
			rootDir = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator
					+ "com.gallazo.bbt";
		}
		return rootDir;
	}

	public static String getRecordDir() {
		String rootPath = getRootDir();
		if (!TextUtils.isEmpty(rootPath)) {
			// Creates the folder under the app root if it is missing and returns its path.
			String recPath = rootPath + File.separator + "巴巴腾";
			File file = new File(recPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			rootPath = recPath;
		}
		return rootPath;
	}

	// 错误码转字符串
	public static String errCode2String(Context context, int code) {
		// Codes without a case, including RetCode.SUCCESS and any positive value, map to
		// request_server_exception.
		int errStrId = 0;
		String errStr = "";
		switch (code) {
			case RetCode.PARAM_ERROR:// 服务器传送数据格式不对
				errStrId = R.string.request_error_parse;
				break;
			case RetCode.USER_NOT_EXIST:
				errStrId = R.string.request_error_username_pwd_error;
				break;
			case RetCode.USER_EXIST:
				errStrId = R.string.request_error_user_exist;
				break;
			case RetCode.CODE_ERROR:
				errStrId = R.string.request_error_icode_error;
				break;
			case RetCode.CODE_TIME_OUT:
				errStrId = R.string.request_error_icode_timeout;
				break;
			case RetCode.DEVICE_OFFLINE:
				errStrId = R.string.request_error_device_offline;
				break;
			case RetCode.NO_BINDING_DEVICE:
				errStrId = R.string.request_error_no_binding_device;
				break;
			case RetCode.IS_BINDING:
				errStrId = R.string.request_error_is_binding;
				break;
			case RetCode.NO_BINDING_USER:
				errStrId = R.string.request_error_no_binding_user;
				break;
			case RetCode.NO_SHARE:
				errStrId = R.string.request_error_no_share;
				break;
			// Two codes below NO_SHARE have no RetCode constant, so they are matched by their
			// literal values.
			case -10010:
				errStrId = R.string.request_permission_denied;
				break;
			case -10011:
				errStrId = R.string.request_device_invalid;
				break;
			case RetCode.UNKNOWN_ERROR:
				errStrId = R.string.request_error_unknown;
				break;
			default:
				errStrId = R.string.request_server_exception;
				break;
		}
		if (errStrId >= 0) {
			errStr = context.getString(errStrId);
		}
		return errStr;
	}
}
