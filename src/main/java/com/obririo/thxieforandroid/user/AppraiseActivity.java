/*
 * Collects a review of one task and posts it to the server. The user picks good, normal or bad,
 * writes a text and sets two star ratings. Submit validates the input, maps the radio choice to a
 * score and shows a progress dialog. A MyThread then runs proSubmit → getSumitResult off the UI
 * thread and posts a Boolean to mHandler. On true, mHandler returns to HomePageActivity on the
 * "curTask" fragment. The request carries only taskID, content and score, so the star ratings only
 * gate validation.
 */
package com.obririo.thxieforandroid.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.main.HomePageActivity;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;

import org.json.JSONStringer;

public class AppraiseActivity extends Activity {
	private RadioButton goodRBtn;
	private RadioButton normalRBtn;
	private RadioButton badRBtn;
	private EditText appraiseWords;
	private RatingBar speedRBar;
	private RatingBar quailtyBar;
	private TextView taskNeed;
	private Button btnSumit;
	private ImageView back;
	private Handler mHandler;
	private String taskID;
	/**
	 * Set by MyThread from proSubmit and copied into the message, so the handler sees false
	 * whenever the post did not return "success".
	 */
	private Boolean threadResult = false;
	private ProgressDialog mProgressDialog = null;
	private Intent myIntent;
	private Bundle myBundle;
	/**
	 * 1 for good, 0 for normal, -1 for bad; starts at 1 and keeps its last value when no radio
	 * button is checked.
	 */
	private int appraiseScore = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appraise_layout);
		MyApplication.getInstance().addActivtiy(this);
		
		goodRBtn = (RadioButton) findViewById(R.id.btn_appraise_good);
		normalRBtn = (RadioButton) findViewById(R.id.btn_appraise_normal);
		badRBtn = (RadioButton) findViewById(R.id.btn_appraise_bad);
		appraiseWords = (EditText) findViewById(R.id.appraise_text);
		taskNeed = (TextView) findViewById(R.id.al_task_need);
		speedRBar = (RatingBar) findViewById(R.id.al_speed_rating_bar);
		quailtyBar = (RatingBar) findViewById(R.id.al_quality_rating_bar);
		btnSumit = (Button) findViewById(R.id.al_submit);
		back = (ImageView) findViewById(R.id.back_al);
		
		// 获取前个界面的信息
		taskID = getIntent().getExtras().getString("TASKID");
		taskNeed.setText(getIntent().getExtras().getString("NEED"));
		
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// msg.obj is the Boolean posted by MyThread; only true is acted on, so on failure
				// the user stays on this screen with no message.
				if ((Boolean)msg.obj) {
					Toast.makeText(AppraiseActivity.this, "评价成功！", Toast.LENGTH_SHORT).show();
					// The same return path is used after the leave dialogs: open HomePageActivity
					// with FRAGMENT=curTask, then finish so this screen is not left on the back
					// stack.
					myBundle = new Bundle();
             		myBundle.putString("FRAGMENT", "curTask");
    				myIntent = new Intent(AppraiseActivity.this, HomePageActivity.class);
    				myIntent.putExtras(myBundle);
    				startActivity(myIntent);
    				AppraiseActivity.this.finish();
				}
			}
		};
		
		/*
		 * 服务质量的评价星星
		 */
		quailtyBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			}
		});
		
		/*
		 * 服务速度的评价星星
		 */
		speedRBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			}
		});
		
		/*
		 * 提交评价
		 */
		btnSumit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is sent unless validate() passes; it shows its own toast for the first
				// missing field.
				if (validate()) {
					// Example: normal checked gives score 0; if none is checked, the score stays
					// at its previous value, initially 1.
					if (goodRBtn.isChecked()) {
						appraiseScore =  1;
					} else
						if (normalRBtn.isChecked()) {
							appraiseScore = 0;
						} else 
							if (badRBtn.isChecked()) {
								appraiseScore = -1;
							}
					// Shown before the worker starts and dismissed inside getSumitResult or
					// proSubmit once the request ends.
					mProgressDialog = ProgressDialog.show(AppraiseActivity.this, "请稍等...",
							"正在提交评价...");
					
					// The HTTP call runs on a separate thread because Android forbids network
					// access on the main thread.
					MyThread myThread = new MyThread(mHandler);
					myThread.start();
				}
			}
		});
		
		/*
		 * 返回键监听
		 */
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The "接着评价" button has a null listener, so it only closes the dialog and keeps
				// the user here.
				new AlertDialog.Builder(AppraiseActivity.this)
				.setTitle("温馨提示") 
				.setMessage("还没有完成评价，您是否要离开？") 
				.setPositiveButton("离开", new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						myBundle = new Bundle();
                 		myBundle.putString("FRAGMENT", "curTask");
        				myIntent = new Intent(AppraiseActivity.this, HomePageActivity.class);
        				myIntent.putExtras(myBundle);
        				startActivity(myIntent);
        				AppraiseActivity.this.finish();
				} 
				})
				.setNegativeButton("接着评价", null) 
				.show();
			}
		});
		
	}
	
	/*
	 * 发送评价到服务器
	 */
	private boolean proSubmit() {
		String result = new String();
		boolean submitResult = false;
		try {
			result = getSumitResult();
			// Only the exact body "success" counts; if getSumitResult returned null, equals
			// throws, and the catch turns that into false.
			if (result.equals("success")) {
				submitResult = true;
			}
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return submitResult;
	}

	/*
	 * 评价验证
	 */
	private boolean validate() {
		boolean ifValidate = false;
		// Checks run in order: text, then speed, then quality, and stop at the first failure.
		// Example: text filled and both bars at 0 shows only the speed toast.
		if (appraiseWords.getText().toString().trim().equals("")) {
			Toast.makeText(AppraiseActivity.this, "请填写用户评价！", Toast.LENGTH_SHORT).show();
		} else {
			if (speedRBar.getRating() == 0) {
				Toast.makeText(AppraiseActivity.this, "请对服务速度打分！", Toast.LENGTH_SHORT).show();
			} else {
				if (quailtyBar.getRating() == 0) {
					Toast.makeText(AppraiseActivity.this, "请对服务质量打分！", Toast.LENGTH_SHORT).show();
				} else {
					ifValidate = true;
				} 
			}
		}
		
		return ifValidate;
	}
	
	private String getSumitResult() throws Exception {
		String content = appraiseWords.getText().toString().trim();
		String date = new String();
		
		// Builds {"taskID":…, "content":…, "score":…} from the fields set on the UI thread before
		// MyThread started.
		JSONStringer send_date = new JSONStringer()
		.object().key("taskID").value(taskID)
		.key("content").value(content).key("score").value(appraiseScore)
		.endObject();
		String url = "http://www.appserver.example/addcomofr.thx";
		try {
			// postRequest returns the response body; the dialog is dismissed on both the success
			// and exception paths, and an exception yields null.
			date = HttpUtil.postRequest(url, send_date);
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

		public MyThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			super.run();
			try {
				threadResult = proSubmit();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// A message is sent even on failure, so the handler always receives exactly one result
			// per submit.
			Message message = handler.obtainMessage();
			message.obj = threadResult;
			handler.sendMessage(message);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the ACTION_DOWN of the back key opens the dialog; returning true consumes it, so
		// the Activity closes only through "离开".
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			new AlertDialog.Builder(AppraiseActivity.this)
			.setTitle("温馨提示") 
			.setMessage("还没有完成评价，您是否真的要离开？") 
			.setPositiveButton("离开", new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					myBundle = new Bundle();
	         		myBundle.putString("FRAGMENT", "curTask");
					myIntent = new Intent(AppraiseActivity.this, HomePageActivity.class);
					myIntent.putExtras(myBundle);
					startActivity(myIntent);
					AppraiseActivity.this.finish();
			} 
			})
			.setNegativeButton("接着评价", null) 
			.show();
			// 由对话框决定是否离开
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
