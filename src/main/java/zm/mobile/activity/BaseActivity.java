package zm.mobile.activity;

import android.app.Activity;
import android.os.Bundle;

import zm.mobile.base.AndroidApplication;

/**
 * Every screen registers itself with AndroidApplication while it exists, so exitApplication can
 * finish it.
 */
public class BaseActivity extends Activity {

	/**
	 * The notification icon: drawable ic_launcher.
	 */
	public static int getNotificationIcon() {
		AndroidApplication application = AndroidApplication.getInstance();
		return application.getResources().getIdentifier("ic_launcher", "drawable", application.getPackageName());
	}

	protected int resId(String type, String name) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AndroidApplication) getApplication()).addActivity(this);
	}

	@Override
	protected void onDestroy() {
		((AndroidApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}
}
