/*
 * Robolectric test of the invite code path: an INSTALL_REFERRER broadcast reaches
 * ReferrerReceiver, and GameActivity.getInviteCode returns its referrer, first from the static
 * mReferrer and then from stored data after the statics are cleared.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 招待コード：INSTALL_REFERRERのブロードキャストをマニフェストのReferrerReceiverが受け取る
@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

	@Test
	public void inviteCodeFromReferrerBroadcast() {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "invite123"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("invite123", activity.getInviteCode());

		// 新しいプロセス：保存済みのデータ
		ReferrerReceiver.mReferrer = null;
		assertEquals("invite123", activity.getInviteCode());

		// With no stored context, getInviteCode must return an empty string rather than fail.
		ReferrerReceiver.mActivityContext = null;
		assertEquals("", activity.getInviteCode());

		// ゲーム起動前に届いたReferrerも新しいプロセスに残る
		activity.getApplicationContext().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "before"));
		shadowOf(Looper.getMainLooper()).idle();
		ReferrerReceiver.mReferrer = null;
		ReferrerReceiver.mActivityContext = null;
		// Launching a new activity sets mActivityContext again, which lets getInviteCode read the
		// stored "before".
		assertEquals("before", Robolectric.buildActivity(GameActivity.class).setup().get().getInviteCode());
	}
}
