/*
 * Sends signed order requests for the signed-in user. payOrder pays an order with a comment and a
 * count, and requestOrderDetail fetches one order's details by type. Both read the account id and
 * token from UserSession at call time and the machine id from PianoApp.
 */
package com.lorritix.piano.network;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.data.UserSession;
import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.util.SignUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 订单相关请求
 * 
 * 
 */
public class OrderRequest extends HttpRequest {

	/**
	 * 支付订单
	 * 
	 * @param bookid
	 *            订单ID
	 * @param comment
	 *            点评内容
	 */
	public void payOrder(String bookid, String comment, String num) {

		// Read on each call, so a later sign-in or sign-out changes what the next request carries.
		UserSession session = UserSession.getInstance();

		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		params.put("accountid", session.getAccountId());
		params.put("token", session.getToken());
		// The bookid argument is sent as orderid.
		params.put("orderid", bookid);
		params.put("mechineid", PianoApp.machineId);
		params.put("fun", "PayOrder");
		params.put("platform", "3");
		params.put("time", time + "");
		params.put("comment", comment);
		params.put("num", num);
		// Put last so the comment and num values are part of the signed input.
		params.put("sign", SignUtils.sign(params));
		sendRequest("https://api.musicservice.example/v1/GB/PayOrder", params, this);
	}

	/**
	 * 订单详细链接
	 * 
	 * @param bookid
	 *            订单ID
	 * @param type
	 *            类型
	 */
	public void requestOrderDetail(String bookid, String type) {

		UserSession session = UserSession.getInstance();

		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		params.put("accountid", session.getAccountId());
		params.put("token", session.getToken());
		params.put("orderid", bookid);
		params.put("mechineid", PianoApp.machineId);
		params.put("fun", "OrderDetail");
		params.put("platform", "3");
		params.put("type", type);
		params.put("time", time + "");
		params.put("sign", SignUtils.sign(params));
		sendRequest("https://api.musicservice.example/v1/GB/OrderDetail", params, this);
	}
}
