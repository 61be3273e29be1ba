/*
 * Checks what AndroidApplication does on start and afterwards: first-start defaults, starting
 * ZMobileService and the launcher shortcut broadcasts. It also covers the cache folder following
 * SD card mount and eject, the map manager's key result and the hand-off of uncaught exceptions.
 * Robolectric has already run onCreate before each test body, so the first asserts read its
 * results.
 */
package zm.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import zm.mobile.service.ZMobileService;
import zm.mobile.util.SPhelper;

@RunWith(RobolectricTestRunner.class)
public class AndroidApplicationTest {

	private final AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();

	@Test
	public void firstStartSetsDefaultsStartsServiceAndAddsShortcutOncePerVersion() {
		assertTrue(SPhelper.getBoolean(app, Constant.SP.IS_INIT, false));
		assertTrue(SPhelper.getBoolean(app, Constant.SP.NOTIFICATION, false));
		assertTrue(SPhelper.getBoolean(app, Constant.SP.UPDATE_SOFT_NOTIFICATION, false));
		assertEquals("http://localhost:8086", app.getDomain());
		assertEquals("1.0", SPhelper.getString(app, Constant.SP.LAST_VERSION_NAME, ""));
		assertEquals(ZMobileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// There are two broadcasts in order: the uninstall first, then the install naming the app,
		// opening MainActivity and using drawable ic_launcher.
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals(2, broadcasts.size());
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", broadcasts.get(0).getAction());
		Intent install = broadcasts.get(1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("zm.mobile", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("zm.mobile.activity.MainActivity", target.getComponent().getClassName());
		Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("zm.mobile:drawable/ic_launcher", icon.resourceName);

		// A second start with the same version keeps the user's settings and adds no shortcut.
		SPhelper.putBoolean(app, Constant.SP.NOTIFICATION, false);
		shadowOf(app).clearBroadcastIntents();
		// Calling onCreate again with LAST_VERSION_NAME already "1.0" must neither reset
		// NOTIFICATION to true nor send shortcut broadcasts.
		app.onCreate();
		assertFalse(SPhelper.getBoolean(app, Constant.SP.NOTIFICATION, true));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void sdCardMountPicksExternalFolderAndEjectFallsBackToCache() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		// The mount receiver runs on the main looper, so idle() delivers the broadcast before the
		// path is read. The path becomes the external storage folder's zm subfolder, and that
		// folder is created.
		shadowOf(Looper.getMainLooper()).idle();
		File external = new File(Environment.getExternalStorageDirectory(), "zm");
		assertEquals(external.getAbsolutePath(), AndroidApplication.getCacheDirPath());
		assertTrue(external.isDirectory());

		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
		// After eject the path falls back to the app's internal cache directory.
		assertEquals(app.getCacheDir().getAbsolutePath(), AndroidApplication.getCacheDirPath());
	}

	@Test
	public void mapManagerStartsButTheKeyIsRefused() {
		assertNotNull(AndroidApplication.getMapManager());
		// BMapManager.init always reports ERROR_PERMISSION_DENIED to its listener, so m_bKeyRight
		// stays false even though the manager exists.
		assertFalse(app.m_bKeyRight);
	}

	@Test
	public void mainThreadCrashIsHandedOnToTheDefaultHandler() {
		final List<Throwable> handed = new ArrayList<Throwable>();
		UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		// The capturing handler is set after the application started, so the assert holds only if
		// the crash reaches whichever default handler is current when it happens.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed.add(ex));
		try {
			RuntimeException crash = new RuntimeException("crash");
			Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(1, handed.size());
			// Identity, not equals: the very same throwable must be passed on.
			assertTrue(handed.get(0) == crash);
		} finally {
			// Restoring the saved default keeps later tests in this JVM from losing crashes into
			// the list.
			Thread.setDefaultUncaughtExceptionHandler(saved);
		}
	}
}
