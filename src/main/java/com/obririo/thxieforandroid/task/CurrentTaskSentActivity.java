/*
 * Shows one task the user posted that another user has taken on, loads its details from a server
 * on a worker thread, and lets the poster confirm completion, propose a new price, or reach the
 * executor by phone, SMS or chat. Every network action follows one path: a ProgressDialog is
 * shown, a MyThread is started with an action name, and the matching pro* method posts JSON
 * through HttpUtil and writes its results into activity fields. A Message with what 1, 2 or 3 and
 * a Boolean obj then reaches getDetailHandler on the main thread, which reads those same fields.
 * The detail fields are therefore only meaningful after a successful "getDetail" round, and a
 * confirmed completion leaves this screen for AppraiseActivity or HomePageActivity.
 */
package com.obririo.thxieforandroid.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.chat.ChatActivity;
import com.obririo.thxieforandroid.main.HomePageActivity;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.user.AppraiseActivity;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.NSService;

import org.json.JSONObject;
import org.json.JSONStringer;

public class CurrentTaskSentActivity extends Activity {
	private RelativeLayout relPhone, relSMS, relMessageBoard;
	private Intent myIntent;
	private Uri myUri;
	private Button btnFinish, btnChangePrice;
	private Bundle myBundle;
	private Handler getDetailHandler;
	private ImageView userPhotoConveyor, userPhotoReceiver,btnBack;
	private TextView tvUserName, tvTime, tvPrice, tvDeadline, tvNeed,
			tvAddress,tvPriceApplicant,tvUserNameApplicant,tvClick;
	/**
	 * Written by proGetDetail on the worker thread and read later by the handler and the click
	 * listeners; until a detail load succeeds they are null.
	 */
	private String taskId,address,applicantID,need,deadline,price,phoneNumber,time,userNameApplicant;
	private String status,applicantPrice,contentSMS;
	/**
	 * Assigned by the price dialog on the main thread before the worker starts, then read by
	 * proToChangePrice on that worker.
	 */
	private float priceTemp;
	//加载对话框
    private ProgressDialog mProgressDialog = null;
	/**
	 * Shared by every MyThread instance; each run resets it before doing its own work.
	 */
	private boolean getResult=false;
	private LinearLayout llTaskDetail;
	private RelativeLayout relContact;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_task_accepted_sent);
		// Registers this activity with the MyApplication instance.
		MyApplication.getInstance().addActivtiy(this);
		// 绑定各个控件
		relPhone = (RelativeLayout) findViewById(R.id.rel_phone);
		relSMS = (RelativeLayout) findViewById(R.id.rel_sms);
		relMessageBoard = (RelativeLayout) findViewById(R.id.rel_message_board);
		btnFinish = (Button) findViewById(R.id.btn_finish_sure);
		userPhotoConveyor = (ImageView) findViewById(R.id.t_user_photo);
		userPhotoReceiver = (ImageView) findViewById(R.id.td_user_photo_rec);
		btnBack=(ImageView)findViewById(R.id.back_cta);
		tvUserName = (TextView) findViewById(R.id.as_user_name);
		tvTime = (TextView) findViewById(R.id.as_replease_time);
		tvPrice = (TextView) findViewById(R.id.as_price);
		tvDeadline = (TextView) findViewById(R.id.as_finish_time);
		tvNeed = (TextView) findViewById(R.id.as_need);
		tvAddress = (TextView) findViewById(R.id.as_place);
		llTaskDetail=(LinearLayout)findViewById(R.id.ll_task_detail);
		relContact=(RelativeLayout)findViewById(R.id.rel_contact);
		tvClick=(TextView)findViewById(R.id.cta_click_tv);
		btnChangePrice=(Button)findViewById(R.id.btn_change_price);
		
		//获取taskId
		taskId=getIntent().getExtras().getString("TASKID");
		status=getIntent().getExtras().getString("STATUS");
		//不让联系方式以及界面显示
		llTaskDetail.setVisibility(View.INVISIBLE);
		relContact.setVisibility(View.INVISIBLE);
		btnFinish.setText("确认完成");
		
        //用于界面更新的handler
    	getDetailHandler=new Handler(){
        	public void handleMessage(Message msg){
        		//先关闭加载对话框
        		mProgressDialog.dismiss();
        		switch(msg.what){
        			case 1:
            			//得到信息成功，更新界面
        				if((Boolean)msg.obj){
            				llTaskDetail.setVisibility(View.VISIBLE);
            				relContact.setVisibility(View.VISIBLE);
            				btnChangePrice.setVisibility(View.VISIBLE);
            				btnFinish.setVisibility(View.VISIBLE);
            				tvUserName.setText(UserCenterFragment.userNameStatic);
            				tvTime.setText(time);
            				// The displayed price is finalPayment from the reply, not the task's
            				// payment field kept in price.
            				tvPrice.setText(applicantPrice);
            				tvDeadline.setText(deadline);
            				tvNeed.setText(need);
            				tvAddress.setText(address);
            				btnFinish.setVisibility(View.VISIBLE);
            				// STATUS comes from the launching Intent; only the "待审" state triggers
            				// the reminder dialog.
            				if(status.equals("待审")){
            					new AlertDialog.Builder(CurrentTaskSentActivity.this).setTitle("温馨提示")
	                        	.setMessage("任务执行人提醒您确认完成该任务")
	                        	.setPositiveButton("确定", null).show();
            				}
            			}else{
    	        			// On failure the hint text is shown instead of the details and pushed
    	        			// down a third of the screen height, e.g. heightPixels 1920 gives a
    	        			// top margin of 640.
    	        			tvClick.setVisibility(View.VISIBLE);
    	        			//准备对tip进行布局调整
    	        			//提示文字距顶部为屏幕高度的1/3
    	        			DisplayMetrics dm=new DisplayMetrics();
    	        			getWindowManager().getDefaultDisplay().getMetrics(dm);
    	        			int height=dm.heightPixels/3;
    	        			tvClick.setVisibility(View.VISIBLE);
    	        			// The flag picks the wording: connected means the detail request
    	        			// itself failed, otherwise the network is reported as down.
    	        			if(NSService.succConnect){
    	        				tvClick.setText("获取任务详情失败，请返回重试！");
    	        			}else{
    	        				tvClick.setText("网断啦！");
    	        			}
    		    			// The cast requires tvClick's parent in the layout to be a
    		    			// RelativeLayout.
    		    			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)tvClick.getLayoutParams();
    		    			params.topMargin=height;
    		    			tvClick.setLayoutParams(params);
            			}
        				break;
        			case 2:
        				if((Boolean)msg.obj){
            				new AlertDialog.Builder(CurrentTaskSentActivity.this).setTitle("温馨提示")
	                        	.setMessage("确认成功，请您对任务执行人进行评价!")
	                        	.setPositiveButton("现在就去", new DialogInterface.OnClickListener(){
									@Override
	    							public void onClick(DialogInterface dialog,
	    									int which) {
	    								// Both buttons call finish() so this screen is not left on
	    								// the back stack; this one passes NEED and TASKID on to
	    								// AppraiseActivity.
	    								myBundle = new Bundle(); 
	    								myBundle.putString("NEED",need);
	    								myBundle.putString("TASKID",taskId);
	    								myIntent=new Intent(CurrentTaskSentActivity.this,AppraiseActivity.class);
	    								myIntent.putExtras(myBundle);
	    								startActivity(myIntent);
	    								finish();
	    							}
	                        	})
	                        	.setNegativeButton("以后再说", new DialogInterface.OnClickListener(){
									@Override
	    							public void onClick(DialogInterface dialog,
	    									int which) {
	    								myBundle = new Bundle(); 
	    								// HomePageActivity receives the "curTask" value under
	    								// FRAGMENT.
	    								myBundle.putString("FRAGMENT","curTask");
	    								myIntent=new Intent(CurrentTaskSentActivity.this,HomePageActivity.class);
	    								   myIntent.putExtras(myBundle);
	    								startActivity(myIntent);
	    								finish();
	    								
	    							}
	                        	}).show();
        				}else{
        					Toast.makeText(CurrentTaskSentActivity.this, "确认完成失败，请重新确认！", Toast.LENGTH_SHORT).show();
        				}
        				break;
        			case 3:
        				// Only a toast is shown; the displayed price is not refreshed after a
        				// successful change.
        				if((Boolean)msg.obj){
        					Toast.makeText(CurrentTaskSentActivity.this, "提交成功！", Toast.LENGTH_SHORT).show();
        				}else{
        					Toast.makeText(CurrentTaskSentActivity.this, "提交失败！", Toast.LENGTH_SHORT).show();
        				}
        				break;
	        		default:
	        			break;
        		}
        	}
        };
        
        
        btnChangePrice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Inflated with no parent because the view is handed to the dialog through
				// setView.
				LinearLayout changePriceView=(LinearLayout)getLayoutInflater().inflate(R.layout.edit_layout, null);
				final EditText etChange=(EditText)changePriceView.findViewById(R.id.edit_to_change);
				new AlertDialog.Builder(CurrentTaskSentActivity.this).setTitle("请输入要修改的价格数")
                    .setIcon(android.R.drawable.ic_dialog_info)                
                    .setView(changePriceView)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {                   
                        public void onClick(DialogInterface dialog, int which) {
                        	try {
                        		// Empty or non-numeric input throws NumberFormatException, so the
                        		// dialog closes without sending a request.
                        		priceTemp=Float.parseFloat(etChange.getText().toString().trim());
                        	} catch (NumberFormatException e) {
                        		// 输入为空或不是数字时不提交
                        		return;
                        	}
                        	// Values above 10000 are rejected with a toast; 10000 itself passes,
                        	// while 10000.5 does not.
                        	if(priceTemp>10000){
								Toast.makeText(getApplicationContext(), "价格不能高于10000元！", Toast.LENGTH_SHORT).show();
							}else{
								// 开启加载对话框
	    						mProgressDialog = ProgressDialog.show(CurrentTaskSentActivity.this,"请稍等...","正在提交...");
	    						// priceTemp is already set at this point, which the worker relies
	    						// on when it builds the request.
	    						MyThread mMyThread=new MyThread(getDetailHandler,"changePrice");
	    						mMyThread.start();
							}
							// Echoes the trimmed input to standard output whether or not a request
							// was sent.
							System.out.println(etChange.getText().toString().trim());
    						
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
			}
		});
        
        btnFinish.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// userNameApplicant comes from the detail load, so the name in this dialog depends
				// on that load having succeeded.
				new AlertDialog.Builder(CurrentTaskSentActivity.this).setTitle("温馨提示")
                	.setMessage("您是否确定任务已完成并付酬劳给 "+userNameApplicant+" ？如果任务未完成，请不要确认！")
                	.setPositiveButton("确定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {			
							// 开启加载对话框
    						mProgressDialog = ProgressDialog.show(CurrentTaskSentActivity.this,"请稍等...","正在确认...");
    						// "finishSure" routes to proFinishTask, and the result comes back as
    						// what=2.
    						MyThread mMyThread=new MyThread(getDetailHandler,"finishSure");
    						mMyThread.start();
						}
                	})
                	.setNegativeButton("取消",	null)
					.show();
			}
        });
        
        //用于拨打电话的响应事件
        relPhone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	      		// ACTION_DIAL only opens the dialer with the number filled in; the user still
	      		// places the call.
	      		myUri=Uri.parse("tel:"+phoneNumber);
				myIntent=new Intent();
				myIntent.setAction(Intent.ACTION_DIAL);		
				myIntent.setData(myUri);
				startActivity(myIntent);
			}
        });
        
        //用于短信通知的响应事件
        relSMS.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				contentSMS="因为“多谢”目前还在测试中，所以任务双方的短信只能发给0000了";
      		    // The recipient is the executor's phone number from the detail reply.
      		    myUri=Uri.parse("smsto:"+phoneNumber);
	    		myIntent=new Intent();
				myIntent.setAction(Intent.ACTION_SENDTO);
				myIntent.putExtra("sms_body", contentSMS);	
				myIntent.setType("vnd.android-dir/mms-sms");
				// In Android, setData clears any type set earlier, so this Intent ends up with the
				// smsto URI and no explicit type.
				myIntent.setData(myUri);
				startActivity(myIntent);
			}
        });
        
        relMessageBoard.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 用于页面跳转的bundle
				myBundle = new Bundle(); 
				// The chat title is the name the handler put in tvUserName; the sender is the
				// current user and the receiver is the task executor.
				myBundle.putString("chat_title",tvUserName.getText().toString());
				myBundle.putString("TASKID",taskId);
				myBundle.putString("sendID", UserCenterFragment.userId);
				myBundle.putString("receiveID",applicantID);
				myIntent=new Intent(CurrentTaskSentActivity.this,ChatActivity.class);
				   myIntent.putExtras(myBundle);
				startActivity(myIntent);
			}
        });

        // 开启加载对话框
		mProgressDialog = ProgressDialog.show(this,"请稍等...","正在获取任务详情...");
		MyThread mMyThread=new MyThread(getDetailHandler,"getDetail");
		mMyThread.start();
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	//用于自动获取任务详情，更新UI界面
	private boolean proGetDetail() {
		// Returns true only when getData yields JSON and every key below is present; a missing key
		// throws JSONException, which is caught and returns false, though fields assigned before
		// the failing key stay set.
		boolean rslt=false;
		JSONObject jsonObjAll=new JSONObject(); 
		JSONObject jsonTask=new JSONObject(); 
		JSONObject jsonObjApplicant=new JSONObject(); 
		try {
			// 访问网络获得数据
			jsonObjAll=getData();
			// 结束加载对话框
			mProgressDialog.dismiss();
			
			// 获取到数据时解析各项内容
			if (jsonObjAll!= null) {
				// Expected reply shape: a taskData object, a registInfo object, and a top-level
				// finalPayment string.
				jsonTask=jsonObjAll.getJSONObject("taskData");
				jsonObjApplicant=jsonObjAll.getJSONObject("registInfo");
				//写相应的值
				applicantID=jsonTask.getString("executorID");
				time=jsonTask.getString("time");
				price=jsonTask.getString("payment");
				deadline=jsonTask.getString("deadline");
				need=jsonTask.getString("content");
				address = jsonTask.getString("address");
				
				applicantPrice=jsonObjAll.getString("finalPayment");
				userNameApplicant=jsonObjApplicant.getString("userName");
				phoneNumber=jsonObjApplicant.getString("phoneNumber");
				rslt=true;
			}
			
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return rslt;
	}
	
	// 向网络获取数据
	private JSONObject getData() throws Exception {
		// Returns null when the request throws or the server answers exactly "error"; any other
		// reply is parsed, and invalid JSON throws to the caller.
		JSONObject jsonObj = null;
		String urlResult = new String();
		// The body looks like {"condition":"ExecutorID","taskID":<taskId>,"status":<status>}.
		JSONStringer send_date = new JSONStringer()
				.object()
				.key("condition").value("ExecutorID")
				.key("taskID").value(taskId)
				.key("status").value(status)
				.endObject();
		
		// 向网络获取数据
		try {
			urlResult = HttpUtil.postRequest("http://www.taskservice.example/getdtaskdetail.thx",
					send_date);
		} catch (Exception e) {
			e.printStackTrace();
			return jsonObj;
		}
		
		if (!urlResult.equals("error")) {
			jsonObj = new JSONObject(urlResult);
		}
		return jsonObj;
	}
	
	//确定完成任务并支付酬劳的功能
	private Boolean proFinishTask() throws Exception {
		// Returns true only when the reply is exactly "success"; a request exception gives false.
		String urlResult = new String();
		// Sends the fixed result value together with the task id; no amount is sent here.
		JSONStringer send_date = new JSONStringer()
				.object()
				.key("result").value("成功")
				.key("taskID").value(taskId)
				.endObject();
		// 向网络获取数据
		try {
			urlResult = HttpUtil.postRequest("http://www.taskservice.example/admittask.thx",send_date);
			// 结束加载对话框
			mProgressDialog.dismiss();
		} catch (Exception e) {
			// 结束加载对话框
			mProgressDialog.dismiss();
			e.printStackTrace();
			return false;
		}		
		return urlResult.equals("success")?true:false;
	}
	
	private Boolean proToChangePrice() throws Exception {
		String urlResult = new String();
		// newpayment is written as a JSON number from the float, e.g. an input of "12.5" is sent
		// as 12.5.
		JSONStringer send_date = new JSONStringer()
				.object()
				.key("taskID").value(taskId)
				.key("newpayment").value(priceTemp)
				.endObject();
		// 向网络获取数据
		try {
			urlResult = HttpUtil.postRequest("http://www.taskservice.example/tobargain.thx",send_date);
			// 结束加载对话框
			mProgressDialog.dismiss();
		} catch (Exception e) {
			// 结束加载对话框
			mProgressDialog.dismiss();
			e.printStackTrace();
			return false;
		}		
		// Same reply rule as proFinishTask: only the exact text "success" counts as accepted.
		return urlResult.equals("success")?true:false;
	}
	
	// 开启子线程运行任务
	private class MyThread extends Thread {
		private Handler handler;
		private String whatToDo;
		public MyThread(Handler handler,String whatToDo){
			this.handler=handler;
			this.whatToDo=whatToDo;
		}

		public void run() {
			super.run();
			// 调用抛出异常时不沿用上一次的结果
			getResult=false;
			if(whatToDo.equals("getDetail")){
				// 访问网络获得数据
				try {
					// proGetDetail catches its own exceptions, so this catch normally stays
					// unused, while the other two branches rely on theirs.
					getResult=proGetDetail();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// 更新详单界面，使用Handler
				Message m = handler.obtainMessage();
				// 返回取单结果
				m.obj = getResult;
				m.what=1;
				// 发送消息机制
				handler.sendMessage(m);
			}
			if(whatToDo.equals("finishSure")){
				// 访问网络获得数据
				try {
					getResult=proFinishTask();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// 更新详单界面，使用Handler
				Message m = handler.obtainMessage();
				// 返回取单结果
				m.obj = getResult;
				m.what=2;
				// 发送消息机制
				handler.sendMessage(m);
			}
			if(whatToDo.equals("changePrice")){
				// 访问网络获得数据
				try {
					getResult=proToChangePrice();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// 更新详单界面，使用Handler
				Message m = handler.obtainMessage();
				// 返回取单结果
				m.obj = getResult;
				m.what=3;
				// 发送消息机制
				handler.sendMessage(m);
			}
			
		}
	}
}
