/*
 * Fetches one page of recommended apps and hands the handler a list of maps, each holding the ID,
 * Title, LogoUrl and AppLink strings of one entry. requestAppList signs and sends the paged query,
 * and the callbacks registered in the constructor post to the handler with what = 36. A null obj
 * means network or parse failure. An empty list means the server state was not "0", and otherwise
 * the list follows the order of the server's data array.
 */
package com.lorritix.piano.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.http.ResponseListener;
import com.lorritix.piano.util.SignUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐应用列表
 * 
 * 
 */
public class AppRecommendListRequest extends HttpRequest implements
		ResponseListener {

	private Context context;
	private Handler handler;

	public AppRecommendListRequest(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		setResponseListener(this);

	}

	/**
	 * 列表链接
	 * 
	 * @param pageIndex
	 * @param pageSize
	 */
	public void requestAppList(int pageIndex, int pageSize) {
		Map<String, String> params = new HashMap<String, String>();

		long time = Calendar.getInstance().getTimeInMillis() / 1000;

		// Fixed category sent on every request; only the page values come from the caller.
		params.put("category", "3");
		params.put("pageindex", pageIndex + "");
		params.put("pagesize", pageSize + "");
		params.put("fun", "GetAppRecommendList");
		params.put("time", time + "");
		params.put("sign", SignUtils.sign(params));
		sendRequest("https://api.musicservice.example/v1/Syshelp/GetAppRecommendList", params, this);
	}

	@Override
	public void onFailure(Object o, int i) {
		// Same what code as the success path, with a null obj.
		Toast.makeText(context, "网络不正常", Toast.LENGTH_SHORT).show();
		Message msg = new Message();
		msg.what = 36;
		msg.obj = null;
		handler.sendMessage(msg);
	}

	@Override
	public void onSuccess(Object o, JSONObject obj) {
		List<Map<String, String>> returnData = new ArrayList<Map<String, String>>();
		try {
			String state = obj.getString("state");
			// The value is unused, but a response without "message" still throws here and ends in
			// the catch block with returnData null.
			obj.getString("message");
			if (state.equals("0")) {

				JSONArray dataArray = obj.getJSONArray("data");
				int jsonArrayLength = dataArray.length();

				Map<String, String> lMap = null;

				for (int i = 0; i < jsonArrayLength; i++) {
					JSONObject lObject = dataArray.getJSONObject(i);
					String id = lObject.getString("ID");
					String title = lObject.getString("Title");
					String logoUrl = lObject.getString("LogoUrl");
					String applink = lObject.getString("AppLink");

					// A fresh map per entry; reusing one map across iterations would make every
					// list element the same object.
					lMap = new HashMap<String, String>();
					lMap.put("ID", id);
					lMap.put("Title", title);
					lMap.put("LogoUrl", logoUrl);
					lMap.put("AppLink", applink);
					returnData.add(lMap);
				}

			}
		} catch (Exception e) {
			Toast.makeText(context, "网络不正常", Toast.LENGTH_SHORT).show();
			returnData = null;
		}
		// Posted on every success path, whether returnData is a filled list, an empty list or
		// null.
		Message msg = new Message();
		msg.what = 36;
		msg.obj = returnData;
		handler.sendMessage(msg);
	}

}
