/*
 * Shows a task the current user published together with the people who applied for it, and lets
 * the user accept one applicant and go on to payment. onCreate reads the task id and status from
 * the intent, shows a progress dialog and starts MyThread, which calls proGetDetail on a worker
 * thread. proGetDetail fetches the JSON through getDetail, stores the task fields and applicant
 * rows, and returns whether that worked. getDetailHandler receives that Boolean on the UI thread
 * and either fills the views and, if there are applicants, attaches MyAdapter, or shows an error
 * text. Each row's confirm button asks for confirmation and then starts AlipayWebActivity with the
 * applicant, task and price.
 */
package com.obririo.thxieforandroid.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.alipay.AlipayWebActivity;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.MyLocationListener;
import com.obririo.thxieforandroid.utils.NSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CurrentTaskUnsentActivity extends Activity {
	private ListView taskAnswerList;
	/**
	 * Applicant rows built by proGetDetail, one map per applicant with img, userName, price,
	 * ratingBarNumber and applicantId; assigned only when the applicant count is not "0".
	 */
	private List<HashMap<String, Object>> mData;	
	private TextView tvUserName,tvTime,tvAnswerNumber,tvPrice,tvDeadline,tvNeed,tvAddress,tvLocate,tvClick;
	private TextView tvUserNameConveyor;
	/**
	 * answerNumber holds the server's count as a string, e.g. "2", and is compared against "0"
	 * both when parsing and when deciding whether to attach the adapter.
	 */
	private String taskApplicantId,answerNumber,time,price,deadline,need,address;
	private ImageView userPhotoReceiver,userPhotoConveyor;
	private Button answerOk;
	private String taskId,status;
	private LinearLayout llClick;
	private ImageView btnBack;
	private MyAdapter mAdapter;
	
	private Bundle myBundle;
	private Intent myIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_task_unaccepted_unsent);
		MyApplication.getInstance().addActivtiy(this);
		
		tvUserName=(TextView)findViewById(R.id.ua_user_name);
		tvTime=(TextView)findViewById(R.id.ua_replease_time);
		tvPrice=(TextView)findViewById(R.id.ua_price);
		tvDeadline=(TextView)findViewById(R.id.ua_finish_time);
		tvNeed=(TextView)findViewById(R.id.ua_need);
		tvAddress=(TextView)findViewById(R.id.ua_place);
		tvAnswerNumber=(TextView)findViewById(R.id.ua_answer_number);
		taskAnswerList=(ListView)findViewById(R.id.ua_answer_list);
		tvLocate=(TextView)findViewById(R.id.td_locate);	
		llClick=(LinearLayout)findViewById(R.id.ctu_ll_click);
		tvClick=(TextView)findViewById(R.id.ctu_click_tv);
		userPhotoConveyor=(ImageView)findViewById(R.id.t_user_photo);
		// The locate label keeps its layout text unless MyLocationListener already knows a city.
		if(MyLocationListener.myCity!=null){
			tvLocate.setText(MyLocationListener.myCity);
		}		
		taskId=getIntent().getExtras().getString("TASKID");
		status=getIntent().getExtras().getString("STATUS");
		
		llClick.setVisibility(View.INVISIBLE);
		getDetailHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if((Boolean)msg.obj){
					llClick.setVisibility(View.VISIBLE);
					// The name shown is the signed-in user's static name from UserCenterFragment,
					// not a value read from this reply.
					tvUserName.setText(UserCenterFragment.userNameStatic);
					tvTime.setText(time);
					tvAnswerNumber.setText(answerNumber);
					tvPrice.setText(price);
					tvDeadline.setText(deadline);
					tvNeed.setText(need);
					tvAddress.setText(address);
					// The adapter is attached only when the count is not "0", which is also the
					// only case where proGetDetail assigns mData, so MyAdapter.getCount can read
					// mData without a null check.
					if(!answerNumber.equals("0")){
						mAdapter=new MyAdapter(CurrentTaskUnsentActivity.this);
						taskAnswerList.setAdapter(mAdapter);
					}					
				}else{
			        DisplayMetrics dm = new DisplayMetrics(); 
			        getWindowManager().getDefaultDisplay().getMetrics(dm);
			        // The error text sits one third down the screen, e.g. a 2400 px tall display
			        // gives an 800 px top margin; llClick is still invisible from onCreate, so
			        // only this text shows.
			        int height = dm.heightPixels / 3; 
			        tvClick.setVisibility(View.VISIBLE);
			        if(NSService.succConnect){
			        	tvClick.setText("获取任务详情失败，请返回重试！");
			        }else{
			        	tvClick.setText("网断啦！");
			        }
					LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) tvClick.getLayoutParams();
					params.topMargin=height;
					tvClick.setLayoutParams(params);
				}
			}			
		};
	    mProgressDialog = ProgressDialog.show(CurrentTaskUnsentActivity.this,  
	            "请稍等...", "正在获取任务详情...");  
	    MyThread mMyThread=new MyThread(getDetailHandler);
	    mMyThread.start(); 
		
		btnBack=(ImageView)findViewById(R.id.back_ctu);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();										
			}					
		});
	}	
	
	/**
	 * Returns true only after all task fields were read; a null reply, a missing key or bad JSON
	 * leaves it false. The progress dialog is dismissed on both paths.
	 */
	private boolean proGetDetail(){
		boolean result=false;
		JSONObject jsonObjTask=new JSONObject();
		JSONObject jsonObjTemp=new JSONObject();
		JSONObject jsonObjAll=new JSONObject();
		JSONArray jsonArray=new JSONArray();
		try {
			jsonObjAll = getDetail();
			mProgressDialog.dismiss();
			if(jsonObjAll!=null){
				// The applicant count is read from "total" and the rows from "appRegistInfo"; when
				// the count is "0" no array is read at all.
				answerNumber=jsonObjAll.getString("total");
				jsonObjTask=jsonObjAll.getJSONObject("taskdata");
				if(!answerNumber.equals("0")){
					jsonArray=jsonObjAll.getJSONArray("appRegistInfo");
					List<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();
					for(int i=0;i<jsonArray.length();i++){
						HashMap<String, Object> map=new HashMap<String, Object>();
						jsonObjTemp=jsonArray.getJSONObject(i);
						map.put("img",R.drawable.pic_default_user);
						map.put("userName", jsonObjTemp.getString("userName"));
						map.put("price", jsonObjTemp.getString("applyPayment"));
						// Every applicant gets the same fixed rating string "3"; applicantId is
						// the value the confirm button later passes on.
						map.put("ratingBarNumber", "3");
						map.put("applicantId", jsonObjTemp.getString("userID"));
						list.add(map);
					}
					mData=list;
				}			
				time=jsonObjTask.getString("time");
				price=jsonObjTask.getString("payment");
				deadline=jsonObjTask.getString("deadline");
				need=jsonObjTask.getString("content");
				address=jsonObjTask.getString("address");
				result=true;
			}
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
		} 
			
		return result;
	}
	
	/**
	 * Posts the task id and status with pageIndex "1" and parses the reply into a JSON object. A
	 * failed request is only logged and returns null, which proGetDetail treats as failure; an
	 * unparsable reply throws to proGetDetail's catch.
	 */
	private JSONObject getDetail() throws Exception{		
		String url_path="http://www.errand-tasks.example/getataskdetail.thx";
		JSONStringer send_date=new JSONStringer()
				.object()
					.key("pageIndex")
					.value("1")
					.key("taskID")
					.value(taskId)
					.key("status")
					.value(status)
				.endObject();
		String urlResult=null;
		JSONObject jsonObj=null;
		try {
			urlResult=HttpUtil.postRequest(url_path, send_date);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		jsonObj=new JSONObject(urlResult);
		return jsonObj;
	}
	 
	private String proSelectApplier(String applicantId) throws Exception{		
		String url_path="http://www.errand-tasks.example/dealapply.thx";
		JSONStringer send_date=new JSONStringer()
				.object()
					.key("taskID")
					.value(taskId)
					.key("applicantID")
					.value(applicantId)
				.endObject();
		String urlResult=null;
		try {
			urlResult=HttpUtil.postRequest(url_path, send_date);
		} catch (Exception e) {
			Toast.makeText(this, "网络错误，请稍后再试！", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return null;
		}
		return urlResult;
	}
	
	/**
	 * Builds one row per applicant with photo, name, offered price, rating and a confirm button;
	 * rows are read straight from mData by position, since getItem and getItemId return
	 * placeholders.
	 */
	public class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context){
			mInflater=LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			convertView=mInflater.inflate(R.layout.task_answer_item_conveyor, null);
			ImageView tdUserPhoto=(ImageView)convertView.findViewById(R.id.td_user_photo);
			tdUserPhoto.setBackgroundResource((Integer) mData.get(position).get("img"));
			
			final TextView tdUserName=(TextView)convertView.findViewById(R.id.td_user_name);
			tdUserName.setText(mData.get(position).get("userName").toString());
			
			final TextView tdPrice=(TextView)convertView.findViewById(R.id.td_price);
			tdPrice.setText(mData.get(position).get("price").toString());
			
			RatingBar tdRatingBar=(RatingBar)convertView.findViewById(R.id.td_rating_bar);
			tdRatingBar.setRating(Float.valueOf(mData.get(position).get("ratingBarNumber").toString()));
			
			answerOk=(Button)convertView.findViewById(R.id.td_ok);
			// Confirms the chosen applicant and continues to payment
			answerOk.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The question quotes the row's displayed name and price, e.g. a price of 15
					// makes it end in "出价 15 元？".
					new AlertDialog.Builder(CurrentTaskUnsentActivity.this)
				     .setTitle("温馨提示")
				     .setMessage("你是否接受 " + tdUserName.getText() + " 出价 "+tdPrice.getText()+" 元？")
				     .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    	 @Override
				         public void onClick(DialogInterface dialog, int which) {
				    		 // position is final, so this listener reads the row it was built for;
				    		 // the payment passed on is the displayed price trimmed, i.e. the
				    		 // applicant's applyPayment, and the cancel button just closes the
				    		 // dialog.
				    		 myBundle=new Bundle();
				    		 myBundle.putString("applicantId",(String) mData.get(position).get("applicantId"));
				    		 myBundle.putString("taskId", taskId);
				    		 myBundle.putString("payment",tdPrice.getText().toString().trim());
				    		 myIntent=new Intent(CurrentTaskUnsentActivity.this,AlipayWebActivity.class);
				    		 myIntent.putExtras(myBundle);
				    		 startActivity(myIntent);
				         }				         
				    })
				     .setNegativeButton("取消", null)
				     .show();
				}		
			});
			tvUserNameConveyor=(TextView)convertView.findViewById(R.id.td_user_name);
			userPhotoReceiver=(ImageView)convertView.findViewById(R.id.td_user_photo);
			
			return convertView;
		}
	}
	
	private Handler getDetailHandler;
	/**
	 * Set by MyThread from proGetDetail and sent as the message payload; stays false if that call
	 * throws.
	 */
	private boolean getResult=false;
	private ProgressDialog mProgressDialog=null;	
	// Loads the task details off the UI thread and posts the result to the handler
	private class MyThread extends Thread {
		private Handler handler;

		public MyThread(Handler handler) {
			this.handler = handler;
		}
		@Override
		public void run() {
			super.run();
			try{
				getResult=proGetDetail();
			}catch(Exception e1){
				e1.printStackTrace();
			}
			Message message = handler.obtainMessage();	
			// The Boolean is autoboxed into obj, and handleMessage unboxes it with a cast, so obj
			// has to be set before the message is sent.
			message.obj=getResult;
			handler.sendMessage(message);
		}
	}
}
