/*
 * Checks the main screen's history tab, the menu screen, tab switching and the back-key exit, each
 * after MainActivity's scans finish. Images are compared by the resource id their drawable was
 * created from. The clipboard is read through the older text interface to see whether a clear
 * emptied it. Dialogs are answered through Screen.clickDialog, and awaitToast waits for a toast
 * that starts with the given text.
 */
package com.melderio.dale.rubbishkiller;

import static com.melderio.dale.rubbishkiller.Screen.awaitToast;
import static com.melderio.dale.rubbishkiller.Screen.click;
import static com.melderio.dale.rubbishkiller.Screen.clickDialog;
import static com.melderio.dale.rubbishkiller.Screen.list;
import static com.melderio.dale.rubbishkiller.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.domain.MarkInfo;
import com.melderio.dale.rubbishkiller.host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		// The data partition has 1000 blocks, with 500 free and 500 available; no test here checks
		// these figures, but the overview scan needs something to read.
		org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.waitForScans(activity);
	}

	/**
	 * Robolectric records the resource a drawable was loaded from, so comparing these ids checks
	 * which image a view shows without comparing pixels.
	 */
	private static int drawn(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static ClipboardManager clipboard() {
		return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	private static boolean clipboardEmpty() {
		// The content ClipboardManager extends the older text ClipboardManager, whose getText
		// gives the primary clip as text.
		CharSequence text = ((android.text.ClipboardManager) clipboard()).getText();
		// Both null and empty text count as cleared.
		return text == null || text.length() == 0;
	}

	@Test
	public void historyTabClearsTheMarkedKindsOrAll() throws Exception {
		// Something must be on the clipboard before clearing, or the emptiness check afterwards
		// would prove nothing.
		clipboard().setPrimaryClip(ClipData.newPlainText("copied", "secret"));
		click(activity, R.id.layout_item_mark_app);
		ListView rows = list(activity, R.id.listview_mark);
		String[] names = { "浏览器历史记录", "电子市场历史记录", "Gmail历史记录", "剪切板历史记录" };
		int[] icons = { R.drawable.icon_browser, R.drawable.icon_market, R.drawable.icon_gmail, R.drawable.icon_clip };
		// The four kinds must appear in this order, each with its matching icon resource.
		for (int i = 0; i < 4; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.tv_name_item)).getText().toString());
			assertEquals(icons[i], drawn(row.findViewById(R.id.img_item).getBackground()));
		}

		click(activity, R.id.button_left_mark);
		assertEquals("未选中任何记录", ShadowToast.getTextOfLatestToast());

		// Clicking row 3 marks the clipboard kind alone; a fresh getView of that row must then
		// read 已标记.
		rows.performItemClick(null, 3, 3);
		View clip = rows.getAdapter().getView(3, null, rows);
		assertEquals("已标记", ((TextView) clip.findViewById(R.id.tv_selected_item)).getText().toString());
		click(activity, R.id.button_left_mark);
		clickDialog(R.id.button_left_dialog);
		// The expected count is 0, while the clipboard must still end up empty.
		assertEquals("本次为您清理了 0 条历史记录", awaitToast("本次为您清理了"));
		assertTrue(clipboardEmpty());
		assertEquals(List.of(), Screen.awaitWorkers());

		// The select-all check box must mark every kind, checked here on the adapter's items
		// themselves.
		click(activity, R.id.checkbox_mark);
		for (int i = 0; i < 4; i++) {
			assertTrue(((MarkInfo) rows.getItemAtPosition(i)).isSelected());
		}

		clipboard().setPrimaryClip(ClipData.newPlainText("copied", "again"));
		// Resetting drops the earlier toast, so the awaitToast below can only match the toast this
		// clear produces.
		ShadowToast.reset();
		// The right button clears with all four kinds marked, and the clipboard must again end up
		// empty.
		click(activity, R.id.button_right_mark);
		clickDialog(R.id.button_left_dialog);
		assertEquals("本次为您清理了 0 条历史记录", awaitToast("本次为您清理了"));
		assertTrue(clipboardEmpty());
	}

	@Test
	public void menuButtonOpensTheNameVersionAndAboutRows() {
		click(activity, R.id.layout_menu_app);
		// The menu button starts MenuActivity, and the test then builds that activity from the
		// very intent that was started.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), opened.getComponent().getClassName());

		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, opened).setup().get();
		ListView rows = (ListView) menu.findViewById(R.id.listview_set);
		assertEquals("菜单", text(menu, R.id.textview_title_set));
		// There are three rows: name, version and about. The about row's view is itself a
		// TextView, unlike the name and content pairs.
		assertEquals(3, rows.getCount());
		String[][] expected = { { "软件名称", "垃圾清理" }, { "版本", "v1.0" } };
		for (int i = 0; i < 2; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.textview_name_listview_item_set)).getText().toString());
			assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.textview_content_listview_item_set)).getText().toString());
		}
		assertEquals("关于", ((TextView) rows.getAdapter().getView(2, null, rows)).getText().toString());
	}

	@Test
	public void eachTabShowsItsPanelAloneWithTheSelectedLook() {
		int[] tabs = { R.id.layout_item_all_app, R.id.layout_item_buffer_app, R.id.layout_item_package_app,
				R.id.layout_item_message_app, R.id.layout_item_contact_app, R.id.layout_item_mark_app };
		int[] panels = { R.id.layout_all_main, R.id.layout_buffer_main, R.id.layout_package_main,
				R.id.layout_message_main, R.id.layout_contact_main, R.id.layout_mark_main };
		int[] icons = { R.id.img_all_app, R.id.img_buffer_app, R.id.img_package_app, R.id.img_message_app,
				R.id.img_contact_app, R.id.img_mark_app };
		int[] labels = { R.id.tv_all_app, R.id.tv_buffer_app, R.id.tv_package_app, R.id.tv_message_app,
				R.id.tv_contact_app, R.id.tv_mark_app };
		int[] selected = { R.drawable.icon_all_selected, R.drawable.icon_buffer_selected,
				R.drawable.icon_package_selected, R.drawable.icon_message_selected,
				R.drawable.icon_contact_selected, R.drawable.icon_mark_selected };
		int[] unselected = { R.drawable.icon_all_unselected, R.drawable.icon_buffer_unselected,
				R.drawable.icon_package_unselected, R.drawable.icon_message_unselected,
				R.drawable.icon_contact_unselected, R.drawable.icon_mark_unselected };
		int white = activity.getResources().getColor(R.color.white);
		int blue = activity.getResources().getColor(R.color.myblue);
		// For each tab clicked, all six tabs are checked. Only that tab's panel is VISIBLE and the
		// rest are GONE, and only it has the selected icon, the white label and the selected
		// background. The others keep the unselected icon, the myblue label and the unselected
		// background.
		for (int t = 0; t < 6; t++) {
			click(activity, tabs[t]);
			for (int i = 0; i < 6; i++) {
				boolean on = i == t;
				assertEquals(on ? View.VISIBLE : View.GONE, activity.findViewById(panels[i]).getVisibility());
				assertEquals(on ? selected[i] : unselected[i], drawn(((ImageView) activity.findViewById(icons[i])).getDrawable()));
				assertEquals(on ? white : blue, ((TextView) activity.findViewById(labels[i])).getCurrentTextColor());
				assertEquals(on ? R.drawable.img_bg_item_selected : R.drawable.img_bg_item_unselected,
						drawn(activity.findViewById(tabs[i]).getBackground()));
			}
		}

		// The loop ends on the history tab, so the cache tab is not current here. Pressing it must
		// show the selected look only while the finger is down, and releasing must restore the
		// unselected look.
		View buffer = activity.findViewById(R.id.layout_item_buffer_app);
		ImageView bufferIcon = (ImageView) activity.findViewById(R.id.img_buffer_app);
		buffer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertEquals(R.drawable.icon_buffer_selected, drawn(bufferIcon.getDrawable()));
		assertEquals(white, ((TextView) activity.findViewById(R.id.tv_buffer_app)).getCurrentTextColor());
		buffer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertEquals(R.drawable.icon_buffer_unselected, drawn(bufferIcon.getDrawable()));
		assertEquals(blue, ((TextView) activity.findViewById(R.id.tv_buffer_app)).getCurrentTextColor());
	}

	private static MotionEvent touch(int action) {
		long now = SystemClock.uptimeMillis();
		// The down time and the event time are the same moment; the touch lands at (1, 1) with no
		// meta keys.
		return MotionEvent.obtain(now, now, action, 1, 1, 0);
	}

	@Test
	public void backKeyAsksBeforeClosing() {
		// onKeyDown must consume the back key and show the exit dialog instead of finishing at
		// once.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content_dialog)).getText()
				.toString().startsWith("确定退出垃圾清理吗?"));
		// The right button closes the dialog and leaves the activity running; the left button,
		// after a second back press, finishes it.
		clickDialog(R.id.button_right_dialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		clickDialog(R.id.button_left_dialog);
		assertTrue(activity.isFinishing());
	}
}
