package com.melderio.dale.rubbishkiller.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import java.io.InputStream;

public class MyUtil {

	/**
	 * The photo of the contact that has this phone number, or null when no contact has it or the
	 * contact has no photo.
	 */
	public static Bitmap cachePhoto(ContentResolver contentResolver, String number) {
		// The number must equal the stored one exactly; a differently written number does not
		// match.
		Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID },
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[] { String.valueOf(number) }, null);
		if (cursor == null) {
			return null;
		}
		long contactId = -1;
		// Only the first matching contact is used; -1 means none.
		if (cursor.moveToFirst()) {
			contactId = cursor.getLong(0);
		}
		cursor.close();
		if (contactId < 0) {
			return null;
		}
		InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
		// The stream is null when the contact has no photo.
		return is == null ? null : BitmapFactory.decodeStream(is);
	}
}
