/*
 * Static helpers for phone numbers: regex checks for mobile and fixed-line formats, normalizing
 * and re-prefixing numbers, contacts-provider lookups by number or contact id, and intents that
 * open contact editing or insertion. normalizePhoneNumber and formatPhoneNumber form a round trip,
 * and the lookups compare strings exactly, so a number's exact form decides whether a row is
 * found.
 */
package com.briverel.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import java.util.regex.Pattern;

public class ContactsUtils {
	// 匹配手机号
	public static final String mobilePattern = "^((\\+86)|(\\(\\+86\\)))?"
			+ "(((13[0-9]{1})|(14[57]{1})|(15[0-9]{1})|(18[0-9]{1}))+\\d{8})$";
	// 匹配固定电话 
	public static final String telephonePattern = "^((\\+86)|(\\(\\+86\\)))?\\D?"
			+ "((((010|020|021|022|023|024|025|026|027|028|029|852)|(\\(010\\)|020|\\(021\\)|\\(022\\)|\\(023\\)|\\(024\\)|\\(025\\)|\\(026\\)|\\(027\\)|\\(028\\)|\\(029\\)|\\(852\\)))\\D?\\d{8}|"
			+ "((0[3-9][0-9]{2})|(\\(0[3-9][0-9]{2}\\)))\\D?\\d{7,8}))"
			+ "(\\D?\\d{1,4})?$";

	public static final int badNetworkTime = 1500;
	public static boolean contactsReady = false;
	public static Context appContext;
	public static String defaultNumber;

	public static void editContact(Context context, String contactId) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setData(ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI,
				Long.parseLong(contactId)));
		context.startActivity(intent);
	}

	public static void insertContact(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.dir/person");
		intent.setType("vnd.android.cursor.dir/contact");
		intent.setType("vnd.android.cursor.dir/raw_contact");
		intent.putExtra("phone", number);
		context.startActivity(intent);
	}

	public static String normalizePhoneNumber(String phoneNumber) {
		// Worked example: "+86 138-1234-5678" loses its non-digits to give "8613812345678" and
		// then its 86 to give "13812345678".
		phoneNumber = phoneNumber.replaceAll("\\D+", "");

		if (phoneNumber.startsWith("86")) {
			phoneNumber = phoneNumber.substring(2);
		}

		if (phoneNumber.startsWith("008")) {
			phoneNumber = phoneNumber.substring(3);
		}

		// A leading 0 is kept when the rest is a landline number, so 01012345678 survives while
		// 013812345678 becomes 13812345678.
		if (!isTelephoneNumber(phoneNumber) && phoneNumber.startsWith("0")) {
			phoneNumber = phoneNumber.substring(1);
		}

		return phoneNumber;
	}

	public static String formatPhoneNumber(String phoneNumber, boolean relay) {
		if(!phoneNumber.startsWith("0")) {
			// Example: "13812345678" with relay becomes "008013812345678", which
			// normalizePhoneNumber turns back into "13812345678"; a non-mobile number of five or
			// fewer characters gets no 0.
			if(isMobileNumber(phoneNumber) || phoneNumber.length() > 5) {
				phoneNumber = "0" + phoneNumber;
			}
		}
		
		if(relay == true) {
			phoneNumber = "008" + phoneNumber;
		}
		
		return phoneNumber;
	}

	public static String findContactNameByNumber(Context context,
			String phoneNumber) {
		// 通过URI打开联系人数据库
		Cursor cursor = context.getContentResolver().query(
				Phone.CONTENT_URI, null, "data1 = ?", new String[] { phoneNumber },
				null);

		try {
			// Returns the display name of the first matching data row, or the number itself when
			// none matches; any exception, including one from a null cursor, also yields the
			// number.
			if (cursor.moveToFirst()) {
				String name = cursor.getString(cursor
						.getColumnIndex(PhoneLookup.DISPLAY_NAME));
				phoneNumber = name;
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return phoneNumber;
	}
	
	public static String findContactNameById(Context context,
			String contactId) {
		// 通过URI打开联系人数据库
		Cursor cursor = context.getContentResolver().query(
				Phone.CONTENT_URI, null, "contact_id = ?", new String[] { contactId },
				null);
		String name = "";
		try {
			if (cursor.moveToFirst()) {
				name = cursor.getString(cursor
						.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return name;
	}

	public static String getPhoneTypeLabel(String phoneType) {
		String phoneTypeLabel = "其它类型";
		// Non-numeric input throws NumberFormatException; 1, 2 and 3 get the home, mobile and work
		// labels, and any other value gets the other-type label.
		int type = Integer.parseInt(phoneType);

		switch (type) {
		case 1:
			phoneTypeLabel = "家庭号码";
			break;
		case 2:
			phoneTypeLabel = "移动号码";
			break;
		case 3:
			phoneTypeLabel = "工作号码";
			break;
		}

		return phoneTypeLabel;
	}

	/*
	 * 根据电话号码查找联系人的ID号，失败则返回null
	 */
	public static String findContactIdByNumber(final Context context,
			String phoneNumber) {
		Cursor cursor = null;
		try {
			// The number goes both into the PhoneLookup filter URI and into an exact NUMBER
			// selection; the first row's _ID is returned as text, and null when nothing matches or
			// the query fails.
			Uri uri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			String[] projection = new String[] { PhoneLookup._ID };
			String selection = PhoneLookup.NUMBER + " = ?";
			String[] selectionArgs = new String[] { phoneNumber };
			String sortOrder = null;

			cursor = context.getContentResolver().query(uri,
					projection, selection, selectionArgs, sortOrder);
			if (cursor != null && cursor.getCount() > 0) {
				// 取得联系人在Contacts表中的Id
				cursor.moveToFirst();
				if (cursor.getColumnCount() >= 0) {
					int contactId = cursor.getInt(0);
					return String.valueOf(contactId);
				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	public static String stripLeadingZero(String phoneNumber) {
		if (phoneNumber.substring(0, 1).equals("0")) { // 如果第一位是0 则去掉第一位
			return phoneNumber.substring(1, phoneNumber.length());
		}
		return phoneNumber;
	}

	public static String stripFiveCharsEachEnd(String content) {
		// Needs at least ten characters; a 12-character string yields its middle 2.
		return content.substring(5, content.length() - 5);
	}

	public static String formatDuration(String duration) {
		// Worked example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as 1时2分5秒;
		// zero minutes still show when hours are non-zero.
		int totalSeconds = Integer.parseInt(duration);
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds - (hours * 3600)) / 60;
		int seconds = totalSeconds - (hours * 3600) - (minutes * 60);

		String text;
		if (hours > 0)
			text = hours + "时" + minutes + "分" + seconds + "秒";
		else if (minutes > 0)
			text = minutes + "分" + seconds + "秒";
		else
			text = seconds + "秒";

		return text;
	}

	public static boolean isMobileNumber(String phoneNumber) {
		if (phoneNumber != null) {
			return Pattern.matches(mobilePattern, phoneNumber);
		} else {
			return false;
		}
	}

	public static boolean isTelephoneNumber(String phoneNumber) {
		if (phoneNumber != null) {
			return Pattern.matches(telephonePattern, phoneNumber);
		} else {
			return false;
		}
	}

	public static boolean isPhoneNumber(String phoneNumber) {
		return isMobileNumber(phoneNumber) || isTelephoneNumber(phoneNumber);
	}
}
