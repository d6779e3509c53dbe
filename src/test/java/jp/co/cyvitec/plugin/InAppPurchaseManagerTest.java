/*
 * Robolectric test of the whole purchase path: the game sets up the manager through GameActivity
 * with a generated RSA public key, then store results arrive through onActivityResult. Messages
 * sent to the game are read back from the log tag UnityPlayer, where UnitySendMessage writes them
 * in this test build as object.method(message).
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// 課金：ゲームが公開鍵で初期化し、ストアの結果がonActivityResultで届く
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerTest {

	static final int REQUEST = InAppPurchaseManager.PURCHASE_REQUEST_CODE;
	static final String DATA = "{\"productId\":\"gem_100\",\"purchaseState\":0}";

	/**
	 * Signs the same way verify checks: SHA1withRSA over the UTF-8 bytes, Base64 without line
	 * breaks, which the DEFAULT decoder in verify accepts.
	 */
	static String sign(KeyPair keys, String data) throws Exception {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(keys.getPrivate());
		sig.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
	}

	/**
	 * A store result with response 0 and DATA, so that only the signature differs between the
	 * cases.
	 */
	static Intent result(String signature) {
		return new Intent().putExtra(InAppPurchaseManager.RESPONSE_CODE, 0)
				.putExtra(InAppPurchaseManager.INAPP_PURCHASE_DATA, DATA)
				.putExtra(InAppPurchaseManager.INAPP_DATA_SIGNATURE, signature);
	}

	// ゲームに送られた最後のメッセージ
	static String toldGame() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
		// Null when nothing has been sent yet.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	@Test
	public void purchaseResultReachesGame() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		// other is a second key pair, whose signatures must not verify against the public key of
		// keys.
		KeyPair other = generator.generateKeyPair();
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = controller.get();

		// An empty key must fail setup, and the valid key set right after must succeed.
		assertFalse(activity.setup_InAppPurchaseManager(""));
		assertTrue(activity.setup_InAppPurchaseManager(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));

		activity.onActivityResult(REQUEST, Activity.RESULT_OK, result(sign(keys, DATA)));
		assertEquals("InAppPurchaseManager.OnPurchaseSucceeded(" + DATA + ")", toldGame());

		activity.onActivityResult(REQUEST, Activity.RESULT_OK, result(sign(other, DATA)));
		// Wrong signer: the result and the response are both OK, yet the game gets a failure
		// carrying response code 0.
		assertEquals("InAppPurchaseManager.OnPurchaseFailed(0)", toldGame());

		// Cancelled with no data or signature: the failure carries response 1, taken from the
		// intent.
		activity.onActivityResult(REQUEST, Activity.RESULT_CANCELED, new Intent().putExtra(InAppPurchaseManager.RESPONSE_CODE, 1));
		assertEquals("InAppPurchaseManager.OnPurchaseFailed(1)", toldGame());

		InAppPurchaseManager manager = activity.getInAppPurchaseManager();
		// A different request code is left unhandled, so false is returned.
		assertFalse(manager.handleActivityResult(REQUEST + 1, Activity.RESULT_OK, result(sign(keys, DATA))));

		controller.destroy();
		// After destroy the same manager returns false for a valid result, as it does when no key
		// is set.
		assertFalse(manager.handleActivityResult(REQUEST, Activity.RESULT_OK, result(sign(keys, DATA))));
	}
}
