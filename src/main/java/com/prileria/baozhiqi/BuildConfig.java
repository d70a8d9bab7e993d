package com.prileria.baozhiqi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.prileria.baozhiqi";
	public static final String BUILD_TYPE = "release";
	public static final String OAK = "YOUR_APP_KEY";
	public static final String UTSVersion = "43453535383037";
	public static final int VERSION_CODE = 121;
	public static final String VERSION_NAME = "1.2.1";
}
