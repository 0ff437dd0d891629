/*
 * Read-only view of the signed-in user's account id, token, nick name and avatar. Each value is
 * read fresh from the default SharedPreferences on every call, so it reflects what was last
 * stored, and a missing key gives null.
 */
package com.lorritix.piano.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorritix.piano.app.PianoApp;

/**
 * 当前登录用户（登录界面保存在应用的 SharedPreferences 中）
 */
public class UserSession {

	private static final UserSession INSTANCE = new UserSession();

	public static UserSession getInstance() {
		return INSTANCE;
	}

	private String get(String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(PianoApp.getInstance());
		return prefs.getString(key, null);
	}

	public String getAccountId() {
		return get("accountId");
	}

	public String getToken() {
		return get("token");
	}

	public String getNickName() {
		return get("nickName");
	}

	public String getAvatar() {
		return get("avatar");
	}
}
