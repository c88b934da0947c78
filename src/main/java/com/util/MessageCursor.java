/*
 * Provides static readers for one cursor row's message and contact columns, plus bit tests on the
 * M_STATUS flag value. Most getters look up their column by name and read it without checking that
 * the column exists. getUid is the exception and returns null when X_UID is absent.
 */
package com.util;

import android.database.Cursor;

import com.welvelix.client.log.Logger;
import com.welvelix.util.ProfileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads message and contact columns from a cursor.
 */
public class MessageCursor {
	
	public static int getStatus(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex("M_STATUS"));
	}

	/**
	 * Moves the cursor as a side effect. A negative position reads the current row, and a null
	 * cursor gives false. A row counts as incoming when bit 0x1 of M_STATUS is clear.
	 */
	public static boolean isIncomingAt(Cursor cursor, int position) {
		boolean result = false;
		if(cursor!=null) {
			if(position>=0) {
				cursor.moveToPosition(position);
			}
			// With a negative position the row read is whichever one the cursor is already on.
			result = isIncoming(getStatus(cursor));
		}
		return result;
	}

	public static boolean isIncoming(final int flags) {
		return (flags & 1) == 0;
	}

	public static boolean isRead(final int flags) {
		// Both bits 0x2 and 0x4 must be set. For example, flags 2 or 4 give false, while 6 or 7
		// give true.
		return (flags & 6) == 6;
	}

	public static boolean isEdited(final int flags) {
		return (flags & 8) == 8;
	}

	public static boolean isNoise(final int flags) {
		return (flags & 0x10) != 0;
	}

	public static String getMessageId(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("M_ID"));
	}

	public static String getUid(Cursor cursor) {
		String result = null;
		int idx = cursor.getColumnIndex("X_UID");
		// getColumnIndex gives -1 for a missing column, and in that case null is returned.
		if(idx>=0) {
			result = cursor.getString(idx);
		}
		return result;
	}

	/**
	 * @return url decoded body;
	 */
	public static String getBody(Cursor cursor) {
		String result = null;
		try {
			// %xx sequences are decoded as UTF-8 and '+' becomes a space, so "a%20b+c" gives "a b
			// c".
			result = URLDecoder.decode(cursor.getString(cursor.getColumnIndex("M_BODY")), "UTF-8");
		}
		catch(UnsupportedEncodingException ex) {
			Logger.logException(ex);
		}
		return result;
	}

	public static long getTimestamp(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex("M_TS"));
	}

	public static int getUnreadCount(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex("M_UNREAD_COUNT"));
	}

	public static int getMessageType(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex("M_TYPE"));
	}

	public static long getSaxTimestamp(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex("SAXCTS"));
	}

	/**
	 * @param part - numeric part identifier: 0 - associated with last name, anything else - first name part;
	 */
	public static String getSaxName(Cursor cursor, int part) {
		String first = cursor.getString(cursor.getColumnIndex("SAXFN"));
		String result = first;
		if(part==0) {
			String last = cursor.getString(cursor.getColumnIndex("SAXLN"));
			// Bit 0x1 of SAXHS keeps the result as the first name alone, even when part is 0.
			if((getSaxFlags(cursor) & 1)==1) {
				//NOTE:: ! last name is ignored;
			}
			else if(first!=null) {
				// For example, "Ann" and "Lee" give "Ann Lee". When the first name is null, the
				// last name alone is returned.
				result = first + " " + last;
			}
			else {
				result = last;
			}
		}
		return result;
	}

	private static int getSaxFlags(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex("SAXHS"));
	}

	public static int getSaxGender(Cursor cursor) {
		return ProfileUtils.genderFlags(cursor.getString(cursor.getColumnIndex("SAXGE")));
	}

	public static boolean isSaxFriend(Cursor cursor) {
		int frit = cursor.getInt(cursor.getColumnIndex("SAXFRIEND"));
		// Only bit 0x8 of SAXFRIEND marks a friend, so 8 or 9 count as a friend and 4 does not.
		return (frit & 8) == 8;
	}

	public static boolean isSaxVisible(Cursor cursor) {
		// Only the exact value 1 counts as visible, so 2 does not.
		return cursor.getInt(cursor.getColumnIndex("SAXVU")) == 1;
	}

	public static String getSaxPpXml(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("SAXPPXML"));
	}

	public static String getTimestampText(Cursor cursor) {
		String result = "";
		long timestamp = getTimestamp(cursor);
		// A zero timestamp yields an empty string instead of a formatted time.
		if(timestamp!=0) {
			result = formatTimestamp(timestamp);
		}
		return result;
	}

	public static String formatTimestamp(long timestamp) {
		return AppHelper.requireInstance().formatTime(timestamp);
	}

}
