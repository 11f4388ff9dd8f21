/*
 * Stand-in for the xUtils library, written from this app's calls: closing a cursor without
 * throwing.
 */
package com.lidroid.xutils.util;

import android.database.Cursor;

public class IOUtils {

    private IOUtils() {
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable e) {
                // nothing to do: the cursor is given up either way
            }
        }
    }
}
