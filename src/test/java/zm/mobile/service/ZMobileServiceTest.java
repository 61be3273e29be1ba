/*
 * Runs ZMobileService against a NoticeServer on a free port that serves a temporary copy of
 * stubs/server/data, so tests can add or rewrite files without touching the source folder. The
 * DOMAIN setting is pointed at that server before each service is built. run() and connectNet()
 * are called directly on the test thread to poll notices and refresh content synchronously, while
 * refreshes the service starts itself are waited for with await. After each test the service is
 * destroyed before the server stops.
 */
package zm.mobile.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.NoticeServer;
import zm.mobile.activity.BaseActivity;
import zm.mobile.base.AndroidApplication;
import zm.mobile.base.Constant;
import zm.mobile.provider.DataProvider;
import zm.mobile.util.SPhelper;
import zm.mobile.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class ZMobileServiceTest {

	private final AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
	private Path data;
	private NoticeServer server;
	private ServiceController<ZMobileService> controller;

	@Before
	public void startServer() throws Exception {
		data = Files.createTempDirectory("stub");
		// Only these six files are copied, and createDirectories makes notices/ and pics/ first.
		for (String name : new String[] { "content.json", "notices/1.json", "notices/2.json", "notices/3.json", "pics/small.png", "pics/big.png" }) {
			Files.createDirectories(data.resolve(name).getParent());
			Files.copy(new File("stubs/server/data", name).toPath(), data.resolve(name));
		}
		// Port 0 lets the system choose a free port, and port() reports it.
		server = new NoticeServer(0, data.toFile());
		SPhelper.putString(app, Constant.SP.DOMAIN, "http://localhost:" + server.port());
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	private ZMobileService create(Intent intent) {
		// A null intent is allowed; startCommand(0, 1) passes flags 0 and start id 1.
		controller = Robolectric.buildService(ZMobileService.class, intent).create().startCommand(0, 1);
		return controller.get();
	}

	private long requests(String prefix) {
		// Each entry is "METHOD path?query", so a prefix can match method, path and query at once.
		return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times, 100 ms apart, about 10 s in all, then asserts once more so a
		// timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private String sp(String key) {
		return SPhelper.getString(app, key, "");
	}

	@Test
	public void pollStoresAndNotifiesEachNoticeAndAsksOnlyForNewerOnes() throws Exception {
		ZMobileService service = create(null);
		service.run();

		try (Cursor cursor = app.getContentResolver().query(DataProvider.URI_MESSAGE, null, "read = 0", null, "_id")) {
			assertEquals(3, cursor.getCount());
			// Ordered by _id, position 1 is notice 2.
			cursor.moveToPosition(1);
			assertEquals("Your order", cursor.getString(cursor.getColumnIndex("title")));
			assertEquals("CUSTOMER", cursor.getString(cursor.getColumnIndex("type")));
		}
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(3, notifications.size());
		// The notification posted for notice 2 is found under id 2, the notice's own id.
		Notification customer = notifications.getNotification(2);
		assertEquals("Your order", customer.tickerText);
		assertEquals(BaseActivity.getNotificationIcon(), customer.icon);
		assertTrue((customer.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent target = shadowOf(customer.contentIntent).getSavedIntent();
		assertEquals("zm.mobile.activity.MessageDetail", target.getComponent().getClassName());
		assertEquals(2, target.getIntExtra(ZMobileService.EXTRA_ID, 0));
		// Notice 3's notification opens MainActivity rather than a detail screen.
		assertEquals("zm.mobile.activity.MainActivity",
				shadowOf(notifications.getNotification(3).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("3", sp(Constant.SP.NOTIFICATION_MAX_ID));

		// The server returns a notice file named 4.json only when maxId is below 4.
		Files.writeString(data.resolve("notices/4.json"), "{\"id\": 4, \"type\": \"NEWS\", \"title\": \"Later\"}");
		service.run();
		// The second poll sends the saved maximum, 3, so the server returns notice 4 alone and one
		// more notification is posted.
		assertEquals(1, requests("POST /comp-notice_find-001?maxId=3"));
		assertEquals("4", sp(Constant.SP.NOTIFICATION_MAX_ID));
		assertEquals(4, notifications.size());
	}

	@Test
	public void pollAsksNothingWithNotificationsOff() {
		SPhelper.putBoolean(app, Constant.SP.NOTIFICATION, false);
		create(null).run();
		// With NOTIFICATION false, run() makes no notice request at all.
		assertEquals(0, requests("POST /comp-notice_find-001"));
	}

	@Test
	public void refreshOnCreateSavesContentAndPicturesAndAnEmptyPicClearsItsPath() throws Exception {
		ZMobileService service = create(null);
		// The refresh that creating the service triggers is not finished when create returns, so
		// the test waits for BIGIMAGEPATH.
		await(() -> !sp(Constant.SP.BIGIMAGEPATH).isEmpty());

		assertEquals("zm.mobile brings the notices of its server to this phone.", sp(Constant.SP.ABOUT_CONTENT));
		File small = new File(sp(Constant.SP.SMALLIMAGEPATH));
		// Picture files are named by the md5 of the domain plus the path and kept in the cache
		// folder.
		assertEquals(Utils.md5(app.getDomain() + "/pics/small.png"), small.getName());
		assertEquals(AndroidApplication.getCacheDirPath(), small.getParent());
		assertArrayEquals(Files.readAllBytes(data.resolve("pics/small.png")), Files.readAllBytes(small.toPath()));
		assertArrayEquals(Files.readAllBytes(data.resolve("pics/big.png")), Files.readAllBytes(new File(sp(Constant.SP.BIGIMAGEPATH)).toPath()));

		// An empty smallPic must clear SMALLIMAGEPATH while bigPic keeps its saved path.
		Files.writeString(data.resolve("content.json"), "{\"content\": \"new\", \"smallPic\": \"\", \"bigPic\": \"/pics/big.png\"}");
		service.connectNet();
		assertEquals("new", sp(Constant.SP.ABOUT_CONTENT));
		assertEquals("", sp(Constant.SP.SMALLIMAGEPATH));
		assertFalse(sp(Constant.SP.BIGIMAGEPATH).isEmpty());
	}

	@Test
	public void startWithDomainInitRefreshesAtOnce() throws Exception {
		create(new Intent(app, ZMobileService.class).putExtra(ZMobileService.EXTRA_DOMAIN_INIT, true));
		// One refresh from PollThread, one from the start command.
		await(() -> requests("POST /FrontSlide.do") == 2);
	}

	@Test
	public void withNoServerNothingChanges() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a port with nothing listening, so every
		// request fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		SPhelper.putString(app, Constant.SP.DOMAIN, "http://localhost:" + port);
		SPhelper.putString(app, Constant.SP.ABOUT_CONTENT, "kept");
		ZMobileService service = create(null);
		service.run();
		service.connectNet();
		try (Cursor cursor = app.getContentResolver().query(DataProvider.URI_MESSAGE, null, null, null, null)) {
			assertEquals(0, cursor.getCount());
		}
		// No poll succeeded, so no maximum id was saved and the earlier ABOUT_CONTENT survives.
		assertEquals("", sp(Constant.SP.NOTIFICATION_MAX_ID));
		assertEquals("kept", sp(Constant.SP.ABOUT_CONTENT));
	}
}
