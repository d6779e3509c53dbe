/*
 * Writes debug messages to the Android log under the fixed tag cyvitec.
 */
package jp.co.cyvitec.plugin.util;

import android.util.Log;

/**
 * ログ出力
 */
public class LogMng {

	/** ログのタグ */
	public static final String TAG = "cyvitec";

	/** デバッグログ出力 */
	public static void logDebug(String message) {
		Log.d(TAG, message);
	}
}
