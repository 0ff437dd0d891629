/*
 * Requests an SMS verification code for a phone number and reports the outcome to a
 * caller-supplied Handler under the message code given to the constructor. The constructor
 * registers this object as its own response listener. requestPhoneCode opens a loading dialog and
 * sends the signed call, and onSuccess or onFailure later close the dialog and post the result.
 */
package com.lorritix.piano.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.view.LoadingDialog;
import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.http.ResponseListener;
import com.lorritix.piano.util.SignUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取验证码
 * 
 * 
 */
public class AccountPhoneCodeRequest extends HttpRequest implements
		ResponseListener {

	private Context context;
	private Handler handler;
	private LoadingDialog loadingDialog;
	/**
	 * Put in Message.what on every message this class posts, so one Handler can tell this
	 * request's replies from others.
	 */
	private int messageWhat;

	public AccountPhoneCodeRequest(Context context, Handler handler,

	int messageWhat) {
		this.context = context;
		this.handler = handler;
		this.messageWhat = messageWhat;
		setResponseListener(this);
		loadingDialog = new LoadingDialog();
	}

	/**
	 * 获取验证码链接
	 * 
	 * @param phoneno
	 *            手机号
	 * @param mode
	 *            验证类型
	 */

	public void requestPhoneCode(String phoneno, String mode) {
		Map<String, String> params = new HashMap<String, String>();
		// Seconds since the epoch; for example 1,700,000,123,456 ms becomes 1700000123.
		long time = Calendar.getInstance().getTimeInMillis() / 1000;

		params.put("phoneno", phoneno);
		params.put("mode", mode);
		params.put("fun", "PhoneCode");
		params.put("platform", "3");
		params.put("mechineid", PianoApp.machineId);
		params.put("time", time + "");
		// The signature is computed from the map as it stands here, so any parameter meant to be
		// signed must be put before this line.
		params.put("sign", SignUtils.sign(params));
		loadingDialog.show(context);
		sendRequest("https://api.musicservice.example/v1/Account/PhoneCode", params, this);
	}

	@Override
	public void onFailure(Object o, int i) {
		loadingDialog.dialog.cancel();
		Toast.makeText(context, "网络不正常", Toast.LENGTH_SHORT).show();
		Message msg = new Message();
		msg.what = messageWhat;
		msg.obj = null;
		handler.sendMessage(msg);
	}

	@Override
	public void onSuccess(Object o, JSONObject obj) {
		try {
			String state = obj.getString("state");
			// A non-zero state shows the server's message as a toast and posts nothing, so the
			// handler hears only of success or of a parse failure.
			if (state.equals("0")) {
				Message msg = Message.obtain();
				msg.obj = obj.toString();
				msg.what = messageWhat;
				handler.sendMessage(msg);
			} else {
				Toast.makeText(context, obj.getString("message"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Message.obtain leaves obj null, so the handler sees the same null obj as after a
			// network failure.
			Message msg = Message.obtain();
			msg.what = messageWhat;
			handler.sendMessage(msg);
		}
		// Runs after every branch, including the parse-failure path.
		loadingDialog.dialog.cancel();
	}

}
