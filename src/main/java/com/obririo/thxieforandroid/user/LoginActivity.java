/*
 * Signs a user in by name, phone or email, then routes to whichever screen asked for the login.
 * onCreate reads the launching extras (FROM, KIND, sendTitle) into fields, prefills the inputs and
 * wires the buttons. A login click validates input and starts MyThread, which calls proLogin,
 * which calls query to post the credentials to the server. proLogin stores the returned profile in
 * the "userInfo" preferences and in UserCenterFragment statics, and MyThread sends its boolean
 * result to loginHandler on the main thread, which dismisses the progress dialog and picks the
 * next screen from the FROM value. Coming from the register screen, login starts by itself with
 * the registered credentials.
 */
package com.obririo.thxieforandroid.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.main.HomePageActivity;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.task.MyReleasedTaskActivity;
import com.obririo.thxieforandroid.task.ReleaseDetailBuyerActivity;
import com.obririo.thxieforandroid.task.ReleaseDetailSellerActivity;
import com.obririo.thxieforandroid.task.ReleaseDetailWelfareActivity;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;

import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONStringer;

public class LoginActivity extends Activity {
	private ImageView btnBack;
	private Button btnLogin;
	private Button btnRegister;
	// 忘记密码
	private RelativeLayout rlForgetPassWD;
	// 用来接收手机或者邮箱的edittext
	private EditText editUserName;
	// 用来接收用户密码
	private EditText editPassWd;
	// 用来跳转页面
	private Intent myIntent;
	// 用来传递数据
	private Bundle myBundle;
	// 用来接收从userCenterFragment传递过来的数据，
	// 用来记录是从userCenter中进来的，还是从别
	// 的页面中进来
	private String notFromUserCenter;
	// 用来接收从RegisterActivity中传递过来的数据，
	// 以便不需要在次输入
	private String userNameFromRegister;
	/**
	 * Filled only on the register path and reused by proLogin, which sends these values instead of
	 * the edited text.
	 */
	private String passWdFromRegister;
	/**
	 * Set together with kindFromTaskActivity only when the extras carry KIND, and forwarded as
	 * sendTitle to the detail screen after a successful login.
	 */
	private String titleFromTaskActivity;
	private String kindFromTaskActivity;
	private ProgressDialog mProgressDialog = null;
	private SharedPreferences spUserInfo;
	private Handler loginHandler;
	/**
	 * Written by MyThread on the worker thread; the handler reads the value carried in the
	 * message, not this field.
	 */
	private boolean loginResult = false;
	// 用来记录是否清空edit的标记
	private boolean isClearEdit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// 将当前的activity加入到应用的activity列表中
		MyApplication.getInstance().addActivtiy(this);

		editUserName = (EditText) findViewById(R.id.user_name_l);
		editPassWd = (EditText) findViewById(R.id.passwd_l);
		rlForgetPassWD = (RelativeLayout) findViewById(R.id.forget_passwd);
		spUserInfo = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		// Null extras leave notFromUserCenter null, which the back handlers treat as having come
		// from the user center.
		myBundle = this.getIntent().getExtras();
		if (myBundle != null) {
			notFromUserCenter = myBundle.getString("FROM");
			if (myBundle.getString("KIND") != null) {
				kindFromTaskActivity = myBundle.getString("KIND");
				titleFromTaskActivity = myBundle.getString("sendTitle");
			}
			// 判断是不是从修改密码页面跳转过来的
			if (myBundle.getString("FROM").equals("changePWD")) {
				isClearEdit = true;
			}
		}

		// 忘记密码,跳转到忘记密码第一步
		rlForgetPassWD.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myIntent = new Intent(LoginActivity.this,
						ChangePassWordFirstActivity.class);
				startActivity(myIntent);
			}
		});

		btnRegister = (Button) findViewById(R.id.l_register);
		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到注册页面
				myIntent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(myIntent);
			}
		});

		// Created in onCreate, so it is bound to the main looper and handleMessage runs on the UI
		// thread, where the dialog and navigation can be touched. On false only the dismiss
		// happens, so the user stays on this screen to retry.
		loginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mProgressDialog.dismiss();
				boolean tmpLogin = (Boolean) msg.obj;
				if (tmpLogin) {
					// FROM chooses the destination: fromCurTaskFragment and the default case open
					// HomePageActivity on the curTask or userCenter fragment, fromMyRelease opens
					// the released task list, fromTaskActivity opens the task detail, and
					// selectSort or TaskDetailRecv just finish to return to the caller.
					if (notFromUserCenter != null
							&& notFromUserCenter
									.equals("fromCurTaskFragment")) {
						myBundle = new Bundle();
						myBundle.putString("FRAGMENT", "curTask");
						myIntent = new Intent(LoginActivity.this,
								HomePageActivity.class);
						myIntent.putExtras(myBundle);
						startActivity(myIntent);
						LoginActivity.this.finish();
					} else if (notFromUserCenter != null
							&& notFromUserCenter.equals("fromMyRelease")) {
						/**
						 * 如果登录成功，则跳转到我发布的任务中进行详细浏览
						 */
						myIntent = new Intent(LoginActivity.this,
								MyReleasedTaskActivity.class);
						startActivity(myIntent);
						LoginActivity.this.finish();
					} else if (notFromUserCenter != null
							&& notFromUserCenter.equals("fromTaskActivity")) {
						/**
						 * 如果从任务页面进入登录界面，当用户登录完毕后，跳转到那个任务的详细内容中去
						 */
						myBundle = new Bundle();
						myBundle.putString("sendTitle",titleFromTaskActivity);
						myBundle.putString("FROM", "LoginAcitvity");
						// sortID is read again from the launching intent because myBundle was just
						// replaced by a new Bundle.
						myBundle.putString("sortID", getIntent().getExtras().getString("sortID"));
						// 根据任务类型来跳转
						if (kindFromTaskActivity.equals("welfareService")) {
							myIntent = new Intent(LoginActivity.this,
									ReleaseDetailWelfareActivity.class);
						} else if (kindFromTaskActivity.equals("sellerService")) {
							myIntent = new Intent(LoginActivity.this,
									ReleaseDetailSellerActivity.class);
						} else if (kindFromTaskActivity.equals("lifeService")
								|| kindFromTaskActivity.equals("technologyService")
								|| kindFromTaskActivity.equals("questionService")) {
							myIntent = new Intent(LoginActivity.this,
									ReleaseDetailBuyerActivity.class);
						}
						myIntent.putExtras(myBundle);
						
						startActivity(myIntent);
						LoginActivity.this.finish();
					}else if(notFromUserCenter != null
							&& notFromUserCenter.equals("selectSort")){
						LoginActivity.this.finish();
					}else if(notFromUserCenter != null
							&& notFromUserCenter.equals("TaskDetailRecv")){
						LoginActivity.this.finish();
					}else {
						myBundle = new Bundle();
						myBundle.putString("FRAGMENT", "userCenter");
						myIntent = new Intent(LoginActivity.this,
								HomePageActivity.class);
						myIntent.putExtras(myBundle);
						startActivity(myIntent);
						LoginActivity.this.finish();
					}
				}
			}
		};

		// 如果从RegisterActivity中过来，将其自动填好信息
		if (myBundle != null && notFromUserCenter.equals("register")) {
			userNameFromRegister = myBundle.getString("userName");
			passWdFromRegister = myBundle.getString("userPassWd");
			editUserName.setText(userNameFromRegister);
			editPassWd.setText(passWdFromRegister);
			mProgressDialog = ProgressDialog.show(LoginActivity.this, "请稍等...",
					"注册成功，正在登录...");
			MyThread myThread = new MyThread(loginHandler);
			myThread.start();
		} else {
			// 如果不是从修改密码页面过来的就加载已经存在的用户信息
			if (!isClearEdit) {
				isClearEdit = false;
				editUserName.setText(spUserInfo.getString("userName", ""));
				editPassWd.setText(spUserInfo.getString("userPassWd", ""));
			}

		}

		btnLogin = (Button) findViewById(R.id.l_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/* 隐藏软键盘 */
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(LoginActivity.this
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// Only non-empty input starts a thread; otherwise validate has already shown its
				// own toast.
				boolean judge = validate();
				if (judge) {
					/* 登录验证 */
					mProgressDialog = ProgressDialog.show(LoginActivity.this,
							"请稍等...", "正在登录...");
					MyThread myThread = new MyThread(loginHandler);
					myThread.start();
				}
			}

		});

		// 返回按钮的点击事件
		btnBack = (ImageView) findViewById(R.id.back_login);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果从不是从userCenterFragment中过来的就直接finish当前页面
				if (notFromUserCenter != null) {
					LoginActivity.this.finish();
				} else {
					// 根据用户中心的标记，跳转到用户中心
					myBundle = new Bundle();
					myBundle.putString("FRAGMENT", "userCenter");
					myIntent = new Intent(LoginActivity.this,
							HomePageActivity.class);
					myIntent.putExtras(myBundle);
					startActivity(myIntent);
					LoginActivity.this.finish();
				}
			}
		});
	}

	/**
	 * Handles only the back key's ACTION_DOWN and returns true, so the default back handling does
	 * not also run; other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 按下的如果是BACK，同时没有重复
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (notFromUserCenter != null) {
				LoginActivity.this.finish();
			} else {
				// 根据用户中心的标记，跳转到用户中心
				myBundle = new Bundle();
				myBundle.putString("FRAGMENT", "userCenter");
				myIntent = new Intent(LoginActivity.this, HomePageActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
				LoginActivity.this.finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 进行登录，返回登录状态
	 * 
	 * @return 登录是否成功的标记位
	 */
	private boolean proLogin() {
		// Stays false unless the response carries a registInfo object with a userName, so any
		// parse or network failure reports a failed login.
		boolean proLoginSucc = false;
		String userName = editUserName.getText().toString().trim();
		String pwd = editPassWd.getText().toString().trim();
		String type = new String();
		JSONObject jsonObj = new JSONObject();
		JSONObject jsonObjAll = new JSONObject(); 
		String email = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)"
				+ "|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		String phone = "^[1][3-9]\\d{9}";
		Pattern patternOfEmail = Pattern.compile(email);
		Pattern patternOfPhone = Pattern.compile(phone);
		if (patternOfPhone.matcher(userName).matches()) {
			type = "tel";
		} else if (patternOfEmail.matcher(userName).matches()) {
			type = "email";
		} else {
			type = "name";
		}
		try {
			// After registration, the stored register credentials are sent with type name,
			// whatever the fields now hold.
			if (myBundle != null && notFromUserCenter.equals("register")) {
				jsonObjAll = query(userNameFromRegister, passWdFromRegister, "name");
			} else {
				jsonObjAll = query(userName, pwd, type);
			}
			// Throws if registInfo is missing or if query returned null; both cases land in the
			// catch below.
			jsonObj = jsonObjAll.getJSONObject("registInfo");
			if (jsonObj != null) {
				if (jsonObj.getString("userName") == null) {
					proLoginSucc = false;
				} else {
					// Each value is committed by its own edit, so a failure part way leaves the
					// earlier keys written. The password saved is the trimmed field text, not a
					// server value.
					spUserInfo.edit()
							.putString("userName", jsonObj.getString("userName"))
							.commit();
					spUserInfo
							.edit()
							.putString("userPassWd",
									editPassWd.getText().toString().trim())
							.commit();
					spUserInfo
							.edit()
							.putString("phoneNumber",
									jsonObj.getString("phoneNumber")).commit();
					spUserInfo.edit()
							.putString("userID", jsonObj.getString("userID"))
							.commit();
					spUserInfo.edit()
							.putString("email", jsonObj.getString("email"))
							.commit();
					spUserInfo.edit().putBoolean("isLogin", true).commit();

					// The statics let UserCenterFragment and MyWalletActivity read the profile
					// without the preferences. dealingCount and highest come from the top level of
					// the response, not from registInfo.
					UserCenterFragment.userNameStatic = jsonObj.getString("userName");
					UserCenterFragment.phoneNumber = jsonObj.getString("phoneNumber");
					UserCenterFragment.userId = jsonObj.getString("userID");
					UserCenterFragment.email = jsonObj.getString("email");
					UserCenterFragment.unReadNumber = jsonObjAll
							.getString("dealingCount");
					UserCenterFragment.userScore = jsonObjAll
							.getString("highest");
					proLoginSucc = true;

				}
			}

		} catch (Exception e) {
			// This runs on the worker thread; the handler dismisses the dialog again when the
			// result arrives.
			mProgressDialog.dismiss();
			// 网络出错时query已经提示过了
			if (jsonObjAll != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(LoginActivity.this, "用户名或密码错误！",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		    e.printStackTrace();
		}
		
		return proLoginSucc;
	}

	/**
	 * 进行非空校验
	 * 
	 * @return
	 */
	private boolean validate() {
		// Checks the name before the password, so at most one toast appears per click. Both values
		// are trimmed, so input of only spaces counts as empty.
		boolean judge = false;
		String userName = editUserName.getText().toString().trim();
		if (userName.equals("")) {
			Toast.makeText(LoginActivity.this, "用户名不能为空！", Toast.LENGTH_LONG)
					.show();
		} else {
			String passWord = editPassWd.getText().toString().trim();
			if (passWord.equals("")) {
				Toast.makeText(LoginActivity.this, "密码不能为空！",
						Toast.LENGTH_LONG).show();
			} else {
				judge = true;
			}
		}
		return judge;
	}

	/**
	 * 进行服务器查询
	 * 
	 * @param KEY
	 *            通过用户名、电话号码或者邮箱来进行查询的关键字
	 * @param password
	 * @param type
	 */

	private JSONObject query(String KEY, String password, String type)
			throws Exception {
		String urlResult = new String();
		String url = "http://www.server.example/login.thx";
		// 编写JSON文本，并发送到服务器
		JSONStringer text = new JSONStringer().object()
				.key("userName").value(KEY)
				.key("password").value(password)
				.key("type").value(type).endObject();
		// 请求服务器，并返回结果
		try {
			// This is a blocking network call, so it is made only from MyThread.
			urlResult = HttpUtil.postRequest(url, text);
		} catch (Exception e) {
			mProgressDialog.dismiss();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(LoginActivity.this, "当前网络不稳定，请稍后再试！",
							Toast.LENGTH_LONG).show();
				}
			});
			
			e.printStackTrace();
			// Returning null instead of rethrowing marks a network failure for proLogin, which
			// then skips its own toast.
			return null;
		}		
		// A body that is not JSON throws JSONException here, and proLogin reports it as wrong
		// credentials.
		return new JSONObject(urlResult);
	}

	/**
	 * 登录操作有网络请求，需要放到其它线程中进行
	 */
	private class MyThread extends Thread {
		private Handler handler;

		public MyThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			super.run();
			try {
				// proLogin catches its own exceptions and returns false on failure. The message is
				// sent either way, so the handler always gets a result and dismisses the dialog.
				loginResult = proLogin();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			Message message = this.handler.obtainMessage();
			message.obj = loginResult;
			this.handler.sendMessage(message);
		}
	}

}
