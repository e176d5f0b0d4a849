/*
 * Handles boot, connectivity-change, package-added and a custom alarm broadcast. A stored
 * "datatype" decides when cached event logs are uploaded: 0 on boot, 1 on each periodic "service"
 * alarm, 2 when Wi-Fi connects. Uploads read LogCache, drop empty categories, serialise the rest
 * into a single-quoted JSON-like body and submit a RequestTask through TaskManager. The
 * "admanager" alarm requests the ad list instead and starts SystemService. Each request URL
 * carries a signature: a unixtime/device-id string encrypted with the stored secret.
 */
package com.priravan.anzhipostersdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.priravan.anzhipostersdk.AdViewLayout;
import com.priravan.anzhipostersdk.model.AppConfig;
import com.priravan.anzhipostersdk.model.AdvertRequest;
import com.priravan.anzhipostersdk.model.AppInfo;
import com.priravan.anzhipostersdk.model.LogBean;
import com.priravan.anzhipostersdk.model.LogCache;
import com.priravan.anzhipostersdk.model.RequestVo;
import com.priravan.anzhipostersdk.model.UploadRequest;
import com.priravan.anzhipostersdk.task.TaskManager;
import com.priravan.anzhipostersdk.util.Crypto;
import com.priravan.anzhipostersdk.util.Logger;
import com.priravan.anzhipostersdk.util.CommonUtil;
import com.priravan.anzhipostersdk.util.PackageUtil;
import com.priravan.anzhipostersdk.util.PrefUtil;
import com.priravan.anzhipostersdk.DeviceUtil;
import com.priravan.anzhipostersdk.inter.Callback;
import com.priravan.anzhipostersdk.service.SystemService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ProcessAlarmReceiver extends BroadcastReceiver {
	/**
	 * Assigned at the start of each onReceive. Every helper reads it, so the helpers work only
	 * after onReceive has run.
	 */
	Context context;
	private String intentAction;
	private int dataType;
	private String flag;
	/**
	 * Static, so it is shared by all receiver instances and overwritten by each initUpload or
	 * initAdvertList call.
	 */
	private static  RequestVo requestVo = null;

	private TaskManager taskManager;
	
	/**
	 * 上传回调
	 */
	private Callback uploadCallback = new UploadCallback(this);
	
	/**
	 * 广告列表回调
	 */
	private Callback advertCallback = new AdvertCallback(this);

	/**
	 * 创建上传请求
	 * 
	 * @return RequestVo
	 */
	private RequestVo initUpload(Map logCache) {

		requestVo = new RequestVo();

		String appid = PrefUtil.getString(context, "appid", null);
		String secret = PrefUtil.getString(context, "secret", null);

		String hashcode = String.format("{'unixtime':%s,'deviceid':'%s'}",
				CommonUtil.getUnixTime(), DeviceUtil.getDeviceId(context));
		Logger.log("initUpload-->hashcode:" + hashcode);
		String signature = Crypto.encrypt(hashcode, secret);
		// Replaces "/" in the encrypted signature so it stays a single path segment of the URL.
		signature = signature.replace("/", "**");
		String url = String.format(
				"http://adserver.example/web/ad/%s/%s/%s", "upload",
				appid, signature);
		requestVo.requestUrl = url;
		requestVo.context = context;
		requestVo.request = new UploadRequest();
		requestVo.appConfig = AppConfig.getConfig(context);
		requestVo.callback = uploadCallback;
		requestVo.requestContent = buildLogJson(logCache);
		Logger.log("reqVo.requestContent:" + requestVo.requestContent);
		return requestVo;
	}

	/**
	 * 判断应用是否已经安装
	 * 
	 * @param context
	 *            上下文
	 * @param packagename
	 *            包名
	 * @return 是：已经安装，否：未安装
	 */
	private boolean isPackageInstalled(Context context, String packagename) {
		// Scans the whole installed-package list with a case-insensitive name compare. Each call
		// queries the package manager again, so filterInstalledApps makes one full query per item.
		PackageManager pm = context.getPackageManager();
		int flags = 0;
		List<PackageInfo> packages = pm.getInstalledPackages(flags);
		boolean isInstall = false;
		for (int i = 0; i < packages.size(); i++) {
			String pkg = packages.get(i).packageName;
			if (pkg.equalsIgnoreCase(packagename)) {
				isInstall = true;
				break;
			}
		}
		return isInstall;
	}
	
	/**
	 * 构造日志json 
	 */
	private String buildLogJson(Map logCache) {
		// Example: view=[adId 5, time 100] and click=[] gives
		// {'view':[{'adid':5,'time':100}],'click':[]}. Entries that are null or have a null adId
		// are skipped, and the type field is logged but never written.
		StringBuilder jsonBuilder = new StringBuilder();
		jsonBuilder.append("{");
		Set<Entry<String, List<LogBean>>> entrySet = logCache.entrySet();
		for (Entry<String, List<LogBean>> entry : entrySet) {
			jsonBuilder.append("'" + entry.getKey() + "':[");
			List<LogBean> logBeans = (List<LogBean>) logCache.get(entry
					.getKey());
			for (LogBean logBean : logBeans) {
				if (logBean != null && logBean.adId != null) {
					Logger.log("logBean:" + logBean.adId + ";" + logBean.type
							+ ";" + logBean.time);
					jsonBuilder.append("{");
					jsonBuilder.append("'adid':" + logBean.adId);
					jsonBuilder.append(",'time':" + logBean.time);
					jsonBuilder.append("},");
				}
			}
			// Removes the comma after the last entry. For a list with no written entries the
			// builder ends with "[", so nothing is removed.
			if (jsonBuilder.toString().endsWith(",")) {
				jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
			}
			jsonBuilder.append("],");
		}
		// Removes the comma after the last "]". This needs a non-empty map, which uploadCachedLogs
		// ensures by checking the size first.
		jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
		jsonBuilder.append("}");
		return jsonBuilder.toString();
	}
	
	/**
	 * 上传缓存日志
	 */
	private void uploadCachedLogs() {
		// Submits an upload only when at least one category still has entries after loadLogCache
		// has pruned the empty ones.
		Map logCache = loadLogCache();

		if (logCache.size() > 0) {
			startTask(initUpload(logCache));
		} else {
			Logger.log("本地无缓存日志!");
		}
	}
	
	/**
	 * 判断wifi是否已经连上
	 * 
	 * @return 是：已经连上，否：未连上
	 */
	private boolean isWifiConnected() {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Requires the Wi-Fi network to be both available and connected.
		if (wifiNetInfo.isAvailable() && wifiNetInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 初始化广告请求
	 * 
	 * @return RequestVo
	 */
	private RequestVo initAdvertList() {
		requestVo = new RequestVo();

		String appid = PrefUtil.getString(context, "appid", null);
		String secret = PrefUtil.getString(context, "secret", null);
		// Unlike the upload signature, this one also includes the MAC address.
		String hashCode = String.format("{'unixtime':%s,'deviceid':'%s','mac':'%s'}",
				CommonUtil.getUnixTime(), DeviceUtil.getDeviceId(context), DeviceUtil.getMacAddress(context));
		Logger.log("initAdvertList-->hashcode:" + hashCode);
		String signature = Crypto.encrypt(hashCode, secret);
		signature = signature.replace("/", "**");
		String url = String.format(
				"http://adserver.example/web/ad/%s/%s/%s", "get",
				appid, signature);

		requestVo.requestUrl = url;
		requestVo.context = context;
		requestVo.request = new AdvertRequest();
		requestVo.appConfig = AppConfig.getConfig(context);

		// The body carries ad type 1, the current unix time and the stored config update time,
		// which defaults to 0.
		requestVo.requestContent = String.format("{'adType':%s,'time':%s,'appConfUpdatetime':%s}", 1, CommonUtil.getUnixTime(), PrefUtil.getLong(context, "appConfUpdatetime", 0L));

		requestVo.callback = advertCallback;
		return requestVo;
	}
	
	/**
	 * 读取日志缓存
	 */
	private Map loadLogCache() {
		// Mutates and returns the map from LogCache directly. Each of the four names must map to a
		// list, and categories whose list is empty are removed.
		Map logCache = LogCache.getInstance(context).getLogs();
		String[] types = {"view", "click", "down", "install"};
		for (int i = types.length - 1; i >= 0; i--) {
			int t = ((List) logCache.get(types[i])).size();
			if (t == 0) {
				logCache.remove(types[i]);
			}
		}
		return logCache;
	}

	public List filterInstalledApps(List data) {
		int count = data.size();
		// Walks backwards so that removing index i leaves the indices still to be visited
		// unchanged. Example: [A installed, B not] keeps B at i=1, removes A at i=0 and returns
		// [B], the same list object.
		for (int i = count - 1; i >= 0; i--) {
			boolean isInstalled = isPackageInstalled(context,
					((AppInfo) data.get(i)).packageName);
			if (isInstalled) {
				data.remove(i);
			}
		}
		return data;
	}

	/**
	 * 更新界面
	 */
	public void updateUi() {
		if (AdViewLayout.handler != null) {
			Logger.log("Update UI");
			// Posts a message with what = -1 to the layout's static handler.
			AdViewLayout.handler.obtainMessage(-1).sendToTarget();
		} else {
			Logger.log("AdViewLayout.handler is null!");
		}
	}


	protected synchronized void startTask(RequestVo requestVo) {
		RequestTask task = new RequestTask(
				requestVo);
		taskManager = TaskManager.getInstance();
		taskManager.execute(task);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception is caught and printed, so a failure never propagates out of onReceive.
		try {
			this.context = context;
			intentAction = intent.getAction();
			if(TextUtils.isEmpty(intentAction)){
				return;
			}
			// The mode defaults to 1, which means upload on the periodic alarm, when nothing is
			// stored.
			dataType = PrefUtil.getInt(context, "datatype", 1);
			Logger
					.log("日志提交类型（0 开机时提交数据 1 实时提交 2 wifi开通时提交）："
							+ dataType);
			// 处理开机广播
			if ("android.intent.action.BOOT_COMPLETED".equals(intentAction)) {
				// 处理开机操作，开机重新上传缓存
				if (dataType == 0) {
					uploadCachedLogs();
				}
			}
			// 处理网络状态连接广播
			else if ("android.net.conn.CONNECTIVITY_CHANGE"
					.equals(intentAction)) {
				if (isWifiConnected()) {// wifi已经连上
					if (dataType == 2) {// wifi连上时候提交数据
						uploadCachedLogs();
					}
				}
			}
			// 接收应用安装的广播，记录Banner_SDK广告平台下载程序的安装信息
			else if ("android.intent.action.PACKAGE_ADDED".equals(intentAction)) {
				// Turns the data string "package:com.x" into "com.x".
				String packagename = intent.getDataString().replaceAll(
						"package:", "");
				int id = PackageUtil.getAdId(
						context, packagename);
				// getAdId returns -1 for packages not tied to an ad; otherwise an event of type 24
				// is logged for that ad id at the current time.
				if(id != -1){
					LogCache.getInstance(context).addLog(id, 24, CommonUtil.getUnixTime());
					Logger.log("检测到安装了Banner_SDK广告平台下载的应用！");
				}else{
					Logger.log("无安装包历史！");
				}
			}// 处理Service
			else if ("android.xiao.alarm.receiver".equals(intentAction)) {
				flag = intent.getStringExtra("flag");
				if ("admanager".equals(flag)) {

					// Requests the ad list, then starts SystemService, which schedules the
					// recurring "service" alarm.
					startTask(initAdvertList());
					Intent intentService = new Intent(context,
							SystemService.class);
					context.startService(intentService);

				} else if ("service".equals(flag)) {// 系统服务时间(只在服务执行才上传本地缓存日志)

					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy年MM月dd日\tHH:mm");
					Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
					Logger.log(formatter.format(curDate));
					if (dataType == 1) {
						uploadCachedLogs();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
