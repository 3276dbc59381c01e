/*
 * Shows the current user's published tasks in a paged list, loading pages on a worker thread and
 * rendering them on the UI thread. onCreate starts the first MyThread load, and later loads start
 * from onScrollStateChanged when the list comes to rest with the footer row visible. Each MyThread
 * runs proGetList, which calls getData to post the page request, parses the reply into listTemp
 * and dataCount, then posts a Boolean to getListHandler. The handler runs on the main thread,
 * appends listTemp to mData, refreshes MyAdapter and shows empty or error text. isLoading,
 * notToGetData and tbNumber together decide whether another page may be requested.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.main.HomePageActivity;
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

public class MyReleasedTaskActivity extends Activity implements AbsListView.OnScrollListener {

	private ListView myTaskList;
	private ImageView btnBack;
	private RelativeLayout rlClick, relClick;
	private TextView tvClick;
	private View moreView;
	private LinearLayout moreDateLL;
	/**
	 * Rows shown by MyAdapter; only the handler appends to it, and each row is a map with taskID,
	 * payment, content, deadline and status strings.
	 */
	private List<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Page just parsed by the worker thread, waiting for the handler to merge it into mData.
	 */
	private List<HashMap<String, Object>> listTemp = new ArrayList<HashMap<String, Object>>();
	/**
	 * Index of the last visible row including the footer; it equals mData.size() when the footer
	 * is on screen.
	 */
	private int lastVisibleIndex;
	private int MaxDateNum;
	private boolean getResult = false;
	private ProgressDialog mProgressDialog = null;
	// 加载控制
	private int addDateCount = 1;
	/**
	 * Row count of the last parsed page; the handler uses it to spot a short page and to scroll
	 * back to where the new rows begin.
	 */
	private int dataCount = 0;
	/**
	 * Value of tbl echoed back by the server and sent with every request; once it reaches 4,
	 * scrolling starts no further loads and onScroll toasts once.
	 */
	private int tbNumber = 1;
	/**
	 * Set when the server replies with no data or the first page comes back empty, which stops
	 * scroll-triggered loads.
	 */
	private boolean notToGetData = false;
	private boolean notToToast = true;
	// 正在加载列表时不再开始新的加载
	private boolean isLoading = false;
	private Handler getListHandler;
	private Intent myIntent;
	private Bundle myBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_released_task);
		MyApplication.getInstance().addActivtiy(this);

		relClick = (RelativeLayout) findViewById(R.id.mrt_rel_click);
		myTaskList = (ListView) findViewById(R.id.my_task_listview);
		tvClick = (TextView) findViewById(R.id.mrt_click_tv);
		rlClick = (RelativeLayout) findViewById(R.id.mrt_rel_click);
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		moreDateLL = (LinearLayout) moreView.findViewById(R.id.moreDateLL);
		// The footer holding moreDateLL sits after the data rows at index mData.size(), which is
		// the index onScrollStateChanged tests for.
		myTaskList.addFooterView(moreView);
		myTaskList.setOnScrollListener(this);
		relClick.setVisibility(View.INVISIBLE);
		MyAdapter adapter = new MyAdapter(this);
		myTaskList.setAdapter(adapter);

		getListHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Clearing this here, on the main thread, lets the next scroll start a load;
				// MyThread sets it when constructed.
				isLoading = false;
				if ((Boolean) msg.obj) {
					relClick.setVisibility(View.VISIBLE);
					// Both counts are zero only when nothing has ever loaded, so the empty-list
					// message is shown a third of the screen height down and later loads are
					// blocked.
					if (mData.size() + dataCount == 0) {
						notToGetData = true;
						rlClick.setVisibility(View.INVISIBLE);
						tvClick.setVisibility(View.VISIBLE);
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						int height = dm.heightPixels / 3;
						tvClick.setText("您没有发布过任务！");
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvClick
								.getLayoutParams();
						params.topMargin = height;
						tvClick.setLayoutParams(params);
					} else {
						// A page whose size is not a multiple of 20, e.g. 13 rows, is taken as the
						// last one, so the loading footer is hidden.
						if (dataCount % 20 != 0) {
							moreDateLL.setVisibility(View.GONE);
						}
						if (mData != null) {
							mData.addAll(listTemp);
						} else {
							mData = listTemp;
						}
						// addAll has already copied the rows into mData, so clearing listTemp
						// leaves them on screen.
						listTemp.clear();
						adapter.notifyDataSetChanged();
						// Scrolls to the last row before the new page: with 20 old rows and 15
						// new, mData holds 35 and the selection is 35 - 15 - 1 = 19.
						myTaskList.setSelection(mData.size() - dataCount - 1);
						myTaskList
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View v,
											int position, long id) {
										// the footer view has no task behind it
										if (position >= mData.size()) {
											return;
										}
										// The detail screen receives the task ID and status as
										// strings under TASKID and STATUS.
										myBundle = new Bundle();
										myBundle.putString("TASKID",
												mData.get(position)
														.get("taskID")
														.toString());
										myBundle.putString("STATUS",
												mData.get(position)
														.get("status")
														.toString());
										myIntent = new Intent(
												MyReleasedTaskActivity.this,
												MyReleasedTaskDetailActivity.class);
										myIntent.putExtras(myBundle);
										startActivity(myIntent);
									}
								});
					}
				} else {
					// A false result covers a thrown request, an error reply and a parse failure;
					// which message appears depends on NSService.succConnect.
					rlClick.setVisibility(View.INVISIBLE);
					tvClick.setVisibility(View.VISIBLE);
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int height = dm.heightPixels / 3;
					if (NSService.succConnect) {
						tvClick.setText("获取任务详情失败，请返回重试！");
					} else {
						tvClick.setText("网断啦！");
					}
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvClick
							.getLayoutParams();
					params.topMargin = height;
					tvClick.setLayoutParams(params);
				}
			}

		};
		// 显示进度框
		mProgressDialog = ProgressDialog.show(MyReleasedTaskActivity.this,
				"请稍等...", "正在获取列表...");
		// The first page starts loading straight away; proGetList dismisses the progress dialog
		// shown above from the worker thread.
		MyThread mMyThread = new MyThread(getListHandler);
		mMyThread.start();

		btnBack = (ImageView) this.findViewById(R.id.back_my_task);
		// Returns to HomePageActivity with FRAGMENT set to releaseTask, the same as the hardware
		// back key.
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myBundle = new Bundle();
				myBundle.putString("FRAGMENT", "releaseTask");
				myIntent = new Intent(MyReleasedTaskActivity.this,
						HomePageActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
				finish();
			}
		});
	}

	/**
	 * Runs on the worker thread and returns true when the page parsed or the server reported no
	 * data, and false on a null reply or any exception. It dismisses the progress dialog on every
	 * call, then copies each taskList entry's five fields into a map.
	 */
	private boolean proGetList() {
		boolean result = false;
		JSONObject jsonAll = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonAll = getData();
			mProgressDialog.dismiss();
			if (jsonAll != null) {
				// A no-data reply leaves listTemp and dataCount unchanged, so the handler decides
				// between the empty message and merging nothing.
				if (notToGetData && jsonAll.getString("zero") != null
						&& jsonAll.getString("zero").equals("0")) {
					result = true;
					return result;
				}
				// 获取任务列表
				jsonArray = jsonAll.getJSONArray("taskList");
				tbNumber = jsonAll.getInt("tbl");
				// The server returns the page it served and the next request asks for the one
				// after it, so a reply with pageIndex 3 makes the next request send 4.
				addDateCount = jsonAll.getInt("pageIndex");
				addDateCount += 1;
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					jsonObj = jsonArray.getJSONObject(i);
					map.put("taskID", jsonObj.getString("taskID"));
					map.put("payment", jsonObj.getString("payment"));
					map.put("content", jsonObj.getString("content"));
					map.put("deadline", jsonObj.getString("deadline"));
					map.put("status", jsonObj.getString("status"));
					list.add(map);
				}
				// These are assigned only after the whole array has parsed, so a failure part-way
				// keeps the previous page's values.
				dataCount = list.size();
				listTemp = list;
				result = true;
				return result;
			}
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts the page request and turns the reply into JSON: a literal 0 becomes an object with
	 * zero set to that string and also sets notToGetData, an error reply or network failure gives
	 * null, and anything else is parsed as JSON and may throw.
	 */
	private JSONObject getData() throws Exception {
		JSONObject jData = null;
		String url = new String();
		String jResult = new String();
		System.out.println(addDateCount);
		// The body carries the next page index as a string, the publisher condition with the
		// current user's id, and the tbl value from the previous reply.
		JSONStringer send_date = new JSONStringer().object()
				.key("pageIndex").value(String.valueOf(addDateCount))
				.key("condition").value("PublisherID")
				.key("id").value(UserCenterFragment.userId)
				.key("tbl").value(tbNumber)
				.endObject();
		System.out.println(send_date);
		url = "http://www.tasks.example/getalltaskbyp.thx";
		try {
			jResult = HttpUtil.postRequest(url, send_date);
		} catch (Exception e) {
			// called from a worker thread, so the toast goes through the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MyReleasedTaskActivity.this, "网络错误，请稍后再试！", Toast.LENGTH_LONG)
							.show();
				}
			});
			e.printStackTrace();
			return jData;
		}
		if (jResult.equals("0")) {
			notToGetData = true;
			jData = new JSONObject();
			jData.put("zero", jResult);
			return jData;
		} else if (jResult.equals("error")) {

		} else {
			jData = new JSONObject(jResult);
			return jData;
		}
		return jData;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same navigation as the back image; the event is still passed on to the superclass
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			myBundle = new Bundle();
			myBundle.putString("FRAGMENT", "releaseTask");
			myIntent = new Intent(MyReleasedTaskActivity.this,
					HomePageActivity.class);
			myIntent.putExtras(myBundle);
			startActivity(myIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads mData directly instead of through getItem, which returns null; row clicks also index
	 * mData by position.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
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
			// A new row view is inflated on every call, so convertView is never reused.
			convertView = mInflater.inflate(R.layout.task_list_item, null);
			TextView need = (TextView) convertView.findViewById(R.id.task_need);
			need.setText(mData.get(position).get("content").toString());
			TextView deadline = (TextView) convertView
					.findViewById(R.id.task_deadline);
			deadline.setText(mData.get(position).get("deadline").toString());
			TextView price = (TextView) convertView
					.findViewById(R.id.task_price);
			price.setText(mData.get(position).get("payment").toString());
			return convertView;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		// notToToast makes the end-of-data toast appear at most once per screen.
		if(notToToast && tbNumber >= 4){
			notToToast = false;
			Toast.makeText(MyReleasedTaskActivity.this, "数据全部加载完成，没有更多数据！",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads only when scrolling stops, tbl is still below 4 and no empty result has been seen;
		// isLoading keeps a second thread from starting while one is running.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && tbNumber < 4 && !notToGetData) {
			if (lastVisibleIndex == mData.size() && !isLoading) {
				moreDateLL.setVisibility(View.VISIBLE);
				// 增加线程
				MyThread mThread = new MyThread(getListHandler);
				mThread.start();
			}
		}
	}

	private class MyThread extends Thread {
		private Handler handler;
		public MyThread(Handler handler) {
			this.handler = handler;
			isLoading = true; // 每次加载都从这里开始
		}

		@Override
		public void run() {
			super.run();
			try {
				getResult = proGetList();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The handler was created on the main thread, so the Boolean result is handled there.
			Message message = handler.obtainMessage();
			message.obj = getResult;
			handler.sendMessage(message);
		}
	}
}
