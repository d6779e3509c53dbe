/*
 * Receives the install referrer broadcast, keeps it in a static field and saves it in private
 * SharedPreferences. getReferrer prefers the in-memory value, then the saved one, and otherwise
 * logs and returns "". The context comes from GameActivity or, before the game starts, from the
 * receiver itself.
 */
package jp.co.cyvitec.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Referrer用インテントレシーバ
 */
public class ReferrerReceiver extends BroadcastReceiver {

    /** Referrer保存プリファレンス名 */
    private static final String PREF_KEY = "referrerPref";

    /** Referrer保存キー */
    private static final String REFERRER_KEY = "referrer";

    /** コンテキスト保存 */
    public static Context mActivityContext = null;

    /** referrer保持 */
    public static String mReferrer = null;

    /** 起動情報のReferrerを返す */
    public static String getReferrer(){
		String ret = "";

		if(mReferrer != null) {
			//今回受け取ったデータ
			ret = mReferrer;

		} else if(mActivityContext != null){
			//保存済みのデータ
			SharedPreferences pref = mActivityContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
			// A missing key yields "", so callers never see null from this branch.
			ret = pref.getString(REFERRER_KEY, "");
		} else {
			//エラー
			Log.e("ReferrerReceiver", "ERROR! activity context is null.");
		}

		return ret;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mReferrer = intent.getStringExtra("referrer");
		// Before GameActivity has run, the receiver's own application context is used for saving.
		if(mActivityContext == null){
			//ゲーム起動前：受け取ったコンテキストで保存する
			mActivityContext = context.getApplicationContext();
		}
		if(mActivityContext != null){
			SharedPreferences pref = mActivityContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = pref.edit();
			editor.putString(REFERRER_KEY, mReferrer);
			// commit writes synchronously, so the value is stored before onReceive returns.
			editor.commit();
		}
	}
}
