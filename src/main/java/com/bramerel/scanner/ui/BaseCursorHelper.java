/*
 * Base class offering a null-tolerant helper for closing database cursors.
 */
package com.bramerel.scanner.ui;

import android.database.Cursor;

public abstract class BaseCursorHelper {
	protected final void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
}
