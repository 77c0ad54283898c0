package com.melderio.dale.rubbishkiller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.host.Start;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests give the host and read off the screen. */
class Screen {

	/** Installs an app whose cache holds cacheSize bytes. */
	static PackageStats installApp(String packageName, long cacheSize) {
		// Version code defaults to 1.
		return installApp(packageName, 1, cacheSize);
	}

	static PackageStats installApp(String packageName, int versionCode, long cacheSize) {
		return installApp(packageName, null, versionCode, cacheSize);
	}

	/** label is the app's own label, or null for none, when its package name shows. */
	static PackageStats installApp(String packageName, CharSequence label, int versionCode, long cacheSize) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(packageName);
		stats.cacheSize = cacheSize;
		// The package manager reports these stats, and so this cacheSize, for the package.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
		return stats;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Taps the latest dialog's button with that id. */
	static void clickDialog(int id) {
		// Fails with a NullPointerException if no dialog has been shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
	}

	/** Runs the main looper until a toast starting with prefix shows, and returns its text. */
	static String awaitToast(final String prefix) throws InterruptedException {
		until(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				String toast = ShadowToast.getTextOfLatestToast();
				return toast != null && toast.startsWith(prefix);
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/** Lets the screen draw, as it does between two taps of a finger. */
	static void frame() {
		// Advances the main looper's clock by 100 ms and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Waits up to 3 s, without running the main looper, for the worker threads that the app starts
	 * to end, and returns the names of those still alive.
	 */
	static List<String> awaitWorkers() throws InterruptedException {
		List<String> alive = new ArrayList<String>();
		// 300 rounds of 10 ms give the 3 s limit. If time runs out, the returned list still holds
		// the threads that are alive.
		for (int i = 0; i < 300; i++) {
			alive.clear();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Workers are recognised by the default "Thread-" name that Java gives unnamed
				// threads. A worker named otherwise is not waited for, and any other unnamed
				// thread is.
				if (thread.getName().startsWith("Thread-")) {
					alive.add(thread.getName());
				}
			}
			if (alive.isEmpty()) {
				break;
			}
			Thread.sleep(10);
		}
		return alive;
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		Start.idleUntil(done);
	}
}
