// Stand-in for the analytics SDK (com.mobclick.android.MobclickAgent): nothing is recorded or sent.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
