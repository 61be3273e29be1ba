/*
 * Sets up process-wide state when the application starts and keeps a static reference to itself
 * for other classes. onCreate resolves the cache directory, registers a receiver that re-resolves
 * it on SD card mount or eject, starts ZMobileService, initialises the Baidu map manager, writes
 * first-run preference defaults and rebuilds the launcher shortcut when the version name changes.
 * Activities that register through addActivity are finished together by exitApplication. The
 * static cacheDir and mMapManager are read by other classes through getCacheDirPath and
 * getMapManager.
 */
package zm.mobile.base;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Parcelable;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKEvent;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKLocationManager;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

import zm.mobile.activity.MainActivity;
import zm.mobile.service.ZMobileService;
import zm.mobile.util.Logger;
import zm.mobile.util.SPhelper;

public class AndroidApplication extends Application {

	private static final String TAG = "AndroidApplication";

	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static AndroidApplication instance;

	private static BMapManager mMapManager = null;

	/**
	 * Activities in the order they were added; exitApplication finishes each and empties the list.
	 */
	private List<Activity> activitys = new ArrayList<Activity>();

	/**
	 * Either the external "zm" folder or the internal cache directory; rewritten by
	 * initCacheDirPath and by the SD card receiver.
	 */
	static String cacheDir;

	/**
	 * Kept so exitApplication can stop the same service that onCreate started.
	 */
	private Intent intent;

	String mStrKey = "YOUR_BAIDU_MAP_KEY"; // 注册时生成的密钥
	/**
	 * Updated by MyGeneralListener when the map SDK reports the key's permission state.
	 */
	boolean m_bKeyRight = true; // 授权Key正确，验证通过

	public static AndroidApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so getInstance already returns this application for the rest of start-up.
		instance = this;

		// Resolved before the service starts, because ZMobileService reads getCacheDirPath to
		// place downloaded images.
		initCacheDirPath();

		// 注册sd卡插拔广播接收器
		registerSdCardRecvier();

		intent = new Intent(AndroidApplication.this, ZMobileService.class);
		startService(intent);

		// 初始化百度地图manager
		intMap();

		// 默认配置
		if (!SPhelper.getBoolean(AndroidApplication.this, Constant.SP.IS_INIT, false)) {
			// First run only: IS_INIT is written together with the defaults, so later starts skip
			// this block.
			SPhelper.putBoolean(AndroidApplication.this, Constant.SP.NOTIFICATION, true);
			SPhelper.putBoolean(AndroidApplication.this, Constant.SP.UPDATE_SOFT_NOTIFICATION, true);
			SPhelper.putBoolean(AndroidApplication.this, Constant.SP.IS_INIT, true);

			String domain = getString(getResources().getIdentifier("default_domain", "string", getPackageName()));
			SPhelper.putString(AndroidApplication.this, Constant.SP.DOMAIN, "http://" + domain);			
		}
		
		// 添加快捷方式
		String lastVersionName = SPhelper.getString(AndroidApplication.this, Constant.SP.LAST_VERSION_NAME, "");
		// On the first run lastVersionName is "", so the shortcut is always rebuilt once;
		// afterwards only when the version name changes. If any step throws, the version is not
		// saved and the next start tries again.
		String currentVersionName;
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
			currentVersionName = packageInfo.versionName;
			if (!currentVersionName.equals(lastVersionName)) {
				delShortcut();
				addShortCut();
				SPhelper.putString(AndroidApplication.this, Constant.SP.LAST_VERSION_NAME, currentVersionName);
			}
		} catch (Exception e) {
			Logger.e(TAG, e);
		}

		// Applies only to the calling thread; the handler hands the exception on to the one it
		// replaces, so the crash is still reported and the process ends.
		final UncaughtExceptionHandler previousHandler = Thread.currentThread().getUncaughtExceptionHandler();
		Thread.currentThread().setUncaughtExceptionHandler(
			new UncaughtExceptionHandler() {
			    @Override
			    public void uncaughtException(Thread thread, Throwable ex) {
			    	previousHandler.uncaughtException(thread, ex);
			    }
		});


	}

	/**
	 * Builds the same name and MainActivity launch intent as addShortCut so the uninstall
	 * broadcast refers to that shortcut.
	 */
	private void delShortcut() {
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

		// 快捷方式名称
		int resId = getResources().getIdentifier("app_name", "string", getPackageName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(resId));

		// 分发intent
		Intent componentName = new Intent(Intent.ACTION_MAIN).setClass(this, MainActivity.class);
		componentName.addCategory(Intent.CATEGORY_LAUNCHER);
		componentName.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, componentName);

		sendBroadcast(shortcut);
	}

	public void addActivity(Activity activity) {
		activitys.add(activity);
	}

	/**
	 * Removes the first entry equal to the given activity; nothing happens if it was never added.
	 */
	public void removeActivity(Activity activity) {
		activitys.remove(activity);
	}

	/**
	 * With exit false only the activities are finished and the service and process keep running;
	 * with true the service is stopped and the process ends with status -1.
	 */
	public void exitApplication(boolean exit) {
		for (Activity activity : activitys) {
			activity.finish();
		}
		activitys.clear();
		if (exit) {
			stopService(intent);
			System.exit(-1); // 退出
		}
	}

	/**
	 * Returns "" when no domain has been saved yet.
	 */
	public String getDomain() {
		return SPhelper.getString(AndroidApplication.this, Constant.SP.DOMAIN, "");
	}

	public void addShortCut() {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		Resources resoures = getResources();

		int resId = resoures.getIdentifier("app_name", "string", getPackageName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(resId));// 快捷方式名称

		int idd = resoures.getIdentifier("ic_launcher", "drawable", getPackageName());
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this, idd);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);// 快捷方式图标
		// The "duplicate" extra set to false asks the launcher not to create a second copy of an
		// existing shortcut.
		shortcut.putExtra("duplicate", false);// 快捷方式是否可重复创建
		Intent intent = new Intent(Intent.ACTION_MAIN);
		
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setClass(this, MainActivity.class);
		
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);// 快捷方式启动的intent
		sendBroadcast(shortcut);
	}

	/**
	 * 监听sd卡插拔情况
	 */
	private void registerSdCardRecvier() {
		SdCardBroadCastReceiver receiver = new SdCardBroadCastReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// The file data scheme is required because media mount and eject broadcasts carry a file
		// URI; a filter without it would not match them.
		filter.setPriority(Integer.MAX_VALUE);
		filter.addDataScheme("file");
		registerReceiver(receiver, filter);
	}
	
	private void intMap() {
		mMapManager = new BMapManager(this);

		// The location notify interval is set only when init with the key succeeds; otherwise
		// mMapManager stays created but uninitialised.
		if (mMapManager.init(mStrKey, new MyGeneralListener())) {
			MKLocationManager mkManager = mMapManager.getLocationManager();
			mkManager.setNotifyInternal(10, 5);
		}

	}
	
	public static BMapManager getMapManager() {
		return mMapManager;
	}
	
	class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
		}

		/**
		 * Only ERROR_PERMISSION_DENIED clears m_bKeyRight; any other code sets it back to true.
		 */
		@Override
		public void onGetPermissionState(int iError) {
			if (iError ==  MKEvent.ERROR_PERMISSION_DENIED) {
				// 授权Key错误：在百度地图API网站申请一个正确合法的授权KEY,
				// 导致原因：请确保在Manifest文件中设置的KEY和刚申请的KEY保持一致
				m_bKeyRight =false;				
			} else {
				m_bKeyRight = true;
			}
		}

	}

	class SdCardBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On mount, initCacheDirPath switches back to the external folder; on eject the
			// internal cache is used directly without checking storage state.
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				initCacheDirPath();
			} else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
				cacheDir = getApplicationContext().getCacheDir().getAbsolutePath();
			}
		}
	}

	private void initCacheDirPath() {
		File cacheFolder = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// mkdir creates only the last level, so this needs the external storage root to exist;
			// the stored path has no trailing slash because File drops it.
			cacheFolder = new File(Environment.getExternalStorageDirectory() + "/zm/");
			if (!cacheFolder.exists()) {
				cacheFolder.mkdir();
			}
		} else {
			cacheFolder = getApplicationContext().getCacheDir();
		}
		cacheDir = cacheFolder.getAbsolutePath();
	}

	/**
	 * Returns null if called before the application's onCreate.
	 */
	public static String getCacheDirPath() {
		return cacheDir;
	}

}
