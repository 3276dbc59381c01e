/*
 * Shows one task the current user published, together with the users who applied for it. onCreate
 * reads the task id and status from the launching Intent, shows a progress dialog and starts
 * MyThread. MyThread calls proGetDetail, which posts the ids through getDetail and parses the
 * reply into the string fields and listTemp. It then sends a Boolean to getDetailHandler. On true
 * the handler swaps listTemp into mData, refreshes MyAdapter and fills the header views; on false
 * it shows an error text a third of the way down the screen.
 */
package com.obririo.thxieforandroid.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.NSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MyReleasedTaskDetailActivity extends Activity {

	/**
	 * Rows currently shown by MyAdapter; each map holds "img", "userName", "price" and
	 * "ratingBarNumber". Only getDetailHandler replaces it, on the main thread.
	 */
	private List<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows built by the worker thread. On success they are handed to mData and this field gets a
	 * fresh list, so the worker never writes into the list the adapter reads.
	 */
	private ArrayList<HashMap<String, Object>> listTemp = new ArrayList<HashMap<String, Object>>();
	
	private Intent myIntent;
	private Bundle myBundle;
	private ListView taskAnswerListRec;
	private TextView tvAnswer;
	private TextView tvUserName;
	private TextView tvTime;
	private TextView tvPrice;
	private TextView tvDeadline;
	private TextView tvNeed;
	private TextView tvAddress;
	private EditText etPriceToAnswer;
	private ImageView userPhoto;
	private ImageView btnBack;
	
	private Handler getDetailHandler;
	private String answerNumber;
	private String userName;
	private String time;
	private String price;
	private String deadline;
	private String need;
	private String address;
	private String userId;
	private String taskId;
	private String status;
	/**
	 * Written by MyThread and sent as the message payload; it stays false when proGetDetail throws
	 * on the first run.
	 */
	private boolean getResult = false;
	
	private ProgressDialog mProgressDialog = null;

	private LinearLayout llClick;
	private TextView tvClick;
	
	@Override
	protected void onCreate(Bundle mBundle) {
		super.onCreate(mBundle);
		setContentView(R.layout.my_released_task_detail_layout);

		MyApplication.getInstance().addActivtiy(this);
		
		taskAnswerListRec = (ListView)findViewById(R.id.my_task_answer_list_rec);
		tvAnswer = (TextView)findViewById(R.id.my_answer_number_rec);
		tvUserName = (TextView)findViewById(R.id.my_user_name_rec);
		tvTime = (TextView)findViewById(R.id.my_replease_time_rec);
		tvPrice = (TextView)findViewById(R.id.my_price_rec);
		tvDeadline = (TextView)findViewById(R.id.my_finish_time_rec);
		tvNeed = (TextView)findViewById(R.id.my_need_rec);
		tvAddress = (TextView)findViewById(R.id.my_place_rec);

		llClick = (LinearLayout)findViewById(R.id.ll_click);
		tvClick = (TextView)findViewById(R.id.mrtd_click_tv);

		// The extras must contain TASKID and STATUS; both are sent to the server in getDetail.
		taskId = getIntent().getExtras().getString("TASKID");
		status = getIntent().getExtras().getString("STATUS");
		
		// Kept hidden until the details arrive, so the empty layout isn't shown while loading.
		llClick.setVisibility(View.INVISIBLE);
		
		// Declared final so the anonymous Handler can call notifyDataSetChanged on it.
		final MyAdapter myAdapter = new MyAdapter(this);
		taskAnswerListRec.setAdapter(myAdapter);
		
		// The Handler is created on the main thread, so handleMessage runs there and may update
		// views that the worker thread must not touch.
		getDetailHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if((Boolean)msg.obj) {
					llClick.setVisibility(View.VISIBLE);
					// When appCount was "0", listTemp is still the empty list, so the applicant
					// list shows no rows.
					mData = listTemp;
					listTemp = new ArrayList<HashMap<String, Object>>();
					myAdapter.notifyDataSetChanged();
					tvUserName.setText(userName);
					tvTime.setText(time);
					tvPrice.setText(price);
					tvDeadline.setText(deadline);
					tvNeed.setText(need);
					tvAddress.setText(address);
					tvAnswer.setText(answerNumber);
				}else{
					DisplayMetrics dm = new DisplayMetrics(); 
			        getWindowManager().getDefaultDisplay().getMetrics(dm); 
			        // For example, on a 1920-pixel-high screen the error text gets a top margin of
			        // 640 pixels.
			        int height = dm.heightPixels/3;
					tvClick.setVisibility(View.VISIBLE);
					// The NSService.succConnect flag picks the message: a retry hint when the
					// connection is up, a network-down message otherwise.
					if(NSService.succConnect == true)
						tvClick.setText("获取任务详情失败，请返回重试！");
					else
						tvClick.setText("网断啦！");
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tvClick.getLayoutParams();
					params.topMargin = height;
					tvClick.setLayoutParams(params);

				}
			}
		};
		
		mProgressDialog = ProgressDialog.show(this,"请稍等...","正在获取任务详情...");
		
		MyThread mMyThread = new MyThread(getDetailHandler);
		// The thread keeps the handler and reports back only through it, once per run.
		mMyThread.start();
		
		btnBack = (ImageView)findViewById(R.id.back_td);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	private class MyThread extends Thread{
		
		private Handler handler;

		public MyThread(Handler handler){
			super();
			this.handler = handler;
		}
		
		@Override
		public void run() {
			super.run();
			try {
				// An exception here leaves getResult unchanged, so the handler still gets a
				// message and can show the error view.
				getResult = proGetDetail();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// obtainMessage takes a pooled Message bound to this handler; obj carries the
			// autoboxed Boolean that handleMessage unboxes.
			Message message = handler.obtainMessage();
			message.obj = getResult;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Adapter over mData. getItem and getItemId return placeholders, so row data is read from
	 * mData directly.
	 */
	public class MyAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		
		public MyAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and fills it from the map at position.
			convertView = mInflater.inflate(R.layout.task_answer_item_receiver, null);
			
			ImageView userPhoto = (ImageView)convertView.findViewById(R.id.td_user_photo_rec);
			userPhoto.setBackgroundResource((Integer)mData.get(position).get("img"));
			
			TextView userName = (TextView)convertView.findViewById(R.id.td_user_name_rec);
			userName.setText(mData.get(position).get("userName").toString());
			
			TextView price = (TextView)convertView.findViewById(R.id.td_price_rec);
			price.setText(mData.get(position).get("price").toString());
			
			RatingBar ratingBar = (RatingBar)convertView.findViewById(R.id.td_rating_bar_rec);
			// ratingBarNumber is stored as a string, so it is parsed with Float.valueOf;
			// proGetDetail always stores "3", giving three stars.
			ratingBar.setRating(Float.valueOf(mData.get(position).get("ratingBarNumber").toString()));
			
			return convertView;
		}
		
	}
	
	/**
	 * Returns true only when getDetail gave a non-null reply and every key read succeeded. A
	 * missing key throws JSONException, which the catch below turns into false.
	 */
	private boolean proGetDetail(){
		
		boolean res = false;

		JSONObject obj = new JSONObject();
		JSONObject jsonObjAll = new JSONObject();
		JSONObject jsonObjTask = new JSONObject();
		JSONObject jsonObjPublicsher = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		
		try {
			jsonObjAll = getDetail();

			mProgressDialog.dismiss();
			
			if(jsonObjAll != null){
				answerNumber = jsonObjAll.getString("appCount");
				jsonObjTask = jsonObjAll.getJSONObject("taskdata");
				jsonObjPublicsher = jsonObjAll.getJSONObject("publisher");
				// appList is read only when appCount isn't the string "0"; for "0", listTemp keeps
				// whatever rows it already holds.
				if(!answerNumber.equals("0")){
					jsonArray = jsonObjAll.getJSONArray("appList");
					ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					JSONObject jsonObjTemp;
					// Each applicant becomes one row: the default photo, their userName,
					// applyPayment as the price, and a fixed rating.
					for(int i = 0; i < jsonArray.length(); i++){
						HashMap<String, Object> map = new HashMap<String, Object>();
						jsonObjTemp = jsonArray.getJSONObject(i);
						map.put("img", R.drawable.pic_default_user);
						map.put("userName", jsonObjTemp.getString("userName"));
						map.put("price", jsonObjTemp.getString("applyPayment"));
						map.put("ratingBarNumber", "3");
						list.add(map);
					}
					listTemp = list;
				}
				// The task fields are read after the applicant list. A missing task key therefore
				// returns false even though listTemp already holds the new rows.
				userId = jsonObjTask.getString("publisherID");
				userName = jsonObjPublicsher.getString("userName");
				time = jsonObjTask.getString("time");
				price = jsonObjTask.getString("payment");
				deadline = jsonObjTask.getString("deadline");
				need = jsonObjTask.getString("content");
				address = jsonObjTask.getString("address");
				
				res = true;
			}

		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
			
		}
		
		return res;
	}

	/**
	 * Posts pageIndex "1", taskID and status as one JSON object and parses the reply. It returns
	 * null after a failed request and throws if the reply isn't valid JSON.
	 */
	private JSONObject getDetail() throws Exception{
		
		String result = new String();

		JSONObject mResMsgJosn = null;

		JSONStringer send_date = new JSONStringer().object().key("pageIndex").value("1")
				.key("taskID").value(taskId).key("status").value(status).endObject();

		try{
			result = HttpUtil.postRequest("http://www.taskapp.example/getalldetail.thx",send_date);
		}catch(Exception e){
			// This code runs on MyThread, so the Toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(MyReleasedTaskDetailActivity.this, "网络错误，请稍后再试！", Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
			return mResMsgJosn;
		}

		// A parse failure here propagates to the catch in proGetDetail, which then returns false.
		mResMsgJosn = new JSONObject(result);
		
		return mResMsgJosn;
	}

	
	/**
	 * Maps the reply text to a result: only "success" gives true; null, "fail", "error" or any
	 * other text give false.
	 */
	private boolean proAnswer(){

		boolean res = false;

		try{
			String getResultAnswer = getAnswerResult();

			if(getResultAnswer != null){
				if(getResultAnswer.equals("success")){
					Toast.makeText(this, "任务申请成功", Toast.LENGTH_SHORT);
					res = true;
				}else if(getResultAnswer.equals("fail") || getResultAnswer.equals("error")){
					Toast.makeText(this, "任务申请失败", Toast.LENGTH_SHORT);
				}
			}
		}catch(Exception e){
			Toast.makeText(this, "获取列表失败！", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Sends taskID, the applicant id from UserCenterFragment.userId, the entered payment,
	 * publisherID and an empty message. It returns the raw reply text, or null when the request
	 * throws.
	 */
	private String getAnswerResult() throws Exception{

		String result = new String();
		String mRes = null;
		
		JSONStringer send_date = new JSONStringer().object().key("taskID").value(taskId)
				.key("applicantID").value(UserCenterFragment.userId).key("payment").value(etPriceToAnswer.getText())
				.key("publisherID").value(userId).key("message").value("").endObject();

		try{
			result = HttpUtil.postRequest("http://www.taskapp.example/applytask.thx", send_date);
			mRes = result;
		}catch(Exception e){
			Toast.makeText(this, "网络错误，请稍后再试！", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		return mRes;

	}
}
