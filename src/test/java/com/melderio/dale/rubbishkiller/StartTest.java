/*
 * Starts MainActivity with a data partition of 1000 blocks (400 free, 250 available) and one
 * installed app holding 123456 cache bytes. It then checks the title, that the overview layout
 * shows and the buffer layout is hidden, that no dialog and no recommend tab appear, and what the
 * four storage labels read.
 */
package com.melderio.dale.rubbishkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;

import com.melderio.dale.rubbishkiller.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void opensOnTheOverviewWithTitleStorageAndRubbish() throws Exception {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 250);
		Screen.installApp("com.example.cached", 123456);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.waitForScans(activity);

		assertEquals("垃圾清理v1.0", Screen.text(activity, R.id.tv_title_app));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_all_main).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_buffer_main).getVisibility());
		// The stand-ins answer "no update" (no dialog) and show no ads (no recommend tab).
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_item_recommend_app).getVisibility());
		// Block counts become bytes by this size; the expected strings use the same Formatter so
		// they match the activity's locale formatting.
		long block = ShadowStatFs.BLOCK_SIZE;
		assertEquals("手机空间大小：" + Formatter.formatFileSize(activity, 1000 * block), Screen.text(activity, R.id.tv_phonesize_all));
		// Used space is total minus available, 1000 − 250 = 750 blocks; free blocks (400) play no
		// part.
		assertEquals("已用空间：" + Formatter.formatFileSize(activity, 750 * block), Screen.text(activity, R.id.tv_usedsize_all));
		assertEquals("可用空间：" + Formatter.formatFileSize(activity, 250 * block), Screen.text(activity, R.id.tv_unusedsize_all));
		// The rubbish figure equals the single installed app's cache size.
		assertEquals("垃圾占用：" + Formatter.formatFileSize(activity, 123456), Screen.text(activity, R.id.tv_rubbishsize_all));
	}
}
