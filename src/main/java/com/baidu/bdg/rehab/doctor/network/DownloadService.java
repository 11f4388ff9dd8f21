/*
 * Downloads an APK from the URL in the start intent, shows progress in an ongoing notification and
 * opens the installer when the download is done. onStartCommand derives the save path from the
 * URL's last segment, posts the notification and starts a thread, which starts the download
 * thread. That thread reports to mHandler on the main thread: 0 when finished, 1 with a percent
 * and 3 on failure. If the file already exists, its MD5 is compared with the 32 characters after
 * the last hyphen in its name; a match installs at once, otherwise a Range request resumes the
 * download. mDownloading lets only one download run at a time.
 */
package com.baidu.bdg.rehab.doctor.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.baidu.bdg.rehab.doctor.MainActivity;
import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.UpgradePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {

	/** 下载包安装路径 */
	private static final String SAVE_PATH = UpgradePath.getUpgradePath();

	// Notification 的ID
	private static final int NOTIFY_ID = 0;

	public static final String INTENT_URL = "url";

	private String mApkUrl;

	Notification mNotification;

	private int mProgress;
	private NotificationManager mNotificationManager;
	private String mNotifyName = "医聊正在下载...";
	private String mSaveFileName = null;

	/**
	 * Ends the read loop when true; the loop sets it on finish and on a matching cached file, and
	 * startDownload resets it.
	 */
	boolean mCanceled;
	/**
	 * Makes onStartCommand ignore new intents while a download runs; install, failure and
	 * onDestroy clear it.
	 */
	private boolean mDownloading = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDownloading = false;
		// Only a notification that still has the ongoing flag is removed; a finished or failed one
		// carries FLAG_AUTO_CANCEL and stays for the user.
		if (mNotification != null) {
			// 如果是正在下载，在下载过程中取消下载Service，删除在栏中的通知
			if (mNotification.flags == Notification.FLAG_ONGOING_EVENT) {
				mNotificationManager.cancel(NOTIFY_ID);
			}
		}
	}

	/**
	 * Runs on the service's main thread, so all notification updates and the install start happen
	 * there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				mDownloading = false;
				mNotificationManager.cancel(NOTIFY_ID);
				installApk();
				break;

			case 1:
				int rate = msg.arg1;
				// Example: rate 57 shows "57%" and a bar at 57 of 100; at 100 the custom view
				// gives way to plain finished text and the service stops.
				if (rate < 100) {
					// 进度值小于100时，实时更新RemoteViews
					RemoteViews contentview = mNotification.contentView;
					contentview.setTextViewText(R.id.tv_progress, rate + "%");
					contentview.setProgressBar(R.id.progressbar, 100, rate,
							false);

				} else {
					// Switching to FLAG_AUTO_CANCEL lets the user dismiss the finished notice and
					// keeps onDestroy from cancelling it.
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.contentView = null;
					mNotification.setLatestEventInfo(DownloadService.this,
							"下载完成", "文件已下载完毕", null);
					// 下载完成后停止下载服务
					stopSelf();
				}

				// Each update re-attaches an empty-intent tap action; notify with the same
				// NOTIFY_ID replaces the earlier notification instead of adding one.
				PendingIntent contentIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, new Intent(),
						PendingIntent.FLAG_UPDATE_CURRENT);
				mNotification.contentIntent = contentIntent;
				mNotificationManager.notify(NOTIFY_ID, mNotification);
				break;
			case 2:
				// 下载取消
				mNotificationManager.cancel(NOTIFY_ID);
				break;

			case 3:
				// A fresh view with the failure text replaces the progress view; tapping it opens
				// MainActivity with fromnotify set to true.
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				RemoteViews contentView = new RemoteViews(getPackageName(),
						R.layout.update_download_notification_layout);
				contentView.setTextViewText(R.id.update_notify_name, "下载失败");
				mNotification.contentView = contentView;
				Intent i = new Intent(getApplicationContext(),
						MainActivity.class);
				i.putExtra("fromnotify", true);
				PendingIntent itent = PendingIntent.getActivity(
						getApplicationContext(), 0, i,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mNotification.contentIntent = itent;
				mNotificationManager.notify(NOTIFY_ID, mNotification);
				mDownloading = false;
				stopSelf();
				break;
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Obtain parameters from intent
		if (!mDownloading && intent != null) {

			// Set before the thread starts, so a second intent that arrives while the download
			// runs finds it true and is skipped.
			mDownloading = true;

			Log.i("DownloadService", "intent=" + intent.toString() + ";flags="
					+ flags + ";startId" + startId);
			if (intent.hasExtra(INTENT_URL)) {
				mApkUrl = (String) intent.getExtras().get(INTENT_URL);
				// Example: a URL ending in /app-v2.apk gives app-v2.apk, saved as SAVE_PATH +
				// app-v2.apk. Without the url extra, mApkUrl and mSaveFileName keep their previous
				// values.
				String fileName = mApkUrl.substring(mApkUrl.lastIndexOf("/") + 1);
				mSaveFileName = SAVE_PATH + fileName;

			}

			mProgress = 0;

			setUpNotification();
			// This outer thread only calls startDownload, which starts the real download thread,
			// so it ends almost at once.
			Thread startDownloadThread = new Thread() {
				public void run() {
					startDownload();
				}
			};
			startDownloadThread.start();
		}
		// Restarted after the system stops it, with no intent: the check above then starts no
		// download.
		return START_STICKY;
	}

	/**
	 * 开始下载
	 */
	private void startDownload() {
		// Cleared before each run so the read loop of a new download is not cut short by the
		// previous one's flag.
		mCanceled = false;
		downloadApk();
	}

	/**
	 * 安装下载后的apk文件
	 */
	private void installApk() {
		// Installs nothing if the path is unset or the file is missing; otherwise it opens the
		// installer on a file URI with the APK MIME type.
		if (mSaveFileName == null) {
			Log.e("update", "update file path error");
			return;
		}
		File apkfile = new File(mSaveFileName);
		if (!apkfile.exists()) {
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);

	}

	private Thread mDownLoadThread;

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		mDownLoadThread = new Thread(mdownApkRunnable);
		mDownLoadThread.start();
	}

	/**
	 * Progress messages go out only when the percent rises by at least one point over the last
	 * value sent, not after every 1 KB read.
	 */
	private int lastRate = 0;
	/**
	 * Kept in fields so the finally block can close them after an early return or an exception.
	 */
	private InputStream is = null;
	private FileOutputStream fos = null;

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(mApkUrl);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				File file = new File(SAVE_PATH);
				if (!file.exists()) {
					file.mkdirs();
				}

				if (mSaveFileName == null) {
					Log.e("update", "update file path error");
					return;
				}

				String apkFileName = mSaveFileName;
				File apkFile = new File(apkFileName);
				long totallength = 0l;
				// An existing file is either complete, when its hash matches, or a partial
				// download to resume.
				if (apkFile.exists()) {
					String curMd5 = MethodUtils.getFileMD5(apkFile);
					// Example: a name ending in -<32 characters>.apk yields those 32 characters,
					// which must equal getFileMD5 of the file exactly, case included.
					int md5FromUrlStartPos = mSaveFileName.lastIndexOf("-") + 1;
					String md5FromUrl = mSaveFileName.substring(md5FromUrlStartPos,
							md5FromUrlStartPos + 32);

					if (md5FromUrl.equals(curMd5)) {
						// Already complete: the handler installs the file and no connection is
						// made.
						mHandler.sendEmptyMessage(0);
						mCanceled = true;
						return;
					}

					// Resumes from the current size; with 300000 bytes on disk the header is
					// bytes=300000-.
					totallength = apkFile.length();
					conn.setAllowUserInteraction(true);
					conn.setRequestProperty("Range", "bytes="
							+ String.valueOf(totallength) + "-");
					conn.setConnectTimeout(14 * 1000);
					conn.setUseCaches(true);
					conn.connect();
					is = conn.getInputStream();
					// Only a partial answer (206) goes on from the part already there; a server
					// that ignores the range sends the whole file, which replaces it.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						totallength = 0;
					}
					// Appends only if the server honoured the range; otherwise the file is
					// truncated and written from the start.
					fos = new FileOutputStream(apkFile, totallength > 0);
				} else {
					conn.setConnectTimeout(14 * 1000);
					conn.connect();
					is = conn.getInputStream();
					fos = new FileOutputStream(apkFile);
				}

				// The expected total is the length the server reports plus the bytes already on
				// disk, e.g. 700000 + 300000 = 1000000.
				int length = conn.getContentLength() + (int) totallength;
				// The count starts at the resumed offset so the percent covers the whole file;
				// 650000 of 1000000 gives 65.
				int count = (int) totallength;
				int numread = 0;
				byte buf[] = new byte[1024];

				do {

					numread = is.read(buf);
					count += numread;
					// 计算进度条位置
					mProgress = (int) (((float) count / length) * 100);
					// 更新进度
					Message msg = mHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = mProgress;
					if (mProgress >= (lastRate + 1)) {
						mHandler.sendMessage(msg);
						lastRate = mProgress;
					}
					// A read of -1 at end of stream, or 0, sends the done message and leaves the
					// loop before any write.
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(0);
						mCanceled = true;
						break;
					}
					fos.write(buf, 0, numread);
				} while (!mCanceled);// 取消后停止下载.

				fos.close();
				is.close();

			} catch (Exception e) {
				// Any exception while connecting, reading, writing or taking the MD5 from the name
				// becomes message 3: the failure notification and stopSelf.
				Message msg = mHandler.obtainMessage();
				msg.what = 3;
				mHandler.sendMessage(msg);
				e.printStackTrace();
			} finally {
				// Runs on every path, early returns included, so the streams get closed even when
				// the loop never ran.
				try {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * 设置notification
	 */
	private void setUpNotification() {
		// 要显示的图片
		int icon = R.mipmap.logo;
		// 当notification第一次出现时，在状态栏显示的TICKER信息。
		CharSequence tickerText = "开始下载";
		// 当前时间
		long when = System.currentTimeMillis();
		// onDestroy tests for exactly the FLAG_ONGOING_EVENT set below before it removes this
		// notification.
		mNotification = new Notification(icon, tickerText, when);

		mNotification.flags = Notification.FLAG_ONGOING_EVENT;// 不能被用户清除
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.update_download_notification_layout);
		contentView.setTextViewText(R.id.update_notify_name, mNotifyName);
		mNotification.contentView = contentView;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;
		// 发出通知，把通知放到状态栏
		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}

}
