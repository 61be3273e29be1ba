/*
 * Drives the two screens through Robolectric over real provider rows. It checks the list order and
 * its refresh after an insert, the intent a tap sends, the detail text and read flag, and
 * exitApplication finishing every registered screen. The counts assume the message table starts
 * empty in each test.
 */
package zm.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zm.mobile.base.AndroidApplication;
import zm.mobile.provider.DataProvider;
import zm.mobile.service.ZMobileService;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();

	/**
	 * Inserts an unread row whose summary and message are derived from title: "five" gives "five
	 * summary" and "five text".
	 */
	private void store(int id, String title, long when) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("title", title);
		values.put("summary", title + " summary");
		values.put("message", title + " text");
		values.put("_when", when);
		values.put("read", 0);
		app.getContentResolver().insert(DataProvider.URI_MESSAGE, values);
	}

	private String title(ListView list, int position) {
		// The adapter's item is its cursor moved to position, so reading title from it gives that
		// row.
		Cursor cursor = (Cursor) list.getItemAtPosition(position);
		return cursor.getString(cursor.getColumnIndex("title"));
	}

	@Test
	public void mainListsNewestFirstFollowsChangesAndOpensTheChosenMessage() {
		store(1, "old", 1000);
		store(2, "new", 2000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(main.resId("id", "list"));
		assertEquals(2, list.getCount());
		assertEquals("new", title(list, 0));

		store(3, "newest", 3000);
		// Idling the main looper runs the pending change notification, after which the adapter has
		// requeried and the rows are newest, new, old.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getCount());
		assertEquals("newest", title(list, 0));

		// Position 1 is "new", _id 2, so the intent must carry EXTRA_ID 2.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageDetail.class.getName(), opened.getComponent().getClassName());
		assertEquals(2, opened.getIntExtra(ZMobileService.EXTRA_ID, 0));
	}

	@Test
	public void detailShowsTheMessageAndLeavesItRead() {
		store(5, "five", 1000);
		Intent intent = new Intent(app, MessageDetail.class).putExtra(ZMobileService.EXTRA_ID, 5);
		MessageDetail detail = Robolectric.buildActivity(MessageDetail.class, intent).setup().get();
		assertEquals("five", ((TextView) detail.findViewById(detail.resId("id", "title"))).getText().toString());
		assertEquals("five text", ((TextView) detail.findViewById(detail.resId("id", "message"))).getText().toString());
		// store wrote read = 0, so a match here shows the detail screen's query set it to 1.
		try (Cursor cursor = app.getContentResolver().query(DataProvider.URI_MESSAGE, null, "_id = 5 and read = 1", null, null)) {
			assertEquals(1, cursor.getCount());
		}
	}

	@Test
	public void exitFinishesEveryOpenScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Built with no intent extras, this detail finds no row but still registers itself in
		// BaseActivity.onCreate.
		MessageDetail detail = Robolectric.buildActivity(MessageDetail.class).setup().get();
		app.exitApplication(false);
		assertTrue(main.isFinishing());
		assertTrue(detail.isFinishing());
	}
}
