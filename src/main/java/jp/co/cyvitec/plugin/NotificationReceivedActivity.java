/*
 * Turns broadcast intent extras into a status-bar notification, but only when the app's package
 * does not own the top running task, or when a non-empty force extra is present. push is static,
 * so it can also be called without a receiver instance. Extras supply tag, id, title, message,
 * sound and badge; the title falls back to the app name. isActive needs the GET_TASKS permission,
 * and without it the app always counts as inactive, so every push is shown.
 */
package jp.co.cyvitec.plugin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.List;

import jp.co.cyvitec.plugin.util.LogMng;

/**
 * 通知を受け取るレシーバ
 */
public class NotificationReceivedActivity extends BroadcastReceiver {

	/** バッジ用のkey */
	public static final String BADGE_KEY = "badge";

	/** データ用のkey */
	public static final String DATA_KEY = "data";

	/** ID用のkey */
	public static final String ID_KEY = "id";

	/** メッセージ用のkey */
	public static final String MESSAGE_KEY = "message";

	/** サウンド用のkey */
	public static final String SOUND_KEY = "sound";

	/** タイトル用のkey */
	public static final String TITLE_KEY = "title";

	/** タグ用のkey */
	public static final String TAG_KEY = "tag";

	/** 強制実行用のkey */
	public static final String ACTIVE_FORCE_KEY = "force";

	/** 通常チェックアクティブ数 */
	public static final int ACTIVE_CHECK_NUM = 1;

	/** BOOT用インテントID */
	public static final int BOOT_INTENT_ID = 0;

	/** Push通知用インテントID */
	public static final int PUSH_NOTIFICATION_INTENT_ID = 10000;

	/** Push通知用タグ */
	public static final String PUSH_NOTIFICATION_INTENT_TAG = "push_tag";

	/** 通常通知用インテントID */
	public static final int COMMON_NOTIFICATION_INTENT_ID = 0;

	/*
	 * (非 Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Does all its work in push, so direct callers and broadcasts behave identically.
		push(context, intent);
	}
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Push通知
     *
     * @param context
     *            コンテキスト
     * @param intent
     *            通知オプション
     */
    public static void push(Context context, Intent intent) {
    	// 強制指定があるか、アプリが起動中でなければ
    	// 通知を行う
    	String force = intent.getStringExtra(ACTIVE_FORCE_KEY);
    	// && binds tighter than ||, so this reads (force non-empty) || !active: force "1" notifies
    	// even while the game is on top, and a null force with the game on top shows nothing.
    	if (force != null && force.compareTo("") != 0 || !isActive(context)) {
	        // 通知オプションの取得
    		int id = intent.getIntExtra(ID_KEY, 0);
    		// id defaults to 0 and tag may be null; notify replaces any existing notification with
    		// the same tag and id.
    		String tag = intent.getStringExtra(TAG_KEY);
    		String title = intent.getStringExtra(TITLE_KEY);
    		String message = intent.getStringExtra(MESSAGE_KEY);
    		String sound = intent.getStringExtra(SOUND_KEY);
    		String badge = intent.getStringExtra(BADGE_KEY);

			// タイトル未指定の場合はアプリケーション名を使う
			if (title == null || title.compareTo("") == 0) {
				Resources r = context.getResources();
				title = r.getString(R.string.app_name);
    		}

            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    		// 設定
            Notification notification = new Notification();
            // Auto-cancel removes the notification once it is tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        	notification.icon = R.drawable.status_icon;
        	notification.tickerText = message;
            if (sound != null) {
            	// Only the presence of the sound extra matters; any value, even "", turns on the
            	// default sound.
            	notification.defaults |= Notification.DEFAULT_SOUND;
            }

            if (badge != null) {
            	int bc = 0;
            	// A badge that is not an integer, such as "abc", gives a count of 0 instead of
            	// failing.
            	try { bc = Integer.valueOf(badge); } catch (Exception e) { }
            	notification.number = bc;
            }
            // タップしたときのIntentの指定
    		Intent activityIntent = new Intent(context, GameActivity.class);
    		// Every notification uses request code 0 and an intent without extras, so all of them
    		// share one PendingIntent that opens GameActivity.
    		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		notification.setLatestEventInfo(context, title, message, contentIntent);

    		manager.notify(tag, id, notification);
    	}
    }

	/**
	 * アクティブ状態確認のため、現在実行しているアプリケーションの
	 * データを取得する。
	 * @param context
	 * 			コンテキスト
	 */
	private static boolean isActive(Context context) {
		boolean retVal = false;

		if (context.checkCallingOrSelfPermission(
				android.Manifest.permission.GET_TASKS)
				!= PackageManager.PERMISSION_GRANTED) {
			LogMng.logDebug("isActive requires GET_TASKS permission.");
		} else {
			ActivityManager am =
					(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the single most recent task is examined (ACTIVE_CHECK_NUM is 1), so the app
			// counts as active only when it is in front.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(NotificationReceivedActivity.ACTIVE_CHECK_NUM);
			if (tasks != null) {
				String packageName;
				try {
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
					packageName = info.packageName;
				} catch (Exception e) {
					// If the app's own package cannot be resolved, the app is treated as inactive.
					return retVal;
				}

		    	for (ActivityManager.RunningTaskInfo task : tasks) {
		        	ComponentName compName =
		                task.topActivity;

		            // Matches by package only, so any of the app's activities on top counts as
		            // active.
		            if (packageName.compareTo(compName.getPackageName()) == 0) {
		            	retVal = true;
		            	break;
		            }
		    	}
			}
		}

		return retVal;
	}
}
