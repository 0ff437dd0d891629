/*
 * Sends three signed user requests through the inherited sendRequest: updating profile fields,
 * posting a find-a-teacher request, and fetching the profile. Each method takes the account id,
 * token and machine id from its caller. Each also adds AppConfig.APP_NAME as appname and the
 * current time in seconds, then signs the map last.
 */
package com.lorritix.piano.network;

import com.lorritix.piano.app.AppConfig;
import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.util.SignUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 完善或修改用户信息
 * 
 * 
 */
public class UserInfoRequest extends HttpRequest {

	/**
	 * 修改用户信息
	 * 
	 * @param accountId
	 * @param nickname
	 * @param realname
	 * @param phoneno
	 * @param gender
	 * @param email
	 * @param address
	 * @param token
	 * @param machineId
	 */
	public void updateUserInfo(String accountId, String nickname,
			String realname, String phoneno, String gender, String email,
			String address, String token, String machineId) {
		// HashMap accepts null values, so a null argument reaches SignUtils.sign as a null entry
		// rather than failing here.
		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		params.put("accountid", accountId);
		params.put("nickname", nickname);
		params.put("realname", realname);
		params.put("phoneno", phoneno);
		params.put("gender", gender);
		params.put("email", email);
		params.put("address", address);
		params.put("appname", AppConfig.APP_NAME);
		params.put("token", token);
		// The machine id comes from the caller here, unlike the request classes that read
		// PianoApp.machineId.
		params.put("mechineid", machineId);
		params.put("fun", "UpdateUserInfo");
		params.put("time", time + "");
		params.put("sign", SignUtils.sign(params));
		sendRequest("https://api.musicservice.example/v1/User/UpdateUserInfo", params, this);
	}

	/**
	 * 找老师
	 * 
	 * @param mechineid
	 * @param accountid
	 * @param token
	 * @param stuphone
	 * @param stuname
	 * @param courseaddress
	 * @param otherrequire
	 * @param teachway
	 * @param courseprice
	 * @param teagender
	 * @param teaexperience
	 * @param teatype
	 * @param teachobject
	 */
	public void findTeacher(String mechineid, String accountid, String token,
			String stuphone, String stuname, String courseaddress,
			String otherrequire, String teachway, String courseprice,
			String teagender, String teaexperience, String teatype,
			String teachobject) {

		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		// The puts come in a different order than in the other methods, but HashMap iteration does
		// not follow insertion order, so this order does not change the map passed to
		// SignUtils.sign.
		params.put("fun", "FindTeacher");
		params.put("appname", AppConfig.APP_NAME);
		params.put("mechineid", mechineid);
		params.put("time", time + "");
		params.put("accountid", accountid);
		params.put("token", token);
		params.put("stuphone", stuphone);
		params.put("stuname", stuname);
		params.put("courseaddress", courseaddress);
		params.put("otherrequire", otherrequire);
		params.put("teachway", teachway);
		params.put("courseprice", courseprice);
		params.put("teagender", teagender);
		params.put("teaexperience", teaexperience);
		params.put("teatype", teatype);
		params.put("teachobject", teachobject);
		// Put after all thirteen arguments and the fixed fields, so each of them is part of the
		// signed input.
		params.put("sign", SignUtils.sign(params));
		sendRequest("https://api.musicservice.example/v1/BT/FindTeacher", params, this);

	}

	/**
	 * 显示用户信息
	 * 
	 * @param accountId
	 *            用户编号
	 * @param token
	 * @param machineId
	 */
	public void showUserInfo(String accountId, String token, String machineId) {
		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		params.put("accountid", accountId);
		params.put("token", token);
		params.put("mechineid", machineId);
		params.put("appname", AppConfig.APP_NAME);
		params.put("fun", "ShowUserInfo");
		params.put("time", time + "");
		params.put("sign", SignUtils.sign(params));
		// Only identity fields, app name, fun and time are sent; no profile values go with this
		// call.
		sendRequest("https://api.musicservice.example/v1/User/ShowUserInfo", params, this);

	}

}
