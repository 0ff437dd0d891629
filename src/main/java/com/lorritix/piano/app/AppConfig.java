/*
 * Shared constants: SignUtils hashes with SIGN_KEY, PasswordEncoder keys DES with DES_KEY, and
 * Login posts to CHAT_LOGIN_URL.
 */
package com.lorritix.piano.app;

/**
 * 应用配置（发布时换成真实的值）
 */
public class AppConfig {

	public static final String APP_NAME = "YOUR_APP_NAME";

	/** 请求签名密钥 */
	public static final String SIGN_KEY = "YOUR_SIGN_KEY";

	/** 密码 DES 加密密钥 */
	public static final String DES_KEY = "YOUR_DES_KEY";

	/** 聊天服务登录地址 */
	public static final String CHAT_LOGIN_URL = "https://api.musicservice.example/v1/HX/Login";
}
