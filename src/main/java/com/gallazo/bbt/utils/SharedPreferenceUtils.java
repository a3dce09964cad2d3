/*
 * A thin wrapper over one private preferences file that reads and writes int values.
 */
package com.gallazo.bbt.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** 简单的键值存储 */
public class SharedPreferenceUtils {
	private static final String PREF_NAME = "bbt_config";
	private SharedPreferences mPref;

	private SharedPreferenceUtils(Context context) {
		// Uses the application context, so the wrapper never holds on to an activity.
		mPref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferenceUtils Instance(Context context) {
		// 每次按传入的 context 取，不缓存旧的 Application
		return new SharedPreferenceUtils(context);
	}

	public int getData(String key, int defValue) {
		return mPref.getInt(key, defValue);
	}

	public void saveData(String key, int value) {
		// commit writes synchronously before it returns, so the saved version code is already on
		// disk on the next launch.
		mPref.edit().putInt(key, value).commit();
	}
}
