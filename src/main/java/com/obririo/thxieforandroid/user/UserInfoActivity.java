/*
 * Loads and shows one user's name plus a list of evaluations. onCreate reads USERID from the
 * intent, shows a progress dialog and starts a MyThread whose run calls proGetUserInfo, which
 * calls getUserInfo to POST the user ID and reads userName and phoneNumber from the reply. The
 * outcome goes as a Boolean to getDetailHandler on the main thread, which fills the screen on
 * success or places an error text a third of the screen height down on failure.
 */
package com.obririo.thxieforandroid.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.NSService;

import org.json.JSONObject;
import org.json.JSONStringer;

public class UserInfoActivity extends Activity{

	private TextView tvUserName;
	private ListView evaluteList;
	private String[] evaluteStr;
	private String userId;
	private String phone;
	private String userName;
	private Handler getDetailHandler;
	/**
	 * Written by MyThread on the worker thread and carried to the handler as msg.obj.
	 */
	private boolean getResult=false;
	private LinearLayout llClick;
	private TextView tvClick;
	private ImageView btnBack;

	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_information);
		MyApplication.getInstance().addActivtiy(this);

		evaluteList = (ListView) findViewById(R.id.histroy_list);
		tvUserName=(TextView) findViewById(R.id.txt_username);
		llClick=(LinearLayout) findViewById(R.id.ui_ll_click);
		tvClick=(TextView) findViewById(R.id.ui_click_tv);

		Bundle extras=this.getIntent().getExtras();
		userId = extras.getString("USERID");
		// Kept hidden until a successful reply, so a failure shows only the error text.
		llClick.setVisibility(View.INVISIBLE);
		getDetailHandler=new Handler(){
			public void handleMessage(Message msg){

				if((Boolean)msg.obj){
					llClick.setVisibility(View.VISIBLE);
					tvUserName.setText(userName);
					// The evaluation list is a fixed set of five strings, not taken from the
					// server reply.
					evaluteStr = new String[] { "好评！", "非常守信用，好评！", "还不错额，合作愉快，下次继续额~~~", "非常守信用，好评！","好评，十分满意，十分满意！" };
					ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(
							UserInfoActivity.this, R.layout.array_item,
							evaluteStr);
					evaluteList.setAdapter(myAdapter);
				}else{
					DisplayMetrics dm=new DisplayMetrics() ;   
					getWindowManager().getDefaultDisplay().getMetrics(dm);   
					int height=dm.heightPixels/3;
					
					tvClick.setVisibility(View.VISIBLE);
					// NSService.succConnect chooses between a retrieval failure and a lost
					// network.
					if(NSService.succConnect){
						tvClick.setText("获取用户信息失败，请返回重试！");
					}else{
						tvClick.setText("网断啦！");
					}

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvClick.getLayoutParams();
					params.topMargin=height;
					tvClick.setLayoutParams(params); 
				}

			}
		};

		// Dismissed by proGetUserInfo or getUserInfo once the request ends.
		mProgressDialog = ProgressDialog.show(UserInfoActivity.this,
				"请稍等...", "正在获取用户信息...");
		MyThread mMyThread = new MyThread(getDetailHandler);
		mMyThread.start();
		
		btnBack=(ImageView) this.findViewById(R.id.back_ui);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
			
		});
	}

	/**
	 * Runs on the worker thread and returns true only when the reply holds both userName and
	 * phoneNumber; a missing key throws JSONException, which is caught and yields false.
	 */
	private boolean proGetUserInfo() {

		boolean getResult=false;
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj = getUserInfo();
			mProgressDialog.dismiss();
			if(jsonObj != null){

				userName=jsonObj.getString("userName");
				phone=jsonObj.getString("phoneNumber");
				getResult=true;
			}
		}catch(Exception e){
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return getResult;

	}

	/**
	 * Sends {"pageIndex":"1","userID":userId} and returns null when the POST throws; a reply that
	 * is not a JSON object throws to proGetUserInfo.
	 */
	private JSONObject getUserInfo() throws Exception{

		JSONStringer send_date = new JSONStringer()  
		.object()  
		.key("pageIndex").value("1")
		.key("userID").value(userId)
		.endObject();

		String url = "http://service.example/getuserdetail.thx";
		String urlResult = new String();

		try {
			urlResult = HttpUtil.postRequest(url, send_date);
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
			return null;
		}

		JSONObject result = new JSONObject(urlResult);

		return result;

	}

	/**
	 * Sends exactly one message per run, so the handler always leaves the loading state.
	 */
	private class MyThread extends Thread{ 

		private Handler handler; 

		public MyThread(Handler handler){ 
			this.handler=handler; 
		} 

		public void run(){ 
			super.run(); 
			try {
				getResult = proGetUserInfo();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			Message message=handler.obtainMessage(); 
			message.obj=getResult; 
			handler.sendMessage(message); 
		} 
	}
}
