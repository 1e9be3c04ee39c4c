/*
 * Shared base for the table helpers: it reads cursor strings with a default and hands out the
 * single LegoDBHelper that OpenHelperManager keeps for the application.
 */
package com.melribex.brickguide.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class BaseDB {

	public static String readString(Cursor cursor, int columnIndex, String defalutVal) {
		String val = cursor.getString(columnIndex);

		// A NULL column or an empty string both fall back to the default, so the two-argument
		// overload turns either into "".
		if (TextUtils.isEmpty(val)) {
			return defalutVal;
		}
		else {
			return val;
		}
	}
	
	public static String readString(Cursor cursor, int columnIndex) {
		return readString(cursor, columnIndex, "");
	}
	
	protected static LegoDBHelper getHelper(Context context) {
		
		// Passing the application context keeps the shared helper from holding on to a
		// shorter-lived context such as an Activity.
		return OpenHelperManager.getHelper(context.getApplicationContext(), LegoDBHelper.class);
		
	}
	protected static void releaseHelper() {
		OpenHelperManager.releaseHelper();
	}

}
