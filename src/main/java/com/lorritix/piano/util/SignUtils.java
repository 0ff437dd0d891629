/*
 * The TreeMap copy sorts by key without touching the caller's map: params {username=a, time=5}
 * give the text time=5&username=a followed by SIGN_KEY, and the digest is written as 32 lowercase
 * hex digits.
 */
package com.lorritix.piano.util;

import com.lorritix.piano.app.AppConfig;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名：非空参数按键排序，k=v 用 & 连接，加上密钥后取 MD5
 */
public class SignUtils {

	public static String sign(Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (e.getValue() != null) {
				text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=')
						.append(e.getValue());
			}
		}
		text.append(AppConfig.SIGN_KEY);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(
					text.toString().getBytes("UTF-8"))) {
				// Formatter prints a negative byte as unsigned, so -1 gives ff and every byte
				// takes exactly two digits.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
