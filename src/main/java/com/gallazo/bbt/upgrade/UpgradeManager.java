/*
 * Checks a fixed upgrade address. When the reply's versionCode is higher than the installed one,
 * it remembers the package URL and tells the listener. downloadAPK has to come after such a check,
 * because it downloads from that remembered URL. The transfer runs on a new thread and saves
 * upgrade.apk to the app's external files folder, or to the cache folder. It then posts to the
 * main looper to either show a failure toast or open the package installer on the file.
 */
package com.gallazo.bbt.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.Common;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 版本升级：检查新版本，下载安装包并打开安装界面 */
public class UpgradeManager {
	private static final String TAG = "UpgradeManager";
	private static final String CHECK_URL = "http://" + Common.HOST_DOMAIN + "/babat/upgrade.php";

	public interface OnFoundNewVersionInterface {
		void onFoundNewVersionInterface(String version, String description, String uri);
	}

	private Context mContext;
	private OnFoundNewVersionInterface mListener;
	/**
	 * Empty until checkUpdate finds a newer version. download reads it on the worker thread.
	 */
	private String mApkUrl = "";
	/**
	 * Bound to the main looper, so the install intent and the toast are issued on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpgradeManager(Context context, OnFoundNewVersionInterface listener) {
		mContext = context;
		mListener = listener;
	}

	public void checkUpdate() {
		new RequestTask(mContext, CHECK_URL, "GET", "", new RequestTaskInterface() {
			@Override
			public void postExecute(String result) {
				// Network failures come back empty and are dropped silently. The listener is not
				// called, so no upgrade is offered.
				if (TextUtils.isEmpty(result)) {
					return;
				}
				try {
					JSONObject json = new JSONObject(result);
					// Only a strictly higher code counts. For example, a server code of 12 against
					// an installed 12 does nothing.
					if (json.getInt("versionCode") > Common.getVersionCode()) {
						// Saved before the listener is notified, so a listener that calls
						// downloadAPK at once already has the URL.
						mApkUrl = json.getString("url");
						mListener.onFoundNewVersionInterface(json.getString("versionName"),
								json.getString("description"), mApkUrl);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).execute(new String[0]);
	}

	public void downloadAPK() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread. apk is final so that the posted runnable can read it.
				final File apk = download();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (apk == null) {
							Toast.makeText(mContext, R.string.upgrade_download_failed,
									Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
						// Needed because mContext may not be an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				});
			}
		}).start();
	}

	private File download() {
		// getExternalFilesDir returns null when external storage is unavailable, and the internal
		// cache folder is used instead.
		File dir = mContext.getExternalFilesDir(null);
		if (dir == null) {
			dir = mContext.getCacheDir();
		}
		// The file name is fixed, so each download overwrites the previous one.
		File apk = new File(dir, "upgrade.apk");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mApkUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			return apk;
		} catch (Exception e) {
			Log.e(TAG, "download, url=" + mApkUrl + ", " + e);
			// A partly written file is deleted, so a failed download does not leave a partial
			// package behind.
			apk.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
