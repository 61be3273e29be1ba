/*
 * Background service that keeps two periodic jobs. A single-thread scheduler runs run 15 seconds
 * after creation and then every 5 minutes: when notifications are enabled it fetches notices newer
 * than the stored maxId, stores each through DataProvider, shows a system notification and saves a
 * new maxId. PollThread calls connectNet every 30 minutes, and a start intent with
 * EXTRA_DOMAIN_INIT set triggers one extra call; it saves the "about" text and downloads two
 * images into the application's cache directory, recording their paths in preferences. Both jobs
 * read the domain and cache path from AndroidApplication.
 */
package zm.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zm.mobile.activity.BaseActivity;
import zm.mobile.activity.MainActivity;
import zm.mobile.activity.MessageDetail;
import zm.mobile.base.AndroidApplication;
import zm.mobile.base.Constant;
import zm.mobile.provider.DataProvider;
import zm.mobile.util.Logger;
import zm.mobile.util.NetUtil;
import zm.mobile.util.SPhelper;
import zm.mobile.util.StreamUtil;
import zm.mobile.util.Utils;

public class ZMobileService extends Service implements Runnable {

	public static final String EXTRA_DOMAIN_INIT = "domain_init";
	public static final String EXTRA_ID = "id";
	private static final String TAG = "ZMobileService";

	private ContentResolver mContentResolver;
	private AndroidApplication mAndroidApplication;

	private ScheduledExecutorService mExecutorService;
	private NotificationManager mNotificationManager;
	/**
	 * Created by startThread in onCreate and stopped in onDestroy.
	 */
	private PollThread threadRunnable;

	private String getSDCard() {
		return AndroidApplication.getCacheDirPath();
	}

	private void saveContent(String content) {
		SPhelper.putString(ZMobileService.this, Constant.SP.ABOUT_CONTENT, content);
	}

	/**
	 * isBigPic selects which preference key receives the image path.
	 */
	private void setShareFile(boolean isBigPic, String img) {
		if (isBigPic) {
			SPhelper.putString(ZMobileService.this, Constant.SP.BIGIMAGEPATH, img);
		} else {
			SPhelper.putString(ZMobileService.this, Constant.SP.SMALLIMAGEPATH, img);
		}
	}

	public void connectNet() {
		Map<String, String> m = new HashMap<String, String>();
		// Sends an empty parameter map; a null response leaves all saved values unchanged.
		String connect = NetUtil.post(m, mAndroidApplication.getDomain() + "/FrontSlide.do?method=getClientContentJson");
		Logger.d(TAG, "connect = " + connect);
		if (connect != null) {
			getContent(connect);
		}
	}

	/**
	 * The small image is fetched before the big one; a JSON error after "content" has been read
	 * still leaves that content saved.
	 */
	public void getContent(String connect) {
		try {
			JSONObject json = new JSONObject(connect);

			String bigPic = "bigPic";
			String smallPic = "smallPic";
			if (json.has("content")) {
				String content = json.getString("content");
				saveContent(content);
			}

			if (json.has("smallPic")) {
				smallPic = json.getString("smallPic");
			}
			if (json.has("bigPic")) {
				bigPic = json.getString("bigPic");
			}

			// 只支持bigPic和smallPic字段

			getImageFile(smallPic, false);
			getImageFile(bigPic, true);
		} catch (JSONException e) {
			Logger.e(TAG, e);
		}
	}

	public boolean getImageFile(String file, boolean isBigPic) {
		InputStream is = null;
		FileOutputStream fos = null;
		HttpURLConnection conn = null;

		try {
			String domain = mAndroidApplication.getDomain();
			if (TextUtils.isEmpty(domain)) {
				return false;
			}

			String imgUrl = domain + file;
			URL imgurl = new URL(imgUrl);

			if (file.equals("")) {
				setShareFile(isBigPic, "");
				return false;
			}

			conn = (HttpURLConnection) imgurl.openConnection();
			int responseCode = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != responseCode) {
				return false;
			}

			if (getSDCard() == null) {
				return false;
			}

			String sdcard = getSDCard();

			// The file name is the MD5 of the full URL, so the same URL always maps to the same
			// file in the cache directory.
			File imgfile = new File(sdcard, Utils.md5(imgUrl));

			String currentFilePath = imgfile.getAbsolutePath();
			String oldFilePath = "";

			// The download is skipped when the file already has the response's length and its path
			// is already stored.
			if (imgfile.exists() && imgfile.length() == conn.getContentLength()) {
				if (isBigPic) {
					oldFilePath = SPhelper.getString(ZMobileService.this, Constant.SP.BIGIMAGEPATH, "");
					if (currentFilePath.equals(oldFilePath)) {
						return false;
					}
				} else {
					oldFilePath = SPhelper.getString(ZMobileService.this, Constant.SP.SMALLIMAGEPATH, "");
					if (currentFilePath.equals(oldFilePath)) {
						return false;
					}
				}
			}
			Logger.d(TAG, " down image = " + imgUrl);
			is = imgurl.openStream();
			// The body is read through a second connection opened by openStream, and any existing
			// file of the same name is overwritten.
			fos = new FileOutputStream(imgfile);

			StreamUtil.bufferedInToOutStream(is, fos);

			// oldFilePath is filled only in the check above, i.e. when the file already existed
			// with a matching length but a different stored path; that stored file is deleted once
			// the new one is written.
			if (!TextUtils.isEmpty(oldFilePath)) {
				Utils.deleteFile(oldFilePath);
			}

			setShareFile(isBigPic, currentFilePath);

		} catch (Exception e) {
			Logger.e(TAG, e);
		} finally {
			// Streams and the connection are released on every path, including early returns and
			// exceptions.
			StreamUtil.release(is, fos);
			if (conn != null) {
				conn.disconnect();
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContentResolver = getContentResolver();
		mAndroidApplication = (AndroidApplication) getApplication();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mExecutorService = Executors.newScheduledThreadPool(1);
		// A run that throws would cancel all later runs of a fixed-rate task, which is why run
		// catches every Exception.
		mExecutorService.scheduleAtFixedRate(this, /* 第一次执行 delay 时间 */15, 5 * 60, TimeUnit.SECONDS); // 每隔5分钟执行一次

		startThread();
	}

	@Override
	public void onDestroy() {
		// Clears the poll thread's flag before shutdown; shutdown lets a run already in progress
		// finish.
		threadRunnable.destroy();
		super.onDestroy();
		if (mExecutorService != null) {
			mExecutorService.shutdown();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			boolean domainInit = intent.getBooleanExtra(EXTRA_DOMAIN_INIT, false);
			if (domainInit) {
				// onStartCommand runs on the main thread, so connectNet, which does network I/O,
				// is moved to a new thread.
				new Thread() {
					public void run() {
						connectNet();
					};
				}.start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void run() {
		try {
			if (SPhelper.getBoolean(ZMobileService.this, Constant.SP.NOTIFICATION, false)) {

				// Defaults to "0" when no notice has been received yet, and is sent as the maxId
				// query parameter.
				String maxId = SPhelper.getString(ZMobileService.this, Constant.SP.NOTIFICATION_MAX_ID, "0");

				String connect = NetUtil.post(null, mAndroidApplication.getDomain() + "/comp-notice_find-001" + "?maxId=" + maxId);
				if (connect != null) {
					Logger.d(TAG, connect);

					JSONArray jsonArray = new JSONArray(connect);

					int length = jsonArray.length();
					List<String> ids = new ArrayList<String>();
					for (int i = 0; i < length; i++) {

						JSONObject json = jsonArray.getJSONObject(i);
						Notification notification = new Notification();

						// id and type are required; if either is missing, the JSONException ends
						// the whole batch, so the remaining items are skipped and maxId is not
						// updated.
						int id = json.getInt("id");
						String title = json.has("title") ? json.getString("title") : "";
						String summary = json.has("summary") ? json.getString("summary") : "";
						String message = json.has("message") ? json.getString("message") : "";
						String url = json.has("url") ? json.getString("url") : "";
						String thumbnailURL = json.has("thumbnailURL") ? json.getString("thumbnailURL") : "";
						if (!TextUtils.isEmpty(thumbnailURL)) {
							thumbnailURL = "http://" + thumbnailURL;
						}
						String type = json.getString("type");
						// Date.parse gives epoch milliseconds; without updateTime the time stays
						// at what the Notification constructor set, the current time.
						notification.when = json.has("updateTime") ? Date.parse(json.getString("updateTime")) : notification.when; // 消息收到时间

						ContentValues values = new ContentValues();
						values.put("_id", id);
						values.put("title", title);
						values.put("summary", summary);
						values.put("message", message);
						values.put("url", url);
						values.put("thumbnailURL", thumbnailURL);
						values.put("type", type);
						values.put("_when", notification.when);
						values.put("read", 0); // 消息为未读

						// DataProvider replaces any stored row with the same id, so repeated
						// notices are not duplicated.
						mContentResolver.insert(DataProvider.URI_MESSAGE, values);
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.putExtra(EXTRA_ID, id);

						// Notices of type "CUSTOMER" open MessageDetail; every other type opens
						// MainActivity, and both receive the id in EXTRA_ID.
						if ("CUSTOMER".equals(type)) {
							intent.setClass(this, MessageDetail.class);
						} else {
							intent.setClass(this, MainActivity.class);
						}

						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Using the notice id as request code gives each notice its own
						// PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras if one already
						// exists.
						PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						notification.tickerText = title;
						notification.icon = BaseActivity.getNotificationIcon();
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.setLatestEventInfo(this, title, summary, contentIntent);
						// Notifying with the same id replaces an existing notification for that
						// notice instead of adding another.
						mNotificationManager.notify(id, notification);

						ids.add(Integer.toString(id));
					}
					if (jsonArray != null && length > 0) {
						// The first element's id becomes the next maxId, e.g.
						// [{"id":42},{"id":40}] stores "42".
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						if (jsonObject != null) {
							Logger.d(TAG, "max id = " + jsonObject.getInt("id"));
							SPhelper.putString(ZMobileService.this, Constant.SP.NOTIFICATION_MAX_ID, jsonObject.getInt("id") + "");
						}
					}

				}
			}
		} catch (Exception e) {
			Logger.e(TAG, e);
		}
	}

	public void startThread() {
		// The thread calls back into this service's connectNet, so it must start after onCreate
		// has set mAndroidApplication.
		threadRunnable = new PollThread(this);
		threadRunnable.start();
	}

}
