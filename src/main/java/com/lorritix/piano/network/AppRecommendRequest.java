/*
 * Builds and signs the same paged recommended-app query as AppRecommendListRequest, with category
 * fixed at "3". It sends the query through the inherited sendRequest and has no listener or
 * handler of its own.
 */
package com.lorritix.piano.network;

import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.util.SignUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 推荐应用列表
 * 
 * 
 */
public class AppRecommendRequest extends HttpRequest {
	/**
	 * 列表链接
	 * 
	 * @param pageIndex
	 * @param pageSize
	 */
	public void requestAppList(int pageIndex, int pageSize) {
		Map<String, String> params = new HashMap<String, String>();

		long time = Calendar.getInstance().getTimeInMillis() / 1000;

		params.put("category", "3");
		params.put("pageindex", pageIndex + "");
		params.put("pagesize", pageSize + "");
		params.put("fun", "GetAppRecommendList");
		params.put("time", time + "");
		params.put("sign", SignUtils.sign(params));
		sendRequest("https://api.musicservice.example/v1/Syshelp/GetAppRecommendList", params, this);
	}
}
