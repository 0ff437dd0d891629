/*
 * DES in ECB mode with PKCS5 padding, keyed from the UTF-8 bytes of DES_KEY, with single-line
 * Base64 as the text form, so decode reverses encode. A fresh Cipher is built on each call, so the
 * methods share no state.
 */
package com.lorritix.piano.util;

import android.util.Base64;

import com.lorritix.piano.app.AppConfig;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 密码 DES 加解密（Base64）
 */
public class PasswordEncoder {

	public static String encode(String password) throws Exception {
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(
				password.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decode(String encoded) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(
				Base64.decode(encoded, Base64.NO_WRAP)), "UTF-8");
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(AppConfig.DES_KEY.getBytes("UTF-8"))));
		return cipher;
	}
}
