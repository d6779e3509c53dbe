/*
 * Robolectric tests that send broadcasts to NotificationReceivedActivity, registered through the
 * manifest, and inspect the notifications it posts through the shadow NotificationManager. push
 * builds the extras the receiver reads and idles the main looper so the broadcast is delivered
 * before the checks run.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

// 通知：マニフェストのNotificationReceivedActivityへブロードキャストを送る
@RunWith(RobolectricTestRunner.class)
public class NotificationReceivedActivityTest {

	Application mApp = RuntimeEnvironment.getApplication();
	ShadowNotificationManager mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));

	void push(int id, String title, String badge, String force) {
		mApp.sendBroadcast(new Intent(mApp, NotificationReceivedActivity.class).putExtra("id", id).putExtra("tag", "tag" + id)
				.putExtra("title", title).putExtra("message", "hello").putExtra("badge", badge).putExtra("sound", "on").putExtra("force", force));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void broadcastPostsNotification() {
		// A null title falls back to "Game", badge "3" becomes number 3, sound "on" sets
		// DEFAULT_SOUND, and tapping opens GameActivity; lookups use tag "tag" plus id, together
		// with the id.
		push(7, null, "3", null);
		Notification n = mNotifications.getNotification("tag7", 7);
		assertEquals(3, n.number);
		assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
		assertEquals(R.drawable.status_icon, n.icon);
		assertEquals("Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(GameActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// A non-numeric badge such as "many" gives number 0 instead of an error, and a given title
		// is used as is.
		push(8, "News", "many", null);
		n = mNotifications.getNotification("tag8", 8);
		assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(0, n.number);
	}

	@Test
	public void noNotificationWhileGameIsOnTopUnlessForced() {
		// GET_TASKS plus a running task with GameActivity on top makes the game count as in the
		// foreground.
		shadowOf(mApp).grantPermissions(android.Manifest.permission.GET_TASKS);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(mApp, GameActivity.class);
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		// In the foreground nothing is posted unless force is "1", which posts exactly one
		// notification.
		push(1, null, "1", null);
		assertEquals(0, mNotifications.size());

		push(2, null, "1", "1");
		assertEquals(1, mNotifications.size());
	}
}
