/*
 * Shows a small asset image as a floating window above other apps. The click and touch listeners
 * receive the service itself, so they can work on its shared fields: window manager, layout
 * params, display, location and handler. The view is removed either in onDestroy or in
 * stopService. Clearing floatView afterwards makes the other path skip the removal.
 */
package com.priravan.anzhipostersdk.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.priravan.anzhipostersdk.util.CommonUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FloatViewService extends Service {

	WindowManager.LayoutParams layoutParams;
	WindowManager windowManager;
	ImageView floatView;
	Timer timer;

	Display display;
	TimerTask timerTask;

	int[] location = new int[2];
	Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		floatView = new ImageView(this);
		display = windowManager.getDefaultDisplay();
		timer = new Timer();

		floatView.setBackgroundDrawable(CommonUtil.getAssetDrawable(this,
				"rating_small.png"));

		layoutParams = new WindowManager.LayoutParams();
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// Not focusable, so key input still goes to the app underneath, and the screen stays on
		// while the view is shown.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		// A phone-priority window type, which places the view above normal application windows.
		layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		windowManager.addView(floatView, layoutParams);

		floatView.setOnClickListener(new FloatClickListener(
				this));
		floatView.setOnTouchListener(new FloatTouchListener(
				this));

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancels the timer, then detaches the view only if stopService has not already done so.
		timer.cancel();
		if (floatView != null) {
			windowManager.removeView(floatView);
			floatView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean stopService(Intent name) {
		if (floatView != null) {
			windowManager.removeView(floatView);
			floatView = null;
		}
		return super.stopService(name);
	}

}
