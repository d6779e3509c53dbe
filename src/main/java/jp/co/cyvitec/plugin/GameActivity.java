/*
 * Extends the Unity native activity with public helpers for network state, window flags, app paths
 * and version, storage and memory figures, the clipboard, Wi-Fi multicast locks and address, and
 * invite data. It owns one InAppPurchaseManager, which is set up on request, gets first refusal on
 * every activity result and is disposed when the activity is destroyed. Window changes are always
 * routed to the UI thread. Immersive mode is reapplied 300 ms after each focus gain. The install
 * referrer is read through ReferrerReceiver, which receives the application context in onCreate.
 */
package jp.co.cyvitec.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.util.HashMap;

public class GameActivity extends UnityPlayerNativeActivity {

	/**
	 * Created with the activity and shared by setup, onActivityResult and onDestroy, so purchase
	 * state lives exactly as long as this activity.
	 */
	InAppPurchaseManager mInAppPurchaseManage = new InAppPurchaseManager();
	// IMMERSIVEモード再設定待ち時間
    public static final int DEFAULT_SLEEP_IMMERSIVE = 300;
	/*	課金*/
	public InAppPurchaseManager getInAppPurchaseManager(){
		return this.mInAppPurchaseManage;
	}

	// 起動
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Once the Unity player is created, the application context is handed to ReferrerReceiver
	    // so getReferrer can fall back to the stored referrer when no broadcast arrived in this
	    // process.
	    super.onCreate(savedInstanceState);

	    //インストールリファラーの保持
	    ReferrerReceiver.mActivityContext = getApplicationContext();
    }

	// initialize InAppPurchaseManager
	public boolean setup_InAppPurchaseManager(String base64EncodedPublicKey){
		// Passes this activity along with the key, and returns the manager's own success result
		// unchanged.
		return mInAppPurchaseManage.setup(this, base64EncodedPublicKey);
	}


	// call back
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Pass on the activity result to the helper for handling
		if ( !mInAppPurchaseManage.handleActivityResult(requestCode, resultCode, data) ){
	        // not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	// 終了時処理
	@Override
	public void onDestroy() {
		// The Unity player is torn down first, and only then is the purchase manager released.
		super.onDestroy();
		mInAppPurchaseManage.dispose();
	}



	/**
     * ウィンドウのフォーカスが変化したときにkickする
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
        	// Focus returns after dialogs or app switches, and the system may have shown its bars
        	// again, so the flags are reapplied after a 300 ms delay instead of at once.
        	setImmersiveStickyEx(DEFAULT_SLEEP_IMMERSIVE);
        }
    }


    /* システム */
	public boolean isNetworkReachable() {
		// Stays false if the context, the connectivity service or the active network is missing;
		// any available active network counts, whatever its type.
		boolean result = false;
		Context context = getApplicationContext();
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(manager != null) {
				NetworkInfo info = manager.getActiveNetworkInfo();
				if( info != null  &&  info.isAvailable() ){
					result = true;
				}
			}
		}

		return (result);
	}
	public boolean isNetworkReachableMobile() {
		boolean result = false;
		Context context = getApplicationContext();
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo info = manager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					// The five mobile subtypes give true, while TYPE_WIFI and any type not listed
					// leave the result false.
					switch (info.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
						result = true;
						break;
					case ConnectivityManager.TYPE_MOBILE_DUN:
						result = true;
						break;
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
						result = true;
						break;
					case ConnectivityManager.TYPE_MOBILE_MMS:
						result = true;
						break;
					case ConnectivityManager.TYPE_MOBILE_SUPL:
						result = true;
						break;
					case ConnectivityManager.TYPE_WIFI:
						break;
					}
				}
			}
		}

		return (result);
	}
	public boolean isNetworkReachableWiFi() {
		boolean result = false;
		Context context = getApplicationContext();
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo info = manager.getActiveNetworkInfo();
				// True only when the active network is available and is Wi-Fi; Ethernet or mobile
				// give false.
				if (info != null && info.isAvailable() &&  ConnectivityManager.TYPE_WIFI == info.getType() ) {
					result = true;
				}
			}
		}

		return (result);
	}

	public void setKeepScreen(boolean keep) {
		final Window window = getWindow();
		// run
		runOnUiThread(new Runnable() {
			public void run() {
				// keep is read inside the Runnable, so it must stay effectively final;
				// runOnUiThread runs the change at once on the UI thread or posts it from any
				// other thread.
				if (keep)
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * Gives "" when there is no context or the package lookup fails, in which case the stack trace
	 * is printed.
	 */
	public String getVersionName() {
		Context context = getApplicationContext();
		if (context == null) return "";
		PackageManager packageManager = context.getPackageManager();
		String versionName = "";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return (versionName);
	}

	/**
	 * Gives "" instead of null when the context or the cache directory is missing, so callers
	 * always receive a string.
	 */
	public String getCacheDirPath() {
		String result = "";
		Context context = getApplicationContext();
		if (context == null) return (result);

		File file = context.getCacheDir();
		if (file == null) return (result);

		result = file.getPath();
		return (result);
	}

	/**
	 * Follows the same empty-string rule as getCacheDirPath, but for the internal files directory.
	 */
	public String getFilesDirPath() {
		String result = "";
		Context context = getApplicationContext();
		if (context == null) return (result);

		File file = context.getFilesDir();
		if (file == null) return (result);

		result = file.getPath();
		return (result);
	}

	public long getStorageFreeSpace(String saveDirName) {
		long result = 0;

		/* 外部ストレージ */
		File file = Environment.getExternalStorageDirectory();
		// Measures free bytes on the primary external storage root, not on any named subdirectory.
		result = file.getFreeSpace();

		return (result);
	}

	public long getMemoryUsage() {
		long result = 0;
		// Counts only bytes allocated on the native heap; Java heap usage is not included.
		result = android.os.Debug.getNativeHeapAllocatedSize();
		return (result);
	}


	public void clearShowWhenLockedFlags() {
		final Window window = getWindow();
		// run
		runOnUiThread(new Runnable() {
			public void run() {
				// Both lock-screen flags are cleared together on the UI thread, so the window no
				// longer shows over or dismisses the keyguard.
				window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		});
	}

	protected int getSystemUiVisibilityFlags() {
        // Lays content out under hidden status and navigation bars, with sticky immersive
        // behaviour; being protected, it lets a subclass change the flag set used by
        // setImmersiveStickyEx.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

	public void setImmersiveSticky() {
		// A zero delay selects the immediate runOnUiThread path.
		setImmersiveStickyEx(0);
	}

	protected void setImmersiveStickyEx(int sleepTime) {
		// Below KitKat the immersive sticky flag is not available, so nothing is done at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			final Window window = getWindow();
			Runnable task = new Runnable() {
				public void run() {
					window.getDecorView().setSystemUiVisibility(getSystemUiVisibilityFlags());
				}
			};
			// run（待ち時間はUIスレッドを止めずに遅らせる）
			if (sleepTime > 0) {
				// The delay is in milliseconds: 300 runs the task about 0.3 s later on the main
				// looper without blocking any thread.
				new Handler(Looper.getMainLooper()).postDelayed(task, sleepTime);
			} else {
				// Zero or a negative delay applies the flags at once.
				runOnUiThread(task);
			}
		}
	}

	@Override
	public String getPackageName(){
		String packageName = "";
        try{
            // Returns the package name read back from ApplicationInfo for super's name; any
            // exception during the lookup yields "".
            ApplicationInfo info = this.getPackageManager().getApplicationInfo(super.getPackageName(), PackageManager.GET_ACTIVITIES);
			packageName = info.packageName;
		} catch (Exception e) {
        }

		return (packageName);
	}

	public void gotoHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK is set so the home screen opens in its own task while this activity moves to
		// the background.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// クリップボード
	public void setClipboardString(String label, String text) {
		Context context = getApplicationContext();
		if (context != null) {
			// The Clipboard runnable receives the application context, label and text, and is run
			// on the UI thread.
			Clipboard cb = new Clipboard(context, label, text);
			runOnUiThread(cb);
		}
	}

	// マルチキャスト
	static HashMap<String, WifiManager.MulticastLock> _multicastLockMap = new HashMap<String, WifiManager.MulticastLock>();
	/**
	 * Locks are keyed by string in a static map shared by all instances. Disabling an unknown key
	 * returns true and does nothing. Enabling creates a non-reference-counted lock, so enabling
	 * "a" twice then disabling it once fully releases it and removes the key. False only when the
	 * context or WifiManager is missing.
	 */
	public boolean setWifiMulticast(String key, boolean enable) {
		WifiManager.MulticastLock lock = null;

		if (!_multicastLockMap.containsKey(key)) {
			if (!enable)
				return (true);

			Context context = getApplicationContext();
			if (context == null) return (false);

			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifi == null)
				return (false);

			lock = wifi.createMulticastLock(key);
			lock.setReferenceCounted(false);

			_multicastLockMap.put(key, lock);
		} else {
			lock = _multicastLockMap.get(key);
		}

		if (enable) {
			lock.acquire();
		} else {
			lock.release();

			_multicastLockMap.remove(key);
		}

		return (true);
	}


	// wifi addr.
	public long getWifiAddress() {
	long lAddr = 0L;
	Context context = getApplicationContext();
	if (context != null) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			if (wifi.isWifiEnabled()) {
				WifiInfo info = wifi.getConnectionInfo();
				// The int address is masked into an unsigned long, so an int of -1 becomes
				// 4294967295 instead of a negative value; 0 means Wi-Fi is off or unavailable.
				lAddr = info.getIpAddress() & 0xFFFFFFFFL;
			}
		}
	}
	return (lAddr);

	}

	// インストールリファラー取得
	public String getInviteCode(){
		// Prefers the referrer from this process's broadcast, then the saved one, else "".
		return ReferrerReceiver.getReferrer();
	}

	// ユーザ識別
	public String getDeviceIDForInvite(){
		//デバイス本体で固有のAndroidIDの取得
		String androidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		//デバイス本体で固有のIMEIの取得
		TelephonyManager telManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		String deviceId = telManager.getDeviceId();

		//ボード名
		String board = Build.BOARD;
		//デバイス名
		String device = Build.DEVICE;

		// Concatenation turns a null part into the text "null", so with no telephony ID the result
		// looks like "id-null-board-device".
		String result = androidID + "-" + deviceId + "-" + board + "-" + device;
		return result;
	}
}
