/*
 * Resets a password by phone number and SMS code while a loading dialog is shown. The new password
 * is encoded with PasswordEncoder before signing. onSuccess posts the JSON text to the handler
 * under the constructor's message code, and onFailure posts the same code with a null obj after a
 * toast.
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
import com.lorritix.piano.util.PasswordEncoder;
import com.lorritix.piano.util.SignUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 找回密码（通过短信重置密码）
 * 
 * 
 */
public class PasswordResetRequest extends HttpRequest implements
		ResponseListener {

	private Context context;
	private Handler handler;
	private int messageWhat;
	private LoadingDialog loadingDialog;

	public PasswordResetRequest(Context context, Handler handler,
			int messageWhat) {
		this.context = context;
		this.handler = handler;
		this.messageWhat = messageWhat;
		setResponseListener(this);
		loadingDialog = new LoadingDialog();

	}

	/**
	 * 找回密码链接
	 * 
	 * @param context
	 * @param phoneno
	 *            手机号
	 * @param pwd
	 *            新密码
	 * @param code
	 *            验证码
	 */
	public void resetPassword(Context context, String phoneno, String pwd,
			String code) {
		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		params.put("phoneno", phoneno);
		params.put("code", code);

		// If encoding throws, newpwd is left out of the map and the request is still signed and
		// sent without it.
		try {
			params.put("newpwd", PasswordEncoder.encode(pwd));
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("fun", "RestPassword_Phone");
		params.put("platform", "3");
		params.put("mechineid", PianoApp.machineId);
		params.put("time", time + "");
		params.put("sign", SignUtils.sign(params));
		// Uses the context given to the constructor, not this method's context argument.
		loadingDialog.show(this.context);
		sendRequest("https://api.musicservice.example/v1/Account/RestPassword_Phone", params, this);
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
		// A null response posts nothing to the handler; the dialog is still cancelled below.
		if (obj != null) {
			loadingDialog.dialog.cancel();
			Message msg = new Message();
			msg.what = messageWhat;
			msg.obj = obj.toString();
			handler.sendMessage(msg);
		}
		loadingDialog.dialog.cancel();
	}

}
