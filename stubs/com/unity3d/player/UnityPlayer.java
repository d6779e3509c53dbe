// Unityエンジンのスタンドイン：ゲームのスクリプトへ渡す代わりに、送られたメッセージをログに書く
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	/** ログのタグ */
	public static final String TAG = "UnityPlayer";

	/** ゲームオブジェクトのメソッドへメッセージを送る */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs the call under the tag UnityPlayer, unlike Unity, which delivers the message
		// to the method of the named game object.
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
