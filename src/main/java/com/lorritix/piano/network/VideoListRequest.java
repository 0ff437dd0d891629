/*
 * Requests a page of videos for a score book, sending the book id as queryby and signing the map
 * before sending.
 */
package com.lorritix.piano.network;

import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.util.SignUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频列表
 * 
 */
public class VideoListRequest extends HttpRequest {

	/**
	 * 视频列表链接
	 * 
	 * @param bookID
	 *            查询条件
	 * @param page
	 * @param pagesize
	 * @param filetype
	 *            文件类型
	 */
	public void requestVideoList(String bookID, int page, int pagesize,
			int filetype) {
		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		params.put("time", time + "");
		params.put("queryby", bookID);
		params.put("fun", "IndexList");
		// Only 1 and 2 add a filetype parameter; any other value, such as 0, sends the request
		// with no filetype key at all.
		if (filetype == 1) {
			params.put("filetype", "1");
		} else if (filetype == 2) {
			params.put("filetype", "2");
		}
		params.put("pageindex", page + "");
		params.put("pagesize", pagesize + "");
		params.put("sign", SignUtils.sign(params));
		sendRequest("https://api.musicservice.example/v1/RecordVideo/IndexList", params, this);

	}
}
