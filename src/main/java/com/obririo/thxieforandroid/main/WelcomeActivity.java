/*
 * Splash screen that starts background work and then, after a fixed delay, may log in with saved
 * credentials before handing off to HomePageActivity. onCreate starts the Baidu location client,
 * clears NSService.isShowNoNet and starts NSService, then posts a runnable to run three seconds
 * later. The runnable checks NSService.succConnect and the isLogin flag, then calls proLogin,
 * which sends the saved name and password through queryLogin. On success it copies the stored user
 * fields into UserCenterFragment's statics.
 */
package com.obririo.thxieforandroid.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.MyLocationListener;
import com.obririo.thxieforandroid.utils.NSService;

import org.json.JSONObject;
import org.json.JSONStringer;

@SuppressLint("NewApi")
/**
 * 开机动画界面
 * 
 */
public class WelcomeActivity extends Activity {

	/**
	 * Set true just before each login request and never reset in this class.
	 */
	public static boolean closeLoginIfOutOfTime = false;
	public static LocationClient myLocationClient;
	public static MyLocationListener locationListener;
	public static Intent serviceIntent;
	private SharedPreferences spUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_layout);

		MyApplication.getInstance().addActivtiy(this);

		serviceIntent = new Intent(WelcomeActivity.this, NSService.class);
		

		// 启动定位
		startLocation();

		// 停止展示无网络
		NSService.isShowNoNet = false;
		
		startService(serviceIntent);

		// Runs on the main thread after 3000 ms, and reads NSService.succConnect only at that
		// moment.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				if (NSService.succConnect) {
					spUserInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
					// isLogin defaults to true, so a login is still attempted when the flag was
					// never saved.
					if (spUserInfo.getBoolean("isLogin", true)) {
						if (proLogin(spUserInfo.getString("userName", ""),
								spUserInfo.getString("userPassWd", "")) == true) {
							// Stored fields are copied only after a successful login; unReadNumber
							// and userScore come from the server reply inside proLogin.
							UserCenterFragment.userNameStatic = spUserInfo
									.getString("userName", "");
							UserCenterFragment.userId = spUserInfo.getString(
									"userID", "");
							UserCenterFragment.phoneNumber = spUserInfo
									.getString("phoneNumber", "");
							UserCenterFragment.email = spUserInfo.getString(
									"email", "");
						}
					}
				}

				// The home screen opens whether or not the login succeeded.
				Intent myIntent = new Intent(WelcomeActivity.this,
						HomePageActivity.class);
				startActivity(myIntent);
				finish();
			}
		}, 3000);
	}

	/**
	 * 开启定位
	 */
	private void startLocation() {
		locationListener = new MyLocationListener();
		myLocationClient = new LocationClient(getApplicationContext());
		setLocationOptioin();
		myLocationClient.registerLocationListener(locationListener);
		myLocationClient.start();
		// Asks for a location fix right after start; the scan span set below keeps repeating the
		// request.
		myLocationClient.requestLocation();
	}

	/**
	 * 设置定位参数
	 */
	private void setLocationOptioin() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false);// 是否打开GPS
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);// 设置定位模式 1s定位一次
		option.disableCache(true);// 禁止启用缓存定位
		option.setPriority(2);
		myLocationClient.setLocOption(option);
	}
	
	/**
	 * 用户登陆post方式
	 * 
	 * @throws Exception
	 */
	private JSONObject queryLogin(String userName, String pwd) throws Exception {
		String urlResult = new String();

		JSONStringer send_date = new JSONStringer().object()
				.key("userName").value(userName).key("password")
				.value(pwd).key("type").value("name")
				.endObject();

		String url = "https://www.shop.example/login.thx";

		// A failed request returns null, which proLogin reads as failure. A reply that is not JSON
		// makes the JSONObject constructor below throw to the caller.
		try {
			closeLoginIfOutOfTime = true;
			urlResult = HttpUtil.postRequest(url, send_date);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return new JSONObject(urlResult);
	}

	/**
	 * 执行登陆
	 * 
	 */
	private boolean proLogin(String userName, String pwd) {
		boolean succ = false;
		JSONObject jsonObjAll = new JSONObject();

		try {
			jsonObjAll = queryLogin(userName, pwd);

			if (jsonObjAll != null) {
				// 解析未读数
				if (jsonObjAll.getString("dealingCount") != null) {
					UserCenterFragment.unReadNumber = jsonObjAll
							.getString("dealingCount");
				}
				// 解析score
				if (jsonObjAll.has("highest")) {
					UserCenterFragment.userScore = jsonObjAll
							.getString("highest");
				}
				// Success means only that a JSON reply arrived and contained dealingCount; nothing
				// else in the reply is checked.
				succ = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return succ;
	}
}
