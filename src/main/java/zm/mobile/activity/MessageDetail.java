/*
 * Loads one message row by id and fills the title and message views from it.
 */
package zm.mobile.activity;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import zm.mobile.provider.DataProvider;
import zm.mobile.service.ZMobileService;

/**
 * Shows the title and text of the message for EXTRA_ID; the provider marks it read.
 */
public class MessageDetail extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(resId("layout", "message_detail"));
		// Without the extra the id is 0. Unless a row has _id 0, the cursor is empty and the views
		// keep what the layout gives them.
		int id = getIntent().getIntExtra(ZMobileService.EXTRA_ID, 0);
		Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(DataProvider.URI_MESSAGE, id), null, null, null, null);
		if (cursor.moveToNext()) {
			((TextView) findViewById(resId("id", "title"))).setText(cursor.getString(cursor.getColumnIndex("title")));
			((TextView) findViewById(resId("id", "message"))).setText(cursor.getString(cursor.getColumnIndex("message")));
		}
		cursor.close();
	}
}
