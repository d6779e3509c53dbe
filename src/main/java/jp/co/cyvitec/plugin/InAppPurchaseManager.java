/*
 * Checks in-app purchase results and reports them to the game object InAppPurchaseManager. setup
 * must run first: it decodes a Base64 X.509 RSA public key into mPublicKey, and
 * handleActivityResult ignores every result while that key is null. For request code 10001 it
 * reads the response code, purchase data and signature from the Intent, verifies the SHA1withRSA
 * signature, and sends either the purchase data or the response code through UnitySendMessage.
 * dispose clears the key so later results are no longer handled.
 */
package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import jp.co.cyvitec.plugin.util.LogMng;

/**
 * アプリ内課金の管理
 */
public class InAppPurchaseManager {

	/** 購入リクエストコード */
	public static final int PURCHASE_REQUEST_CODE = 10001;

	/** 購入結果のkey */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** 応答コード：成功 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	/** 応答コード：エラー（応答なし） */
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/** 結果を受け取るゲームオブジェクト名 */
	public static final String GAME_OBJECT_NAME = "InAppPurchaseManager";

	/** 購入成功時のメソッド名 */
	public static final String METHOD_PURCHASE_SUCCEEDED = "OnPurchaseSucceeded";

	/** 購入失敗時のメソッド名 */
	public static final String METHOD_PURCHASE_FAILED = "OnPurchaseFailed";

	/** 署名検証用の公開鍵 */
	PublicKey mPublicKey = null;

	// 初期化
	public boolean setup(Activity activity, String base64EncodedPublicKey) {
		// Cleared before any check, so an empty or bad key leaves the manager disabled instead of
		// keeping an older key.
		mPublicKey = null;
		if (base64EncodedPublicKey == null || base64EncodedPublicKey.length() == 0) {
			LogMng.logDebug("InAppPurchaseManager: public key is empty.");
			return (false);
		}
		try {
			byte[] key = Base64.decode(base64EncodedPublicKey, Base64.DEFAULT);
			mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
		} catch (Exception e) {
			LogMng.logDebug("InAppPurchaseManager: invalid public key. " + e);
			return (false);
		}
		return (true);
	}

	// 購入結果の処理（処理しなかった場合はfalse）
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPublicKey == null || requestCode != PURCHASE_REQUEST_CODE) {
			return (false);
		}

		// These defaults apply when data is null: response 6 with no data or signature, which
		// reports as a failure with code 6.
		int response = BILLING_RESPONSE_RESULT_ERROR;
		String purchaseData = null;
		String signature = null;
		if (data != null) {
			response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
			purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
		}

		// All three must hold, so a verified purchase with a cancelled result still fails; a
		// failed signature check with response 0 sends "0".
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK
				&& verify(purchaseData, signature)) {
			UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, METHOD_PURCHASE_SUCCEEDED, purchaseData);
		} else {
			UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, METHOD_PURCHASE_FAILED, String.valueOf(response));
		}
		// True even on failure, meaning the result belonged to this manager and was consumed.
		return (true);
	}

	// 購入データの署名検証
	boolean verify(String purchaseData, String signature) {
		boolean result = false;
		if (purchaseData == null || signature == null) return (result);
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(mPublicKey);
			sig.update(purchaseData.getBytes("UTF-8"));
			result = sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			LogMng.logDebug("InAppPurchaseManager: signature verification failed. " + e);
		}
		return (result);
	}

	// 終了
	public void dispose() {
		mPublicKey = null;
	}
}
