// Stand-in for the phone's cache freeing, which Robolectric leaves empty: freeStorageAndNotify
// empties every installed app's cache, adds what it freed to the data partition's available space
// and calls the observer back on the main looper, as a phone does. Registered in
// robolectric.properties, so the start and the tests both have it.
package com.melderio.dale.rubbishkiller.host;

import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Map;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowFreeStorage extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected void freeStorageAndNotify(String volumeUuid, long freeStorageSize, final IPackageDataObserver observer) {
		// freeStorageSize is ignored and every cache is emptied, unlike Android, which clears
		// nothing when that much space is already free.
		long freed = 0;
		for (PackageStats stats : installedStats().values()) {
			freed += stats.cacheSize;
			stats.cacheSize = 0;
		}
		StatFs data = new StatFs(Environment.getDataDirectory().getPath());
		int freedBlocks = (int) ((freed + ShadowStatFs.BLOCK_SIZE - 1) / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), data.getBlockCount(),
				data.getFreeBlocks() + freedBlocks, data.getAvailableBlocks() + freedBlocks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					observer.onRemoveCompleted(null, true);
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** The form without a volume, which PackageManager's own shadow leaves empty too. */
	@Implementation
	@Override
	protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
		freeStorageAndNotify(null, freeStorageSize, observer);
	}

	/** The size stats Robolectric keeps for the installed packages, by package name. */
	@SuppressWarnings("unchecked")
	private static Map<String, PackageStats> installedStats() {
		try {
			Field field = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
			field.setAccessible(true);
			return (Map<String, PackageStats>) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
