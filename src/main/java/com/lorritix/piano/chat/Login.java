/*
 * Singleton chat-login request that keeps the chat user name and the plain password decoded from
 * the server's DES text. login() posts them with a time in seconds and a sign over all the params
 * to the chat login URL. Because it passes itself as the tag, whichever listener was last set on
 * this shared instance receives the result.
 */
package com.lorritix.piano.chat;

import android.preference.PreferenceManager;

import com.lorritix.piano.app.AppConfig;
import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.util.PasswordEncoder;
import com.lorritix.piano.util.SignUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 聊天账号登录，结果交给聊天界面设置的 ResponseListener
 */
public class Login extends HttpRequest {

	private static final Login INSTANCE = new Login();
	private String userName;
	private String password;

	public static Login getInstance() {
		return INSTANCE;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * 保存服务器返回的 DES 加密密码
	 */
	public void setDESPassword(String des) throws Exception {
		// Throws if the text is not valid Base64 or does not decrypt under DES_KEY, and the old
		// password is kept then.
		this.password = PasswordEncoder.decode(des);
	}

	/**
	 * 保存聊天联系人的昵称和头像
	 */
	public void saveFriend(String account, String nickName, String avatar) {
		// Keys are per account: account piano1001 gives friend_nick_piano1001, and a second call
		// for the same account overwrites both values.
		PreferenceManager.getDefaultSharedPreferences(PianoApp.getInstance()).edit()
				.putString("friend_nick_" + account, nickName)
				.putString("friend_avatar_" + account, avatar).apply();
	}

	public void login() {
		login(userName, password);
	}

	public void login(String user, String pwd) {
		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		params.put("username", user);
		params.put("password", pwd);
		params.put("time", time + "");
		// Computed after the other three entries so that it covers them; the sign entry itself is
		// added afterwards and is not hashed.
		params.put("sign", SignUtils.sign(params));
		sendRequest(AppConfig.CHAT_LOGIN_URL, params, this);
	}
}
