/*
 * Wraps one private SharedPreferences file in a lazily created singleton through which the app
 * reads and writes typed values by key. getInstance builds it from CityLoveApplication.mContext,
 * so it must not be called before the Application's onCreate has set that Context. Every save
 * method writes synchronously with commit, so the value is on disk when the call returns.
 */
package com.talvalia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvivel.citylove.CityLoveApplication;

/**
 * SharedPreferences读写工具，全应用共用一个文件。
 */
public class SharedPreferenceTool {

	private static final String PREFS_NAME = "citylove_prefs";

	/**
	 * Created on the first getInstance call and kept for the life of the process; the synchronized
	 * getter stops two threads from each building one.
	 */
	private static SharedPreferenceTool instance;

	private SharedPreferences preferences;

	private SharedPreferenceTool(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferenceTool getInstance() {
		if (instance == null) {
			instance = new SharedPreferenceTool(CityLoveApplication.mContext);
		}
		return instance;
	}

	public void saveString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void saveBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void saveInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public void saveLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	public long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}
}
