/*
 * Lists every row of the message table, largest _when first, with two lines per row (title and
 * summary), and opens MessageDetail for the row tapped. The cursor is opened in onCreate and
 * handed to the adapter, which keeps it current. It is closed only in onDestroy, so it lives as
 * long as the screen.
 */
package zm.mobile.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import zm.mobile.provider.DataProvider;
import zm.mobile.service.ZMobileService;

/**
 * Lists the stored messages, newest first, and opens the one chosen in MessageDetail.
 */
public class MainActivity extends BaseActivity implements OnItemClickListener {

	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(resId("layout", "main"));
		// Sorting by _when desc puts the largest timestamp on top: rows with _when 2000 and 1000
		// show in that order.
		cursor = getContentResolver().query(DataProvider.URI_MESSAGE, null, null, null, "_when desc");
		ListView list = (ListView) findViewById(resId("id", "list"));
		// FLAG_AUTO_REQUERY runs the query again after each change that the provider notifies.
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
				new String[] { "title", "summary" }, new int[] { android.R.id.text1, android.R.id.text2 },
				CursorAdapter.FLAG_AUTO_REQUERY));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id is the row's _id, which the adapter takes from the cursor's _id column; it is cast to
		// int because MessageDetail reads the extra with getIntExtra.
		startActivity(new Intent(this, MessageDetail.class).putExtra(ZMobileService.EXTRA_ID, (int) id));
	}

	@Override
	protected void onDestroy() {
		cursor.close();
		super.onDestroy();
	}
}
