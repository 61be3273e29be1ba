/*
 * Exposes the "message" table of the DBHelper database through two URI forms: the whole table and
 * a single row by numeric id. Insert replaces any row with the same _id; delete takes either a
 * comma-separated id list or one id from the URI; a table query returns at most 100 rows, and a
 * single-row query also marks that message as read. Every write notifies URI_MESSAGE, which is
 * also the notification URI set on table cursors, so observers refresh after changes.
 */
package zm.mobile.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

public class DataProvider extends ContentProvider {

	public static final String AUTHORITIES = "zm.mobile.provider.DataProvider.zongbuzhizuobu474749"; // 数据提供者

	private static final int MESSAGE = 1;
	private static final int MESSAGE_ID = 2;

	public static final String TABLE_MESSAGE = "message";

	private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITIES);
	public static final Uri URI_MESSAGE = Uri.withAppendedPath(BASE_URI, TABLE_MESSAGE);

	/**
	 * The root code 0 is what match returns for an unregistered URI, sending it to the default
	 * branch, which throws.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(0);
	static {
		sURIMatcher.addURI(AUTHORITIES, TABLE_MESSAGE, MESSAGE);
		sURIMatcher.addURI(AUTHORITIES, TABLE_MESSAGE + "/#", MESSAGE_ID);
	}

	private SQLiteDatabase mDatabase;
	private ContentResolver contentResolver;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int affectedRows = 0;
		switch (sURIMatcher.match(uri)) {
			case MESSAGE:
				// The selection is ignored and selectionArgs[0] must hold the ids, e.g. "3, 7,9"
				// becomes ["3","7","9"] with placeholders "?,?,?", giving "delete from message
				// where _id in(?,?,?)". execSQL reports no count, so this branch returns 0.
				String[] ids = selectionArgs[0].split(",");
				StringBuilder placeholders = new StringBuilder();
				for (int i = 0; i < ids.length; i++) {
					ids[i] = ids[i].trim();
					placeholders.append(i == 0 ? "?" : ",?");
				}
				mDatabase.execSQL("delete from " + TABLE_MESSAGE + " where " + BaseColumns._ID + " in(" + placeholders + ")", ids);
				contentResolver.notifyChange(URI_MESSAGE, null);
				break;
			case MESSAGE_ID:
				long parseId = ContentUris.parseId(uri);
				// The id comes from the last URI segment; the returned count is 0 or 1.
				affectedRows = mDatabase.delete(TABLE_MESSAGE, BaseColumns._ID + " = ?", new String[]{String.valueOf(parseId)});
				contentResolver.notifyChange(URI_MESSAGE, null);
				break;
			default:
				throw new IllegalArgumentException("Not support Uri : " + uri.toString());
		}
		return affectedRows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (sURIMatcher.match(uri)) {
			case MESSAGE:
				// Deleting the row with the same _id first makes insert act as a replace, so a
				// re-received message overwrites the stored one, including its read flag.
				mDatabase.delete(TABLE_MESSAGE, BaseColumns._ID + " = ?", new String[]{values.getAsString(BaseColumns._ID)});
				mDatabase.insert(TABLE_MESSAGE, null, values);
				contentResolver.notifyChange(URI_MESSAGE, null);
				break;
			default:
				throw new IllegalArgumentException("Not support Uri : " + uri.toString());
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		// Opened once here and shared by every query, insert and delete.
		mDatabase = new DBHelper(getContext()).getReadableDatabase();
		contentResolver = getContext().getContentResolver();
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (sURIMatcher.match(uri)) {
			case MESSAGE:
				// The "0,100" limit returns at most the first 100 rows after the caller's
				// sortOrder is applied.
				String query = SQLiteQueryBuilder.buildQueryString(false, TABLE_MESSAGE, projection, selection, null, null, sortOrder, "0,100");// 从0开始拉取100条
				cursor = mDatabase.rawQuery(query, selectionArgs);
				cursor.setNotificationUri(contentResolver, URI_MESSAGE);
				break;
			case MESSAGE_ID:

				long parseId = ContentUris.parseId(uri);
				String id = String.valueOf(parseId);
				String[] args = {id};
				// Selects every column so the caller gets the full row and the read flag below can
				// be checked.
				cursor = mDatabase.query(TABLE_MESSAGE, null, " _id = ?", args, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int read = cursor.getInt(cursor.getColumnIndex("read"));
					// A read value of 0 is changed to 1 and observers are notified, so opening a
					// message updates any list showing unread state.
					if (read == 0) {
						// 设为已读
						mDatabase.execSQL("update " + TABLE_MESSAGE + " set read = 1"
								+ " where " + BaseColumns._ID + " = ? ", args);
						contentResolver.notifyChange(URI_MESSAGE, null);
					}

					// moveToFirst followed by moveToPrevious leaves the cursor before the first
					// row, so a caller that loops with moveToNext still sees this row.
					cursor.moveToPrevious();
				}
				break;
			default:
				throw new IllegalArgumentException("Not support Uri : " + uri.toString());
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
