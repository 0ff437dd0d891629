/*
 * Application subclass that publishes itself through a static instance for code without a Context,
 * and fixes a machine id at startup: the device's ANDROID_ID, or else a random UUID stored once in
 * the default preferences so that every later launch reuses the same id.
 */
package com.lorritix.piano.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * 应用入口，保存机器码
 */
public class PianoApp extends Application {

	private static PianoApp instance;
	public static String machineId;

	/**
	 * Null until onCreate has run, so callers must not use it earlier.
	 */
	public static PianoApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		String id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (id == null) {
			// 设备没有 ANDROID_ID 时生成一次并保存
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			id = prefs.getString("machineId", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("machineId", id).apply();
			}
		}
		machineId = id;
	}
}
