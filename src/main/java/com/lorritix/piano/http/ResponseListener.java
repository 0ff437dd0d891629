/*
 * Gets each HttpRequest result with its sendRequest tag; code is the HTTP status or -1.
 */
package com.lorritix.piano.http;

import org.json.JSONObject;

/**
 * 请求结果回调，在主线程调用
 */
public interface ResponseListener {

	void onSuccess(Object tag, JSONObject obj);

	void onFailure(Object tag, int code);
}
