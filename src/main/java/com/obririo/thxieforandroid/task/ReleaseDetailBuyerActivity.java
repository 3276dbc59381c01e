/*
 * Lets a user fill in and publish a buyer request, with date, time, address, need and price, under
 * a sort that the previous screen passes in. Pressing the release button reads the five fields,
 * checks them with validate, and then starts a worker thread. That thread calls proRelease, which
 * calls query to post a JSON object to the server. The boolean result goes back to the UI thread
 * through releaseHandler, and only a success opens MyReleasedTaskActivity. The back arrow and the
 * hardware back key both show the same confirmation dialog, and where the user goes next depends
 * on whether an extra named "FROM" was supplied.
 */
package com.obririo.thxieforandroid.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.MyLocationListener;

import java.util.Calendar;

import org.json.JSONStringer;

//发布求购详情页
public class ReleaseDetailBuyerActivity extends Activity {
	private Button btnRelease; // 发布
	private EditText etDate, etTime, etAdress, etNeed, etPrice; //任务日期、任务时间、任务地址、任务需求、任务价格
	private ImageView btnBack;
	/**
	 * The five buyer fields are filled from the edit texts on each release click, before validate
	 * reads them and before the worker thread builds the request from them.
	 */
	private String buyerAddress;
	private String buyerDate;
	private String buyerTime;
	private String buyerNeed;
	private String buyerPrice;
	private String recvTitle;
	private String recvSort;
	private String recvSortID;
	/**
	 * Null when the starting intent had no "FROM" extra; in that case leaving this screen reopens
	 * SelectReleaseSortActivity instead of only finishing.
	 */
	private String from;
	private TextView titleRelease;
	private Bundle myBundle;
	private Intent myIntent;
	private ProgressDialog mProgressDialog = null;
	private Handler releaseHandler;
	/**
	 * Written by the worker thread and then put straight into the message it sends, so it holds
	 * the result of the last release attempt.
	 */
	private boolean releaseResult = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_detail_buyer);
		MyApplication.getInstance().addActivtiy(this);
		titleRelease = (TextView) findViewById(R.id.title_release_detail_buyer);
		btnBack = (ImageView) findViewById(R.id.back_rdb);
		etDate = (EditText) findViewById(R.id.buyer_date);
		etTime = (EditText) findViewById(R.id.buyer_time);
		etAdress = (EditText) findViewById(R.id.buyer_address);
		etNeed = (EditText) findViewById(R.id.buyer_need);
		etPrice = (EditText) findViewById(R.id.buyer_price);
		btnRelease = (Button) findViewById(R.id.buyer_release);
		
		// Prefills the address from the static location in MyLocationListener; the user can still
		// edit it before releasing.
		etAdress.setText(MyLocationListener.myLocation);
		
		// 接收从上一个页面传过来的数据
		myBundle = this.getIntent().getExtras();
		// getExtras is used without a null check, so this screen expects to be started with an
		// intent that carries these extras.
		recvTitle = myBundle.getString("sendTitle");
		titleRelease.setText(recvTitle);
		recvSort = myBundle.getString("sendSort");
		recvSortID = myBundle.getString("sortID"); 
		// recvSortID is later sent as moduleID, and recvSort is passed back to
		// SelectReleaseSortActivity when the user leaves.
		from = myBundle.getString("FROM");
		
		
		releaseHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// msg.obj always holds the Boolean that MyThread put there; a false result does
				// nothing here, because proRelease or query has already shown any error toast.
				boolean myResult = (Boolean) msg.obj;
				if(myResult == true){
					Toast.makeText(ReleaseDetailBuyerActivity.this, "发布成功！", Toast.LENGTH_SHORT).show();
					myIntent = new Intent(ReleaseDetailBuyerActivity.this, MyReleasedTaskActivity.class);
					startActivity(myIntent);
				}
			}
		};
		
		//发布按钮设置监听器
		btnRelease.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 获得文本框内容
				buyerDate = etDate.getText().toString().trim();
				buyerTime = etTime.getText().toString().trim();
				buyerAddress = etAdress.getText().toString().trim();
				buyerNeed = etNeed.getText().toString().trim();
				buyerPrice = etPrice.getText().toString().trim();
				// 验证任务信息是否填写完整
				if (validate()) {
					// The progress dialog is shown before the thread starts, and proRelease or
					// query dismisses it on every path.
					mProgressDialog = ProgressDialog.show(ReleaseDetailBuyerActivity.this,"请稍等...", "正在发布...");
					// 进行发布，如果成功则跳转到发布的任务页面					
					MyThread myThread = new MyThread(releaseHandler);
					myThread.start();
				} 
			}
		});
		
		// 为返回按钮设置监听器
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(ReleaseDetailBuyerActivity.this)
						.setTitle("温馨提示").setMessage("您确定要离开发布页面吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,int which) {
										// Shared with the handler in onKeyDown; a screen opened
										// without "FROM" returns to the sort picker with the same
										// sendSort it received.
										if(from == null){
											myBundle = new Bundle();
											myBundle.putString("sendSort", recvSort);
											myIntent = new Intent(ReleaseDetailBuyerActivity.this, SelectReleaseSortActivity.class);
											myIntent.putExtras(myBundle);
											startActivity(myIntent);
											finish();
										}else {
											finish();
										}
									}

						}).setNegativeButton("取消", null).show();
			}
		});
		
		// Both pickers start from the date and time read here when the activity is created, not
		// from the time the user taps a field.
		final Calendar cal = Calendar.getInstance();  
		//获取系统时间  
		int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE); 
		//任务日期
		etDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new DatePickerDialog(ReleaseDetailBuyerActivity.this,new DatePickerDialog.OnDateSetListener() {  
		            // The month from DatePicker starts at zero, so 1 is added: month 0 is shown as
		            // "1月".
		            public void onDateSet(DatePicker dp, int year,int month, int dayOfMonth) {  
		                //更新EditText控件日期
		                etDate.setText(new StringBuilder().append(year).append("年").append(month + 1).append("月").append(dayOfMonth).append("日")); 
		            }  
		        }  
		        ,cal.get(Calendar.YEAR)  
		        ,cal.get(Calendar.MONTH)  
		        ,cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		//任务时间
		etTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerDialog timePickerDialog = new TimePickerDialog(ReleaseDetailBuyerActivity.this, 
						new TimePickerDialog.OnTimeSetListener() {  
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {  
                        // The minute is not zero-padded, so 9:07 shows as "9时7分"; the picker uses
                        // 24-hour mode.
                        etTime.setText(new StringBuilder().append(hourOfDay).append("时").append(minute).append("分"));  
                    }  
                }, hourOfDay, minute, true);
				
				timePickerDialog.show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the key-down event of back is caught, and returning true stops the default finish,
		// so the dialog decides whether to leave.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			new AlertDialog.Builder(this).setTitle("温馨提示")
					.setMessage("您确定要离开发布页面吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加确定按钮监听事件

								
								public void onClick(DialogInterface dialog,int which) {
									if(from == null){
										myBundle = new Bundle();
										myBundle.putString("sendSort", recvSort);
										myIntent = new Intent(ReleaseDetailBuyerActivity.this, SelectReleaseSortActivity.class);
										myIntent.putExtras(myBundle);
										startActivity(myIntent);
										finish();
									}else {
										finish();
									}
									 
								}

					}).setNegativeButton("取消", null).show();// 添加取消按钮

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
	
	//发布
	private boolean proRelease(){
		boolean myResult = false;
		// The two strings are joined with no separator, for example a date ending "5日" and "9时7分"
		// become "…5日9时7分", which is sent as deadline.
		String finalTime = buyerDate + buyerTime;
		String finalAddress = buyerAddress;
		try {
			// 生成JSON格式，定义传送到服务器的数据内容
			String queryResult = this.query(finalTime, finalAddress, buyerNeed, buyerPrice);
			mProgressDialog.dismiss();
			// 提交成功的结果
			if (queryResult.equals("success")) {
				// Only the exact reply "success" counts; any other reply shows the server-error
				// toast on the UI thread.
				myResult = true;
			}else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ReleaseDetailBuyerActivity.this, "服务器异常，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception e) {
			// If query returned null after a network error, the equals call throws and this block
			// catches it, so the result stays false.
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return myResult;
	}
	

	// 验证日期、时间、地址、需求、价格是否填写完整
	private boolean validate() {
		// Checks run in field order and stop at the first empty one, so only one toast is shown
		// per click.
		boolean result = false;
		if (buyerDate == null || buyerDate.equals("")) {
			Toast.makeText(ReleaseDetailBuyerActivity.this, "请选择任务日期！", Toast.LENGTH_SHORT).show();
		} else if (buyerTime == null || buyerTime.equals("")) {
			Toast.makeText(ReleaseDetailBuyerActivity.this, "请选择任务时间！", Toast.LENGTH_SHORT).show();
		} else if (buyerAddress == null || buyerAddress.equals("")){
			Toast.makeText(ReleaseDetailBuyerActivity.this, "请填写任务地址！", Toast.LENGTH_SHORT).show();
		} else if (buyerNeed == null || buyerNeed.equals("")){
			Toast.makeText(ReleaseDetailBuyerActivity.this, "请填写任务需求！", Toast.LENGTH_SHORT).show();
		} else if(buyerPrice == null || buyerPrice.equals("")){
			Toast.makeText(ReleaseDetailBuyerActivity.this, "请填写任务价格！", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
	
	//发布
	private String query(String finalTime,String finalAddress,String finalNeed,String finalPrice) throws Exception{
		
		final String regionID;
		// If MyLocationListener has no city code yet, the fixed value "000" is sent as regionID
		// instead.
		if(MyLocationListener.myCityCode == null){
			regionID = "000";
		}else{
			regionID = MyLocationListener.myCityCode;
		}
		// The user ID comes from the static field in UserCenterFragment, and all values are sent
		// as strings, price included.
		JSONStringer send_date = new JSONStringer().object()
								 .key("userID").value(UserCenterFragment.userId)//用户ID
								 .key("moduleID").value(recvSortID) //任务类型id
								 .key("regionID").value(regionID) //地区ID
								 .key("deadline").value(finalTime) //截止日期
								 .key("address").value(finalAddress)//任务地点
								 .key("content").value(finalNeed)//任务内容
								 .key("payment").value(finalPrice)//任务金额
								 .endObject();

		String url = "http://www.taskhub.example/addtask.thx";
		String myResult = null;
		
		try {
			myResult = HttpUtil.postRequest(url, send_date);
		} catch (Exception e) {
			// A network error shows its own long toast and makes query return null to proRelease.
			mProgressDialog.dismiss();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ReleaseDetailBuyerActivity.this, "当前网络不稳定，请稍后再试！", Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
		}
		return myResult;
	}
	
	/**
	 * Runs the request off the UI thread and hands its boolean back through the handler it was
	 * given.
	 */
	private class MyThread extends Thread {
		private Handler handler;
		
		public MyThread(Handler handler) {
			super();
			this.handler = handler;
		}

		@Override
		public void run() {
			super.run();
			try {
				// proRelease already catches its own exceptions, so this only guards what escapes
				// it, and releaseResult keeps its earlier value in that case.
				releaseResult = proRelease();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The message is always sent, even after an error, so the handler always receives a
			// Boolean to unbox.
			Message msg = handler.obtainMessage();
			msg.obj = releaseResult;
			//向Handler发送消息，更新UI
			handler.sendMessage(msg);
		}
		
	}
}
