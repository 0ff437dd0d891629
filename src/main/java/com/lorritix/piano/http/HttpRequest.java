/*
 * Base for requests. sendRequest form-encodes the params on a new thread, POSTs them, parses the
 * body as one JSON object and hands it with the caller's tag to onSuccess on the main looper. Any
 * failure, including a status of 400 or more, goes to onFailure with the status code, or -1 when
 * no status was received. Subclasses such as Login set the listener and call sendRequest.
 */
package com.lorritix.piano.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * 在后台线程以表单 POST 发送请求，把 JSON 结果交回主线程的 ResponseListener
 */
public class HttpRequest {

	private ResponseListener responseListener;

	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	public void sendRequest(final String url, final Map<String, String> params,
			final Object tag) {
		new Thread(() -> {
			int code = -1;
			try {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> e : params.entrySet()) {
					// Null values are left out, as SignUtils also leaves them out of the sign.
					if (e.getValue() == null) {
						continue;
					}
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
				code = conn.getResponseCode();
				// Throwing here, after code is set, makes onFailure get the real status, e.g. 500.
				if (code >= 400) {
					throw new IOException("HTTP " + code);
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					bytes.write(buf, 0, n);
				}
				conn.disconnect();
				// A body that is not a JSON object, e.g. plain text sent with status 200, throws
				// here and reaches onFailure with code 200.
				final JSONObject obj = new JSONObject(bytes.toString("UTF-8"));
				post(() -> responseListener.onSuccess(tag, obj));
			} catch (Exception e) {
				final int failCode = code;
				post(() -> responseListener.onFailure(tag, failCode));
			}
		}).start();
	}

	private void post(Runnable r) {
		// Without a listener the result is dropped. The callback reads the field again when it
		// runs, so it goes to the listener set at that time.
		if (responseListener != null) {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
