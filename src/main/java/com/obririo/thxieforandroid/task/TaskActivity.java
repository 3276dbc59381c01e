/*
 * Shows one category's task list, or every service's tasks, and loads it from a server one page at
 * a time on a background thread. Each MyThread calls proGetList. proGetList has getData build a
 * request from sortMode, addDateCount, sortID and wholeService, then parses the reply into
 * listTemp and dataCount and posts true or false to myHandler. On the UI thread the handler
 * appends listTemp to mData, which MyAdapter draws, or it handles the failure. isLoading is set
 * when a MyThread is built and cleared when its message arrives, so scrolling and sort clicks
 * cannot start a second load. The sort tabs empty the list and fetch page 1 again, and back
 * navigation returns to HomePageActivity with a FRAGMENT extra.
 */
package com.obririo.thxieforandroid.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.main.HomePageActivity;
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

/**
 * The activity is its own scroll listener, so onScroll and onScrollStateChanged drive the paging.
 */
public class TaskActivity extends Activity implements AbsListView.OnScrollListener {

	private Bundle myBundle;
	private Intent myIntent;

	private int MaxDateNum;

	/**
	 * Rows shown by MyAdapter, each a map with the keys taskID, payment, content, deadline and
	 * status as filled in proGetList.
	 */
	private List<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/** 在此作为临时变量使用 */
	private ArrayList<HashMap<String, Object>> listTemp = new ArrayList<HashMap<String, Object>>();

	private Handler myHandler;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Written by the worker thread and carried to the handler in message.obj.
	 */
	private boolean getResult = false;
	/** 正在加载列表时不再开始新的加载 */
	private boolean isLoading = false;

	// 引出其他组件
	private ListView taskListview;
	private TextView tvTaskTitle;
	private ImageView btnBack;
	private LinearLayout llAbove;
	private TextView tvClick;
	private View moreView;
	private LinearLayout moreDateLL;
	private TextView tvSortByTime;
	private TextView tvSortByPrice;
	private TextView tvSortByScore;

	private MyAdapter adapter;

	private TextView tvReleaseNeed;
	/** 存储信息kind */
	private String kind;

	private String sortID;
	/** 来源于哪里 */
	private String from;

	private boolean isSortMode = false;

	/**
	 * Stays "default" until a sort tab is clicked, and getData picks the request's ordercd from
	 * it.
	 */
	private String sortMode = "default";

	/**
	 * One-based page index sent as pageIndex. It is raised before a next-page fetch, lowered again
	 * in the handler if that fetch fails, and reset to 1 by every sort tab.
	 */
	private int addDateCount = 1;

	/**
	 * ListView position of the last visible row. The footer sits at position mData.size(), so
	 * equality means the footer is on screen.
	 */
	private int lastVisibleIndex;

	/** 动态加载增加的信息数目 **/
	private int dataCount = 0;

	/** 总页数 **/
	private int totalPages = 1;
	
	private String wholeService;
	
	/**
	 * Exactly one of the three flags is true after any sort click. Time starts true, so the first
	 * click on the time tab does nothing even though sortMode is still "default".
	 */
	private boolean isSortByTime=true;
	
	private boolean isSortByPrice=false;
	
    private boolean isSortByScore=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_list);
		MyApplication.getInstance().addActivtiy(this);
		btnBack = (ImageView) findViewById(R.id.back_taskActivity);
		taskListview = (ListView) findViewById(R.id.task_listview);
		tvTaskTitle = (TextView) findViewById(R.id.task_title);
		llAbove = (LinearLayout) findViewById(R.id.above_ll);
		tvClick = (TextView) findViewById(R.id.click_tv);
		//排序相关的组件
		tvSortByTime = (TextView) findViewById(R.id.sort_by_time);
		tvSortByPrice = (TextView) findViewById(R.id.sort_by_price);
		tvSortByScore = (TextView) findViewById(R.id.sort_by_score);
		

		// The footer is added before setAdapter is called, which older Android versions require
		// for addFooterView.
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		moreDateLL = (LinearLayout) moreView.findViewById(R.id.moreDateLL);

		taskListview.addFooterView(moreView);

		// 设置滚动监听事件
		taskListview.setOnScrollListener(this);
		
		//默认按照时间排序
		changeTextViewStyle(tvSortByTime,getResources().getDrawable(R.drawable.sort_by_time_down),getResources().getColor(R.color.blue),getResources().getColor(R.color.white));

		// The header row stays hidden until the first page loads.
		llAbove.setVisibility(View.INVISIBLE);

		// The launching intent must carry extras, since TITLE, KIND, SortID, FROM and what are all
		// read from them here.
		tvTaskTitle.setText(getIntent().getExtras().getString("TITLE"));

		kind = getIntent().getExtras().getString("KIND");

		sortID = getIntent().getExtras().getString("SortID");

		from = getIntent().getExtras().getString("FROM");
		
		wholeService=getIntent().getExtras().getString("what");

		adapter = new MyAdapter(getApplication());

		taskListview.setAdapter(adapter);

		// The handler is created on the main thread, so handleMessage runs on the UI thread and
		// may touch the views and the adapter.
		myHandler = new Handler() {
			@SuppressLint("NewApi")
			public void handleMessage(Message msg) {
				// Cleared before anything else, whatever the outcome, so a later scroll or sort
				// click can load again.
				isLoading = false;
				if ((Boolean) msg.obj) {
					llAbove.setVisibility(View.VISIBLE);
					// A full page holds 20 rows, so a shorter page, or the last page, means the
					// server has no more.
					if (dataCount % 20 != 0 || addDateCount >= totalPages) { // 说明没数据了，不显示moreDate
						moreDateLL.setVisibility(View.GONE);
					}

					if (mData != null) {
						mData.addAll(listTemp);
					} else {
						mData = listTemp;
					}

					listTemp.clear();
					// After the refresh, setSelection shows the row just above the new page. For
					// example, with 40 rows after appending 20, it selects position 19.
					adapter.notifyDataSetChanged();

					// 滚动listview到刷新的内容出现
					taskListview.setSelection(mData.size() - dataCount - 1);

					// 点击列表内容，跳转至详情页面
					taskListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// 底部的加载更多没有对应的任务
							if (position >= mData.size()) {
								return;
							}
							// The listener is set again after each successful load, replacing the
							// earlier one. It passes taskID and status as strings to
							// TaskDetailReceiverActivity.
							myBundle = new Bundle();
							myBundle.putString("TASKID", mData.get(position).get("taskID").toString());
							myBundle.putString("STATUS", mData.get(position).get("status").toString());
							myIntent = new Intent(TaskActivity.this, TaskDetailReceiverActivity.class);
							myIntent.putExtras(myBundle);
							startActivity(myIntent);

						}
					});

				} else if (addDateCount > 1) { // 加载下一页失败，页数退回，保留已有列表，再次滚动到底部时重试
					addDateCount--;
				} else { // 获取任务列表失败，吧需求列表隐藏
					// Only the first page failed, so no list is left to show.
					llAbove.setVisibility(View.GONE);
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// The message is pushed down by a third of the screen height, for example 640
					// px on a 1920 px tall display.
					int height = dm.heightPixels/3;
					tvClick.setVisibility(View.VISIBLE);
					// NSService.succConnect chooses between a server-failure message and a
					// no-network message.
					if (NSService.succConnect) {
						tvClick.setText("获取任务列表失败，请返回重试！");
					} else {
						tvClick.setText("网断啦！");
					}
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvClick.getLayoutParams();
					params.topMargin = height;
					tvClick.setLayoutParams(params);
				}

			}
		};

		// Dismissed by proGetList or getData once the request finishes or fails.
		mProgressDialog = ProgressDialog.show(this, "请稍等...", "正在获取任务列表...");
		MyThread myThread = new MyThread(myHandler);
		myThread.start();

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Coming from the home page sends FRAGMENT=homePage, and any other origin sends
				// FRAGMENT=kind. onKeyDown repeats the same logic for the back key.
				if (from != null && from.equals("homePage")) {
					myBundle = new Bundle();
					myBundle.putString("FRAGMENT", from);
					myIntent = new Intent(TaskActivity.this, HomePageActivity.class);
					myIntent.putExtras(myBundle);
					startActivity(myIntent);
					finish();
				} else {
					// 返回到主页站，执行需求界面的内容
					myBundle = new Bundle();
					myBundle.putString("FRAGMENT", kind);
					myIntent = new Intent(TaskActivity.this, HomePageActivity.class);
					myIntent.putExtras(myBundle);
					startActivity(myIntent);
					finish();

				}
			}
		});

		// 发布需求相关的按钮操作
		tvReleaseNeed = (TextView) findViewById(R.id.release_need);
		
		//当在整个服务时，去掉发布的
		if(wholeService!=null&&wholeService.equals("wholeService")){
			// In all-services mode there is no single category to publish into.
			tvReleaseNeed.setVisibility(View.GONE);
		}

		tvReleaseNeed.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 发布需求对应不同的页面

				// 判断是否登陆，登陆了才能发布需求
				if (UserCenterFragment.userNameStatic != null) { // 已经登陆了
					// A non-null userNameStatic counts as logged in. The release page is chosen by
					// kind: welfare, seller, or the buyer page for the life, technology and
					// question kinds.
					myBundle = new Bundle();
					myBundle.putString("sendTitle", tvTaskTitle.getText().toString());
					myBundle.putString("FROM", "fromTaskActivity");
					myBundle.putString("sortID", sortID);

					if (kind.equals("welfareService")) {
						myIntent = new Intent(TaskActivity.this, ReleaseDetailWelfareActivity.class);
					} else if (kind.equals("sellerService")) {
						myIntent = new Intent(TaskActivity.this, ReleaseDetailSellerActivity.class);
					} else if (kind.equals("lifeService") || kind.equals("technologyService")
							|| kind.equals("questionService")) {
						myIntent = new Intent(TaskActivity.this, ReleaseDetailBuyerActivity.class);
					}

					myIntent.putExtras(myBundle);
					startActivity(myIntent);
				} else { // 未登陆，需要登陆，并且处理登陆完成后的返回
					// Carries the same extras as the logged-in branch plus KIND, so LoginActivity
					// receives the category too.
					myBundle = new Bundle();
					myBundle.putString("sendTitle", tvTaskTitle.getText().toString());
					myBundle.putString("FROM", "fromTaskActivity");
					myBundle.putString("KIND", kind);
					myBundle.putString("sortID", sortID);

					myIntent = new Intent(TaskActivity.this, LoginActivity.class);
					myIntent.putExtras(myBundle);
					startActivity(myIntent);
				}
			}
		});
		
		
		//进行排序相关的操作
		tvSortByTime.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Clicking the sort that is already active, or any sort while a page is loading,
				// does nothing. Any other sort restarts at page 1 with an empty list and fetches again.
				if(!isSortByTime && !isLoading){
				
					isSortByTime=true;
					isSortByPrice=false;
					isSortByScore=false;
					
					// 清空数据列表，并且把标记加为初始值1
					mData.clear();
					addDateCount = 1;
					// Hidden until a scroll to the bottom shows it again for the next page.
					moreDateLL.setVisibility(View.GONE);
					
					//改变标签的风格
					changeTextViewStyle(tvSortByPrice,getResources().getDrawable(R.drawable.pic_sort_price),getResources().getColor(R.color.gray1),getResources().getColor(R.color.black));
					
					changeTextViewStyle(tvSortByScore,getResources().getDrawable(R.drawable.pic_sort_score),getResources().getColor(R.color.gray1),getResources().getColor(R.color.black));
					
					changeTextViewStyle(tvSortByTime,getResources().getDrawable(R.drawable.sort_by_time_down),getResources().getColor(R.color.blue),getResources().getColor(R.color.white));
					
					//模式设定为按照时间排序
					sortMode="time";
					
					// The MyThread constructor sets isLoading at once on the UI thread, so a
					// second tab click made before the thread runs is ignored.
					mProgressDialog = ProgressDialog.show(TaskActivity.this, "请稍等...", "正在获取任务列表...");
					MyThread myThread = new MyThread(myHandler);
					myThread.start();
					
				}				
			}
		});
		
		tvSortByPrice.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Same reset and reload as the time tab, but with sortMode "price".
				if(!isSortByPrice && !isLoading){
				
					isSortByPrice=true;
					isSortByTime=false;
					isSortByScore=false;
					
					// 清空数据列表，并且把标记加为初始值1
					mData.clear();
					addDateCount = 1;
					moreDateLL.setVisibility(View.GONE);
					
					//改变标签的风格
					changeTextViewStyle(tvSortByTime,getResources().getDrawable(R.drawable.pic_sort_clock),getResources().getColor(R.color.gray1),getResources().getColor(R.color.black));
					
					changeTextViewStyle(tvSortByScore,getResources().getDrawable(R.drawable.pic_sort_score),getResources().getColor(R.color.gray1),getResources().getColor(R.color.black));
					
					changeTextViewStyle(tvSortByPrice,getResources().getDrawable(R.drawable.sort_by_price_down),getResources().getColor(R.color.blue),getResources().getColor(R.color.white));
					
					//模式设定为按照价格排序
					sortMode="price";
					
					mProgressDialog = ProgressDialog.show(TaskActivity.this, "请稍等...", "正在获取任务列表...");
					MyThread myThread = new MyThread(myHandler);
					myThread.start();
					
				}				
			}
		});
		
		tvSortByScore.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Same reset and reload as the time tab, but with sortMode "score".
				if(!isSortByScore && !isLoading){
				
					isSortByScore=true;
					isSortByPrice=false;
					isSortByTime=false;
					
					// 清空数据列表，并且把标记加为初始值1
					mData.clear();
					addDateCount = 1;
					moreDateLL.setVisibility(View.GONE);
					
					//改变标签的风格
					changeTextViewStyle(tvSortByTime,getResources().getDrawable(R.drawable.pic_sort_clock),getResources().getColor(R.color.gray1),getResources().getColor(R.color.black));
					
					changeTextViewStyle(tvSortByPrice,getResources().getDrawable(R.drawable.pic_sort_price),getResources().getColor(R.color.gray1),getResources().getColor(R.color.black));
					
					changeTextViewStyle(tvSortByScore,getResources().getDrawable(R.drawable.sort_by_score_down),getResources().getColor(R.color.blue),getResources().getColor(R.color.white));
					
					//模式设定为按照评分排序
					sortMode="score";
					
					mProgressDialog = ProgressDialog.show(TaskActivity.this, "请稍等...", "正在获取任务列表...");
					MyThread myThread = new MyThread(myHandler);
					myThread.start();
					
				}				
			}
		});
	}
	
	/**
	 * setCompoundDrawables draws with the drawable's own bounds, so setBounds first sizes it to
	 * its minimum width and height. Only the left drawable is set, and any others are cleared.
	 */
	public void changeTextViewStyle(TextView myTextView,Drawable myDrawable,int backgroundColor,int textColor){
		myTextView.setBackgroundColor(backgroundColor);
		//以下代码更改了myTextView的上下左右的图片，改成想要的图片
		myDrawable.setBounds(0, 0, myDrawable.getMinimumWidth(),myDrawable.getMinimumHeight());
        myTextView.setCompoundDrawables(myDrawable, null, null, null);
        myTextView.setTextColor(textColor);
	}

	/**
	 * Runs on the worker thread. It returns true after storing the parsed page in listTemp and its
	 * size in dataCount. It returns false when getData gives null or when any parse or network
	 * exception occurs, and the progress dialog is dismissed on every path.
	 */
	private boolean proGetList() {
		JSONObject jsonObj = new JSONObject();
		JSONObject jsonAll = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		try {

			jsonAll = getData();

			mProgressDialog.dismiss();
			if (jsonAll != null) {
				// A reply without totalpages or taskList throws here and the whole page is
				// reported as failed.
				if (totalPages < jsonAll.getInt("totalpages")) {
					totalPages = jsonAll.getInt("totalpages"); // 取得总的页数
				}

				jsonArray = jsonAll.getJSONArray("taskList"); // 取得列表的相关信息

				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

				// Each of the five fields is read with getString, so one task missing a field
				// rejects the whole page.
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

				// For example, 20 for a full page or 7 for a short last page, which the handler
				// then treats as the end.
				dataCount = list.size();
				listTemp = list;
				return true;
			} else { // 加载数据失败
				return false;
			}
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds the request body from sortMode and wholeService. ordercd is TaskID for time and for
	 * default in all-services mode, Payment for price, and credit for score. condition is "all"
	 * with an empty id in all-services mode, otherwise "ModuleID" with sortID. Default mode for a
	 * single category sends no ordercd.
	 */
	private JSONObject getData() throws Exception {
		String res = new String();
		JSONStringer send_date = new JSONStringer();

		if (sortMode.equals("default")) {
			
			//看是对应哪个列表的，，，
			if(wholeService!=null&&wholeService.equals("wholeService")){
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount).key("ordercd")
						.value("TaskID").key("condition").value("all").key("id").value("")
						.endObject();
			}else{
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount).key("condition")
						.value("ModuleID").key("id").value(sortID).endObject();
			}
			
		} else if (sortMode.equals("price")) {
			//看是对应哪个列表的，，，
			if(wholeService!=null&&wholeService.equals("wholeService")){
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount).key("ordercd")
						.value("Payment").key("condition").value("all").key("id").value("")
						.endObject();
			}else{
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount).key("ordercd")
					.value("Payment").key("condition").value("ModuleID").key("id").value(sortID)
					.endObject();
			}
		} else if (sortMode.equals("time")) {
			//看是对应哪个列表的，，，
			if(wholeService!=null&&wholeService.equals("wholeService")){
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount).key("ordercd")
						.value("TaskID").key("condition").value("all").key("id").value("")
						.endObject();
			}else{
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount).key("ordercd")
					.value("TaskID").key("condition").value("ModuleID").key("id").value(sortID)
					.endObject();
			}
		} else if (sortMode.equals("score")) {
			//看是对应哪个列表的，，，
			if(wholeService!=null&&wholeService.equals("wholeService")){
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount).key("ordercd")
						.value("credit").key("condition").value("all").key("id").value("")
						.endObject();
			}else{
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount).key("ordercd")
					.value("credit").key("condition").value("ModuleID").key("id").value(sortID)
					.endObject();
			}
		}

		try {
			// A failed post dismisses the dialog and returns null, which proGetList reports as
			// false.
			res = HttpUtil.postRequest("http://www.taskservice.example/qtaskbyc.thx", send_date);
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
			return null;
		}
		// A reply that is not a JSON object throws, and proGetList catches that and returns false.
		return new JSONObject(res);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 只有返回键回到主页
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			// Keys other than back keep their default handling.
			return super.onKeyDown(keyCode, event);
		}

		if (from != null && from.equals("homePage")) {
			myBundle = new Bundle();
			myBundle.putString("FRAGMENT", from);
			myIntent = new Intent(TaskActivity.this, HomePageActivity.class);
			myIntent.putExtras(myBundle);
			startActivity(myIntent);
			finish();
		} else {

			myBundle = new Bundle();
			myBundle.putString("FRAGMENT", kind);
			myIntent = new Intent(TaskActivity.this, HomePageActivity.class);
			myIntent.putExtras(myBundle);
			startActivity(myIntent);
			finish();
		}

		// Back starts HomePageActivity and finishes this activity.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Renders mData. The footer is added by the ListView itself and is not counted here.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a new row on every call and fills it with the task's content, deadline and
		 * payment.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = mInflater.inflate(R.layout.task_list_item, null);
			TextView need = (TextView) convertView.findViewById(R.id.task_need);
			need.setText(mData.get(position).get("content").toString());
			TextView deadline = (TextView) convertView.findViewById(R.id.task_deadline);
			deadline.setText(mData.get(position).get("deadline").toString());
			TextView price = (TextView) convertView.findViewById(R.id.task_price);
			price.setText(mData.get(position).get("payment").toString());
			return convertView;
		}
	}

	/**
	 * Each load runs on its own thread. The constructor runs on the creating thread, which sets
	 * isLoading before start is called.
	 */
	private class MyThread extends Thread {
		private Handler handler;
		private int resultToHandler;

		public MyThread(Handler handler) {
			this.handler = handler;
			isLoading = true; // 每次加载都从这里开始
		}

		/**
		 * Always sends exactly one message, even when loading fails.
		 */
		public void run() {
			super.run();
			try {
				getResult = proGetList();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			Message message = handler.obtainMessage();
			// Unboxed as a Boolean in handleMessage to choose between success and failure.
			message.obj = getResult;
			handler.sendMessage(message);
		}
	}

	// 用于动态加载数据相关函数
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, a first visible row of 10 and 8 visible rows give 17.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The next page is fetched only when scrolling stops with the footer in view,
		// addDateCount is still below totalPages and no page is loading.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && addDateCount < totalPages
				&& lastVisibleIndex == mData.size() && !isLoading) {
			moreDateLL.setVisibility(View.VISIBLE); // moredate显示出来
			addDateCount++; // 页数加1

			MyThread mThread = new MyThread(myHandler);
			mThread.start();

		}

	}
}
