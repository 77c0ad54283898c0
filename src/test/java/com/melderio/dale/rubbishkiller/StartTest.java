package com.melderio.dale.rubbishkiller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Installs an app whose cache holds cacheSize bytes. */
	static void installApp(String packageName, long cacheSize) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(packageName);
		stats.cacheSize = cacheSize;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void opensOnTheOverviewWithTitleStorageAndRubbish() throws Exception {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 250);
		installApp("com.example.cached", 123456);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.waitForScans(activity);

		assertEquals("垃圾清理v1.0", text(activity, R.id.tv_title_app));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_all_main).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_buffer_main).getVisibility());
		long block = ShadowStatFs.BLOCK_SIZE;
		assertEquals("手机空间大小：" + Formatter.formatFileSize(activity, 1000 * block), text(activity, R.id.tv_phonesize_all));
		assertEquals("已用空间：" + Formatter.formatFileSize(activity, 750 * block), text(activity, R.id.tv_usedsize_all));
		assertEquals("可用空间：" + Formatter.formatFileSize(activity, 250 * block), text(activity, R.id.tv_unusedsize_all));
		assertEquals("垃圾占用：" + Formatter.formatFileSize(activity, 123456), text(activity, R.id.tv_rubbishsize_all));
	}
}
