/*
 * Turns each start intent into a RequestVo holding URL, body, app config and this service as
 * context. It runs that request as a NotifyTask with the ad title and content on a TaskManager,
 * which is obtained in onCreate and shut down in onDestroy.
 */
package com.priravan.anzhipostersdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.priravan.anzhipostersdk.model.AppConfig;
import com.priravan.anzhipostersdk.model.RequestVo;
import com.priravan.anzhipostersdk.task.NotifyTask;
import com.priravan.anzhipostersdk.task.TaskManager;

public class DownloadService2 extends Service {

	private TaskManager taskManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		taskManager = TaskManager.getInstance();
	}

	@Override
	public void onDestroy() {
		// Shuts down the manager obtained in onCreate, so it relies on onCreate having run first.
		taskManager.shutdown();
		super.onDestroy();
	}

	/**
	 * 下载服务
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// The platform may pass a null intent here; in that case nothing is scheduled.
		if (intent == null) {
			return;
		}
		String title = intent.getStringExtra("adtitle");
		String content = intent.getStringExtra("adcontent");
		String url = intent.getStringExtra("requestUrl");
		String requestContent = intent.getStringExtra("requestContent");

		RequestVo requestVo = new RequestVo();
		requestVo.requestUrl = url;
		requestVo.requestContent = requestContent;
		requestVo.appConfig = AppConfig.getConfig(this);
		requestVo.context = this;

		NotifyTask task = new NotifyTask(title, content,
				requestVo);

		taskManager.execute(task);

		super.onStart(intent, startId);
	}
}
