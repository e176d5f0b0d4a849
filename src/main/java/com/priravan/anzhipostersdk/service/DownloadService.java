/*
 * Downloads advertised apps. Each start intent increments a counter that serves as both the
 * notification id and the APK file name. It posts an ongoing notification and hands the URL,
 * texts, path, ad id, notification and PendingIntent to a DownloadTask on TaskManager. A
 * DownloadHandler bound to this service is created with it.
 */
package com.priravan.anzhipostersdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.priravan.anzhipostersdk.task.TaskManager;
import com.priravan.anzhipostersdk.util.CommonUtil;

import java.io.IOException;

/**
 * 广告应用下载服务
 */
public class DownloadService extends Service {

	NotificationManager notificationManager = null;
	int nextId = 1;
	/**
	 * Starts at 0 in every new service instance, so the first request gets notification id 1 and
	 * file "1.apk". A recreated service reuses these ids and file names.
	 */
	int downloadCount = 0;

	/**
	 * 修改文件权限
	 */
	public void chmodFile(String permission, String path) {
		// Starts chmod as a separate process without waiting for it or checking its exit code.
		// Only an IOException from starting the process is caught.
		try {
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(new String[] {"chmod", permission, path});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		super.onCreate();
	}
	/**
	 * 回调接口更新notification
	 */
	Handler handler = new DownloadHandler(this);

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			// Incremented before anything can fail, so each request gets its own id even if it
			// later throws.
			downloadCount++;
			// 下载地址
			String uriString = intent.getStringExtra("adview_url");
			// 广告标题（下载通知）
			String mTitle = intent.getStringExtra("title");
			// 广告内容（下载通知）
			String mContent = intent.getStringExtra("content");
			//下载服务广告还是无广告需要下载
			boolean isPost = intent.getBooleanExtra("isPost", false);
			//广告的id
			int adid = intent.getIntExtra("adid", 0);
			//下载广告的请求内容
			String requestContent = intent.getStringExtra("requestContent");
			// 设置文件存储路径
			final String path = CommonUtil.getDownloadFile(this,
					downloadCount + ".apk").getAbsolutePath();
			
			// 新建一个通知
			Notification notification = new Notification(
					android.R.drawable.stat_sys_download, mTitle + "开始下载",
					System.currentTimeMillis());
			// 将来意图封装到pendingintent中
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, RemoteViews.class), 0);
			// 设置通知的标题和内容
			notification.setLatestEventInfo(this, "正在等待下载", mContent,
					contentIntent);
			// 设置通知为正在执行
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// 标识通知ID
			notificationManager.notify(downloadCount, notification);
			
			//使用自定义线程池下载
			TaskManager taskManager = TaskManager.getInstance();
			// The task receives the same id, notification and PendingIntent so it can update the
			// notification that was just posted.
			taskManager.execute(new DownloadTask(this,
					uriString, mTitle, mContent, path, requestContent, downloadCount, adid,
					notification, contentIntent, isPost));
			
		} catch (Exception e) {
			// Exceptions are only printed, and super.onStart still runs.
			e.printStackTrace();
		}
		super.onStart(intent, startId);
	}
}
