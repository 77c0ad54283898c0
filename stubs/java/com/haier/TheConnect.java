// Stand-in for the ad and update SDK's entry point (com.haier.TheConnect): no ads are shown here
// and the update check always answers "no update".
package com.haier;

import android.content.Context;

public class TheConnect {
	/** The result code for "no update"; the app shows its update dialog only for 0. */
	public static final int NO_UPDATE = 1;

	private static TheConnect instance;

	public static synchronized TheConnect getInstance(Context context) {
		if (instance == null) {
			instance = new TheConnect();
		}
		return instance;
	}

	public boolean isShowAd() {
		return false;
	}

	public void showAppOffers(Context context, boolean flag) {
	}

	public void update(Context context, IUpdateListener listener) {
		listener.onUpdateReturned(NO_UPDATE);
	}

	public void showUpdateDialog(Context context) {
	}
}
