package com.melderio.dale.rubbishkiller;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melderio.dale.rubbishkiller.util.PackageUtil;

/**
 * Searches external storage for apk files again in the background; each apk that PackageUtil
 * parses is stored in the database, so the next start lists it. Stops itself when the search ends.
 */
public class LoadBackgroundService extends Service {

	/**
	 * Built with the service on the main thread, so messages from the search thread are handled
	 * there; only completion is acted on.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MainActivity.GETPACKAGECOMPLETED) {
				stopSelf();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				new PackageUtil(LoadBackgroundService.this).searchApkFiles(handler);
			}
		}).start();
		// If the process is killed mid-search, the system does not start it again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
