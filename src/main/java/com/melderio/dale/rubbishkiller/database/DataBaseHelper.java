/*
 * Opens the SQLite database "dami" at schema version 1 and, only when the database is first
 * created, builds one rubbishkiller table. Each row holds a file's name and path, its size as raw
 * and display text, a date, the owning package and app name, version fields, a type as number and
 * text, and an icon path.
 */
package com.melderio.dale.rubbishkiller.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Used only by the one-argument constructor; the four-argument constructor passes its own name
     * and version.
     */
    private static int version = 1;
    private static final String CREATETABLE = "create table rubbishkiller(" +
            "_id INTEGER PRIMARY KEY," +
            "filename TEXT," +
            "filepath TEXT," +
            "sizelong TEXT," +
            "sizestr TEXT," +
            "date TEXT," +
            "packagename TEXT," +
            "softname TEXT," +
            "versionname INTEGER," +
            "versioncode INTEGER," +
            "typeint INTEGER," +
            "typestr TEXT," +
            "iconpath TEXT);";

    public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

    }

    public DataBaseHelper(Context context) {
        super(context, "dami", null, version);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so an installed database keeps
        // whatever table layout it was created with.
        db.execSQL(CREATETABLE);
        Log.i("database", "create table over ...");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
