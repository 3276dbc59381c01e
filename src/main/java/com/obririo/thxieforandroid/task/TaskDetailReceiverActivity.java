/*
 * Shows one task's details to a user who may apply for it, and lets that user submit a price to
 * apply. onCreate reads TASKID and STATUS from the launching intent, shows a progress dialog and
 * starts a MyThread that posts the detail query. The worker fills shared fields (userName, price,
 * answerNumber, mData and others) and sends what=1 to getDetailHandler, which copies them into the
 * views on the main thread. Tapping the answer view checks the price and starts a "toAnswer"
 * thread that sends what=2. On success the handler runs the detail fetch again, so the new
 * application appears in the list.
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
import android.view.inputmethod.InputMethodManager;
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
import com.obririo.thxieforandroid.user.LoginActivity;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.NSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class TaskDetailReceiverActivity extends Activity {

	private EditText etPriceToAnswer;
	private String paymentToAnswer;// 点击回复时读到的价格
	private TextView tvAnswer;
	private ImageView btnBack;
	private TextView tvUserName, tvTime, tvPrice, tvDeadline, tvNeed,
			tvAddress;
	private ImageView userPhoto;
	private ListView taskAnswerListRec;
	private Bundle myBundle;
	private Intent myIntent;
	private ProgressDialog mProgressDialog;
	/**
	 * getResult carries each worker's outcome to the handler. isShowToast is set by proAnswer on
	 * an "error" reply and cleared once its toast is shown.
	 */
	private boolean getResult, isShowToast = false;
	private Handler getDetailHandler;
	/**
	 * One map per applicant with keys img, userName, applicantId, price and ratingBarNumber; it is
	 * replaced only when the server reports a non-zero count.
	 */
	private List<HashMap<String, Object>> mData;
	/**
	 * Written by proGetDetail on the worker thread and read by the handler after the what=1
	 * message; answerNumber is the server's appCount string, compared against "0".
	 */
	private String userId, userName, time, price, deadline, need,
			address, answerNumber;
	private String taskId;
	private LinearLayout llClick;
	private TextView tvClick;
	private String status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_detail_receiver);
		MyApplication.getInstance().addActivtiy(this);

		taskAnswerListRec = (ListView) findViewById(R.id.task_answer_list_rec);
		etPriceToAnswer = (EditText) findViewById(R.id.task_list_money_rec);
		tvAnswer = (TextView) findViewById(R.id.task_list_answer_rec);

		tvUserName = (TextView) findViewById(R.id.t_user_name_rec);
		tvTime = (TextView) findViewById(R.id.t_replease_time_rec);
		tvPrice = (TextView) findViewById(R.id.t_price_rec);
		tvDeadline = (TextView) findViewById(R.id.t_finish_time_rec);
		tvNeed = (TextView) findViewById(R.id.t_need_rec);
		tvAddress = (TextView) findViewById(R.id.t_place_rec);
		llClick = (LinearLayout) findViewById(R.id.tdr_ll_ck);
		tvClick = (TextView) findViewById(R.id.tdr_click_tv);
		userPhoto = (ImageView) findViewById(R.id.t_user_photo_rec);
		taskId = getIntent().getExtras().getString("TASKID");
		status = getIntent().getExtras().getString("STATUS");
		// Stays invisible until a detail load succeeds.
		llClick.setVisibility(View.INVISIBLE);

		// 多线程通讯句柄
		getDetailHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each message closes whichever progress dialog is showing, whether it belongs to
				// the detail load or to the reply.
				mProgressDialog.dismiss();
				switch (msg.what) {
				case 1:
					if ((Boolean) msg.obj) {
						llClick.setVisibility(View.VISIBLE);
						tvUserName.setText(userName);
						tvTime.setText(time);
						tvPrice.setText(price);
						tvDeadline.setText(deadline);
						tvNeed.setText(need);
						tvAddress.setText(address);

						// The adapter is attached only when at least one application exists; with
						// "0" the list keeps whatever it showed before.
						if (!answerNumber.equals("0")) {
							MyAdapter myAdapter = new MyAdapter(
									TaskDetailReceiverActivity.this);
							taskAnswerListRec.setAdapter(myAdapter);
						}
					} else {
						// On failure the message is pushed a third of the way down the screen,
						// e.g. a 1920 px tall display gives a top margin of 640.
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						int height = dm.heightPixels / 3;

						tvClick.setVisibility(View.VISIBLE);
						// NSService.succConnect picks between a "failed to load, go back and
						// retry" text and a "network is down" text.
						if (NSService.succConnect) {
							tvClick.setText("获取任务详情失败，请返回重试！");
						} else {
							tvClick.setText("网断啦！");
						}

						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvClick
								.getLayoutParams(); // 取控件textView当前的布局参数
						params.topMargin = height;
						tvClick.setLayoutParams(params);
					}

					break;

				case 2:
					if ((Boolean) msg.obj) {
						Toast.makeText(TaskDetailReceiverActivity.this,
								"任务回复成功", Toast.LENGTH_SHORT).show();

						// After a successful reply the details are fetched again on the same
						// handler, so the refreshed list arrives as a what=1 message.
						mProgressDialog = ProgressDialog.show(
								TaskDetailReceiverActivity.this, "请稍等...",
								"正在获取任务详情...");
						MyThread mMyThread = new MyThread(
								getDetailHandler, "getDetail");
						mMyThread.start();
					} else {
						// Focus was just cleared, so the price box's own window token is used to
						// hide the keyboard.
						etPriceToAnswer.setText("");
						etPriceToAnswer.clearFocus();
						// 隐藏软键盘（清除焦点后可能没有焦点控件，用价格框取窗口）
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etPriceToAnswer
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

						// The flag is reset so that a later failure for another reason does not
						// repeat the "already replied" toast.
						if (isShowToast) {
							isShowToast = false;
							Toast.makeText(TaskDetailReceiverActivity.this,
									"您已经回复过了！", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}
		};

		// 获取详情
		mProgressDialog = ProgressDialog.show(this, "请稍等...", "正在获取任务详情...");
		MyThread mMyThread = new MyThread(
				getDetailHandler, "getDetail");
		mMyThread.start();

		// 回复任务
		tvAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: empty, above 10000, own task, not logged in. For example,
				// "10000.01" is rejected by the range check, while "12.5" goes on to the next
				// check. When no one is logged in, userName.equals(null) is false, so the login
				// branch is reached.
				paymentToAnswer = etPriceToAnswer.getText().toString()
						.trim();
				if (paymentToAnswer.equals("")) {
					Toast.makeText(TaskDetailReceiverActivity.this, "请填写价格！",
							Toast.LENGTH_SHORT).show();
				} else if (Float.valueOf(paymentToAnswer) > 10000F) {
					Toast.makeText(TaskDetailReceiverActivity.this,
							"价格区间为 0 到 10000 元！", Toast.LENGTH_SHORT).show();
				} else if (userName.equals(UserCenterFragment.userNameStatic)) {
					Toast.makeText(TaskDetailReceiverActivity.this,
							"不能回复自己发的任务！", Toast.LENGTH_SHORT).show();
				} else if (UserCenterFragment.userNameStatic == null) {
					// Opens the login screen and tags the request with FROM=TaskDetailRecv.
					myBundle = new Bundle();
					myBundle.putString("FROM", "TaskDetailRecv");
					myIntent = new Intent(TaskDetailReceiverActivity.this,
							LoginActivity.class);
					myIntent.putExtras(myBundle);
					startActivity(myIntent);
				} else {
					mProgressDialog = ProgressDialog.show(
							TaskDetailReceiverActivity.this, "请稍等...",
							"正在提交回复...");
					// The price was already copied into paymentToAnswer, so clearing the box right
					// after starting the thread does not change what is sent.
					MyThread mMyThread = new MyThread(
							getDetailHandler, "toAnswer");
					mMyThread.start();
					etPriceToAnswer.setText("");
					// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		// 返回按钮
		btnBack = (ImageView) findViewById(R.id.back_td);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskDetailReceiverActivity.this.finish();
			}
		});

	}

	/**
	 * Lists mData rows. getView inflates a fresh row on every call without reusing convertView.
	 * getItem and getItemId return null and 0, so nothing can rely on them.
	 */
	public class MyAdapter extends BaseAdapter {
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();// 返回数组的长度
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
			convertView = mInflater.inflate(R.layout.task_answer_item_receiver,
					null);
			// 显示用户头像
			ImageView tdUserPhoto = (ImageView) convertView
					.findViewById(R.id.td_user_photo_rec);
			// 显示img对应的图片
			tdUserPhoto.setBackgroundResource((Integer) mData.get(position)
					.get("img"));
			// 显示用户昵称
			TextView tdUserName = (TextView) convertView
					.findViewById(R.id.td_user_name_rec);
			// 填充数据
			tdUserName.setText(mData.get(position).get("userName").toString());
			// 显示回复价格
			TextView tdPrice = (TextView) convertView
					.findViewById(R.id.td_price_rec);
			tdPrice.setText(mData.get(position).get("price").toString());
			// 显示星级
			RatingBar tdRatingBar = (RatingBar) convertView
					.findViewById(R.id.td_rating_bar_rec);
			// ratingBarNumber is stored as a string, "3" for every row, and parsed to a float
			// here.
			tdRatingBar.setRating(Float.valueOf(mData.get(position)
					.get("ratingBarNumber").toString()));

			return convertView;
		}

		private LayoutInflater mInflater;
	}

	/**
	 * whatToDo "getDetail" ends in a what=1 message and "toAnswer" in a what=2 message; any other
	 * string sends nothing. The Boolean result travels in message.obj.
	 */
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

			// 获取详情
			if (whatToDo.equals("getDetail")) {
				try {
					getResult = proGetDetail();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Message message = handler.obtainMessage();
				message.obj = getResult;
				message.what = 1;
				handler.sendMessage(message);
			}

			// 提交回复
			if (whatToDo.equals("toAnswer")) {
				try {
					getResult = proAnswer();
					mProgressDialog.dismiss();
				} catch (Exception e) {
					mProgressDialog.dismiss();
					e.printStackTrace();
				}

				Message message = handler.obtainMessage();
				message.obj = getResult;
				message.what = 2;
				handler.sendMessage(message);
			}
		}
	}

	// 获取任务详情
	private boolean proGetDetail() {
		// Returns true only when every key parses. A missing key throws, is caught here, and
		// leaves the result false, and a null reply from getDetail also gives false.
		boolean result = false;
		JSONObject jsonObjAll = new JSONObject(), jsonObjTask = new JSONObject(), jsonObjPublicsher = new JSONObject(), jsonObjTemp = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		try {
			jsonObjAll = getDetail();
			mProgressDialog.dismiss();

			if (jsonObjAll != null) {
				// Each application row gets the default avatar and a fixed rating; only the name,
				// user id and offered payment come from the server.
				answerNumber = jsonObjAll.getString("appCount");
				jsonObjTask = jsonObjAll.getJSONObject("taskdata");
				jsonObjPublicsher = jsonObjAll.getJSONObject("publisher");

				if (!answerNumber.equals("0")) {
					jsonArray = jsonObjAll.getJSONArray("appList");
					List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						jsonObjTemp = jsonArray.getJSONObject(i);
						map.put("img", R.drawable.pic_default_user);
						map.put("userName", jsonObjTemp.getString("userName"));
						map.put("applicantId", jsonObjTemp.getString("userID"));
						map.put("price", jsonObjTemp.getString("applyPayment"));
						map.put("ratingBarNumber", "3");
						list.add(map);
					}
					mData = list;
				}

				// publisherID is sent back as publisherID when applying, and the publisher's
				// userName is compared with the logged-in name to block replying to one's own
				// task.
				userId = jsonObjTask.getString("publisherID");
				userName = jsonObjPublicsher.getString("userName");
				time = jsonObjTask.getString("time");
				price = jsonObjTask.getString("payment");
				deadline = jsonObjTask.getString("deadline");
				need = jsonObjTask.getString("content");
				address = jsonObjTask.getString("address");

				result = true;
			}
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts pageIndex "1", taskID and status. A network failure returns null; a reply that is not
	 * JSON throws from the constructor, and proGetDetail catches it.
	 */
	private JSONObject getDetail() throws Exception {
		String urlResult = new String();
		JSONStringer send_date = new JSONStringer().object().key("pageIndex")
				.value("1").key("taskID").value(taskId).key("status")
				.value(status).endObject();

		try {
			urlResult = HttpUtil.postRequest(
					"http://www.taskservice.example/getalldetail.thx", send_date);

		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}

		return new JSONObject(urlResult);
	}

	// 提交回复
	private boolean proAnswer() {
		// Maps the reply string: "success" gives true; "fail" gives false silently; "error" gives
		// false and sets isShowToast; a null reply after a network failure gives false.
		boolean result = false;
		String answerResult = new String();
		try {
			answerResult = getAnswerResult();
			mProgressDialog.dismiss();
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
		}

		if (answerResult != null) {
			if (answerResult.equals("success")) {
				result = true;
			} else if (answerResult.equals("fail")) {

			} else if (answerResult.equals("error")) {
				isShowToast = true;
			}
		}
		return result;
	}

	private String getAnswerResult() throws Exception {
		String urlResult = new String();
		// Sends the task id, the logged-in user's id as applicantID, the typed price string, the
		// publisher id saved by the detail load and an empty message.
		JSONStringer send_date = new JSONStringer().object().key("taskID")
				.value(taskId).key("applicantID")
				.value(UserCenterFragment.userId).key("payment")
				.value(paymentToAnswer)
				.key("publisherID").value(userId).key("message").value("")
				.endObject();
		try {

			urlResult = HttpUtil.postRequest(
					"http://www.taskservice.example/applytask.thx", send_date);

		} catch (Exception e) {
			mProgressDialog.dismiss();
			// This runs on the worker thread, so the toast is posted to the UI thread; the null
			// result then makes proAnswer return false.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(TaskDetailReceiverActivity.this, "当前网络不稳定，请稍后再试！", Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
			urlResult = null;
		}

		return urlResult;
	}
}
