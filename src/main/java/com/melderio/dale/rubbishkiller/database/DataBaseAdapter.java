/*
 * Wraps a SQLite database opened through DataBaseHelper and stores MyPackageInfo rows, with one
 * column per field named by the static constants and the file path used as the lookup key. openDB
 * must run before any query or write, because every method goes through sqLiteDatabase. insertData
 * skips a path that is already stored. updateSingleData compares the stored row with the new one
 * and replaces it (delete, then insert) only when they differ. updateFromPackageName asks
 * PackageManager for a package's installed version, recomputes the install state of every row for
 * that package and passes each row through updateSingleData.
 */
package com.melderio.dale.rubbishkiller.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.melderio.dale.rubbishkiller.domain.MyPackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DataBaseAdapter {
	private Context context;
	/**
	 * Column names shared by the queries, ContentValues keys and cursor lookups below.
	 */
	public static final String id = "_id";
	public static final String fileName = "filename";
	public static final String filePath = "filepath";
	public static final String sizeLong = "sizelong";
	public static final String sizeStr = "sizestr";
	public static final String date = "date";
	public static final String packageName = "packagename";
	public static final String softName = "softname";
	public static final String versionName = "versionname";
	public static final String versionCode = "versioncode";
	public static final String typeInt = "typeint";
	public static final String typeStr = "typestr";
	public static final String iconPath = "iconpath";

	/**
	 * Column list that getAllDatas requests.
	 */
	private String[] projection = new String[] {
			id, fileName, filePath, sizeLong, sizeStr, date, packageName,
			softName, versionName, versionCode, typeInt, typeStr, iconPath };

	private DataBaseHelper helper = null;
	private SQLiteDatabase sqLiteDatabase = null;

	public DataBaseAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Builds a new helper on each call and opens it for writing; call this before any other
	 * method.
	 */
	public void openDB() {
		helper = new DataBaseHelper(context);
		sqLiteDatabase = helper.getWritableDatabase();
	}

	/**
	 * Releases the helper first and then the database handle, skipping whichever was never opened.
	 */
	public void closeDB() {
		if (helper != null) {
			helper.close();
		}
		if (sqLiteDatabase != null) {
			sqLiteDatabase.close();
		}
	}

	/**
	 * Runs any SQL statement with bound arguments and returns no result.
	 */
	public void updateSyncData(String sql, Object[] args) {
		sqLiteDatabase.execSQL(sql, args);
	}

	public Cursor getCursorBySql(String sql, String[] params) {
		return sqLiteDatabase.rawQuery(sql, params);
	}

	/*
	 * 插入数据
	 */
	public long insertData(String table, MyPackageInfo info) {
		// Returns the new row id. It returns -1 when info is null, when a row with the same file
		// path already exists, or when SQLiteDatabase.insert itself fails.
		ContentValues cv = new ContentValues();

		if (info != null) {
			Cursor cursorForCheck = getSingleDataFromDatabase(table, info.getFilePath());
			if (cursorForCheck == null || cursorForCheck.getCount() == 0) {
				// The check cursor is closed before inserting so it is not left open on the
				// success path.
				if (cursorForCheck != null) {
					cursorForCheck.close();
				}

				cv.put(fileName, info.getFileName());
				cv.put(filePath, info.getFilePath());
				cv.put(sizeLong, info.getSizeLong());
				cv.put(sizeStr, info.getSizeStr());
				cv.put(date, info.getDate());
				cv.put(packageName, info.getPackageName());
				cv.put(softName, info.getSoftName());
				cv.put(typeStr, info.getTypeStr());
				cv.put(typeInt, info.getTypeInt());
				cv.put(versionName, info.getVersionName());
				cv.put(versionCode, info.getVersionCode());
				cv.put(iconPath, info.getIconPath());
				return sqLiteDatabase.insert(table, null, cv);
			} else {
				cursorForCheck.close();
			}
		}
		return -1;
	}

	public Cursor getSingleDataFromDatabase(String table, String path) {
		// Only the value is bound with "?"; the table name is concatenated in. String.valueOf
		// makes a null path query for the literal text "null".
		String sql = "select * from " + table + " where " + filePath + "=?";
		return sqLiteDatabase.rawQuery(sql, new String[] { String.valueOf(path) });
	}

	public Cursor getInfoFromDatabase(String table, String pName) {
		String sql = "select * from " + table + " where " + packageName + "=?";
		return sqLiteDatabase.rawQuery(sql, new String[] { String.valueOf(pName) });
	}

	/*
	 * 删除单个数据
	 */
	public long deleteSingleData(String table, String path) {
		// A null path deletes nothing and returns 0; otherwise the result is the number of rows
		// removed.
		if (path!= null) {
			Log.e("mytest", "delete data");
			return sqLiteDatabase.delete(table, filePath + "=?",
					new String[] { path});
		} else {
			Log.e("mine", "path111=" + path);
		}
		return 0;
	}

	/**
	 * Acts only when there are more than 10 rows. It then deletes every row sharing the first
	 * returned row's file path; the query has no ORDER BY, so the first row is whichever SQLite
	 * returns first. With 10 or fewer rows nothing is deleted and the row count is returned, e.g.
	 * 7.
	 */
	public long deleteLastData(String table) {
		Cursor cursor = getAllDatas(table);
		if (cursor != null && cursor.getCount() > 10) {
			cursor.moveToNext();
			String deleteId = cursor.getString(cursor.getColumnIndex(filePath));
			cursor.close();
			return sqLiteDatabase.delete(table, filePath + "=?",
					new String[] { String.valueOf(deleteId) });
		} else {
			int count = cursor.getCount();
			cursor.close();
			return count;
		}
	}

	/**
	 * Returns -2 when the stored row is unchanged, the new row id after a replace, and -1 when
	 * info is null or the insert fails. If no row exists for the path, infoOld becomes null and
	 * the method acts as a plain insert.
	 */
	public long updateSingleData(String table, MyPackageInfo info) {
		long ret = -1;
		if (info != null) {
			Cursor cursorOld = getSingleDataFromDatabase(table, info.getFilePath());
			if (cursorOld != null) {
				MyPackageInfo infoOld = new MyPackageInfo();
				if (cursorOld.moveToNext()) {
					infoOld.setFileName(cursorOld.getString(cursorOld
							.getColumnIndex(fileName)));
					infoOld.setFilePath(cursorOld.getString(cursorOld
							.getColumnIndex(filePath)));
					infoOld.setSizeLong(cursorOld.getLong(cursorOld
							.getColumnIndex(sizeLong)));
					infoOld.setSizeStr(cursorOld.getString(cursorOld
							.getColumnIndex(sizeStr)));
					infoOld.setDate(cursorOld.getString(cursorOld
							.getColumnIndex(date)));
					infoOld.setPackageName(cursorOld.getString(cursorOld
							.getColumnIndex(packageName)));
					infoOld.setSoftName(cursorOld.getString(cursorOld
							.getColumnIndex(softName)));
					infoOld.setVersionName(cursorOld.getString(cursorOld
							.getColumnIndex(versionName)));
					infoOld.setVersionCode(cursorOld.getInt(cursorOld
							.getColumnIndex(versionCode)));
					infoOld.setTypeInt(cursorOld.getInt(cursorOld
							.getColumnIndex(typeInt)));
					infoOld.setTypeStr(cursorOld.getString(cursorOld
							.getColumnIndex(typeStr)));
					infoOld.setIconPath(cursorOld.getString(cursorOld
							.getColumnIndex(iconPath)));
				} else {
					infoOld = null;
				}
				cursorOld.close();
				if (infoOld != null && infoOld.equal(info)) {
					ret = -2;// 说明是一条未更改的数据，比较了所有的属性都一样，就是表中没有变化的数据，就不更新了，但是文件路径为filepath的数据存在
				} else {// 如果有任意一个属性不一样，说明数据有修改，更新数据
					// The old row must be deleted first, or insertData's duplicate check on the
					// same path would refuse the insert.
					deleteSingleData(table, info.getFilePath());
					ret = insertData(table, info);
				}
			}
		}
		return ret;
	}

	/**
	 * Always returns -1; the work is the row updates made along the way.
	 */
	public long updateFromPackageName(String table, String mPackageName) {
		Cursor cursorFromPackageName = getInfoFromDatabase(table, mPackageName);
		if(cursorFromPackageName==null){
			Log.e("mine","c=null");
		}else{
			PackageInfo info = null;
			// getPackageInfo throws NameNotFoundException for a package that is not installed; the
			// catch leaves info null, so those rows are marked not installed below.
			try {
				info = context.getPackageManager().getPackageInfo(mPackageName, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (info == null) {
				while (cursorFromPackageName.moveToNext()) {
					MyPackageInfo mInfo = new MyPackageInfo();
					mInfo.setFileName(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(fileName)));
					mInfo.setFilePath(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(filePath)));
					mInfo.setSizeLong(cursorFromPackageName.getLong(cursorFromPackageName
							.getColumnIndex(sizeLong)));
					mInfo.setSizeStr(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(sizeStr)));
					mInfo.setDate(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(date)));
					mInfo.setPackageName(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(packageName)));
					mInfo.setSoftName(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(softName)));
					mInfo.setVersionName(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(versionName)));
					mInfo.setVersionCode(cursorFromPackageName.getInt(cursorFromPackageName
							.getColumnIndex(versionCode)));
					mInfo.setTypeInt(cursorFromPackageName.getInt(cursorFromPackageName
							.getColumnIndex(typeInt)));
					mInfo.setTypeStr(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(typeStr)));
					mInfo.setIconPath(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(iconPath)));
					
					// Overrides the stored state with type 2 whatever it held before.
					mInfo.setTypeInt(2);
					mInfo.setTypeStr("未安装");
					updateSingleData(table, mInfo);
				}
			} else {
				while (cursorFromPackageName.moveToNext()) {
					MyPackageInfo mInfo = new MyPackageInfo();
					mInfo.setFileName(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(fileName)));
					mInfo.setFilePath(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(filePath)));
					mInfo.setSizeLong(cursorFromPackageName.getLong(cursorFromPackageName
							.getColumnIndex(sizeLong)));
					mInfo.setSizeStr(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(sizeStr)));
					mInfo.setDate(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(date)));
					mInfo.setPackageName(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(packageName)));
					mInfo.setSoftName(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(softName)));
					mInfo.setVersionName(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(versionName)));
					mInfo.setVersionCode(cursorFromPackageName.getInt(cursorFromPackageName
							.getColumnIndex(versionCode)));
					mInfo.setTypeInt(cursorFromPackageName.getInt(cursorFromPackageName
							.getColumnIndex(typeInt)));
					mInfo.setTypeStr(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(typeStr)));
					mInfo.setIconPath(cursorFromPackageName.getString(cursorFromPackageName
							.getColumnIndex(iconPath)));
					
					// For example, a stored versionCode of 12 against an installed 10 gives type
					// 1; an equal code gives type 0 and marks the item selected; a lower code
					// gives type 3.
					if (mInfo.getVersionCode() > info.versionCode) {
						mInfo.setTypeInt(1);
						mInfo.setTypeStr("新版本");
					} else if (mInfo.getVersionCode() == info.versionCode) {
						mInfo.setTypeInt(0);
						mInfo.setTypeStr("已安装");
						mInfo.setSelected(true);
					} else {
						mInfo.setTypeInt(3);
						mInfo.setTypeStr("旧版本");
					}
					updateSingleData(table, mInfo);
				}
			}
			// Closed only after the loop, because the loop reads from this cursor.
			cursorFromPackageName.close();
		}
		return -1;
	}

	/*
	 * 删除所有数据
	 */
	public int deleteAllData(String table) {
		// A null where-clause deletes every row and returns how many were removed.
		return sqLiteDatabase.delete(table, null, null);
	}

	// 获取所有数据
	public Cursor getAllDatas(String table) {
		// All rows, with the columns in projection, in no defined order.
		return sqLiteDatabase.query(table, projection, null, null, null,
				null, null);
	}

	/**
	 * Encodes a bitmap as PNG bytes (the quality value of 100 is ignored by the PNG format) and
	 * returns null for a null bitmap.
	 */
	private byte[] getImageBytes(Bitmap bmp) {
		byte[] imageBytes = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		if (bmp != null) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			imageBytes = os.toByteArray();
			try {
				os.close();
			} catch (IOException e) {
			}
		}
		return imageBytes;
	}
}
