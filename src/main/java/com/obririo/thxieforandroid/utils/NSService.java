/*
 * Runs a background loop that asks the server for a version check every five seconds and publishes
 * the outcome through public statics: succConnect and url always reflect the latest reply, and a
 * no-network toast is posted to the main thread when isShowNoNet is set. onStartCommand starts the
 * loop once, and onDestroy stops it.
 */
package com.obririo.thxieforandroid.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

/**
 * 后台服务：每隔几秒检查一次服务器，记录网络是否连通以及新版本地址
 */
public class NSService extends Service {

	public static boolean succConnect = false;// 是否连上服务器
	public static String url = null;// 服务器返回的版本信息：newest为最新，否则为下载地址，null为无网络
	public static boolean isShowNoNet = false;// 无网络时是否提示
	public static boolean isShowMyLocation = true;// 首页是否显示定位信息

	private static final long CHECK_INTERVAL = 5000;// 检查间隔
	private volatile boolean isRunning = false;
	private Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start while the loop is alive does not spawn a second thread.
		if (!isRunning) {
			isRunning = true;
			// Toasts must be shown from the main looper, so the worker thread posts to this
			// handler.
			handler = new Handler(Looper.getMainLooper());
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (isRunning) {
						checkServer();
						try {
							Thread.sleep(CHECK_INTERVAL);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}).start();
		}
		return START_STICKY;
	}

	/**
	 * 带上当前版本号访问服务器
	 */
	private void checkServer() {
		String result = null;
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			result = HttpUtil.getRequest(HttpUtil.BASE_URL + "checkversion.thx?version=" + version);
		} catch (Exception e) {
			// 连不上服务器
		}
		// Any failure, including an exception before the request is sent, leaves result null, so
		// both statics then report no connection.
		succConnect = result != null;
		url = result;
		if (result == null && isShowNoNet) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "网络不给力，请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// The worker sees the cleared flag after its current sleep and leaves the loop.
		isRunning = false;
		super.onDestroy();
	}
}
