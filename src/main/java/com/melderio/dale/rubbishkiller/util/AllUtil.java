package com.melderio.dale.rubbishkiller.util;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Handler;
import android.os.Message;

import com.melderio.dale.rubbishkiller.MainActivity;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Storage figures of the data partition and the cache size of every installed app, for the
 * overview.
 */
public class AllUtil {
	private Context context;

	public AllUtil(Context context) {
		this.context = context;
	}

	/**
	 * 手机存储空间总大小
	 */
	public long getPhoneTotalMemorySizeForLong() {
		return BufferUtil.getEnvironmentSize();
	}

	/**
	 * 手机剩余可用空间
	 */
	public long getPhoneAvailMemorySizeForLong() {
		return new BufferUtil(context).getPhoneAvailMemorySize();
	}

	/**
	 * Asks every installed package for its sizes, as BufferUtil.getPkgInfo does. Each answer is sent
	 * as CACHESIZEGETTING with the cache size as a Long in obj; once every package has answered (a
	 * package whose query cannot be made counts as answered), CACHESIZECOMPLETED follows.
	 */
	public void getCacheSize(Context context, final Handler handler) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pkgInfos = pm.getInstalledPackages(0);
		// A null list is treated as empty.
		final int total = pkgInfos == null ? 0 : pkgInfos.size();
		// Answers may come on other threads. With an atomic count exactly one answer reaches
		// total, so completion is sent once.
		final AtomicInteger answered = new AtomicInteger();
		if (total == 0) {
			// With no packages no answer would ever come, so completion is sent now.
			handler.sendEmptyMessage(MainActivity.CACHESIZECOMPLETED);
			return;
		}
		for (PackageInfo pkgInfo : pkgInfos) {
			try {
				// getPackageSizeInfo is not in the public SDK, so it is reached by reflection.
				Method method = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
				method.invoke(pm, pkgInfo.packageName, new IPackageStatsObserver.Stub() {
					@Override
					public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
						handler.sendMessage(handler.obtainMessage(MainActivity.CACHESIZEGETTING, Long.valueOf(stats.cacheSize)));
						if (answered.incrementAndGet() == total) {
							handler.sendEmptyMessage(MainActivity.CACHESIZECOMPLETED);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// A failed call counts as answered, so the total is still reached.
				if (answered.incrementAndGet() == total) {
					handler.sendEmptyMessage(MainActivity.CACHESIZECOMPLETED);
				}
			}
		}
	}
}
