/*
 * Runs the overview, the cache tab and the shortcut clean against a simulated phone: a data
 * partition of 1000 blocks with 200 available, and three installed apps whose caches are 20, 30
 * and 0 blocks. Each test starts MainActivity, waits for its scans through Start.waitForScans,
 * then drives clicks and reads the shown texts and toasts. It also reads the PackageStats the fake
 * apps expose, so a clean passes only if it zeroes those stats.
 */
package com.melderio.dale.rubbishkiller;

import static com.melderio.dale.rubbishkiller.Screen.awaitToast;
import static com.melderio.dale.rubbishkiller.Screen.click;
import static com.melderio.dale.rubbishkiller.Screen.clickDialog;
import static com.melderio.dale.rubbishkiller.Screen.installApp;
import static com.melderio.dale.rubbishkiller.Screen.list;
import static com.melderio.dale.rubbishkiller.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.text.SpannableString;
import android.text.format.Formatter;

import com.melderio.dale.rubbishkiller.domain.BufferInfo;
import com.melderio.dale.rubbishkiller.host.Start;
import com.melderio.dale.rubbishkiller.service.Shortcut;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CleanTest {
	/**
	 * Sizes are written in blocks and multiplied by this value, so they line up with the block
	 * counts given to ShadowStatFs.
	 */
	private static final long BLOCK = ShadowStatFs.BLOCK_SIZE;
	/**
	 * Kept from installApp so a test can read cacheSize after a clean and see it reset to 0.
	 */
	private PackageStats mail, maps;

	@Before
	public void phone() {
		// The arguments are the total, free and available block counts; the overview is expected
		// to treat the available 200 as free space, leaving 800 blocks used.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 200);
		mail = installApp("com.example.mail", 20 * BLOCK);
		maps = installApp("com.example.maps", 30 * BLOCK);
		// A cache of 0 keeps this app out of the cache tab and adds nothing to the 50-block
		// rubbish total.
		installApp("com.example.clean", 0);
	}

	private MainActivity start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.waitForScans(activity);
		return activity;
	}

	private String size(long bytes) {
		return Formatter.formatFileSize(RuntimeEnvironment.getApplication(), bytes);
	}

	private int width(Activity activity, int id) {
		return activity.findViewById(id).getWidth();
	}

	@Test
	public void overviewShowsRubbishAsAllCachesAndSizesTheBars() throws Exception {
		MainActivity activity = start();

		assertEquals("垃圾占用：" + size(50 * BLOCK), text(activity, R.id.tv_rubbishsize_all));
		Screen.frame();
		// Thirty pixels of the bar container are not shared out. Of the rest, red gets 50/1000 for
		// rubbish, blue gets (800-50)/1000 for the other used space, and green gets 200/1000 for
		// the available space. The expected widths use integer division.
		int bar = activity.findViewById(R.id.color_all).getWidth() - 30;
		assertTrue(bar > 0);
		assertEquals(bar * 50 / 1000, width(activity, R.id.red_all));
		assertEquals(bar * (800 - 50) / 1000, width(activity, R.id.blue_all));
		assertEquals(bar * 200 / 1000, width(activity, R.id.green_all));
	}

	@Test
	public void oneKeyCleanFreesTheCachesAndScansAgain() throws Exception {
		MainActivity activity = start();

		click(activity, R.id.layout_cleanall_all);

		assertEquals("本次共为您清理了" + size(50 * BLOCK) + "的垃圾", awaitToast("本次共为您清理了"));
		assertEquals(0, mail.cacheSize + maps.cacheSize);
		Start.waitForScans(activity);
		// After the clean and the rescan, rubbish drops to 0 and available space grows by the 50
		// freed blocks, from 200 to 250; the cache tab then counts no apps.
		assertEquals("垃圾占用：" + size(0), text(activity, R.id.tv_rubbishsize_all));
		assertEquals("可用空间：" + size(250 * BLOCK), text(activity, R.id.tv_unusedsize_all));
		assertEquals("软件个数：0", text(activity, R.id.tv_count_buffer));
	}

	@Test
	public void oneKeyCleanDoesNothingBeforeTheOverviewScanEnds() throws Exception {
		// Only create() runs here, so the activity is never started or resumed. The click comes
		// before the overview scan ends and must be ignored, leaving no toast and the caches
		// untouched.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

		click(activity, R.id.layout_cleanall_all);
		Start.waitForScans(activity);

		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(20 * BLOCK, mail.cacheSize);
		assertEquals("垃圾占用：" + size(50 * BLOCK), text(activity, R.id.tv_rubbishsize_all));
	}

	@Test
	public void cacheTabListsOnlyAppsWithCacheAndCleansThem() throws Exception {
		MainActivity activity = start();
		click(activity, R.id.layout_item_buffer_app);

		assertEquals("软件个数：2", text(activity, R.id.tv_count_buffer));
		assertEquals("占用大小：" + size(50 * BLOCK), text(activity, R.id.tv_size_buffer));
		assertEquals(2, list(activity, R.id.listview_buffer).getCount());
		BufferInfo first = (BufferInfo) list(activity, R.id.listview_buffer).getItemAtPosition(0);
		assertEquals("com.example.mail", first.getName());
		assertEquals(size(20 * BLOCK), first.getCacheSize());

		// The label is given as a SpannableString, and the row must show it as the plain string
		// News; after the refresh rescans, the cache total becomes 20+30+5=55 blocks.
		installApp("com.example.news", new SpannableString("News"), 1, 5 * BLOCK);
		click(activity, R.id.button_left_buffer);
		Start.waitForScans(activity);
		assertEquals("软件个数：3", text(activity, R.id.tv_count_buffer));
		assertEquals("News", ((BufferInfo) list(activity, R.id.listview_buffer).getItemAtPosition(2)).getName());

		click(activity, R.id.button_right_buffer);
		clickDialog(R.id.button_left_dialog);
		assertEquals("本次为您清理了3个软件残留缓存：共" + size(55 * BLOCK), awaitToast("本次为您清理了"));
		assertEquals(0, list(activity, R.id.listview_buffer).getCount());
		assertEquals("暂无数据", text(activity, R.id.tv_tip_buffer));

		click(activity, R.id.button_right_buffer);
		assertEquals("未发现任何残留缓存", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shortcutOpensTheOneTapClean() throws Exception {
		MainActivity activity = start();

		click(activity, R.id.layout_shortcut);

		assertEquals("添加快捷方式成功", ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The install broadcast is the last one sent, so it is taken from the end of the recorded
		// list.
		Intent install = sent.get(sent.size() - 1);
		assertEquals(Shortcut.ACTION_INSTALL_SHORTCUT, install.getAction());
		assertEquals("一键清理", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());

		// Starting ShortcutActivity with the shortcut's own intent must clean all 50 blocks, show
		// a toast with the total, and finish the activity.
		ShortcutActivity clean = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();

		assertEquals("清理完成,共为您清理了" + size(50 * BLOCK), awaitToast("清理完成"));
		assertTrue(clean.isFinishing());
		assertEquals(0, mail.cacheSize + maps.cacheSize);
	}
}
