/*
 * Shows paged keyword search results for tasks, loading each page off the main thread. onCreate
 * reads the keyword, attaches a footer spinner and starts a MyThread, whose run calls proGetList,
 * which calls getData to POST the page index and keyword and parse the reply into listTemp. The
 * thread then posts a Boolean to getListHandler on the main thread, which appends listTemp to
 * mData and refreshes the adapter, or shows an error text. When scrolling stops on the footer,
 * onScrollStateChanged starts another MyThread for the next page. listTemp, dataCount, totalPages
 * and zero are written by the worker thread and read by the handler.
 */
package com.obririo.thxieforandroid.user;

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

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.task.TaskDetailReceiverActivity;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.NSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SearchResultActivity extends Activity implements
		AbsListView.OnScrollListener {

	private ListView myTaskList;
	private TextView tvClick;
	private RelativeLayout rlClick;
	private Bundle myBundle;
	private Intent myIntent;
	/**
	 * Adapter position of the last visible row, counting the footer; onScroll keeps it current.
	 */
	private int lastVisibleIndex;
	private View moreView;
	private LinearLayout moreDateLL;
	/**
	 * Every row shown so far, each a map with the keys taskID, payment, content, deadline and
	 * status; the adapter and the click listener both index it by position.
	 */
	private List<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Page just parsed on the worker thread; the handler appends it to mData and then clears it.
	 */
	private List<HashMap<String, Object>> listTemp = new ArrayList<HashMap<String, Object>>();
	private Handler getListHandler;
	private boolean getResult=false;

	private ProgressDialog mProgressDialog = null;
	private ImageView btnBack;

	/**
	 * Next page index to request, starting at 1; it rises only after a POST returns without
	 * throwing, so a failed request asks for the same page again.
	 */
	private int addDateCount = 1;
	/**
	 * Row count of the latest page: 20 rows keeps the footer spinner, 7 rows hides it as the last
	 * page.
	 */
	private int dataCount = 0;
	/**
	 * Largest "totalpages" seen in any reply; another page is requested only while addDateCount <=
	 * totalPages.
	 */
	private int totalPages=0;

	/**
	 * True while a next page is loading, so scrolling to the footer again starts no second load.
	 */
	private boolean isLoading = false;

	/**
	 * Becomes "0" when the server replies exactly "0"; that reply is not a JSON object, so parsing
	 * fails and the handler shows the no-match text.
	 */
	private String zero = new String();
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		MyApplication.getInstance().addActivtiy(this);

		myTaskList = (ListView) findViewById(R.id.sr_listview);
		tvClick=(TextView) findViewById(R.id.sr_click_tv);
		rlClick=(RelativeLayout) findViewById(R.id.sr_rel_click);
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		moreDateLL = (LinearLayout) moreView.findViewById(R.id.moreDateLL);
		Bundle bQuery=this.getIntent().getExtras();
		content = bQuery.getString("content");
		// The footer is not a task, so a tap on it opens nothing.
		myTaskList.addFooterView(moreView, null, false);
		myTaskList.setOnScrollListener(this);
		rlClick.setVisibility(View.INVISIBLE);
		final MyAdapter adapter=new MyAdapter(this);
		myTaskList.setAdapter(adapter);
		
		getListHandler=new Handler(){
			public void handleMessage(Message msg){
				// Cleared before any branch runs, so a later scroll can request a page after both
				// success and failure.
				isLoading = false;

				if((Boolean)msg.obj){
					rlClick.setVisibility(View.VISIBLE);
					// True only when the first page came back empty; the text is then pushed down
					// a third of the screen height, e.g. a margin of 640 on a 1920-pixel-high
					// display.
					if(mData.size()+dataCount==0){
						rlClick.setVisibility(View.INVISIBLE);
						tvClick.setVisibility(View.VISIBLE);
						DisplayMetrics dm=new DisplayMetrics() ;   
						getWindowManager().getDefaultDisplay().getMetrics(dm);   
						int height=dm.heightPixels/3;
						
						tvClick.setText("您没有发布过任务！");
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvClick.getLayoutParams();
						params.topMargin=height;
						tvClick.setLayoutParams(params); 
					}else{
						if((dataCount % 20)!=0){
							moreDateLL.setVisibility(View.GONE);
						}

						if (mData != null) {
							mData.addAll(listTemp);
						} else
							mData = listTemp;

						listTemp.clear(); // 読み込みデータを格納する変数を初期化

						adapter.notifyDataSetChanged(); // リフレッシュ

						// 読み込んだ後明示的に指定された位置にインデックスバーを置く
						myTaskList.setSelection((mData.size() - dataCount) - 1);
						
						// Set again after every successful page; position maps straight into mData
						// because the footer cannot be clicked.
						myTaskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								myBundle = new Bundle();
								myBundle.putString("TASKID",
										mData.get(position).get("taskID").toString());
								myBundle.putString("STATUS", mData.get(position)
										.get("status").toString());
								myIntent = new Intent(SearchResultActivity.this,
										TaskDetailReceiverActivity.class);
								myIntent.putExtras(myBundle);
								startActivity(myIntent);
								
							}

						});
					}
				}else{
					// Failure text: "0" from the server means no match; otherwise
					// NSService.succConnect chooses between a retrieval failure and a lost
					// network.
					rlClick.setVisibility(View.INVISIBLE);
					tvClick.setVisibility(View.VISIBLE);
					DisplayMetrics dm=new DisplayMetrics() ;   
					getWindowManager().getDefaultDisplay().getMetrics(dm);   
					int height=dm.heightPixels/3;
					
					if(zero.equals("0")){
						tvClick.setText("没有与关键字匹配的内容！");
					}else{
						if(NSService.succConnect){
							tvClick.setText("获取查询结果失败，请返回重试！");
						}else{
							tvClick.setText("网断啦！");
						}
					}
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvClick.getLayoutParams();
					params.topMargin=height;
					tvClick.setLayoutParams(params); 
				}

			}
		};

		// Shown before the first thread starts; proGetList dismisses it on both its success and
		// exception paths.
		mProgressDialog = ProgressDialog.show(SearchResultActivity.this,
				"请稍等...", "正在获取查询结果...");
		MyThread mMyThread = new MyThread(getListHandler);
		mMyThread.start();
		
		btnBack=(ImageView) this.findViewById(R.id.back_sr);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
			
		});

	}

	/**
	 * Runs on the worker thread and returns true only when getData gave a reply whose taskList
	 * parsed fully. A null reply leaves listTemp and dataCount unchanged; a missing key or bad
	 * JSON is caught and yields false.
	 */
	private boolean proGetList() {
		boolean getResult = false;

		JSONArray jsonArray = new JSONArray();

		JSONObject jsonAll = new JSONObject();
		try {
			jsonAll = getData();
			mProgressDialog.dismiss();
			if (jsonAll != null) {

				// totalPages only ever grows, so a later reply with a smaller count does not stop
				// paging.
				if(totalPages<jsonAll.getInt("totalpages")){
					totalPages=jsonAll.getInt("totalpages");
				}
				
				jsonArray = jsonAll.getJSONArray("taskList");
				List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> map;
				JSONObject jsonObj;

				for (int i = 0; i < jsonArray.length(); i++) {
					map = new HashMap<String, Object>();
					jsonObj = jsonArray.getJSONObject(i);

					map.put("taskID", jsonObj.getString("taskID"));
					map.put("payment", jsonObj.getString("payment"));
					map.put("content", jsonObj.getString("content"));
					map.put("deadline", jsonObj.getString("deadline"));
					map.put("status", jsonObj.getString("status"));
					list.add(map);

				}
				dataCount = list.size();
				listTemp = list;
				getResult = true;
			}
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return getResult;

	}

	/**
	 * Sends {"pageIndex":"n","keywords":content}, with the page index as a string. Returns null
	 * when the POST throws; a reply that is not a JSON object makes the JSONObject constructor
	 * throw to proGetList.
	 */
	private JSONObject getData() throws Exception {

		JSONStringer send_date;

		send_date = new JSONStringer().object().key("pageIndex")
				.value(String.valueOf(addDateCount)).key("keywords")
				.value(content).endObject();

		String url = "http://service.example/getroughtask.thx";
		String urlResult = new String();

		try {
			urlResult = HttpUtil.postRequest(url, send_date);
			addDateCount++;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (urlResult.equals("0"))
			zero = urlResult;

		JSONObject result = new JSONObject(urlResult);
		return result;
	}

	/**
	 * Sends exactly one message per run even if the work throws, so the handler always runs and
	 * resets isLoading.
	 */
	private class MyThread extends Thread {

		private Handler handler;

		public MyThread(Handler handler) {
			this.handler = handler;
		}

		public void run() {

			super.run();
			try {
				getResult = proGetList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message message = handler.obtainMessage();
			message.obj = getResult;
			handler.sendMessage(message);
		}
	}

	/**
	 * Every key press, not only Back, finishes the activity before the event is passed on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		this.finish();
		return super.onKeyDown(keyCode, event);
	};

	/**
	 * Rows come straight from mData; the footer is added by the ListView itself, so getCount
	 * leaves it out. getView inflates a fresh row on every call rather than reusing convertView.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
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
	public void onScroll(AbsListView view, int firstVisibleIem,
			int visibleItemCount, int totalItemCount) {
		// With firstVisibleIem 15 and visibleItemCount 6, the last visible position is 20.
		lastVisibleIndex = firstVisibleIem + visibleItemCount - 1;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page when scrolling stops, pages remain, no page is loading and the footer
		// is the last visible item. The footer sits at position mData.size(), after all rows.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
		// 松开IDLE状态
				&& addDateCount<=totalPages&&lastVisibleIndex == mData.size() && !isLoading) {// 末尾
			// Set before the thread starts, so a second idle event on the footer cannot start
			// another load.
			isLoading = true;
			moreDateLL.setVisibility(View.VISIBLE);
			MyThread mThread = new MyThread(getListHandler);
			mThread.start();
		}

	}
}
