package com.briverel.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.briverel.R;

import java.io.InputStream;

/**
 * Reads the phone's contacts: phone rows for the invite lists and contact photos.
 */
public class ContactsWrapper {

	private static ContactsWrapper instance;

	public static synchronized ContactsWrapper getInstance() {
		if (instance == null) {
			instance = new ContactsWrapper();
		}
		return instance;
	}

	/**
	 * One row per phone number (_id, display name, number, contact id), whose name or number
	 * contains keyword (all rows when it is empty). sortOrder null sorts by name; limit below 1
	 * means no limit.
	 */
	public Cursor searchContacts(Context context, String keyword, String sortOrder, int limit) {
		String[] projection = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };
		String selection = null;
		String[] args = null;
		if (keyword != null && keyword.trim().length() > 0) {
			selection = Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?";
			String like = "%" + keyword.trim() + "%";
			args = new String[] { like, like };
		}
		Uri uri = Phone.CONTENT_URI;
		if (limit > 0) {
			uri = uri.buildUpon().appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY,
					String.valueOf(limit)).build();
		}
		return context.getContentResolver().query(uri, projection, selection, args,
				sortOrder != null ? sortOrder : Phone.DISPLAY_NAME + " ASC");
	}

	/**
	 * The contact's photo, or the default head image when the contact has none.
	 */
	public Bitmap getUserImageBitmap(Context context, String contactId) {
		Bitmap bitmap = null;
		try {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					Long.parseLong(contactId));
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
					context.getContentResolver(), uri);
			if (in != null) {
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (Exception e) {
			MyLog.logException(this, e);
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_img);
		}
		return bitmap;
	}
}
