/*
 * A started Android service that downloads APK files on request, opens the system installer when
 * they finish, posts notifications for progress, completion and install, and sends lists of
 * tracking URLs at each stage. Callers send an intent whose "action" extra picks the work: start a
 * download, handle a newly added package, or re-check today's unfinished records. Downloads go to
 * one shared DownloadManager, and its callbacks find each job's Record through the static
 * downloadingRecords map keyed by download id. downloadingPackages keeps a second request for a
 * package from being queued while one is in flight, and a failed download is queued once more
 * before the package is released.
 */
package com.tormevex.video;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.tormevex.video.downloader.DownloadCallback;
import com.tormevex.video.downloader.DownloadManager;
import com.tormevex.video.downloader.DownloadRequest;
import com.tormevex.video.downloader.Priority;
import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.utils.AppUtils;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;
import com.tormevex.video.utils.SDKLog;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service implements DownloadCallback{
	/**
	 * Shared by every service instance and kept across onDestroy; built lazily with three worker
	 * threads by onStartCommand or the check-unfinished task, whichever runs first.
	 */
	private static DownloadManager downloadManager;
	/**
	 * Download id to the Record that started it. An entry is added when a job is queued, moves to
	 * the new id when a failed job is queued again, and is removed on success (in the finally
	 * block) or on final failure.
	 */
	private static ConcurrentHashMap<Integer, Record> downloadingRecords = new ConcurrentHashMap<Integer, Record>();
	/**
	 * Package names with a download in flight. onStartCommand checks this before queuing. A name
	 * is removed in onSuccess or when the second try fails.
	 */
	private static HashSet<String> downloadingPackages = new HashSet<String>();
	/** Ids of downloads already queued again after a failure; their failure is final. */
	private static HashSet<Integer> requeuedIds = new HashSet<Integer>();
	/**
	 * Fetched again by most of the notification helpers before each use.
	 */
	private NotificationManager mNotificationManager;
	/**
	 * Computed once when the class loads, from the external storage root, and ends with a
	 * separator.
	 */
	public static final String DL_PATH = Environment.getExternalStorageDirectory().toString() + File.separator + "TormeVexVideo/Cache/";
	/**
	 * Runs mCheckUnfinishedRunnable off the main thread.
	 */
	private ThreadPoolExecutor mThreadPool;
	
	/**
	 * 本地下载
	 */
	public static final String ACTION_DOWNLOAD_START = "b";
	/**
	 * 本地包
	 */
	public static final String ACTION_PKG_ADD = "d";
	/**
	 * 未下载完成的安装包
	 */
	public static final String ACTION_CHECK_UNFINISH = "e";

	/**
	 * The field is still null when the constructor runs, so each instance gets its own two-thread
	 * pool here.
	 */
	public DownloadService() {
		if (mThreadPool == null) {
			mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
		}
	}

	/**
	 * @param context
	 * @param action 本地下载 ACTION_DOWNLOAD_START  本地包 ACTION_PKG_ADD
	 * @param data onReceive收到的Intent里取Bundle或者new一个Bundle，里面必须包含参数key为pkg
	 */
	public static void actionDownloadService(Context context, String action,
			Bundle data) {
		// The "action" and "extra" keys must match the ones onStartCommand reads.
		Intent i = new Intent(context, DownloadService.class);
		i.putExtra("action", action);
		// With null data no bundle is attached. ACTION_PKG_ADD then does nothing because it checks
		// hasExtra. ACTION_DOWNLOAD_START's bundle read throws, and onStartCommand's catch absorbs
		// the error.
		if (data != null) {
			i.putExtra("extra", data);
		}
		context.startService(i);
	}

	/**
	 * Renders the drawable at its intrinsic size. A drawable with no intrinsic size reports -1,
	 * createBitmap throws, and getDrawable's catch returns null. Non-opaque drawables get
	 * ARGB_8888 to keep alpha; opaque ones get RGB_565, which uses 2 bytes per pixel instead of 4.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// 取 drawable 的长宽
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();

		// 取 drawable 的颜色格式
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

		// 建立对应 bitmap
		Bitmap bitmap = Bitmap.createBitmap(w, h, config);

		// 建立对应 bitmap 的画布
		Canvas canvas = new Canvas(bitmap);
		// Without these bounds the drawable would draw into whatever rectangle it last had, often
		// empty, and leave the bitmap blank.
		drawable.setBounds(0, 0, w, h);

		// 把 drawable 内容画到画布中
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * The id is the package name's hashCode, the same id showDownloadedNotification and
	 * showOpenNotification use, so this removes that package's notification. A null name throws,
	 * and the exception is swallowed.
	 */
	private void cancelNotification(Context mContext, String notifyId) {
		try {
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(notifyId.hashCode());
			SDKLog.e("cancelNotification ", notifyId + " " + notifyId.hashCode());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only a copy still waiting in the queue counts. A copy that is already running is not in the
	 * queue, so a second one can be queued behind it.
	 */
	private void checkUnfinish() {
		if (!mThreadPool.getQueue().contains(mCheckUnfinishedRunnable)) {
			mThreadPool.execute(mCheckUnfinishedRunnable);
		}
	}
	
	/**
	 * Reads the label from the archive file without installing it. Returns null when the file is
	 * missing or cannot be parsed.
	 */
	private String getAppName(String filePath, Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(filePath, 0);
			if (info != null) {
				return ((info.applicationInfo.loadLabel(pm)).toString());
			}
		} catch (Throwable e) {
		}
		return null;
	}
	
	/**
	 * Same archive lookup as getAppName, returning the icon as a bitmap, or null on any failure.
	 */
	private Bitmap getDrawable(String filePath, Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(filePath, 0);
			if (info != null) {
				return drawableToBitmap(info.applicationInfo.loadIcon(pm));
			}
		} catch (Throwable e) {
		}
		return null;
	}
	
	private void installApk(Context mContext, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + apkPath),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
	
	/**
	 * Returns the package name declared inside the archive, or null. Callers use a non-empty
	 * result to mean the file is a complete, parseable APK.
	 */
	private String isValidApk(String filePath, Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(filePath, 0);
			if (info != null) {
				return info.packageName;
			}
		} catch (Throwable e) {
		}
		return null;
	}
	
	/**
	 * Loads today's records and posts the "downloaded, tap to install" notification again for each
	 * package that is not yet installed and whose file still parses as an APK with a stored app
	 * name.
	 */
	private Runnable mCheckUnfinishedRunnable = new Runnable() {
		public void run() {
			ArrayList<Record> mList = DatabaseUtils.getTodayRecords(DownloadService.this);
			// Builds the shared manager here too, in case this task runs before any download was
			// started.
			if (downloadManager == null) {
				downloadManager = new DownloadManager.Builder().context(DownloadService.this)
						.threadPoolSize(3)
						.build();
			}
			SDKLog.e("mCheckUnfinishedRunnable", "size " + mList.size());
			for(Record record : mList){
				String pkgName = record.getPkgName();
				// Records with an empty package name are only logged.
				if (!TextUtils.isEmpty(pkgName) && !AppUtils.isPackageInstalled(DownloadService.this, pkgName)) {
					String apkPkgName = isValidApk(record.getFilePath(), DownloadService.this);
					if (!TextUtils.isEmpty(apkPkgName) && !TextUtils.isEmpty(record.getAppname())) {
						showDownloadedNotification(DownloadService.this, apkPkgName, record.getFilePath(), record.getAppname(),record.getNotify());
					}
				} 
				SDKLog.e("mCheckUnfinishedRunnable", record.toString());
			}
		};
	};
	
	/**
	 * notify == 1 makes the notification ongoing, so it cannot be swiped away, and -1 turns on
	 * every default alert (sound, vibration and lights). Any other value alerts only once. The id
	 * is pkgName.hashCode(), so posting again replaces the earlier one and ACTION_PKG_ADD cancels
	 * it. A tap opens the installer on pkgPath.
	 */
	private void showDownloadedNotification(Context mContext, String pkgName, String pkgPath, String appname, int notify) {
		try {
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(android.R.drawable.stat_sys_download_done);
			mBuilder.setWhen(System.currentTimeMillis());
			if (notify == 1) {
				mBuilder.setOngoing(true);
				mBuilder.setDefaults(-1);
			} else {
				mBuilder.setOnlyAlertOnce(true);
			}
			
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.setDataAndType(Uri.parse("file://" + pkgPath),
					"application/vnd.android.package-archive");
			
			mBuilder.setContentTitle(appname);
			mBuilder.setContentText(appname + "已下载完成,点击请安装!");
			
			mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0,
					notificationIntent, 0));
			mNotificationManager.notify(pkgName.hashCode(), mBuilder.build());
		} catch(Exception e){
		}
	}

	/**
	 * The id is downurl.hashCode(). onProgress passes the package name here, so progress and the
	 * later "downloaded" notification share an id and the latter replaces the former. When appname
	 * is empty, that same string is used as the title.
	 */
	private void showDownloadingNotification(Context mContext, String downurl, String appname, String percent) {
		try {
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(android.R.drawable.stat_sys_download_done);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setOnlyAlertOnce(true);
			
			Intent notificationIntent = new Intent();
			// 点击通知时将会启动该intent
			if (TextUtils.isEmpty(appname)) {
				mBuilder.setContentTitle(downurl);
				mBuilder.setContentText(downurl + "已下载" + percent);
				mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				mBuilder.setContentTitle(appname);
				mBuilder.setContentText(appname + "已下载" + percent);
				mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			
			mNotificationManager.notify(downurl.hashCode(), mBuilder.build());
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * If the package has no launcher activity, getLaunchIntentForPackage returns null and addFlags
	 * throws. The catch then swallows it and no notification is shown. The id matches the other
	 * per-package notifications, so this one replaces them.
	 */
	private void showOpenNotification(Context mContext, String pkgName, String pkgPath, String appname) {
		try {
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(android.R.drawable.stat_sys_download_done);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setOnlyAlertOnce(true);
			if (TextUtils.isEmpty(appname)) {
				mBuilder.setContentTitle(pkgName);
				mBuilder.setContentText(pkgName + "已安装成功,进去玩耍吧!");
				mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				mBuilder.setContentTitle(appname);
				mBuilder.setContentText(appname + "已安装成功,进去玩耍吧!");
				mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			
			mNotificationManager.notify(pkgName.hashCode(), mBuilder.build());
		} catch(Exception e){
		}
	}


	@Override
	public void onDestroy() {
		// Queued tasks still finish, but the pool accepts no more work. The static manager and
		// maps stay as they are.
		mThreadPool.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through startService.
		return null;
	}

	/**
	 * First failure: the record is removed, its id is not in requeuedIds, so the URL is queued
	 * again and the new id is marked. Second failure: requeuedIds.remove returns true, so the
	 * package is released and nothing is queued. Example: id 7 fails and is queued again as 12;
	 * when 12 fails, the package is freed. An unknown id returns at once.
	 */
	@Override
	public void onFailure(int downloadId, int statusCode, String errMsg) {
		Record record = downloadingRecords.remove(downloadId);
		// A failed download is queued once more; when that fails too, the package is released.
		if (record == null || requeuedIds.remove(downloadId)) {
			if (record != null) {
				downloadingPackages.remove(record.getPkgName());
			}
			return;
		}
		DownloadRequest downloadRequest = new DownloadRequest.Builder().url(record.getUrl())
				.downloadCallback(DownloadService.this)
				.retryTime(5)
				.retryInterval(5, TimeUnit.SECONDS)
				.progressInterval(1, TimeUnit.SECONDS)
				.priority(Priority.HIGH)
				.build();
		// The record moves to the new id. The package stays in downloadingPackages, so new
		// requests for it are still refused meanwhile.
		int newDownloadId = downloadManager.add(downloadRequest);
		requeuedIds.add(newDownloadId);
		downloadingRecords.put(newDownloadId, record);
	}

	/**
	 * The percent is written/total*100, shown with no decimals. For example, 512000 of 2048000
	 * bytes gives 25, shown as "25%". A zero total does not throw with float division, but the
	 * text is then not a number.
	 */
	@Override
	public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
		if (downloadingRecords.containsKey(downloadId)) {
			Record record = downloadingRecords.get(downloadId);
			NumberFormat format = NumberFormat.getInstance();
			format.setMaximumFractionDigits(0);
			String ret = format
					.format(((float) bytesWritten / (float) totalBytes) * 100);
			String percent = ret + "%";
			showDownloadingNotification(this, record.getPkgName(), record.getAppname(), percent);
			SDKLog.e("onProgress " + percent, record.getPkgName() + " downloadId " + downloadId + " bytesWritten " + bytesWritten + " totalBytes " + totalBytes + " appname " + record.getAppname());
		}
	}

	/**
	 * No action on retry; progress and final results arrive through the other callbacks.
	 */
	@Override
	public void onRetry(int downloadId) {

	}

	@Override
	public void onStart(int downloadId, long totalBytes) {
	}

	/**
	 * The intent can be null when the system restarts the service after killing it, so null is
	 * skipped. Any error in an action is caught so one bad request cannot crash the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			try {
				String action = intent.getStringExtra("action");
				if (ACTION_DOWNLOAD_START.equals(action)) {
					Bundle bundle = intent.getBundleExtra("extra");
					// The URL and package come from the ParserTags keys, unlike ACTION_PKG_ADD,
					// which reads the literal "pkg".
					String url = bundle.getString(ParserTags.lpg);
					String pkgName = bundle.getString(ParserTags.pkg);
					// If a stored record's file already parses as an APK, no download happens: the
					// installer opens, the notification is posted, the download-success URLs are
					// sent, and the method returns.
					Record record = DatabaseUtils.getRecord(this, url, pkgName);
					if (record != null) {
						String apkPkgName = isValidApk(record.getFilePath(), DownloadService.this);
						if (!TextUtils.isEmpty(apkPkgName)) {
							installApk(this, record.getFilePath());
							showDownloadedNotification(this, apkPkgName, record.getFilePath(), record.getAppname(),record.getNotify());
							if (!TextUtils.isEmpty(record.getDownsucc())) {
								ArrayList<String> mList = Utils.string2List(record.getDownsucc());
								sendTrack(mList);
							}
							return super.onStartCommand(intent, flags, startId);
						}
					}
					 
					// With no stored record, a record holding only the URL and package is used, so
					// progress notifications show the package name as their title.
					if (record == null) {
						record = new Record();
						record.setUrl(url);
						record.setPkgName(pkgName);
					}
					// A package already downloading is ignored, so repeated requests do not start
					// parallel downloads.
					if (!downloadingPackages.contains(pkgName)) {
						if (downloadManager == null) {
							downloadManager = new DownloadManager.Builder().context(this)
									.threadPoolSize(3)
									.build();
						}
						DownloadRequest downloadRequest = new DownloadRequest.Builder().url(url)
								.downloadCallback(DownloadService.this)
								.retryTime(5)
								.retryInterval(5, TimeUnit.SECONDS)
								.progressInterval(2, TimeUnit.SECONDS)
								.priority(Priority.HIGH)
								.build();
						
						int downloadId = downloadManager.add(downloadRequest);
						// -1 means the manager did not queue the job, so no record is stored and
						// its callbacks find nothing.
						if (downloadId != -1) {
							downloadingRecords.put(downloadId, record);
						}
						downloadingPackages.add(pkgName);
						// Download-start tracking URLs are sent only when a new download is
						// queued.
						if (!TextUtils.isEmpty(record.getDownstart())) {
							ArrayList<String> mList = Utils.string2List(record.getDownstart());
							sendTrack(mList);
						}
					}
				} else if (ACTION_PKG_ADD.equals(action)) {
					// Runs after a package is added. It cancels that package's notification and
					// looks up its record by package alone (empty URL). It then sends the
					// install-success URLs, launches the app and sends the activation URLs when
					// that list is non-empty, and posts the "installed" notification.
					if (intent.hasExtra("extra")) {
						Bundle bundle = intent.getBundleExtra("extra");
						String pkgName = bundle.getString("pkg");
						cancelNotification(this, pkgName);
						Record record = DatabaseUtils.getRecord(this, "", pkgName);
						if (record != null) {
							if (!TextUtils.isEmpty(record.getInstallsucc())) {
								ArrayList<String> mList = Utils.string2List(record.getInstallsucc());
								sendTrack(mList);
							}
							if (!TextUtils.isEmpty(record.getAppactive())) {
								SDKLog.e("DownloadService", record.getAppactive());
								ArrayList<String> mList = Utils.string2List(record.getAppactive());
								if (mList.size() > 0) {
									Intent intentOpen = getPackageManager().getLaunchIntentForPackage(pkgName);
									if (intentOpen != null) {
										intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intentOpen);
									}
									sendTrack(mList);
								}
							}
							showOpenNotification(this, pkgName, record.getFilePath(), record.getAppname());
						}
					}
				} else if (ACTION_CHECK_UNFINISH.equals(action)) {
					if (mThreadPool == null) {
						mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
					}
					checkUnfinish();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The package is released first, whatever the file turns out to be. Only a file that parses as
	 * an APK leads to tracking, the installer and the database update. The finally block removes
	 * the id on every path, including errors.
	 */
	@Override
	public void onSuccess(int downloadId, String filePath) {
		SDKLog.e("onSuccess " + downloadId, " --> " + filePath);
		try {
			if (downloadingRecords.containsKey(downloadId)) {
				// The download is over, so the package may be asked for again.
				downloadingPackages.remove(downloadingRecords.get(downloadId).getPkgName());
				File file = new File(filePath);
				String apkPkgName = isValidApk(file.getPath(), this);
				if (!TextUtils.isEmpty(apkPkgName)) {
					Record record = downloadingRecords.get(downloadId);
					if (record != null) {
						if (!TextUtils.isEmpty(record.getDownsucc())) {
							ArrayList<String> mList = Utils.string2List(record.getDownsucc());
							sendTrack(mList);
						}
						if (!TextUtils.isEmpty(record.getInstallstart())) {
							ArrayList<String> mList = Utils.string2List(record.getInstallstart());
							sendTrack(mList);
						}
						installApk(this, filePath);
						showDownloadedNotification(this, apkPkgName, filePath, record.getAppname(), record.getNotify());
						downloadingRecords.remove(downloadId);
						// The new record carries only the path, today's day and the owning app,
						// and is stored under the package name read from the archive.
						Record newRecord = new Record();
						newRecord.setFilePath(filePath);
						newRecord.setDayofyear(Device.getToday());
						newRecord.setOwner(getPackageName());
						DatabaseUtils.updateRecord(this, newRecord, apkPkgName);
					} else {
						installApk(this, filePath);
					}
				}
			}
		} catch (Exception e) {
		}  finally {
			downloadingRecords.remove(downloadId);
		}
	}

	/**
	 * Each URL is put at the head of HttpUtil's queue with task id 260 and no listener, so replies
	 * are ignored. An exception stops the loop, and the remaining URLs are skipped.
	 */
	public void sendTrack(ArrayList<String> mList) {
		try {
			for (String url : mList) {
				HttpUtil.AddTaskToQueueHead(url, null, 260,
						new TrackParser(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
