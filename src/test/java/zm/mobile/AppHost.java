/*
 * Runs the whole app against a local NoticeServer. It starts the server, lets Robolectric create
 * the application and builds the service the application asked to start. It then waits for the
 * first poll and content refresh and prints the main list, the posted notifications and the saved
 * content and picture paths. The server is stopped in finally, so its port is freed even when a
 * step throws.
 */
package zm.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.NoticeServer;
import zm.mobile.activity.MainActivity;
import zm.mobile.base.AndroidApplication;
import zm.mobile.base.Constant;
import zm.mobile.service.ZMobileService;
import zm.mobile.util.SPhelper;

/**
 * Starts the app the way it runs here (README: mvn test -Dtest=AppHost): the server stand-in,
 * then Robolectric as the host. Not a test; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		// The port and data folder come from the stub.port and stub.data system properties,
		// defaulting to 8086 and stubs/server/data.
		NoticeServer server = new NoticeServer(Integer.getInteger("stub.port", 8086), new File(System.getProperty("stub.data", "stubs/server/data")));
		try {
			// The Application is created from the manifest; the host creates the service it started.
			AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
			Intent started = shadowOf(app).getNextStartedService();
			// startCommand(0, 1) delivers the started intent with flags 0 and start id 1, as the
			// system would after create.
			ServiceController<ZMobileService> service = Robolectric.buildService(ZMobileService.class, started).create().startCommand(0, 1);
			System.out.println("Waiting for the first poll (15 s after the service is created) and refresh ...");
			// The loop checks up to 300 times, 100 ms apart, about 30 s in all. It stops early
			// once both NOTIFICATION_MAX_ID and BIGIMAGEPATH are non-empty, and the printout goes
			// on either way.
			for (int i = 0; i < 300 && (SPhelper.getString(app, Constant.SP.NOTIFICATION_MAX_ID, "").isEmpty()
					|| SPhelper.getString(app, Constant.SP.BIGIMAGEPATH, "").isEmpty()); i++) {
				Thread.sleep(100);
			}

			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView list = (ListView) main.findViewById(main.getResources().getIdentifier("list", "id", "zm.mobile"));
			System.out.println("Main screen lists:");
			for (int i = 0; i < list.getCount(); i++) {
				// getView with no recycled view inflates each row anew, so every row is printed,
				// not only those on screen.
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText() + " - "
						+ ((TextView) row.findViewById(android.R.id.text2)).getText());
			}
			System.out.println("Notifications:");
			for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				System.out.println("  " + n.tickerText + " -> " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
			}
			System.out.println("Content: " + SPhelper.getString(app, Constant.SP.ABOUT_CONTENT, ""));
			System.out.println("Small picture: " + SPhelper.getString(app, Constant.SP.SMALLIMAGEPATH, ""));
			System.out.println("Big picture: " + SPhelper.getString(app, Constant.SP.BIGIMAGEPATH, ""));
			service.destroy();
		} finally {
			server.stop();
		}
	}
}
