/*
 * Publishes a seller-category task from a form of date, time, address, need and price. The release
 * button snapshots the trimmed fields into the seller* fields and runs validate on the UI thread.
 * Only then does MyThread call proRelease and query off the UI thread, which posts the form as
 * JSON through HttpUtil. The Boolean result goes back through releaseHandler, which opens
 * MyReleasedTaskActivity on success. mProgressDialog is shown on click and dismissed on every
 * worker path, and both back paths ask before leaving.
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

public class ReleaseDetailSellerActivity extends Activity {

	private ImageView btnBack;
	private TextView titleSeller;
	private Button btnRelease;
	private EditText etTime;
	private EditText etDate;
	private EditText etAdress;
	private EditText etNeed;
	private EditText etPrice;
	private String recvSellerString;
	private String recvSortID;
	private Handler releaseHandler;
	/**
	 * Set by MyThread from proRelease and boxed into the message right after; proRelease catches
	 * everything, so each run overwrites it.
	 */
	private boolean releaseResult = false;
	private Intent myIntent;
	private Bundle myBundle;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Snapshot of the trimmed inputs taken on each release click; validate checks them and the
	 * worker thread reads them afterwards.
	 */
	private String sellerTime, sellerDate, sellerAddress, sellerNeed,
			sellerPrice;

	/**
	 * Null when the starting intent carried no "FROM" extra, which makes leaving reopen
	 * SelectReleaseSortActivity instead of just finishing.
	 */
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.release_detail_seller);
		//添加Activity到堆栈  
		MyApplication.getInstance().addActivtiy(this);

		titleSeller = (TextView) findViewById(R.id.title_release_detail_seller);
		btnBack = (ImageView) findViewById(R.id.back_rds);
		etTime = (EditText) findViewById(R.id.seller_time);
		etDate = (EditText) findViewById(R.id.seller_date);
		etAdress = (EditText) findViewById(R.id.seller_address);
		etNeed = (EditText) findViewById(R.id.seller_need);
		etPrice = (EditText) findViewById(R.id.seller_price);
		btnRelease = (Button) findViewById(R.id.seller_release);

		// Expects extras to be present; sortID is later sent to the server as moduleID.
		myBundle = this.getIntent().getExtras();
		recvSellerString = myBundle.getString("sendTitle");
		recvSortID = myBundle.getString("sortID");
		titleSeller.setText(recvSellerString);
		
		//接收FROM标识，为空时离开页面返回选择分类页面
		 from = myBundle.getString("FROM");

		// 设置当前地址
		etAdress.setText(MyLocationListener.myLocation);

		// 接收异步消息
		releaseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// obj is always the Boolean set in MyThread.run; on false nothing happens here,
				// because failure toasts are raised from the worker paths instead.
				if ((Boolean) msg.obj) {
					Toast.makeText(ReleaseDetailSellerActivity.this, "发布成功！",
							Toast.LENGTH_SHORT).show();
					myIntent = new Intent(ReleaseDetailSellerActivity.this,
							MyReleasedTaskActivity.class);
					ReleaseDetailSellerActivity.this.startActivity(myIntent);
				}
			}
		};

		btnRelease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Trimming makes whitespace-only input count as empty in validate.
				sellerTime = etTime.getText().toString().trim();
				sellerDate = etDate.getText().toString().trim();
				sellerAddress = etAdress.getText().toString().trim();
				sellerNeed = etNeed.getText().toString().trim();
				sellerPrice = etPrice.getText().toString().trim();

				// On failure validate has already shown a toast for the first missing field, and
				// no dialog or thread is started.
				if (validate()) {
					mProgressDialog = ProgressDialog.show(
							ReleaseDetailSellerActivity.this, "请稍等...",
							"正在发布...");
					// The handler was created on the UI thread, so handleMessage runs there even
					// though MyThread sends from the background.
					MyThread myThread = new MyThread(releaseHandler);
					myThread.start();
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						ReleaseDetailSellerActivity.this);
				builder.setTitle("温馨提示").setMessage("您确定要离开发布页面吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										// From null means the category screen came before, so it
										// is reopened with sendSort set to the seller service
										// string before finishing.
										if (from == null) {
											myBundle = new Bundle();
											myBundle.putString("sendSort",
													getString(R.string.service_seller));
											myIntent = new Intent(
													ReleaseDetailSellerActivity.this,
													SelectReleaseSortActivity.class);
											myIntent.putExtras(myBundle);
											ReleaseDetailSellerActivity.this.startActivity(myIntent);
											
											finish();
										}else {
											finish();
										}
									}
								}).setNegativeButton("取消", null).show();
			}
		});

		// 实例化一个日历
		Calendar cal = Calendar.getInstance();
		// Read once at creation, so the time picker opens at the time the screen was created, not
		// the time of the click.
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		etDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(ReleaseDetailSellerActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// monthOfYear is zero-based, so a picked month value of 2 is
								// written as 3月.
								etDate.setText(new StringBuilder()
										.append(year).append("年")
										.append(monthOfYear + 1).append("月")
										.append(dayOfMonth).append("日"));
							}
						}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		etTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 创建一个时间对话框
				TimePickerDialog timePickerDialog = new TimePickerDialog(
						ReleaseDetailSellerActivity.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								// Numbers are not zero-padded: 9 and 5 become "9时5分".
								etTime.setText(new StringBuilder()
										.append(hourOfDay).append("时")
										.append(minute).append("分"));
							}
						}, hour, minute, true);
				timePickerDialog.show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 物理（实体）按键的处理

		// Only the down event triggers the dialog, and returning true stops the default back
		// handling from closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ReleaseDetailSellerActivity.this);
			builder.setTitle("温馨提示").setMessage("您确定要离开发布页面吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									if (from == null) {
										myBundle = new Bundle();
										myBundle.putString("sendSort",
												getString(R.string.service_seller));
										myIntent = new Intent(
												ReleaseDetailSellerActivity.this,
												SelectReleaseSortActivity.class);
										myIntent.putExtras(myBundle);
										ReleaseDetailSellerActivity.this.startActivity(myIntent);
										
										finish();
									}else {
										finish();
									}
								}
							}).setNegativeButton("取消", null).show();
			// The confirm button finishes the activity; cancel keeps the user on the form.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 子线程发布任务
	 */
	private class MyThread extends Thread {
		private Handler handler; // 接收异步消息的handler

		public MyThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			super.run();
			try {
				// Reads the seller* fields set on the UI thread before this thread started.
				releaseResult = proRelease();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			Message message = handler.obtainMessage(); // 获取消息
			message.obj = releaseResult;
			handler.sendMessage(message); // 发送UI消息到前面的handler中，更新UI
		}
	}

	private boolean proRelease() {
		boolean result = false;
		// Date and time text are joined with no separator, e.g. the date text followed by "9时5分",
		// and sent as deadline.
		String finalTime = sellerDate + sellerTime;
		String finalAddress = sellerAddress;

		String queryResult;

		try {
			queryResult = query(finalTime, finalAddress, sellerNeed,
					sellerPrice);
			// Dismissed before checking the reply so the dialog closes on any server answer.
			mProgressDialog.dismiss();

			// Only "fail" and "error" show the server toast; any other reply returns false
			// silently.
			if (queryResult.equals("success")) {
				result = true;
			} else if (queryResult.equals("fail") || queryResult.equals("error")) {
				// Toasts must be shown on the UI thread, and this code runs in MyThread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ReleaseDetailSellerActivity.this, "服务器异常，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception e) {
			// Any exception, including one from query's own failure path, ends with the dialog
			// dismissed and false returned.
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fields are checked in on-screen order, and only the first empty one is reported, so the user
	 * fixes them one at a time.
	 */
	private boolean validate() {
		boolean result = false;

		if (sellerDate == null || sellerDate.equals("")) {
			Toast.makeText(this, "请选择任务日期！", Toast.LENGTH_SHORT).show();
		}else if (sellerTime == null || sellerTime.equals("")) {
			Toast.makeText(this, "请选择任务时间！", Toast.LENGTH_SHORT).show();
		}else if (sellerAddress == null || sellerAddress.equals("")) {
			Toast.makeText(this, "请填写任务地址！", Toast.LENGTH_SHORT).show();
		}else if (sellerNeed == null || sellerNeed.equals("")) {
			Toast.makeText(this, "请填写任务需求！", Toast.LENGTH_SHORT).show();
		}else if (sellerPrice == null || sellerPrice.equals("")) {
			Toast.makeText(this, "请填写任务价格！", Toast.LENGTH_SHORT).show();
		}else {
			result = true;
		}
		
		return result;
	}

	private String query(String finalTime, String finalAddress,
			String finalNeed, String finalPrice) throws Exception {
		String result = new String();

		String regionID = new String();
		// Falls back to "000" when no city code has been recorded by MyLocationListener.
		if (MyLocationListener.myCityCode == null) {
			regionID = "000";
		} else
			regionID = MyLocationListener.myCityCode;

		// Builds one flat JSON object; userID comes from UserCenterFragment's static userId and
		// moduleID from the sortID extra.
		JSONStringer send_date = new JSONStringer().object().key("userID")
				.value(UserCenterFragment.userId).key("moduleID")
				.value(recvSortID).key("regionID").value(regionID)
				.key("deadline").value(finalTime).key("address")
				.value(finalAddress).key("content").value(finalNeed)
				.key("payment").value(finalPrice).endObject();

		String url = "http://tasks.example/addtask.thx";

		try {
			// The response body string is what proRelease compares against "success", "fail" and
			// "error".
			result = HttpUtil.postRequest(url, send_date);
		} catch (Exception e) {
			mProgressDialog.dismiss();
			// The network failure gets its own long toast, separate from the server-error toast in
			// proRelease.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ReleaseDetailSellerActivity.this, "当前网络不稳定，请稍后再试！", Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
			// A null result tells the caller the request never completed.
			result = null;
		}

		return result;
	}
}
