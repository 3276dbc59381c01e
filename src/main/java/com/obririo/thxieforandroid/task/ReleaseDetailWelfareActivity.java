/*
 * Collects a welfare task's date, district, address and needs, checks that date, address and needs
 * are filled in, then posts them as JSON on a worker thread and, on a "success" reply, shows a
 * toast and opens MyReleasedTaskActivity. The release click copies the field text into the
 * welfare* fields, validate() checks them, and MyThread runs proRelease(), which calls query().
 * The outcome comes back through releaseHandler as a Boolean message. The district starts as
 * MyLocationListener.myDistrict and can be replaced through SelectDistrictActivity with request
 * code 100, and leaving by the back icon or the back key asks for confirmation first.
 */
package com.obririo.thxieforandroid.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.MyLocationListener;

import java.util.Calendar;

import org.json.JSONStringer;

public class ReleaseDetailWelfareActivity extends Activity {

	private ImageView btnBack;
	private Button btnRelease;
	private String recvWelfareString;
	private String recvSortID;
	private TextView titleWelfare;
	private EditText etTime;
	private TextView tvArea;
	private EditText etAdress;
	private EditText etNeed;
	private String welfareTime;
	private String welfareArea;
	private String welfareAddress;
	private String welfareNeed;
	private Bundle myBundle;
	private Intent myIntent;
	private String from;
	
	private Handler releaseHandler;
	/**
	 * Set only when proRelease() returns and never reset, so it keeps its last value between
	 * releases.
	 */
	private boolean releaseResult = false;
	/**
	 * Shown on the release click and dismissed from proRelease() or query() once the request ends.
	 */
	private ProgressDialog mProgressDialog = null;

	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_detail_welfare);
		
		MyApplication.getInstance().addActivtiy(this);
		
		titleWelfare = (TextView)findViewById(R.id.title_release_detail_welfare);
		btnBack = (ImageView)findViewById(R.id.back_rdw);
		tvArea = (TextView)findViewById(R.id.welfare_area);
		etTime = (EditText)findViewById(R.id.welfare_time);
		etAdress = (EditText)findViewById(R.id.welfare_address);
		etNeed = (EditText)findViewById(R.id.welfare_need);
		btnRelease = (Button)findViewById(R.id.welfare_release);
		
		// Expects the extras sendTitle (shown as the heading) and sortID (sent as moduleID), with
		// FROM optional; a null FROM decides where the back confirmation leads.
		myBundle = this.getIntent().getExtras();
		recvWelfareString = myBundle.getString("sendTitle");
		recvSortID = myBundle.getString("sortID");
		titleWelfare.setText(recvWelfareString);
		from = myBundle.getString("FROM");
		
		// Prefills the district from the last located value; this text is later put in front of
		// the typed address when posting.
		tvArea.setText(MyLocationListener.myDistrict);
		
		// Created in onCreate, so messages are handled on the main thread; only a true result acts
		// here, and a false one does nothing because the server-error toast is shown in
		// proRelease().
		releaseHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				boolean result = (Boolean)msg.obj;
				if(true == result){
					Toast.makeText(ReleaseDetailWelfareActivity.this, "发布成功！", Toast.LENGTH_SHORT).show();
					myIntent = new Intent(ReleaseDetailWelfareActivity.this, MyReleasedTaskActivity.class);
					startActivity(myIntent);
				}
			}
		};
		
		btnRelease.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Values are read on the UI thread before the worker starts; the area is not
				// validated, so an empty district just adds nothing to the address.
				welfareTime = etTime.getText().toString().trim();
				welfareArea = tvArea.getText().toString().trim();
				welfareAddress = etAdress.getText().toString().trim();
				welfareNeed = etNeed.getText().toString().trim();
				if(true == validate()){
					mProgressDialog = ProgressDialog.show(ReleaseDetailWelfareActivity.this, "请稍等...", "正在发布...");
					Thread myThread = new MyThread(releaseHandler);
					myThread.start();
				}
			}
		});
		
		tvArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myIntent = new Intent(ReleaseDetailWelfareActivity.this, SelectDistrictActivity.class);
				// Request code 100 is the one onActivityResult checks to take the chosen district.
				ReleaseDetailWelfareActivity.this.startActivityForResult(myIntent, 100);
			}
		});

		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ReleaseDetailWelfareActivity.this)
				.setTitle("温馨提示")
				.setMessage("您确定要离开发布页面吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// With no FROM extra the user goes back to SelectReleaseSortActivity with
						// the welfare sort preselected; otherwise this screen just closes.
						if(null == from){
							myBundle = new Bundle();
							myBundle.putString("sendSort", getString(R.string.service_welfare));
							myIntent = new Intent(ReleaseDetailWelfareActivity.this, SelectReleaseSortActivity.class);
							myIntent.putExtras(myBundle);
							startActivity(myIntent);
							ReleaseDetailWelfareActivity.this.finish();
						}else{
							ReleaseDetailWelfareActivity.this.finish();
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
			}
		});
		
		etTime = (EditText)findViewById(R.id.welfare_time);
    	etTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				new DatePickerDialog(ReleaseDetailWelfareActivity.this, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// DatePicker months are zero-based, so monthOfYear 0 is shown as 1月.
						etTime.setText(new StringBuilder()
						.append(year).append("年")
						.append(monthOfYear+1).append("月")
						.append(dayOfMonth).append("日"));
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}
	
	/**
	 * Consumes only the back key-down and shows the same confirmation as the back icon; every
	 * other key gets the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean onKeyDownResult = true;
		if((keyCode==KeyEvent.KEYCODE_BACK) && (event.getAction()==KeyEvent.ACTION_DOWN)){
			new AlertDialog.Builder(this)
			.setTitle("温馨提示")
			.setMessage("您确定要离开发布页面吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(null == from){
						myBundle = new Bundle();
						myBundle.putString("sendSort", getString(R.string.service_welfare));
						myIntent = new Intent(ReleaseDetailWelfareActivity.this, SelectReleaseSortActivity.class);
						myIntent.putExtras(myBundle);
						startActivity(myIntent);
						ReleaseDetailWelfareActivity.this.finish();
					}else{
						ReleaseDetailWelfareActivity.this.finish();
					}
				}
			})
			.setNegativeButton("取消", null)
			.show();
		}else{
    		onKeyDownResult = super.onKeyDown(keyCode, event);
    	}
    	return onKeyDownResult;
    }
	
	/**
	 * Keeps the blocking post off the UI thread and reports the outcome through the handler it is
	 * given.
	 */
	private class MyThread extends Thread{
		
		private Handler handler;
		public MyThread(Handler handler){
			this.handler = handler;
		}
		
		@Override
		public void run() {
			super.run();
			
			try {
				releaseResult = proRelease();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A message is always sent, so the handler gets a Boolean even when the release
			// failed.
			Message message = handler.obtainMessage();
			message.obj = releaseResult;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Returns true only for a reply equal to "success"; "fail" and "error" show a server toast,
	 * and any other text returns false without a message.
	 */
	private boolean proRelease(){
		boolean result = false;
		
		// District and address are joined with no separator, so district A and address B are sent
		// as AB.
		String finalAddress = welfareArea + welfareAddress;
		
		String resultQuery = new String();
		try{
			resultQuery = query(welfareTime, finalAddress, welfareNeed);
			mProgressDialog.dismiss();
			if(resultQuery.equals("success")){
				result = true;
			} else if(resultQuery.equals("fail") || resultQuery.equals("error")){
				// This runs on MyThread, and a Toast has to be shown on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ReleaseDetailWelfareActivity.this, "服务器异常，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}catch(Exception e){
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Checks time, then address, then need, and toasts only the first empty one; because the
	 * values were trimmed, whitespace-only input counts as empty.
	 */
	private boolean validate(){
		boolean ret = true;
		if(null == welfareTime || welfareTime.equals("")){
			Toast.makeText(this, "请选择任务时间！", Toast.LENGTH_LONG).show();
			ret = false;
		}
		else if(null == welfareAddress || welfareAddress.equals("")){
			Toast.makeText(this, "请填写任务地址！", Toast.LENGTH_LONG).show();
			ret = false;
		}
		else if(null == welfareNeed || welfareNeed.equals("")){
			Toast.makeText(this, "请填写任务需求！", Toast.LENGTH_LONG).show();
			ret = false;
		}
		return ret;
	}
	
	private String query(String finalTime, String finalAddress, String finalNeed) throws Exception{
		
		String urlResult = new String();
		
		// regionID and payment are sent as fixed strings, and userID is read from the static
		// UserCenterFragment.userId.
		JSONStringer send_date = new JSONStringer().object()
				.key("userID").value(UserCenterFragment.userId)
				.key("moduleID").value(recvSortID)
				.key("regionID").value("000")
				.key("deadline").value(finalTime)
				.key("address").value(finalAddress)
				.key("payment").value("0")
				.key("content").value(finalNeed)
				.endObject();
		
		String url = "http://www.helpboard.example/addtask.thx";
		try {
			urlResult = HttpUtil.postRequest(url, send_date);
		} catch (Exception e) {
			// On any failure of the post, this closes the dialog, shows a network toast and
			// returns null to proRelease().
			mProgressDialog.dismiss();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ReleaseDetailWelfareActivity.this, "当前网络不稳定，请稍后再试！", Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
			urlResult = null;
		}
		
		return urlResult;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Null data means the picker closed without a choice, so the district stays as it was;
		// resultCode is not checked.
		if((100 == requestCode) && (null != data)){
			Bundle bundle = data.getExtras();
			String strDistrict = bundle.getString("DISTRICT");
			tvArea.setText(strDistrict);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
