// Unityエンジンのスタンドイン：本物のエンジンのアクティビティの代わりに、ただのActivityとして動かす
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty body, so unlike Unity's activity, no engine player is created or shown.
 */
public class UnityPlayerNativeActivity extends Activity {
}
