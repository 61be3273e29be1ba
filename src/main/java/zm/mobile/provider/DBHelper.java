/*
 * Creates the single table of the app's database on first open.
 */
package zm.mobile.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates table message with the columns that ZMobileService writes.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String NAME = "zm_mobile.db";
	/**
	 * Raising VERSION makes SQLiteOpenHelper call onUpgrade, not onCreate, on a database that
	 * already exists.
	 */
	private static final int VERSION = 1;

	public DBHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// read starts at 0 for every row inserted without it.
		db.execSQL("create table " + DataProvider.TABLE_MESSAGE + " (_id integer primary key, title text, summary text,"
				+ " message text, url text, thumbnailURL text, type text, _when integer, read integer default 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
