// Stand-in for the phone's own providers, which Robolectric does not have: the call log, SMS and
// MMS, the conversation list and the contacts (names by number and photos), over one SQLite
// database. It answers the queries, inserts and deletes that the app makes. An SMS or MMS inserted
// with an address joins that address's thread, made on the first one; triggers keep each
// thread's message count and snippet, and drop a thread with no messages left, as a phone does.
package com.melderio.dale.rubbishkiller.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class PhoneProvider extends ContentProvider {
	public static final String AUTHORITIES = "call_log;sms;mms;mms-sms;com.android.contacts";

	private SQLiteOpenHelper helper;

	/** Registers the provider for every authority it stands in for. */
	public static PhoneProvider register() {
		return Robolectric.setupContentProvider(PhoneProvider.class, AUTHORITIES);
	}

	/** Puts an SMS in, as the phone's messaging does; type 1 is received, 2 sent. */
	public static void sms(String address, String body, long date, int type) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("type", type);
		resolver().insert(Uri.parse("content://sms"), values);
	}

	/** Puts a call in the call log; name is the cached contact name, or null. */
	public static void call(String number, String name, long date, long duration, int type) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.CACHED_NAME, name);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		values.put(CallLog.Calls.TYPE, type);
		resolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** Puts a contact with one phone number in; photo is PNG bytes, or null. */
	public static void contact(String name, String number, byte[] photo) {
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put(ContactsContract.Contacts.Photo.PHOTO, photo);
		Uri contact = resolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
		values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContentUris.parseId(contact));
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		resolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "phone.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER,"
						+ " duration INTEGER, type INTEGER)");
				db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT, date INTEGER,"
						+ " message_count INTEGER DEFAULT 0, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
						+ " read INTEGER DEFAULT 1, has_attachment INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
						+ " body TEXT, date INTEGER, type INTEGER)");
				db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER)");
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, data15 BLOB)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
				db.execSQL("CREATE VIEW phone_view AS SELECT phones._id AS _id, contact_id, data1, display_name"
						+ " FROM phones JOIN contacts ON contacts._id = contact_id");
				String count = " UPDATE threads SET message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id)"
						+ " + (SELECT COUNT(*) FROM pdu WHERE thread_id = threads._id)";
				db.execSQL("CREATE TRIGGER sms_in AFTER INSERT ON sms BEGIN" + count + ", snippet = new.body,"
						+ " date = new.date WHERE _id = new.thread_id; END");
				db.execSQL("CREATE TRIGGER pdu_in AFTER INSERT ON pdu BEGIN" + count + " WHERE _id = new.thread_id; END");
				for (String table : new String[] { "sms", "pdu" }) {
					db.execSQL("CREATE TRIGGER " + table + "_out AFTER DELETE ON " + table + " BEGIN" + count
							+ " WHERE _id = old.thread_id; DELETE FROM threads WHERE message_count = 0; END");
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table a URI names, or the row condition it adds, as {table, where}. */
	private static String[] target(Uri uri) {
		List<String> path = uri.getPathSegments();
		String first = path.isEmpty() ? "" : path.get(0);
		switch (uri.getAuthority()) {
			case "call_log":
				return new String[] { "calls", null };
			case "mms":
				return new String[] { "pdu", null };
			case "sms":
				if (first.equals("conversations") && path.size() > 1) {
					return new String[] { "sms", "thread_id = " + Long.parseLong(path.get(1)) };
				}
				return new String[] { "sms", path.isEmpty() ? null : "_id = " + Long.parseLong(first) };
			case "mms-sms":
				return new String[] { "threads", null };
			default:
				if (first.equals("contacts")) {
					return new String[] { "contacts", path.size() > 1 ? "_id = " + Long.parseLong(path.get(1)) : null };
				}
				// Any other contacts path reads every phone row and ignores its later segments,
				// unlike the phone's phone_lookup path, which returns only rows matching the
				// number in it.
				return new String[] { "phone_view", null };
		}
	}

	private static String and(String where, String selection) {
		if (where == null) {
			return selection;
		}
		return selection == null ? where : where + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] target = target(uri);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(target[0]);
		return builder.query(helper.getReadableDatabase(), projection, and(target[1], selection), selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = target(uri)[0];
		if (table.equals("phone_view")) {
			table = "phones";
		}
		values = new ContentValues(values);
		String address = values.getAsString("address");
		if ((table.equals("sms") || table.equals("pdu")) && !values.containsKey("thread_id")) {
			values.put("thread_id", thread(db, address));
		}
		if (table.equals("pdu")) {
			values.remove("address");
		}
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	/** The id of the thread with this address, made with its canonical address when there is none. */
	private static long thread(SQLiteDatabase db, String address) {
		Cursor cursor = db.rawQuery("SELECT threads._id FROM threads JOIN canonical_addresses"
				+ " ON threads.recipient_ids = canonical_addresses._id WHERE address = ?", new String[] { address });
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		ContentValues canonical = new ContentValues();
		canonical.put("address", address);
		ContentValues thread = new ContentValues();
		thread.put("recipient_ids", String.valueOf(db.insert("canonical_addresses", null, canonical)));
		return db.insert("threads", null, thread);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] target = target(uri);
		return helper.getWritableDatabase().delete(target[0], and(target[1], selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws here, unlike the phone's call log, SMS and contacts providers, which
		// change the matching rows.
		throw new UnsupportedOperationException("the app makes no updates");
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI, unlike the phone's providers, which name one for
		// their tables.
		return null;
	}
}
