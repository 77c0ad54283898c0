/*
 * Sends the launcher's install-shortcut broadcast, carrying a name, an icon resource and an inner
 * intent that starts ShortcutActivity; the launcher that receives it makes the icon.
 */
package com.melderio.dale.rubbishkiller.service;

import android.app.Activity;
import android.content.Intent;

import com.melderio.dale.rubbishkiller.R;
import com.melderio.dale.rubbishkiller.ShortcutActivity;

/**
 * Puts a home-screen shortcut that opens ShortcutActivity, the one-tap cache clean.
 */
public class Shortcut {
	/**
	 * The tests match the action of the sent broadcast against this constant.
	 */
	public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	public void addShortcut(Activity activity) {
		// The inner intent names its class explicitly, so tapping the shortcut opens
		// ShortcutActivity directly.
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClass(activity, ShortcutActivity.class);

		Intent intent = new Intent(ACTION_INSTALL_SHORTCUT);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.name_shortcut_all));
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_launcher));
		//不重复创建
		intent.putExtra("duplicate", false);
		activity.sendBroadcast(intent);
	}
}
