/*
 * Drives the apk tab against files copied into Download on mounted external storage.
 * com.example.notes is installed at versionCode 3, so each apk's type can be judged against it.
 * The tests check the rows, the counts and sizes shown, the files left on disk, and the database
 * records read back through PackageUtil. They also cover the row dialogs, the next start and the
 * background search. Native graphics mode gives decoded bitmaps real pixels, so icons can be
 * compared by their centre colour.
 */
package com.melderio.dale.rubbishkiller;

import static com.melderio.dale.rubbishkiller.Screen.awaitToast;
import static com.melderio.dale.rubbishkiller.Screen.click;
import static com.melderio.dale.rubbishkiller.Screen.clickDialog;
import static com.melderio.dale.rubbishkiller.Screen.installApp;
import static com.melderio.dale.rubbishkiller.Screen.list;
import static com.melderio.dale.rubbishkiller.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.ListView;

import com.melderio.dale.rubbishkiller.database.DataBaseAdapter;
import com.melderio.dale.rubbishkiller.domain.MyPackageInfo;
import com.melderio.dale.rubbishkiller.host.Start;
import com.melderio.dale.rubbishkiller.util.PackageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The apk files in src/test/resources/apk were made with aapt from manifests of packages
 * com.example.notes (label Notes, versionCode 2, 3 and 4) and com.example.game (label Game,
 * versionCode 1), each with a 24 px icon.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackageTest {
	private File downloads;

	@Before
	public void phone() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		downloads = new File(Environment.getExternalStorageDirectory(), "Download");
		downloads.mkdirs();
		// Installed at version 3 with no cache, so notes-2 is older, notes-3 is the same, notes-4
		// is newer and game is not installed.
		installApp("com.example.notes", 3, 0);
	}

	/**
	 * Copies a resource apk into Download; Files.copy without a replace option fails if the target
	 * exists, so each name can be put only once per test.
	 */
	private File put(String name) throws Exception {
		File file = new File(downloads, name);
		try (InputStream in = getClass().getResourceAsStream("/apk/" + name)) {
			Files.copy(in, file.toPath());
		}
		return file;
	}

	private MainActivity startOnApkTab() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.waitForScans(activity);
		click(activity, R.id.layout_item_package_app);
		return activity;
	}

	private static MyPackageInfo row(MainActivity activity, int position) {
		return (MyPackageInfo) list(activity, R.id.listview_package).getItemAtPosition(position);
	}

	/**
	 * Each record becomes its file name, a colon and its type label, sorted so comparisons do not
	 * depend on the order of the table.
	 */
	private static List<String> stored() {
		List<String> paths = new ArrayList<String>();
		for (MyPackageInfo info : new PackageUtil(RuntimeEnvironment.getApplication()).getPackageInfoFromDatabase()) {
			paths.add(new File(info.getFilePath()).getName() + ":" + info.getTypeStr());
		}
		Collections.sort(paths);
		return paths;
	}

	private static int centre(Bitmap bitmap) {
		// For the 24 px icons this reads pixel (12, 12).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** The centre colour of the icon that the list's first row shows. */
	private static int firstIcon(ListView rows) {
		// getChildAt reads the first view the list has laid out, so this works only after layout;
		// callers poll for a child first.
		return centre(((BitmapDrawable) rows.getChildAt(0).findViewById(R.id.img_item).getBackground()).getBitmap());
	}

	private static String size(long bytes) {
		return Formatter.formatFileSize(RuntimeEnvironment.getApplication(), bytes);
	}

	/**
	 * Hands a protected broadcast to the receivers that the manifest registers for it, as the
	 * system does; Robolectric does not deliver an app's own send of one.
	 */
	private static void systemBroadcast(Intent intent) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Each matching receiver's onReceive is called directly on the test thread.
		for (android.content.BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
			receiver.onReceive(app, intent);
		}
	}

	/** Taps the mark area of a row, as a finger on the row's check box does. */
	private static void mark(MainActivity activity, int position) {
		ListView listView = list(activity, R.id.listview_package);
		// getView with no recycled view builds a fresh row, so the row need not be on screen for
		// its mark area to be clicked.
		listView.getAdapter().getView(position, null, listView).findViewById(R.id.layout_selected_item).performClick();
	}

	@Test
	public void scanListsEveryApkTypedAgainstTheInstalledVersionAndDeletesTheMarkedOnes() throws Exception {
		File older = put("notes-2.apk"), same = put("notes-3.apk"), newer = put("notes-4.apk"), game = put("game.apk");
		long total = older.length() + same.length() + newer.length() + game.length();

		MainActivity activity = startOnApkTab();

		assertEquals("文件个数：4", text(activity, R.id.tv_count_package));
		assertEquals("占用大小：" + size(total), text(activity, R.id.tv_size_package));
		// Rows are expected in type order: installed, newer, not installed, older, matching
		// typeInt 0 to 3; only the installed row starts marked.
		String[] types = { "已安装", "新版本", "未安装", "旧版本" };
		String[] files = { "notes-3.apk", "notes-4.apk", "game.apk", "notes-2.apk" };
		for (int i = 0; i < 4; i++) {
			assertEquals(types[i], row(activity, i).getTypeStr());
			assertEquals(files[i], row(activity, i).getFileName());
			assertEquals(i == 0, row(activity, i).isSelected());
		}
		// The soft name is the package label with .apk added.
		assertEquals("Notes.apk", row(activity, 0).getSoftName());
		assertEquals("Game.apk", row(activity, 2).getSoftName());
		Bitmap icon = BitmapFactory.decodeFile(row(activity, 2).getIconPath());
		assertEquals(0xFFCC3366, centre(icon));
		assertEquals("删除已标记文件(1)", text(activity, R.id.button_left_package));

		// The header check box marks all four rows, and a second click unmarks them all, as the
		// count in the button label shows.
		click(activity, R.id.checkbox_package);
		assertEquals("删除已标记文件(4)", text(activity, R.id.button_left_package));
		click(activity, R.id.checkbox_package);
		assertEquals("删除已标记文件(0)", text(activity, R.id.button_left_package));
		click(activity, R.id.button_left_package);
		assertEquals("未选中任何记录", ShadowToast.getTextOfLatestToast());

		// Marking rows 0 and 3 selects notes-3 and notes-2, so the delete must free exactly the
		// lengths of those two files.
		mark(activity, 0);
		mark(activity, 3);
		assertEquals("删除已标记文件(2)", text(activity, R.id.button_left_package));
		Screen.frame();
		click(activity, R.id.button_left_package);
		clickDialog(R.id.button_left_dialog);

		assertEquals("本次共为您清理了2个apk安装包，释放了" + size(same.length() + older.length()) + "的空间",
				awaitToast("本次共为您清理了"));
		assertEquals(List.of(), Screen.awaitWorkers());
		assertFalse(same.exists() || older.exists());
		assertTrue(newer.exists() && game.exists());
		assertEquals("文件个数：2", text(activity, R.id.tv_count_package));
		assertEquals(2, list(activity, R.id.listview_package).getCount());
		// Deleting removes both the files and their records, and the two files that remain keep
		// their types.
		assertEquals(List.of("game.apk:未安装", "notes-4.apk:新版本"), stored());
	}

	@Test
	public void rowDialogInstallsDeletesOrCancels() throws Exception {
		File newer = put("notes-4.apk"), game = put("game.apk");
		MainActivity activity = startOnApkTab();
		ListView listView = list(activity, R.id.listview_package);

		// Row 0 is notes-4, a newer version, so its dialog offers 更新; accepting starts the
		// installer's view intent on the file's URI, for a result.
		listView.performItemClick(null, 0, 0);
		assertEquals("更新", ((android.widget.Button) ShadowDialog.getLatestDialog().findViewById(R.id.button_left_dialog)).getText().toString());
		clickDialog(R.id.button_left_dialog);
		Intent installer = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(newer), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());

		// Row 1 is game.apk; the right button only closes the dialog and leaves the file in place.
		listView.performItemClick(null, 1, 1);
		clickDialog(R.id.button_right_dialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(game.exists());

		// A file that is already gone still loses its row and its record.
		assertTrue(game.delete());
		// The middle button deletes. Even with the file already gone, the row, the count, the size
		// text and the record must still go.
		listView.performItemClick(null, 1, 1);
		clickDialog(R.id.button_middle_dialog);
		assertEquals("文件个数：1", text(activity, R.id.tv_count_package));
		assertEquals("占用空间：" + size(newer.length()), text(activity, R.id.tv_size_package));
		assertEquals(1, listView.getCount());
		assertEquals(List.of("notes-4.apk:新版本"), stored());
	}

	@Test
	public void recordsServeTheNextStartAndFollowInstallsAndTheBackgroundSearch() throws Exception {
		put("notes-3.apk");
		put("notes-4.apk");
		// The first start scans and stores notes-3 and notes-4; game.apk is added only afterwards,
		// so the database does not hold it yet.
		startOnApkTab();
		put("game.apk");

		DataBaseAdapter records = new DataBaseAdapter(RuntimeEnvironment.getApplication());
		records.openDB();
		// Blanking every record's iconpath forces the second start onto the icon kept under the
		// package name.
		records.updateSyncData("update rubbishkiller set iconpath = ?", new Object[] { "" });
		records.closeDB();

		MainActivity second = startOnApkTab();
		// Still two files: the next start lists from the stored records, not from a new scan that
		// would find game.apk.
		assertEquals("文件个数：2", text(second, R.id.tv_count_package));
		// A record without an icon path shows the icon kept under its package's name.
		final ListView rows = list(second, R.id.listview_package);
		File kept = new File(Environment.getExternalStorageDirectory(), "dami/rubbishkiller/" + row(second, 0).getPackageName() + ".png");
		final int colour = centre(BitmapFactory.decodeFile(kept.getPath()));
		// The test polls until the first row shows the centre colour of the kept icon file.
		Screen.until(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return rows.getChildCount() > 0 && firstIcon(rows) == colour;
			}
		});
		assertEquals(colour, firstIcon(rows));

		final android.app.Application app = RuntimeEnvironment.getApplication();
		// The start asked for the background search. Running the service with that intent stores
		// the third file; the test polls for it because the search runs on its own thread.
		Intent search = shadowOf(app).getNextStartedService();
		assertEquals("com.melderio.dale.rubbishkiller.searchinbackground", search.getAction());
		Robolectric.buildService(LoadBackgroundService.class, search).create().startCommand(0, 1);
		Screen.until(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return stored().size() == 3;
			}
		});
		assertEquals(List.of("game.apk:未安装", "notes-3.apk:已安装", "notes-4.apk:新版本"), stored());

		// Installing game and removing notes, each followed by its system broadcast, must retype
		// the records: game becomes installed, and both notes files become not installed.
		installApp("com.example.game", 1, 0);
		systemBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		shadowOf(app.getPackageManager()).removePackage("com.example.notes");
		systemBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
		assertEquals(List.of("game.apk:已安装", "notes-3.apk:未安装", "notes-4.apk:未安装"), stored());
	}
}
