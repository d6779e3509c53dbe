/*
 * Runnable that puts a plain-text clip with the given label and text on the system clipboard when
 * run; it keeps both strings from construction so the caller can post it to the UI thread.
 */
package jp.co.cyvitec.plugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * クリップボードへの文字列設定（UIスレッドで実行する）
 */
public class Clipboard implements Runnable {

	Context mContext;
	String mLabel;
	String mText;

	public Clipboard(Context context, String label, String text) {
		mContext = context;
		mLabel = label;
		mText = text;
	}

	public void run() {
		ClipboardManager manager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		if (manager != null) {
			manager.setPrimaryClip(ClipData.newPlainText(mLabel, mText));
		}
	}
}
