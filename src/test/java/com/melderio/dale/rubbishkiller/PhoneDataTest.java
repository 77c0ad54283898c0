/*
 * Drives MainActivity under Robolectric against contact, SMS, MMS and call-log rows seeded through
 * PhoneProvider, and checks the message and call tabs, their detail screens, and that each delete
 * reaches the provider. Each test seeds rows, opens a tab with startOnTab, reads lists and labels
 * through Screen, and confirms deletes with the dialog's left button. Robolectric only records
 * activities that MainActivity starts, so openDetail builds the detail screen from the recorded
 * intent and returnTo feeds its result back by hand. Worker threads and the main looper are pumped
 * explicitly, so each assertion follows awaitWorkers, frame or until.
 */
package com.melderio.dale.rubbishkiller;

import static com.melderio.dale.rubbishkiller.Screen.awaitToast;
import static com.melderio.dale.rubbishkiller.Screen.click;
import static com.melderio.dale.rubbishkiller.Screen.clickDialog;
import static com.melderio.dale.rubbishkiller.Screen.list;
import static com.melderio.dale.rubbishkiller.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.domain.ContactInfo;
import com.melderio.dale.rubbishkiller.domain.MessageInfo;
import com.melderio.dale.rubbishkiller.host.PhoneProvider;
import com.melderio.dale.rubbishkiller.host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneDataTest {
	/**
	 * Counted by rows after deletes, to prove the messages left the provider and not only the
	 * list.
	 */
	private static final Uri SMS = Uri.parse("content://sms");
	private ContentResolver resolver;

	@Before
	public void phone() {
		// Gives the data partition 1000 blocks in all, with 500 free and 500 available, so the
		// storage figures MainActivity reads at start are defined in every test.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
		PhoneProvider.register();
		// Runs after PhoneProvider.register and before each test body, so every test seeds its
		// rows after registration.
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Counts every row at uri with an unfiltered query; the finally block closes the cursor even
	 * when getCount throws.
	 */
	private int rows(Uri uri) {
		Cursor cursor = resolver.query(uri, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** A list view counts the rows it was told of: its adapter's rows change on the main thread alone. */
	private static void assertToldOfEveryRow(ListView listView) {
		// ListView keeps its own item count, taken when it is told of a change, so a mismatch
		// means the adapter's rows changed without the list being told.
		assertEquals(listView.getAdapter().getCount(), listView.getCount());
	}

	/** Runs the main looper one task at a time until the list's load has begun and set its adapter. */
	private static void runUntilLoadBegins(ListView listView) {
		// The cap of 100 tasks ends the loop even if the load never sets an adapter; openDetail
		// then fails at its count check rather than hanging.
		for (int i = 0; i < 100 && listView.getAdapter() == null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private MainActivity startOnTab(int tab) throws InterruptedException {
		// setup() takes the activity through create, start, resume and visible; the scan wait and
		// one frame follow, so the tab's list is filled before the test reads it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.waitForScans(activity);
		click(activity, tab);
		Screen.frame();
		return activity;
	}

	/** Taps the mark area of a list row. */
	private static void mark(ListView listView, int position) {
		// Builds a fresh row view from the adapter instead of finding a laid-out child, so any
		// position can be marked; the frame then runs what the click posted.
		listView.getAdapter().getView(position, null, listView).findViewById(R.id.layout_selected_item).performClick();
		Screen.frame();
	}

	/** Opens the detail screen that a tap on the row starts, and waits for its list. */
	private static Activity openDetail(MainActivity main, int listId, int position) throws InterruptedException {
		// The position doubles as the row id; the tap makes MainActivity start the detail screen
		// for a result, which the next line collects.
		list(main, listId).performItemClick(null, position, position);
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) classOf(opened.intent);
		ActivityController<? extends Activity> opening = Robolectric.buildActivity(screen, opened.intent);
		// Stops at resume without making the window visible, so the load runs and its counts are
		// checked before the first layout.
		final Activity detail = opening.create().start().postCreate(null).resume().get();
		ListView rows = (ListView) detail.findViewById(R.id.listview_detail);
		runUntilLoadBegins(rows);
		Screen.awaitWorkers();
		// Checked only after the worker threads end, when the adapter holds its final rows.
		assertToldOfEveryRow(rows);
		opening.visible();
		Screen.until(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// The progress bar turning GONE marks the end of the load.
				return detail.findViewById(R.id.progressbar_detail).getVisibility() == View.GONE;
			}
		});
		return detail;
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// Wraps the checked exception so callers need no try block and the test fails on an
			// unknown class.
			throw new AssertionError(e);
		}
	}

	/** Hands the detail screen's result back to MainActivity, as the system does when it closes. */
	private static void returnTo(MainActivity main, Activity detail) {
		// Only a detail screen that called finish may return; receiveResult matches its intent to
		// the recorded request so MainActivity gets the request code it used, with the result code
		// and data.
		assertTrue(detail.isFinishing());
		ShadowActivity shadow = shadowOf(detail);
		shadowOf(main).receiveResult(detail.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	/**
	 * Marks one row of a detail screen, deletes it, checks the toast and goes back to MainActivity
	 * by the on-screen arrow or by the phone's Back key.
	 */
	private static void deleteOneAndGoBack(MainActivity main, final Activity detail, int position, String toast, boolean byBackKey) throws InterruptedException {
		ListView listView = (ListView) detail.findViewById(R.id.listview_detail);
		// Expected count label after one delete: a thread of 3 rows expects the label with 2.
		final String left = "数量：" + (listView.getCount() - 1);
		// In a detail screen a row tap marks that row, so no mark area is needed.
		listView.performItemClick(null, position, position);
		Screen.frame();
		click(detail, R.id.button_left_detail);
		clickDialog(R.id.button_left_dialog);
		Screen.awaitWorkers();
		assertToldOfEveryRow(listView);
		// The count label updates after the worker ends, so the loop waits for it.
		Screen.until(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return text(detail, R.id.tv_count).equals(left);
			}
		});
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// Both ways back must finish the screen, which returnTo checks.
		if (byBackKey) {
			detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} else {
			click(detail, R.id.layout_back);
		}
		returnTo(main, detail);
	}

	/** Opens the first row's detail screen and deletes all it shows; the screen closes by itself. */
	private static void deleteAllInDetail(MainActivity main, int listId) throws InterruptedException {
		final Activity detail = openDetail(main, listId, 0);
		// The right button deletes every row shown; after the dialog's confirm the screen must
		// finish on its own.
		click(detail, R.id.button_right_detail);
		clickDialog(R.id.button_left_dialog);
		Screen.until(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return detail.isFinishing();
			}
		});
		returnTo(main, detail);
	}

	/** The phone's providers, keeping each cursor they hand out. */
	public static class CursorKeeper extends PhoneProvider {
		/**
		 * Every cursor any query returned, in order, for the check that all of them get closed.
		 */
		final List<Cursor> handedOut = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			handedOut.add(cursor);
			return cursor;
		}
	}

	@Test
	public void smsTabListsThreadsWithNamesAndCountsAndDeletesMarkedOrAll() throws Exception {
		// Installs CursorKeeper under PhoneProvider.AUTHORITIES so the queries the activity makes
		// are recorded.
		CursorKeeper phone = Robolectric.setupContentProvider(CursorKeeper.class, PhoneProvider.AUTHORITIES);
		PhoneProvider.contact("Alice", "10086", null);
		// Five messages in two threads keyed by address; the thread with a contact also holds the
		// newest message (time 3000), so it sorts first, shows that message's body and a count of
		// 3.
		PhoneProvider.sms("10086", "hi", 1000, 1);
		PhoneProvider.sms("10086", "hello", 2000, 2);
		PhoneProvider.sms("10086", "bye", 3000, 1);
		PhoneProvider.sms("10010", "bill", 1500, 1);
		PhoneProvider.sms("10010", "paid", 2500, 2);

		MainActivity activity = startOnTab(R.id.layout_item_message_app);
		ListView listView = list(activity, R.id.listview_message);

		assertEquals("总信息数量：5", text(activity, R.id.tv_count_message));
		assertEquals(2, listView.getCount());
		MessageInfo alice = (MessageInfo) listView.getItemAtPosition(0);
		assertEquals("Alice", alice.getName());
		assertEquals(3, alice.getCount());
		assertEquals("bye", alice.getBody());
		// The thread without a contact shows its address as its name.
		assertEquals("10010", ((MessageInfo) listView.getItemAtPosition(1)).getName());
		Screen.awaitWorkers();
		// Runs after the workers end, so every cursor the load opened must be closed by then.
		for (Cursor cursor : phone.handedOut) {
			assertTrue(cursor.isClosed());
		}

		// With nothing marked, the left button only shows a toast and opens no dialog.
		click(activity, R.id.button_left_message);
		assertEquals("未选中任何记录", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		mark(listView, 0);
		click(activity, R.id.button_left_message);
		clickDialog(R.id.button_left_dialog);
		// An empty list means every app worker ended within the wait.
		assertEquals(List.of(), Screen.awaitWorkers());
		// Deleting the marked first thread removes its 3 messages, leaving the other thread's 2.
		assertEquals("本次为您删除了 3 条短信", awaitToast("本次为您删除了"));
		assertEquals("总信息数量：2", text(activity, R.id.tv_count_message));
		assertEquals(1, listView.getCount());
		assertEquals(2, rows(SMS));

		// The right button deletes every remaining thread, so the last 2 messages go.
		click(activity, R.id.button_right_message);
		clickDialog(R.id.button_left_dialog);
		assertEquals("本次为您删除了 2 条短信", awaitToast("本次为您删除了 2"));
		assertEquals("总信息数量：0", text(activity, R.id.tv_count_message));
		assertEquals(0, listView.getCount());
		assertEquals("暂无数据", text(activity, R.id.tv_tip_message));
		assertEquals(0, rows(SMS));
	}

	@Test
	public void threadsHoldingAnMmsAreLeftOut() throws Exception {
		PhoneProvider.sms("10086", "text", 1000, 1);
		PhoneProvider.sms("95555", "text", 1000, 1);
		ContentValues mms = new ContentValues();
		mms.put("address", "95555");
		// An MMS whose address matches one thread removes that whole thread from the list and the
		// total, though its SMS is still stored.
		resolver.insert(Uri.parse("content://mms"), mms);

		MainActivity activity = startOnTab(R.id.layout_item_message_app);

		assertEquals(1, list(activity, R.id.listview_message).getCount());
		assertEquals("10086", ((MessageInfo) list(activity, R.id.listview_message).getItemAtPosition(0)).getAddress());
		assertEquals("总信息数量：1", text(activity, R.id.tv_count_message));
	}

	@Test
	public void smsDetailShowsTheThreadAndReturnsWhatIsLeft() throws Exception {
		PhoneProvider.sms("10086", "hi", 1000, 1);
		PhoneProvider.sms("10086", "hello", 2000, 2);
		PhoneProvider.sms("10086", "bye", 3000, 1);
		PhoneProvider.sms("10010", "bill", 1500, 1);
		MainActivity main = startOnTab(R.id.layout_item_message_app);

		Activity detail = openDetail(main, R.id.listview_message, 0);
		ListView messages = (ListView) detail.findViewById(R.id.listview_detail);
		assertEquals("数量：3", text(detail, R.id.tv_count));
		String[] bodies = { "bye", "hello", "hi" };
		// Messages list newest first; only the middle one, of type 2 (sent), is indented by 50.
		int[] leftMargins = { 0, 50, 0 };
		for (int i = 0; i < 3; i++) {
			View row = messages.getAdapter().getView(i, null, messages);
			TextView content = (TextView) row.findViewById(R.id.tv_content);
			assertTrue(content.getText().toString().startsWith(bodies[i] + "\n"));
			assertEquals(leftMargins[i], ((LinearLayout.LayoutParams) content.getLayoutParams()).leftMargin);
		}

		// Removes the middle message and returns by the arrow; the thread then counts 2 and the
		// total drops from 4 to 3.
		deleteOneAndGoBack(main, detail, 1, "本次问您清理了 1 条短信", false);
		assertEquals(2, ((MessageInfo) list(main, R.id.listview_message).getItemAtPosition(0)).getCount());
		assertEquals("总信息数量：3", text(main, R.id.tv_count_message));

		// The same with the Back key; the thread then counts 1 and the total 2.
		deleteOneAndGoBack(main, openDetail(main, R.id.listview_message, 0), 0, "本次问您清理了 1 条短信", true);
		assertEquals(1, ((MessageInfo) list(main, R.id.listview_message).getItemAtPosition(0)).getCount());
		assertEquals("总信息数量：2", text(main, R.id.tv_count_message));

		// Deleting all in the thread removes it from the tab, leaving only the other thread's
		// single message.
		deleteAllInDetail(main, R.id.listview_message);
		assertEquals(1, list(main, R.id.listview_message).getCount());
		assertEquals("总信息数量：1", text(main, R.id.tv_count_message));
		assertEquals(1, rows(SMS));
	}

	@Test
	public void callTabGroupsCallsByNumberWithPhotosAndDeletesMarkedOrAll() throws Exception {
		// An 8 by 8 bitmap of one colour is PNG-encoded as the contact photo; the row later shows
		// it, checked at the centre pixel (4, 4).
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF00AA00);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		PhoneProvider.contact("Bob", "10086", png.toByteArray());
		// Three calls from one number; the latest, at time 4000, is outgoing with 90 s, so the row
		// shows that type and 00:01:30 (1 min 30 s), with a count of 3.
		PhoneProvider.call("10086", "Bob", 1000, 30, CallLog.Calls.INCOMING_TYPE);
		PhoneProvider.call("10010", null, 2000, 0, CallLog.Calls.MISSED_TYPE);
		PhoneProvider.call("10086", "Bob", 3000, 60, CallLog.Calls.MISSED_TYPE);
		PhoneProvider.call("10086", "Bob", 4000, 90, CallLog.Calls.OUTGOING_TYPE);

		final MainActivity activity = startOnTab(R.id.layout_item_contact_app);
		ListView listView = list(activity, R.id.listview_contact);

		assertEquals("总通话记录：4", text(activity, R.id.tv_count_contact));
		assertEquals(2, listView.getCount());
		ContactInfo bob = (ContactInfo) listView.getItemAtPosition(0);
		assertEquals("Bob", bob.getName());
		assertEquals(3, bob.getCount());
		assertEquals(CallLog.Calls.OUTGOING_TYPE, bob.getType());
		assertEquals("00:01:30", bob.getDuration());
		ContactInfo other = (ContactInfo) listView.getItemAtPosition(1);
		assertEquals("10010", other.getName());
		assertEquals(1, other.getCount());
		final ImageView bobPhoto = (ImageView) listView.findViewWithTag("10086");
		// The photo loads after the list, so the test waits until the image view holds a bitmap of
		// that colour.
		Screen.until(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				Drawable shown = bobPhoto.getDrawable();
				return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getPixel(4, 4) == 0xFF00AA00;
			}
		});
		assertEquals(0xFF00AA00, ((BitmapDrawable) bobPhoto.getDrawable()).getBitmap().getPixel(4, 4));

		// Marking the second row, which holds a single call, leaves 3 calls after the delete.
		mark(listView, 1);
		click(activity, R.id.button_left_contact);
		clickDialog(R.id.button_left_dialog);
		assertEquals(List.of(), Screen.awaitWorkers());
		assertEquals("本次为您删除了 1 条通话记录", awaitToast("本次为您删除了"));
		assertEquals("总通话记录：3", text(activity, R.id.tv_count_contact));
		assertEquals(1, listView.getCount());

		click(activity, R.id.button_right_contact);
		clickDialog(R.id.button_left_dialog);
		assertEquals("本次为您删除了 3 条通话记录", awaitToast("本次为您删除了 3"));
		assertEquals("总通话记录：0", text(activity, R.id.tv_count_contact));
		assertEquals(0, listView.getCount());
		assertEquals(0, rows(CallLog.Calls.CONTENT_URI));
	}

	@Test
	public void callDetailListsOneNumbersCallsAndClosesWhenNoneAreLeft() throws Exception {
		// Durations 65, 3725 and 0 s format as 00:01:05, 01:02:05 (1 h 2 min 5 s) and 00:00:00;
		// rows list newest first, so the missed call at time 3000 leads.
		PhoneProvider.call("10086", "Bob", 1000, 65, CallLog.Calls.INCOMING_TYPE);
		PhoneProvider.call("10086", "Bob", 2000, 3725, CallLog.Calls.OUTGOING_TYPE);
		PhoneProvider.call("10086", "Bob", 3000, 0, CallLog.Calls.MISSED_TYPE);
		PhoneProvider.call("10010", null, 500, 10, CallLog.Calls.INCOMING_TYPE);
		MainActivity main = startOnTab(R.id.layout_item_contact_app);

		Activity detail = openDetail(main, R.id.listview_contact, 0);
		ListView calls = (ListView) detail.findViewById(R.id.listview_detail);
		assertEquals("数量：3", text(detail, R.id.tv_count));
		String[] durations = { "00:00:00", "01:02:05", "00:01:05" };
		String[] types = { "未接", "已拨", "已接" };
		for (int i = 0; i < 3; i++) {
			View row = calls.getAdapter().getView(i, null, calls);
			assertEquals("通话时间： " + durations[i], ((TextView) row.findViewById(R.id.tv_time_item)).getText().toString());
			assertEquals(types[i], ((TextView) row.findViewById(R.id.tv_type_item)).getText().toString());
		}

		// Deletes the newest call; the number then counts 2 and the total drops from 4 to 3.
		deleteOneAndGoBack(main, detail, 0, "本次问您清理了 1 条通话记录", false);
		assertEquals(2, ((ContactInfo) list(main, R.id.listview_contact).getItemAtPosition(0)).getCount());
		assertEquals("总通话记录：3", text(main, R.id.tv_count_contact));

		deleteOneAndGoBack(main, openDetail(main, R.id.listview_contact, 0), 0, "本次问您清理了 1 条通话记录", true);
		assertEquals(1, ((ContactInfo) list(main, R.id.listview_contact).getItemAtPosition(0)).getCount());
		assertEquals("总通话记录：2", text(main, R.id.tv_count_contact));

		// Removes the number's last call, so only the other number's single call stays.
		deleteAllInDetail(main, R.id.listview_contact);
		assertEquals(1, list(main, R.id.listview_contact).getCount());
		assertEquals("总通话记录：1", text(main, R.id.tv_count_contact));
		assertEquals(1, rows(CallLog.Calls.CONTENT_URI));
	}
}
