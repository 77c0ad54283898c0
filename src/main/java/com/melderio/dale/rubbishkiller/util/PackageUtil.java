/*
 * Finds APK files on external storage, reads each one's label, icon, package name and version
 * without installing it, and records the result both in the rubbishkiller database table and as
 * messages to a Handler. searchApkFiles walks the directory tree depth first through scanFile,
 * each hit goes through onFileScanned to parserApk, and a completion message follows the whole
 * walk. parserApk uses reflection on framework classes to parse the archive and build Resources
 * over it, compares the version with any installed copy to set a type code, and saves the icon as
 * a PNG. Other methods read the stored rows back, delete files together with their rows, and sort
 * by type code.
 */
package com.melderio.dale.rubbishkiller.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;

import com.melderio.dale.rubbishkiller.MainActivity;
import com.melderio.dale.rubbishkiller.database.DataBaseAdapter;
import com.melderio.dale.rubbishkiller.domain.MyPackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PackageUtil {

	/**
	 * Class names loaded by reflection in parserApk; both are internal framework classes outside
	 * the public SDK.
	 */
	public static final String PATH_PackageParser = "android.content.pm.PackageParser";
	public static final String PATH_AssetManager = "android.content.res.AssetManager";
	/**
	 * Supplies resources, the package manager, the database and size formatting to the methods
	 * below.
	 */
	private Context context;

	public PackageUtil(Context context) {
		this.context = context;
	}

	/**
	 * Runs synchronously and recursively; GETPACKAGECOMPLETED is sent only after the whole tree
	 * has been walked.
	 */
	public void searchApkFiles(Handler handler) {
		File parentFile = Environment.getExternalStorageDirectory();
		String type = ".apk";
		scanFile(parentFile, type, handler);
		onScanComplitied(handler);
	}

	public void onScanComplitied(Handler handler) {
		// Messages on one handler are delivered in the order sent, so the receiver sees this after
		// every GETPACKAGEING message from the same walk.
		handler.sendEmptyMessage(MainActivity.GETPACKAGECOMPLETED);
	}

	private void scanFile(File parentFile, final String type, Handler handler) {
		// The filter keeps names ending in .apk, case-sensitively, and every directory; a
		// directory whose name ends in .apk is recursed into, not parsed.
		File[] files = parentFile.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(type)
						|| (new File(dir, filename)).isDirectory()) {
					return true;
				}
				return false;
			}
		});
		// listFiles gives null for an unreadable path, which ends that branch without any message.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					scanFile(file, type, handler);
				} else {
					onFileScanned(file, handler);
				}
			}
		}
	}

	/**
	 * Each parsed APK is posted as GETPACKAGEING with the MyPackageInfo in obj; files that fail
	 * to parse send nothing.
	 */
	public void onFileScanned(File file, Handler handler) {
		MyPackageInfo packageInfo = parserApk(file);
		if (packageInfo != null) {
			Message msg = handler.obtainMessage(MainActivity.GETPACKAGEING);
			msg.obj = packageInfo;
			handler.sendMessage(msg);
		}
	}

	private MyPackageInfo parserApk(File file) {
		// File name and modification time are set before parsing, but the object is returned only
		// when every later step succeeds; any exception yields null.
		MyPackageInfo packageFile = new MyPackageInfo();
		packageFile.setFileName(file.getName());
		packageFile.setDate(time2String(file.lastModified()));
		try {
			// PackageParser is hidden framework API; its no-argument constructor and
			// parsePackage(File, int) must exist on the running platform or this throws.
			Class<?> pkgParserCls = Class.forName(PATH_PackageParser);
			Class<?>[] typeArgs = new Class<?>[0];
			Constructor<?> pkgParserCt = pkgParserCls.getConstructor(typeArgs);
			Object[] valueArgs = new Object[0];
			Object pkgParser = pkgParserCt.newInstance(valueArgs);

			Log.d("ANDROID_LAB", "pkgParser:" + pkgParser.toString());
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();

			typeArgs = new Class<?>[2];
			typeArgs[0] = File.class;
			typeArgs[1] = Integer.TYPE;
			Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod(
					"parsePackage", typeArgs);

			valueArgs = new Object[2];
			valueArgs[0] = file;
			// A flags value of 0 requests a plain parse; the returned package object is read by
			// field name below.
			valueArgs[1] = 0;
			Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser,
					valueArgs);

			Field appInfoFld = pkgParserPkg.getClass().getDeclaredField(
					"applicationInfo");
			ApplicationInfo applicationInfo = (ApplicationInfo) appInfoFld
					.get(pkgParserPkg);

			Class<?> assetMagCls = Class.forName(PATH_AssetManager);
			// A null parameter list resolves the public no-argument constructor; the new
			// AssetManager holds only the apk path added next.
			Constructor<?> assetMagCt = assetMagCls.getConstructor((Class[]) null);
			Object assetMag = assetMagCt.newInstance((Object[]) null);

			typeArgs = new Class<?>[1];
			typeArgs[0] = String.class;
			Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
					"addAssetPath", typeArgs);

			valueArgs = new Object[1];
			valueArgs[0] = file.getPath();
			assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);

			Resources res = context.getResources();
			typeArgs = new Class<?>[3];
			typeArgs[0] = assetMag.getClass();
			typeArgs[1] = res.getDisplayMetrics().getClass();
			typeArgs[2] = res.getConfiguration().getClass();

			// Resources built over the apk's assets with this app's display metrics and
			// configuration, so the label and icon ids from the apk resolve to its own strings and
			// drawables in the current locale.
			Constructor<Resources> resCt = Resources.class
					.getConstructor(typeArgs);
			valueArgs = new Object[3];
			valueArgs[0] = assetMag;
			valueArgs[1] = res.getDisplayMetrics();
			valueArgs[2] = res.getConfiguration();
			res = (Resources) resCt.newInstance(valueArgs);

			CharSequence label = null;
			if (applicationInfo.labelRes != 0) {
				label = res.getText(applicationInfo.labelRes);

			}
			// The icon comes from the apk's own resources too; saveImage stores it below.
			if (applicationInfo.icon != 0) {
				packageFile.setIcon(res.getDrawable(applicationInfo.icon));
			}
			// The label falls back from the resource string to nonLocalizedLabel and then to the
			// package name, so an apk with neither gets its package name plus .apk as softName.
			if (label == null) {
				label = (applicationInfo.nonLocalizedLabel != null) ? applicationInfo.nonLocalizedLabel
						: applicationInfo.packageName;
			}

			packageFile.setPackageName(applicationInfo.packageName);
			packageFile.setSoftName(label.toString() + ".apk");

			Field mVersionCode = pkgParserPkg.getClass().getDeclaredField(
					"mVersionCode");
			// mVersionCode is an int field; Field.get returns it boxed, and the Integer cast
			// unboxes it for the setter.
			packageFile.setVersionCode((Integer) mVersionCode.get(pkgParserPkg));

			Field mVersionName = pkgParserPkg.getClass().getDeclaredField(
					"mVersionName");
			packageFile.setVersionName((String) mVersionName.get(pkgParserPkg));

			packageFile.setFilePath(file.getPath());
			packageFile.setSizeLong(file.length());
			packageFile.setSizeStr(formateFileSize(file.length()));

			PackageInfo packageInfo = null;
			// getPackageInfo throws when the package is not installed; that case is caught and
			// leaves packageInfo null, which gives type 2.
			try {
				packageInfo = context.getPackageManager().getPackageInfo(
						packageFile.getPackageName(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Type codes: 0 same version installed and preselected, 1 newer than the installed
			// copy, 2 not installed, 3 older; an apk with versionCode 5 against an installed 3
			// gets 1.
			if (packageInfo != null) {
				if (packageFile.getVersionCode() > packageInfo.versionCode) {
					packageFile.setTypeInt(1);
					packageFile.setTypeStr("新版本");
				} else if (packageFile.getVersionCode() == packageInfo.versionCode) {
					packageFile.setTypeInt(0);
					packageFile.setTypeStr("已安装");
					packageFile.setSelected(true);
				} else {
					packageFile.setTypeInt(3);
					packageFile.setTypeStr("旧版本");
				}
			} else {
				packageFile.setTypeInt(2);
				packageFile.setTypeStr("未安装");
			}

			// With no icon, drawableToBitmap fails on the null drawable inside saveImage, the
			// exception is caught there, and null comes back.
			String imagePath = saveImage(packageFile.getIcon(),
					packageFile.getPackageName());
			if (imagePath != null) {
				packageFile.setIconPath(imagePath);
			} else {
				File saveDir = Environment.getExternalStorageDirectory();
				String basePath = saveDir.getAbsolutePath() + "/dami/rubbishkiller";
				packageFile.setIconPath(basePath + "/"
						+ packageFile.getPackageName() + ".png");
			}

			// The stored path is the PNG under dami/rubbishkiller named after the package, the
			// same file saveImage writes or finds.
			File saveDir = Environment.getExternalStorageDirectory();
			String basePath = saveDir.getAbsolutePath() + "/dami/rubbishkiller";
			packageFile.setIconPath(basePath + "/"
					+ packageFile.getPackageName() + ".png");

			// The row is written on every scan hit; whether duplicates arise depends on
			// insertData.
			DataBaseAdapter databaseAdapter = new DataBaseAdapter(context);
			// The database is opened and closed once for every parsed APK.
			databaseAdapter.openDB();
			databaseAdapter.insertData("rubbishkiller", packageFile);
			databaseAdapter.closeDB();
			return packageFile;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 从数据库获取程序
	public List<MyPackageInfo> getPackageInfoFromDatabase() {
		// Objects are rebuilt from the stored rows by column name; icons are not loaded, only
		// their paths.
		List<MyPackageInfo> packageInfos = new ArrayList<MyPackageInfo>();
		DataBaseAdapter databaseAdapter = new DataBaseAdapter(context);
		databaseAdapter.openDB();
		Cursor cursor = databaseAdapter.getAllDatas("rubbishkiller");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				MyPackageInfo packageFile = new MyPackageInfo();
				packageFile.setFileName(cursor.getString(cursor
						.getColumnIndex("filename")));
				packageFile.setFilePath(cursor.getString(cursor
						.getColumnIndex("filepath")));
				packageFile.setSizeLong(cursor.getLong(cursor
						.getColumnIndex("sizelong")));
				packageFile.setSizeStr(cursor.getString(cursor
						.getColumnIndex("sizestr")));
				packageFile.setDate(cursor.getString(cursor
						.getColumnIndex("date")));
				packageFile.setPackageName(cursor.getString(cursor
						.getColumnIndex("packagename")));
				packageFile.setSoftName(cursor.getString(cursor
						.getColumnIndex("softname")));
				packageFile.setVersionName(cursor.getString(cursor
						.getColumnIndex("versionname")));
				packageFile.setVersionCode(cursor.getInt(cursor
						.getColumnIndex("versioncode")));
				packageFile
						.setTypeInt(cursor.getInt(cursor.getColumnIndex("typeint")));
				packageFile.setTypeStr(cursor.getString(cursor
						.getColumnIndex("typestr")));
				packageFile.setIconPath(cursor.getString(cursor
						.getColumnIndex("iconpath")));
				// Rows with type 0 are preselected, as parserApk does for same-version installs.
				if (packageFile.getTypeInt() == 0) {
					packageFile.setSelected(true);
				}
				packageInfos.add(packageFile);
			}
			cursor.close();
		} else {
			// A null cursor gives null rather than an empty list, so callers must check for it.
			packageInfos = null;
		}
		databaseAdapter.closeDB();
		return packageInfos;
	}

	public boolean deleteFile(String filePath) {
		// The database row for the path is removed whether or not the file exists; the result is
		// true only when the file existed and File.delete succeeded.
		File file = new File(filePath);
		if (file.exists()) {
			Log.e("mine", "path=" + filePath);
            DataBaseAdapter databaseAdapter = new DataBaseAdapter(context);
			databaseAdapter.openDB();
			databaseAdapter.deleteSingleData("rubbishkiller", filePath);
			databaseAdapter.closeDB();
			return file.delete();

		} else {
			DataBaseAdapter databaseAdapter = new DataBaseAdapter(context);
			databaseAdapter.openDB();
			databaseAdapter.deleteSingleData("rubbishkiller", filePath);
			databaseAdapter.closeDB();
			return false;
		}
	}

	// 删除所有选中的安装包
	public int deleteAllFile(List<MyPackageInfo> packageInfos) {
		int count = 0;
		// Counts only selected entries whose file was actually deleted; a null list gives 0.
		for (int i = 0; packageInfos != null && i < packageInfos.size(); i++) {
			if (packageInfos.get(i).isSelected()) {
				String filePath = packageInfos.get(i).getFilePath();
				if (deleteFile(filePath)) {
					count++;
				}
			}
		}
		return count;
	}

	private String saveImage(Drawable drawable, String packageName) {
		// Returns null when external storage is not mounted or writing fails; an existing PNG with
		// the same name is reused without redrawing, so a changed icon for the same package is not
		// refreshed.
		String imagePath = null;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File saveDir = Environment.getExternalStorageDirectory();
			String basePath = saveDir.getAbsolutePath() + "/dami/rubbishkiller";
			File baseFile = new File(basePath);
			if (!baseFile.exists()) {
				baseFile.mkdirs();
			}
			File saveFile = new File(baseFile, packageName + ".png");
			Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
			if (saveFile.exists()) {
				imagePath = saveFile.getAbsolutePath();
			} else {
				try {
					Bitmap bitmap = drawableToBitmap(drawable);
					saveFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(saveFile);
					// PNG is lossless, so the quality value 100 has no effect on the output.
					bitmap.compress(mCompressFormat, 100, fos);
					fos.flush();
					fos.close();
					if (bitmap != null) {
						bitmap.recycle();
					}
					imagePath = saveFile.getAbsolutePath();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return imagePath;
	}

	private Drawable getImage(String packageName) {
		// Returns the cached PNG for the package as a Drawable, or null when storage is not
		// mounted, the folder had to be created, the file is absent or decoding fails.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File saveDir = Environment.getExternalStorageDirectory();
			String basePath = saveDir.getAbsolutePath() + "/dami/rubbishkiller";
			File baseFile = new File(basePath);
			if (!baseFile.exists()) {
				baseFile.mkdirs();
				return null;
			}
			File saveFile = new File(baseFile, packageName + ".png");
			if (saveFile.exists()) {
				try {
					InputStream assestFd = new FileInputStream(saveFile);
					Bitmap bitmap = BitmapFactory.decodeStream(assestFd);
					return new BitmapDrawable(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				return null;
			}
		}
		return null;
	}

	public Bitmap drawableToBitmap(Drawable drawable) {
		// Opaque drawables use RGB_565 at 2 bytes per pixel and all others ARGB_8888 at 4, so a
		// 48x48 icon takes 4608 or 9216 bytes.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		// Drawables with no intrinsic size report -1, which createBitmap rejects with an
		// exception.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), config);
		//创建对应的bitmap
		Canvas canvas = new Canvas(bitmap);
		//创建对应bitmap的画布
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		//设置drawable的边界
		drawable.draw(canvas);
		//把drawable内容画到画布中
		return bitmap;
	}

	public String time2String(long time) {
		// Output uses the device's default time zone and locale, and a fresh formatter is made on
		// each call.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date date = new java.util.Date(time);
		return formatter.format(date);
	}

	public String formateFileSize(long size) {
		// Unit text and size base follow the platform Formatter rules for the context's locale.
		return Formatter.formatFileSize(context, size);
	}

	/**
	 * Sorts ascending by type code: same version installed first, then newer, then not installed,
	 * and older versions last.
	 */
	public static Comparator<MyPackageInfo> sortMethod = new Comparator<MyPackageInfo>() {
		public int compare(MyPackageInfo object1, MyPackageInfo object2) {
			return Integer.valueOf(object1.getTypeInt()).compareTo(object2.getTypeInt());
		}
	};
}
