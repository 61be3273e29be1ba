/*
 * Exercises DataProvider through the ContentResolver. It checks that an insert replaces a row with
 * the same _id, that reading one row by id marks it read, and deletes by id URI and by an id list.
 * It also checks a 100-row limit on listing and that unknown paths are refused.
 */
package zm.mobile.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private void insert(int id, String title) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("title", title);
		values.put("read", 0);
		resolver.insert(DataProvider.URI_MESSAGE, values);
	}

	private int count(String selection, String... args) {
		try (Cursor cursor = resolver.query(DataProvider.URI_MESSAGE, null, selection, args, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void storeReplacesReadsMarksReadAndDeletes() {
		insert(7, "first");
		// A second insert with _id 7 replaces the first row rather than adding one, hence 3 rows
		// from 4 inserts.
		insert(7, "again");
		insert(8, "other");
		insert(9, "third");
		assertEquals(3, count(null));

		Uri seven = ContentUris.withAppendedId(DataProvider.URI_MESSAGE, 7);
		try (Cursor cursor = resolver.query(seven, null, null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToNext();
			assertEquals("again", cursor.getString(cursor.getColumnIndex("title")));
		}
		// The single-row query above set read = 1 on row 7 only, leaving 8 and 9 unread.
		assertEquals(1, count("_id = ? and read = 1", "7"));
		assertEquals(2, count("read = 0"));

		assertEquals(1, resolver.delete(seven, null, null));
		// One selection argument holding "8, 9" removes both remaining rows.
		resolver.delete(DataProvider.URI_MESSAGE, null, new String[] { "8, 9" });
		assertEquals(0, count(null));
	}

	@Test
	public void listGivesAtMostOneHundredRows() {
		for (int i = 1; i <= 101; i++) {
			insert(i, "m" + i);
		}
		// 101 rows are stored and 100 are returned.
		assertEquals(100, count(null));
	}

	@Test
	public void otherUrisAreRefused() {
		Uri other = Uri.parse("content://" + DataProvider.AUTHORITIES + "/other");
		try {
			resolver.query(other, null, null, null, null);
			// Reached only if no exception was thrown.
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.delete(other, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
