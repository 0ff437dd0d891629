/*
 * Registers the signed-in account for chat and then logs in to chat with the credentials the
 * server returns. registerUser sends the signed request. onSuccess stores the Account and Pwd
 * values in the Login singleton, saves the user's own nickname and avatar as a friend entry, then
 * logs in. A non-zero state or any exception posts the empty message 1002 to the handler.
 */
package com.lorritix.piano.network;

import android.content.Context;
import android.os.Handler;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.chat.Login;
import com.lorritix.piano.data.UserSession;
import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.http.ResponseListener;
import com.lorritix.piano.util.SignUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册聊天账号
 * 
 * 
 */
public class ChatRegisterRequest extends HttpRequest implements
		ResponseListener {
	private Context context;
	private Handler handler;
	/**
	 * Read only in onSuccess, so setAutoLogin must be called before the response arrives to take
	 * effect.
	 */
	private boolean autoLogin = false;

	public ChatRegisterRequest(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		setResponseListener(this);
	}

	/**
	 * 注册聊天用户
	 * 
	 * @param accountId
	 * @param token
	 */
	public void registerUser(String accountId, String token) {
		Map<String, String> params = new HashMap<String, String>();

		long time = Calendar.getInstance().getTimeInMillis() / 1000;

		params.put("hxappname", "YOUR_HX_APP_NAME");
		params.put("mechineid", PianoApp.machineId);
		params.put("accountid", accountId);
		params.put("token", token);
		params.put("fun", "Regist");
		params.put("time", time + "");
		params.put("sign", SignUtils.sign(params));
		sendRequest("https://api.musicservice.example//v1/HX/Regist", params, this);
	}

	/**
	 * Network failure neither shows a toast nor posts to the handler.
	 */
	@Override
	public void onFailure(Object o, int i) {
		
	}

	@Override
	public void onSuccess(Object o, JSONObject obj) {

		try {
			String state = obj.getString("state");

			if (state.equals("0")) {
				JSONObject hxObj = obj.getJSONObject("data");
				// Stored before the login calls below, which read the user name back from Login.
				Login.getInstance().setUserName(hxObj.getString("Account"));
				Login.getInstance().setDESPassword(hxObj.getString("Pwd"));
				Login.getInstance().saveFriend(hxObj.getString("Account"),
						UserSession.getInstance().getNickName(),
						UserSession.getInstance().getAvatar());// 保存自己的信息
				// true calls the no-argument login; false passes the user name and password just
				// stored.
				if (autoLogin) {
					Login.getInstance().login();
				} else {
					Login.getInstance().login(
							Login.getInstance().getUserName(),
							Login.getInstance().getPassword());
				}

			} else {
				handler.sendEmptyMessage(1002);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(1002);
		}
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
}
