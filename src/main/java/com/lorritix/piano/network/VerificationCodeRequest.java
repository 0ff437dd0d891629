/*
 * Sends and checks SMS verification codes through the inherited sendRequest. Both calls are signed
 * with the current time in seconds and tagged with AppConfig.APP_NAME. requestPhoneCode carries
 * the account id and token of an existing account, while checkPhoneCode needs only the phone
 * number, the code and the machine id.
 */
package com.lorritix.piano.network;

import com.lorritix.piano.app.AppConfig;
import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.util.SignUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取验证码及校验验证码
 * 
 * 
 */
public class VerificationCodeRequest extends HttpRequest {

	/**
	 * 发送短信验证码
	 * 
	 * @param accountId
	 *            账号
	 * @param token
	 *            验证
	 * @param phoneno
	 *            手机号
	 * @param machineId
	 *            机器码
	 */
	public void requestPhoneCode(String accountId, String token,
			String phoneno, String machineId) {
		// Unlike AccountPhoneCodeRequest, this sends no mode and no platform value and goes to the
		// User endpoint instead of Account.
		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		params.put("accountid", accountId);
		params.put("token", token);
		params.put("phoneno", phoneno);
		params.put("mechineid", machineId);
		params.put("appname", AppConfig.APP_NAME);
		params.put("fun", "PhoneCode");
		params.put("time", time + "");
		params.put("sign", SignUtils.sign(params));
		sendRequest("https://api.musicservice.example/v1/User/PhoneCode", params, this);
	}

	/**
	 * 检查短信验证码
	 * 
	 * @param phoneno
	 *            手机号
	 * @param code
	 *            验证码
	 * @param machineId
	 *            机器码
	 */
	public void checkPhoneCode(String phoneno, String code, String machineId) {
		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		params.put("phoneno", phoneno);
		params.put("code", code);
		params.put("mechineid", machineId);
		params.put("appname", AppConfig.APP_NAME);
		params.put("fun", "CheckPhoneCode");
		params.put("time", time + "");
		// Put last so the phone number and code are part of the signed input.
		params.put("sign", SignUtils.sign(params));
		sendRequest("https://api.musicservice.example/v1/User/CheckPhoneCode", params, this);
	}
}
