/*
 * Resets a password by phone verification in two steps. The get-code button validates the phone
 * number and stores it in phoneNumber. It then starts a MyThread in "getCode" mode to request an
 * SMS code and starts a two-minute countdown on the button. The change button validates the code
 * and passwords, shows a progress dialog and starts a MyThread in "changePWD" mode. That thread
 * posts the Boolean result to mHandler, which opens LoginActivity on success or shows a failure
 * toast. The reset request uses the phone number stored at get-code time, so the code must be
 * requested first.
 */
package com.obririo.thxieforandroid.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.NSService;

import java.util.regex.Pattern;

import org.json.JSONStringer;

public class ChangePassWordFirstActivity extends Activity {

	private EditText fPhone; 
	private EditText fAuthCode;
	private Button btnGetAuthCode;
	private EditText etPassWD; 
	private EditText etPassWDConfirm;
	private Button btnNext;
	private TimeCount mTimeCount;
	private ImageView back;
	private Handler mHandler;
	/**
	 * Written by MyThread in both modes; only the "changePWD" run forwards it to the handler.
	 */
	private Boolean threadResult = false;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Set only when the get-code button passes validation; it stays null until then, and later
	 * edits to the phone box do not change it.
	 */
	private String phoneNumber;
	private Intent myIntent;
	private Bundle myBundle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_passwd_first_layout);
		MyApplication.getInstance().addActivtiy(this);

		fPhone = (EditText) findViewById(R.id.f_phone);
		fAuthCode = (EditText) findViewById(R.id.f_auth_code);
		btnGetAuthCode = (Button) findViewById(R.id.f_get_auth_code);
		btnNext = (Button) findViewById(R.id.f_btn_change_passwd);
		etPassWD = (EditText) findViewById(R.id.f_password);
		etPassWDConfirm = (EditText) findViewById(R.id.f_confirm_password);
		back = (ImageView) findViewById(R.id.back_change);
		
		
		// 该Handler接收MyThread返回的修改密码结果
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// msg.obj is the Boolean from a "changePWD" run; get-code runs never post here.
				if ((Boolean)msg.obj) {
					Toast.makeText(ChangePassWordFirstActivity.this, "修改密码成功！", Toast.LENGTH_SHORT).show();
					myBundle = new Bundle();
					// FROM=changePWD tells LoginActivity where the user came from; finishing
					// removes this screen from the back stack.
					myBundle.putString("FROM", "changePWD");
    				myIntent = new Intent(ChangePassWordFirstActivity.this, LoginActivity.class);
    				myIntent.putExtras(myBundle);
    				startActivity(myIntent);
    				ChangePassWordFirstActivity.this.finish();
				} else {
					Toast.makeText(ChangePassWordFirstActivity.this, "修改密码失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// 验证码倒计时
		mTimeCount = new TimeCount(120000, 1000);
		
		/*
		 * 获取验证码
		 */
		btnGetAuthCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// NSService.succConnect is a static flag read here; when it is false, no request
				// is made and no countdown starts.
				if (NSService.succConnect) {
					if (validatePhone()) {
						phoneNumber = fPhone.getText().toString().trim();
						/*
						 * 向服务器请求发送手机验证码
						 */
						MyThread getCodeThread = new MyThread(mHandler, "getCode");
						getCodeThread.start();
						// 开始验证码倒计时操作
						mTimeCount.start();
					}
				} else {
					Toast.makeText(ChangePassWordFirstActivity.this, "网络状态不佳！", Toast.LENGTH_SHORT)
					.show();
				}
			}
		});
		
		/*
		 * 修改密码按钮
		 */
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validate()) {
					mProgressDialog = ProgressDialog.show(ChangePassWordFirstActivity.this, "请稍等...",
							"正在提交密码……");
					
					// The progress dialog is dismissed inside getChangeResult or proChangeResult
					// when the request finishes.
					MyThread changePasswordThread = new MyThread(mHandler, "changePWD");
					changePasswordThread.start();
				}	
			}
		});
		
		/*
		 * 返回按键
		 */
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ChangePassWordFirstActivity.this.finish();
			}
		});	
	}
	
	/*
	 * 只验证电话号码的合法性
	 */
	private boolean validatePhone() {
		boolean ifValidatePhone = false;
		// With matches() this needs exactly 11 digits: a 1, then 3–9, then nine more. Example:
		// "13000000000" passes and "12000000000" fails.
		String stringOfPhone = "^[1][3-9]\\d{9}";
		String phoneNumber = fPhone.getText().toString().trim();
		Pattern patternOfPhone = Pattern.compile(stringOfPhone);
		
		if (phoneNumber.equals("")) {
			Toast.makeText(ChangePassWordFirstActivity.this, "请输入手机号码！", Toast.LENGTH_SHORT)
					.show();
		} else {
			if (!patternOfPhone.matcher(phoneNumber).matches()) {
				Toast.makeText(ChangePassWordFirstActivity.this, "手机号码格式不正确！", Toast.LENGTH_SHORT)
						.show();
			} else {
				ifValidatePhone = true;
			}
		}
		return ifValidatePhone;
	}
	
	/*
	 * 正则表达式验证其他信息
	 */
	private boolean validate() {
		boolean validateResult = false;
		String stringOfPassWD = etPassWD.getText().toString().trim();
		String stringOfPassWDComfirm = etPassWDConfirm.getText().toString()
				.trim();
		String authCode = fAuthCode.getText().toString().trim();
		// matches() requires exactly six digits, so five or seven digits both fail, even though
		// the toast mentions only a minimum.
		String stringOfAuthCode= "^[\\d]{6}";
		Pattern patternOfAuthCode = Pattern.compile(stringOfAuthCode);
		
		// 密码验证
		int passwordLength = 0;
		try {
			// GBK counts ASCII characters as 1 byte and Chinese characters as 2, so "abcdef" and
			// three Chinese characters both reach 6. If encoding throws, the length stays 0 and
			// the length check fails.
			passwordLength = stringOfPassWD.getBytes("GBK").length; // 按GBK编码计算字节数
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 // Checks run in order: code present, code format, password present, password length,
		 // confirmation present, match. Only the first failure is reported.
		 if (authCode.equals("")) {
			Toast.makeText(ChangePassWordFirstActivity.this, "请输入验证码！", Toast.LENGTH_SHORT)
					.show();
		} else {
			if (!patternOfAuthCode.matcher(authCode).matches()) {
				Toast.makeText(ChangePassWordFirstActivity.this, "验证码不能少于6位！", Toast.LENGTH_SHORT)
						.show();
			}else {
				if (stringOfPassWD.equals("")) {
					Toast.makeText(ChangePassWordFirstActivity.this, "密码不能为空！", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (passwordLength < 6) {
						Toast.makeText(ChangePassWordFirstActivity.this, "密码不能少于6位！", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (stringOfPassWDComfirm.equals("")) {
							Toast.makeText(ChangePassWordFirstActivity.this, "请输入密码确认！",
									Toast.LENGTH_SHORT).show();
						} else {
							// 验证第一次输入的密码与确认输入的密码是否一致
							if (!stringOfPassWDComfirm
									.equals(stringOfPassWD)) {
								Toast.makeText(ChangePassWordFirstActivity.this,
										"两次输入密码不一致！", Toast.LENGTH_SHORT).show();
							} else {
								/* 都校验好了，则验证结果为true */
								validateResult = true;
							}
						}
					}
				}
			}
		}
		return validateResult;
	}

	/*
	 * 获取验证码
	 */
	private boolean proGetCode() {
		String result = new String();
		boolean getCodeResult = false;
		try {
			result = getAuthCode();
			// Only the exact body "success" counts; a null result from getAuthCode makes equals
			// throw, which is caught and returns false.
			if (result.equals("success")) {
				getCodeResult = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return getCodeResult;
	}
	
	private String getAuthCode() throws Exception {
		String phoneNumber = fPhone.getText().toString().trim();
		String date = new String();

		// Sends {"phoneNumber":…, "type":"1"}; the phone is re-read from the box here, so this can
		// differ from the stored phoneNumber field.
		JSONStringer send_date = new JSONStringer().object()
				.key("phoneNumber").value(phoneNumber).key("type").value("1")
				.endObject();
		String url = "http://www.appserver.example/sendvercode.thx";
		try {
			date = HttpUtil.postRequest(url, send_date);
			return date;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * 换密码
	 */
	private boolean proChangeResult() {
		boolean changeResult = false;
		String result = new String();
		try {
			result = getChangeResult();
			if (result.equals("success")) {
				changeResult = true;
			}
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return changeResult;
	}
	
	private String getChangeResult() throws Exception {
		String authCode = fAuthCode.getText().toString().trim();
		String passWord = etPassWD.getText().toString().trim();
		String date = new String();

		// Uses the phoneNumber field captured at get-code time together with the current code and
		// password boxes.
		JSONStringer send_date = new JSONStringer().object()
				.key("phoneNumber").value(phoneNumber).key("code").value(authCode)
				.key("password").value(passWord).endObject();

		String url = "http://www.appserver.example/resetpassword.thx";
		try {
			date = HttpUtil.postRequest(url, send_date);
			// The dialog is dismissed on both paths; proChangeResult may dismiss it again when it
			// catches the exception from a null result.
			mProgressDialog.dismiss();
			return date;
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return null;
	}
	
	private class MyThread extends Thread {

		private Handler handler;
		private String whatToDo;

		public MyThread(Handler handler, String whatToDo) {
			this.handler = handler;
			this.whatToDo = whatToDo;
		}

		@Override
		public void run() {
			super.run();
			// whatToDo selects the work; a value other than "getCode" or "changePWD" makes the
			// thread do nothing.
			if (whatToDo.equals("getCode")) {
				try {
					threadResult = proGetCode();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if (whatToDo.equals("changePWD")) {
				try {
					threadResult = proChangeResult();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// Posting only in this branch means the handler's success or failure toasts appear
				// only for password changes.
				Message message = handler.obtainMessage();
				message.obj = threadResult;
				handler.sendMessage(message);
			}
		}
	}
	
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() { // 计时完毕时触发
			// After the countdown ends, the button is re-enabled and relabelled, so a new code can
			// be requested.
			btnGetAuthCode.setText("重新发送");
			btnGetAuthCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) { // 计时过程显示
			// Example: 95000 ms left gives 1 minute and 35 seconds, shown as "1分35秒"; 40000 ms
			// gives minute 0, shown as "40秒".
			long minitue = millisUntilFinished / 1000 / 60;
			long second = millisUntilFinished / 1000 - minitue * 60;

			btnGetAuthCode.setClickable(false);
			if (minitue == 0) {
				btnGetAuthCode.setText(second + "秒");
			} else {
				btnGetAuthCode.setText(minitue + "分" + second + "秒");
			}
		}
	}

}
