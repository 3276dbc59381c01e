/*
 * Registers a new account by checking the form on the device and sending two kinds of request on
 * background threads: one asks the server to text a code to the phone, the other submits the whole
 * form. The code button checks only the phone number, then starts a RegisterThread in "authCode"
 * mode and a 120-second countdown. The register button runs the full check, requires the agreement
 * box, shows a progress dialog and starts a RegisterThread in "register" mode. That thread's
 * boolean result reaches registerHandler on the main thread; on true the handler opens
 * LoginActivity with the typed name and password.
 */
package com.obririo.thxieforandroid.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.NSService;

import java.util.regex.Pattern;

import org.json.JSONStringer;

public class RegisterActivity extends Activity {
	
	private EditText rUserName, rPassWd, rPassWdConfirm, rPhone,rAuthCode, rEmail;
	private Button rRegister, rLogin, rGetAuthCode;
	private ImageView btnBack;
	private TextView tvAgree;
	private CheckBox agreeCB;
	private Intent myIntent;
	private Bundle myBundle;
	private SharedPreferences spUserInfo;
	/**
	 * Stays null until the register button is tapped; proRegister and query dismiss it from the
	 * worker thread, so they depend on that click having shown it first.
	 */
	private ProgressDialog mProgressDialog = null;  
	private Handler registerHandler;
	private TimeCount mTimeCount;
	private boolean registerResult = false;
	private LinearLayout linearFinishInfo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		MyApplication.getInstance().addActivtiy(this);
		
		spUserInfo = getSharedPreferences("userInfo", RegisterActivity.MODE_PRIVATE);
		
		rUserName = (EditText)findViewById(R.id.r_user_name);
		rPassWd = (EditText)findViewById(R.id.r_password);
		rPassWdConfirm = (EditText)findViewById(R.id.r_confirm_password);
		rPhone = (EditText)findViewById(R.id.r_phone_number);
		rEmail = (EditText)findViewById(R.id.r_email);
		rRegister = (Button)findViewById(R.id.r_register);
		rLogin = (Button)findViewById(R.id.login_another);
		//返回Button
		btnBack = (ImageView)findViewById(R.id.back_register);
		rGetAuthCode = (Button)findViewById(R.id.get_auth_code);
		rAuthCode = (EditText)findViewById(R.id.r_auth_code);
		agreeCB = (CheckBox)findViewById(R.id.r_check_box);
		tvAgree = (TextView)findViewById(R.id.txt_user_should_know);
		
		rLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Created in onCreate on the main thread, so handleMessage runs there and may read the
		// EditTexts and start activities. Only the "register" thread sends messages, so obj is
		// always a Boolean. On false nothing happens here, because proRegister has already shown
		// any toast for the failure.
		registerHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if((Boolean)msg.obj == true){
					//如果注册成功则跳转至Login界面，并将信息传给Login界面
					myBundle = new Bundle();
					myBundle.putString("FROM", "register");
					// Name and password are read again from the fields at this moment, trimmed as
					// validate trimmed them.
					myBundle.putString("userName", rUserName.getText().toString().trim());
					myBundle.putString("userPassWd", rPassWd.getText().toString().trim());
				    myIntent = new Intent(RegisterActivity.this,LoginActivity.class);
				    myIntent.putExtras(myBundle);
				    startActivity(myIntent);
				    finish();
				}				
			}
		};
		
		// 120000 ms in total with a tick every 1000 ms, so the button label counts down from two
		// minutes.
		mTimeCount = new TimeCount(120000,1000);
		
		rGetAuthCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads a static connectivity flag held by NSService; only when it is true is the
				// phone checked and a request sent.
				if(NSService.succConnect){
					boolean checkResult = validatePhone();
					if(checkResult){
						RegisterThread mRegisterThread = new RegisterThread(registerHandler, "authCode");
						mRegisterThread.start();
						// The countdown starts as soon as the thread starts, whatever the server
						// answers, because proGetCode's result is only stored in the
						// registerResult field.
						mTimeCount.start();
					}					
				}
				else{
					Toast.makeText(RegisterActivity.this, "请检查网络连接！", Toast.LENGTH_SHORT).show();
				}
			}
		});

		rRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validate shows its own toast for the first field that fails, so nothing more is
				// needed here when it returns false.
				boolean checkResult = validate();
				if(checkResult){
					if(agreeCB.isChecked()){
						// The dialog is shown before the thread starts, so mProgressDialog is set
						// when proRegister dismisses it.
						mProgressDialog = ProgressDialog.show(RegisterActivity.this, "请稍等...", "正在注册");
						RegisterThread mRegisterThread = new RegisterThread(registerHandler, "register");
						mRegisterThread.start();
					}
					else{
						Toast.makeText(RegisterActivity.this, "民没有同意示例网服务协议！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		tvAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				myIntent = new Intent(RegisterActivity.this, UserShouldKnowActivity.class);
				startActivity(myIntent);
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
    /**
     * matches() tests the whole string, so the number must be exactly 11 digits: a 1, then a digit
     * from 3 to 9, then nine more. "13812345678" passes; "12812345678" fails on the second digit;
     * a ten-digit number fails on length.
     */
    private boolean validatePhone(){
    	boolean valide = false;
    	String phone = "^[1][3-9]\\d{9}";
    	String phoneNumber = rPhone.getText().toString().trim();
    	Pattern patternOfPhone = Pattern.compile(phone);
    	if(phoneNumber.equals("")){
    		Toast.makeText(RegisterActivity.this, "请输入手机号码！", Toast.LENGTH_SHORT).show();        			
		}
    	else if(!patternOfPhone.matcher(phoneNumber).matches()){
    		Toast.makeText(RegisterActivity.this, "手机号码格式不正确！", Toast.LENGTH_SHORT).show();        			
    	}
    	else{
			valide = true;
    	}
    	return valide;
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with one toast. Names may
     * use letters, digits, underscore and CJK characters from U+4E00 to U+9FA5, and are measured
     * in GBK bytes, where a CJK character takes two. So "张" (2 bytes) and "ab" pass the minimum,
     * "a" (1 byte) fails it, and ten CJK characters (20 bytes) pass while eleven (22) fail.
     */
    private boolean validate(){
    	boolean isCorrect = false;

    	String number = "^[\\d]{1,}";
    	String all = "^[a-zA-Z0-9_\u4e00-\u9fa5]+$";
    	String email="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		String phone = "^[1][3-9]\\d{9}";
		String authCode = "^[\\d]{6}";
		
		String userName = rUserName.getText().toString().trim();
		String pwd = rPassWd.getText().toString().trim();
		String confirmPwd = rPassWdConfirm.getText().toString().trim();
		String phoneNumber = rPhone.getText().toString().trim();
		String smsAuthCode = rAuthCode.getText().toString().trim();
		String emailAddress = rEmail.getText().toString().trim();
		
		Pattern patternOfNumber = Pattern.compile(number);
    	Pattern patternOfAll = Pattern.compile(all);
    	Pattern patternOfEmail = Pattern.compile(email);
    	Pattern patternOfPhone = Pattern.compile(phone);
    	Pattern patternOfAuthCode = Pattern.compile(authCode);
    		
		int numberOfUserNameBytes = 0;
		int numberOfPwdBytes = 0;
		
		try {
			// If GBK encoding throws, both counts stay 0, and any non-empty valid name is then
			// rejected as too short.
			numberOfUserNameBytes = userName.getBytes("GBK").length;
			numberOfPwdBytes = pwd.getBytes("GBK").length;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(userName.equals("") ){
			Toast.makeText(RegisterActivity.this, "用户名不能为空！", Toast.LENGTH_SHORT).show(); 
			return false;
		}
		else if(patternOfAll.matcher(userName).matches()){
			if(numberOfUserNameBytes < 2){
				Toast.makeText(RegisterActivity.this, "用户名至少为1个汉字或2个字符！", Toast.LENGTH_SHORT).show(); 
				return false;
			}
			else if(numberOfUserNameBytes > 20){
				Toast.makeText(RegisterActivity.this, "用户名不能超过10个汉字或20个字符！", Toast.LENGTH_SHORT).show(); 
				return false;
			}
			else if(patternOfNumber.matcher(userName).matches()){
				Toast.makeText(RegisterActivity.this, "用户名不能全为数字！", Toast.LENGTH_SHORT).show(); 
				return false;
			}
		}
		else{
			// isCorrect is still false at this point, so any name with other characters, such as
			// "a b" or "a-b", is rejected here.
			if(!isCorrect){
				Toast.makeText(RegisterActivity.this, "用户名不能包含特殊字符！", Toast.LENGTH_SHORT).show(); 
				return false;
			}
		}
		
		// From here each failure only sets isCorrect to false; the method returns true only when
		// the final else is reached. The password is limited by its GBK byte length, not by which
		// characters it holds.
		if(pwd.equals("")){
			Toast.makeText(RegisterActivity.this, "密码不能为空！", Toast.LENGTH_SHORT).show(); 
			isCorrect = false;
		}
		else if(numberOfPwdBytes < 6){
			Toast.makeText(RegisterActivity.this, "密码不能少于6位！", Toast.LENGTH_SHORT).show(); 
			isCorrect = false;
		}
        else if(confirmPwd.equals("")){
        	Toast.makeText(RegisterActivity.this, "请输入密码确认！", Toast.LENGTH_SHORT).show(); 
			isCorrect = false;
		}
        else if(!confirmPwd.equals(pwd)){
        	Toast.makeText(RegisterActivity.this, "两次输入密码不一致！", Toast.LENGTH_SHORT).show(); 
			isCorrect = false;
		}
        else if(phoneNumber.equals("")){
        	Toast.makeText(RegisterActivity.this, "请输入手机号码！", Toast.LENGTH_SHORT).show();        			
			isCorrect = false;
		}
        else if(!patternOfPhone.matcher(phoneNumber).matches()){
        	Toast.makeText(RegisterActivity.this, "手机号码格式不正确！", Toast.LENGTH_SHORT).show();        			
			isCorrect = false;
		}

        else if(smsAuthCode.equals("")){
        	Toast.makeText(RegisterActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show(); 			
        	isCorrect = false;
		}
        else if(!patternOfAuthCode.matcher(smsAuthCode).matches()){
        	Toast.makeText(RegisterActivity.this, "验证码不能少于6位！", Toast.LENGTH_SHORT).show(); 			
        	isCorrect = false;
		}
    	else if(emailAddress.equals("")){
    		Toast.makeText(RegisterActivity.this, "请输入邮箱！", Toast.LENGTH_SHORT).show();        			
    		isCorrect = false;
		}
    	else if(!patternOfEmail.matcher(emailAddress).matches()){
    		Toast.makeText(RegisterActivity.this, "邮箱格式不正确！", Toast.LENGTH_SHORT).show();        			
			isCorrect = false;
		}
    	else{
			isCorrect = true;
		}
	return isCorrect;	
	}
    
	/**
	 * Runs on a RegisterThread and turns the server's reply string into a boolean. Only "success"
	 * gives true; the four listed conflict replies each get their own toast, and any other reply
	 * returns false with no toast here. An exception dismisses the dialog and returns false.
	 */
	private boolean proRegister(){
		boolean isCorrect = false;
		
		String userName = rUserName.getText().toString().trim();
		String pwd = rPassWd.getText().toString().trim();
		String phoneNumber = rPhone.getText().toString().trim();
		String emailAddress = rEmail.getText().toString().trim();
		String authCode= rAuthCode.getText().toString().trim();
		String sendResult = new String();		
		try {
			//Method:post
			//Add data:userName,password,phoneNumber,code,email,nickName,realName,sex,IDNumber
			sendResult = query(userName, pwd, phoneNumber, authCode, emailAddress);
			// Dismissed as soon as a reply arrives, before it is examined, so the dialog closes on
			// each of the branches below.
			mProgressDialog.dismiss();
			if(sendResult.equals("success")){
				isCorrect = true;
			}
			else if(sendResult.equals("username occupied")){
				// This runs on the worker thread, so the toast is shown on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RegisterActivity.this, "该用户名已被注册，请换一个再试！", Toast.LENGTH_SHORT).show();
					}
				});
				isCorrect = false;
			}
			else if(sendResult.equals("phonenumber occupied")){	
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RegisterActivity.this, "该手机号已被注册，请换一个再试！", Toast.LENGTH_SHORT).show();
					}
				});
				isCorrect = false;
			}
			else if(sendResult.equals("email occupied")){
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RegisterActivity.this, "该邮箱已被注册，请换一个再试！", Toast.LENGTH_SHORT).show();
					}
				});
				isCorrect = false;
			}
			else if(sendResult.equals("wrong code")){
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RegisterActivity.this, "验证码错误，请重新输入！", Toast.LENGTH_SHORT).show();
					}
				});
				isCorrect = false;
			}			
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		
		return isCorrect;
	}
	
	/**
	 * Builds a JSON object with nine keys, sending the four profile fields (nickName, realName,
	 * sex, IDNumber) as empty strings, and posts it through HttpUtil.postRequest. If the post
	 * throws, it dismisses the dialog, shows a network toast on the UI thread and returns null
	 * instead of rethrowing.
	 */
	private String query(String userName, String pwd, String phoneNumber, String authCode, String emailAddress) throws Exception
	{
		String sendResult = new String();
		JSONStringer send_date = new JSONStringer().object().key("userName")
		.value(userName).key("password").value(pwd).key("phoneNumber").value(phoneNumber).key("code").value(authCode)
		.key("email").value(emailAddress).key("nickName").value("").key("realName").value("").key("sex").value("")
		.key("IDNumber").value("").endObject();

		String url = "https://www.appsite.example/regist.thx";
		try {
			sendResult = HttpUtil.postRequest(url, send_date);
		} catch (Exception e) {
			mProgressDialog.dismiss();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(RegisterActivity.this, "当前网络不稳定，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
			sendResult = null;
		}

		return sendResult;
	}

	/**
	 * Returns true only for the reply "success"; "error", null or any other reply leaves it false.
	 * Nothing is shown to the user for a refused request.
	 */
	private boolean proGetCode(){
		String sendResult = new String();
		boolean getSuccess = false;
		
		try {
			//Add data:phoneNumber,type
			//return proof: success & error
			sendResult = getCodeResult();
			if(sendResult!=null){
				if(sendResult.equals("success")){
					getSuccess = true;			
				}
				else if(sendResult.equals("error")){
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return getSuccess;	
}

	private String getCodeResult() throws Exception
	{
		String sendResult = new String();
		// The phone is read again from the field when the request is built, on the worker thread,
		// not taken from the earlier check.
		String phoneNumber = rPhone.getText().toString().trim();
		// Sends the phone number with a fixed type value of "0".
		JSONStringer send_date = new JSONStringer().object().key("phoneNumber")
		.value(phoneNumber).key("type").value("0").endObject();
		
		String url = "https://www.appsite.example/sendvercode.thx";
		try {
			sendResult = HttpUtil.postRequest(url, send_date);
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(RegisterActivity.this, "当前网络不稳定，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
			sendResult = null;
		}

		return sendResult;
}
	
	/**
	 * whatToDo is "register" or "authCode". Only "register" posts a message to the handler, with
	 * its own result, which the "authCode" thread's write to the registerResult field cannot change.
	 */
	private class RegisterThread extends Thread
	{
		private Handler handler;
		private String whatToDo;
		
		public RegisterThread(Handler mHandler,String whatToDo){
			handler = mHandler;
			this.whatToDo = whatToDo;
		}
		
		@Override
		public void run()
		{
			super.run();//run方法不可抛出异常		
			if(whatToDo.equals("register")){
				boolean registerResult = false;//本线程自己的结果
				try
				{
					registerResult = proRegister();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				// The message comes from this handler, so sendMessage delivers it to the UI-thread
				// handleMessage. It is sent for failures too, carrying false, so the handler hears
				// back after each register attempt.
				Message message = handler.obtainMessage();
				message.obj = registerResult;
				handler.sendMessage(message);
			}
			// This mode sends no message; its result goes only into the outer registerResult
			// field.
			if(whatToDo.equals("authCode")){
				try {
					registerResult = proGetCode();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		}		
		
	}
	
	/**
	 * Drives the code button's label and clickability during the wait after a code request.
	 */
	private class TimeCount extends CountDownTimer{
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			// When the count ends the button is clickable again, so a new code can be requested.
			rGetAuthCode.setText("重新发送");
			rGetAuthCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole minutes and leftover seconds from the remaining time: 95000 ms gives 95 s, so
			// 1 minute and 35 seconds, "1分35秒"; 42000 ms gives 0 minutes, so only "42秒" is shown.
			long minitue = millisUntilFinished/1000/60;
			long second = millisUntilFinished/1000-minitue*60;
			// Set on every tick, so the button stays unclickable for the whole countdown.
			rGetAuthCode.setClickable(false);
			if(minitue == 0){
				rGetAuthCode.setText(second + "秒");
			}				
			else{
				rGetAuthCode.setText(minitue + "分" + second + "秒");
			}					
		}
	}
}
