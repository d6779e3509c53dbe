/*
 * Robolectric tests that launch GameActivity and call its public methods as the game scripts do,
 * checking the results through shadows of the system services. Each test gets a fresh activity
 * from start. setNetwork, reachability and windowFlags set or read the shadow state. Some tests
 * read static fields of GameActivity and ReferrerReceiver, which keep their values for the rest of
 * the run.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

// GameActivityをAndroidと同じく起動し、ゲームのスクリプトと同じく公開メソッドを呼ぶ
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	GameActivity mActivity;

	@Before
	public void start() {
		// setup() drives the activity from create through resume and makes it visible, as after a
		// real launch.
		mActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@Test
	public void startHandsApplicationContextToReferrerReceiver() {
		// Launching must store the application context, not the activity itself, in
		// ReferrerReceiver's static field.
		assertSame(mActivity.getApplicationContext(), ReferrerReceiver.mActivityContext);
	}

	@Test
	public void immersiveSetsSystemUiFlags() {
		long start = System.nanoTime();
		mActivity.onWindowFocusChanged(true);
		// 待ち時間の間UIスレッドを止めない
		assertNotEquals(mActivity.getSystemUiVisibilityFlags(), mActivity.getWindow().getDecorView().getSystemUiVisibility());
		// Moves the paused main looper's clock forward by the delay so the posted task runs,
		// without real time passing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameActivity.DEFAULT_SLEEP_IMMERSIVE));
		// The delay is in milliseconds and nanoTime is in nanoseconds, hence the factor 1000000; a
		// delay of 1 ms allows under 1000000 ns of real time.
		assertTrue(System.nanoTime() - start < GameActivity.DEFAULT_SLEEP_IMMERSIVE * 1000000L);
		assertEquals(mActivity.getSystemUiVisibilityFlags(), mActivity.getWindow().getDecorView().getSystemUiVisibility());

		// After the visibility is reset to 0, setImmersiveSticky must apply the flags at once,
		// with no looper idling.
		mActivity.getWindow().getDecorView().setSystemUiVisibility(0);
		mActivity.setImmersiveSticky();
		assertEquals(mActivity.getSystemUiVisibilityFlags(), mActivity.getWindow().getDecorView().getSystemUiVisibility());
	}

	void setNetwork(int type) {
		// A negative type means no active network; otherwise a connected NetworkInfo of that type
		// becomes active.
		NetworkInfo info = (type < 0) ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	// 到達可能, モバイル, Wi-Fi
	boolean[] reachability() {
		return new boolean[] { mActivity.isNetworkReachable(), mActivity.isNetworkReachableMobile(), mActivity.isNetworkReachableWiFi() };
	}

	@Test
	public void networkReachability() {
		// Each case replaces the active network, so the getters must read it on every call: mobile
		// gives {true, true, false}, Wi-Fi {true, false, true}, none all false.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertArrayEquals(new boolean[] { true, true, false }, reachability());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		assertArrayEquals(new boolean[] { true, false, true }, reachability());
		setNetwork(-1);
		assertArrayEquals(new boolean[] { false, false, false }, reachability());
	}

	int windowFlags() {
		return mActivity.getWindow().getAttributes().flags;
	}

	@Test
	public void windowFlags_keepScreenAndLockScreen() {
		mActivity.setKeepScreen(true);
		// Only the FLAG_KEEP_SCREEN_ON bit is checked, so other window flags do not matter.
		assertNotEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mActivity.setKeepScreen(false);
		assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// clearShowWhenLockedFlags must remove both lock-screen bits added here, leaving neither
		// set.
		int locked = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		mActivity.getWindow().addFlags(locked);
		mActivity.clearShowWhenLockedFlags();
		assertEquals(0, windowFlags() & locked);
	}

	@Test
	public void identityDirectoriesAndStorage() {
		// The directory getters must equal the getCacheDir and getFilesDir paths; free space and
		// memory use are only checked to be positive.
		assertEquals("1.0", mActivity.getVersionName());
		assertEquals("jp.co.cyvitec.plugin", mActivity.getPackageName());
		assertEquals(mActivity.getCacheDir().getPath(), mActivity.getCacheDirPath());
		assertEquals(mActivity.getFilesDir().getPath(), mActivity.getFilesDirPath());
		assertTrue(mActivity.getStorageFreeSpace("save") > 0);
		assertTrue(mActivity.getMemoryUsage() > 0);
	}

	@Test
	public void gotoHomeStartsHomeIntent() {
		mActivity.gotoHome();
		// The flags must equal FLAG_ACTIVITY_NEW_TASK exactly, so any extra flag fails the test.
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}

	@Test
	public void clipboardKeepsLastLabelAndText() {
		// Only the latest label and text may remain in the primary clip.
		mActivity.setClipboardString("first", "one");
		mActivity.setClipboardString("second", "two");
		ClipData clip = ((ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		assertEquals("second", clip.getDescription().getLabel().toString());
		assertEquals("two", clip.getItemAt(0).getText().toString());
	}

	@Test
	public void multicastLocksPerKey() {
		// Each key owns a MulticastLock in the static _multicastLockMap, so releasing "a" must
		// leave "b" held.
		assertTrue(mActivity.setWifiMulticast("a", true));
		assertTrue(mActivity.setWifiMulticast("b", true));
		WifiManager.MulticastLock a = GameActivity._multicastLockMap.get("a");
		WifiManager.MulticastLock b = GameActivity._multicastLockMap.get("b");
		assertTrue(a.isHeld() && b.isHeld());

		assertTrue(mActivity.setWifiMulticast("a", false));
		assertFalse(a.isHeld());
		assertTrue(b.isHeld());

		// Releasing a key never acquired still returns true and adds no map entry.
		assertTrue(mActivity.setWifiMulticast("none", false));
		assertFalse(GameActivity._multicastLockMap.containsKey("none"));
		// Releases "b" so a lock in the static map is not left held after this test.
		mActivity.setWifiMulticast("b", false);
	}

	@Test
	public void wifiAddressWhileWifiIsOn() throws Exception {
		WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { 10, 1, 2, 3 }));
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		assertEquals(0x0302010aL, mActivity.getWifiAddress());

		// With Wi-Fi off the address must read 0 even though the connection info is still set.
		wifi.setWifiEnabled(false);
		assertEquals(0L, mActivity.getWifiAddress());
	}

	@Test
	public void deviceIdForInviteJoinsIds() {
		// With READ_PHONE_STATE granted, the expected ID joins ANDROID_ID, the telephony device
		// ID, Build.BOARD and Build.DEVICE with hyphens.
		shadowOf(mActivity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "android");
		shadowOf((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device");
		assertEquals("android-device-" + Build.BOARD + "-" + Build.DEVICE, mActivity.getDeviceIDForInvite());
	}
}
