/*
 * Background service with two jobs. It registers a ProcessAlarmReceiver for package-added and
 * connectivity-change broadcasts. It also schedules a repeating wakeup alarm that broadcasts the
 * custom alarm action with flag "service", which the receiver uses as its periodic upload trigger.
 * onDestroy cancels the alarm and unregisters the receiver.
 */
package com.priravan.anzhipostersdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.priravan.anzhipostersdk.receiver.ProcessAlarmReceiver;
import com.priravan.anzhipostersdk.task.TaskManager;

public class SystemService extends Service {
	private TaskManager taskManager;

	private AlarmManager alarmManager;

	private PendingIntent alarmIntent;

	private ProcessAlarmReceiver alarmReceiver;

	/**
	 * Public and static; it stays 0 until scheduleAlarm sets it to 60000 ms.
	 */
	public static long interval;

	/**
	 * Uses two filters because a filter with a "package" data scheme matches only intents carrying
	 * such data. Connectivity broadcasts carry none and need their own filter. The same receiver
	 * object is registered under both filters.
	 */
	private void registerNetworkReceiver() {
		// 注册广播接收器
		alarmReceiver = new ProcessAlarmReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);// 安装了程序
		filter.addDataScheme("package");
		registerReceiver(alarmReceiver, filter);
		// 同时监听网络状态变化
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(alarmReceiver, filter2);
	}

	private void scheduleAlarm() {
		// Uses the current time, so the first alarm fires immediately.
		long firstime = System.currentTimeMillis();

		// 每分钟触发一次
		interval = 60000L;

		Intent intent = new Intent("android.xiao.alarm.receiver");
		intent.putExtra("flag", "service");
		// Request code 0 with flags 0. Building the same intent again yields a matching
		// PendingIntent, and cancel in onDestroy relies on that.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

		// RTC_WAKEUP wakes the device for every broadcast, once per interval.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstime, interval,
				alarmIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		taskManager = TaskManager.getInstance();
		alarmManager = (AlarmManager) getApplicationContext().getSystemService(
				Context.ALARM_SERVICE);
		registerNetworkReceiver();
		scheduleAlarm();
	}

	@Override
	public void onDestroy() {

		// 取消定时闹钟
		if (null != alarmManager) {
			alarmManager.cancel(alarmIntent);
			alarmManager = null;
		}

		// 销毁广播接收器
		if (alarmReceiver != null) {
			// One unregisterReceiver call removes the receiver from both filters registered in
			// registerNetworkReceiver.
			unregisterReceiver(alarmReceiver);
			alarmReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
}
