/*
 * Shows the current user's tasks in four tabs (accepted, not yet accepted, sent, not yet sent),
 * each a ListView filled from the server one page of results at a time. A RadioGroup and a
 * ViewPager drive each other: choosing a tab or swiping to a page resets that tab's paging state,
 * slides the indicator image and calls changePageByIndex, which shows a progress dialog and starts
 * a MyThread. The thread fetches and parses one page into listTemp while holding a lock on the
 * fragment, then posts the result to myHandler. The handler appends the rows to the shared mData,
 * adds a "load more" footer and installs scroll and click listeners. Only the tab recorded in
 * indexUsedInListPage accepts results, and all four tabs share mData and totalPages.
 */
package com.obririo.thxieforandroid.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.task.CurrentTaskAcceptActivity;
import com.obririo.thxieforandroid.task.CurrentTaskSentActivity;
import com.obririo.thxieforandroid.task.CurrentTaskUnacceptedActivity;
import com.obririo.thxieforandroid.task.CurrentTaskUnsentActivity;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.NSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CurrentTaskFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener{
	/**
	 * Screen width in pixels, read in onCreateView; each tab is a quarter of it, so the four left
	 * offsets below are 0, 1/4, 1/2 and 3/4 of this value.
	 */
	private static int width;//屏幕宽度   
	private static int widthR1;//第一个单选按钮距左边的距离
	private static int widthR2;//第二个单选按钮距左边的距离
	private static int widthR3;//第三个单选按钮距左边的距离
	private static int widthR4;//第四个单选按钮距左边的距离
	
	private RadioGroup mRadioGroup;
	
	private RadioButton mRadioButton1;//已接
	private RadioButton mRadioButton2;//未接
	private RadioButton mRadioButton3;//已发
	private RadioButton mRadioButton4;//未发
	
	private ImageView mImageView;
	
	/**
	 * Start X of the indicator's next slide; onCheckedChanged uses it as the animation origin,
	 * then replaces it with the newly checked tab's offset.
	 */
	private float mCurrentCheckedRadioLeft;//当前被选中的RadioButton距离左侧的距离
	
	private ViewPager mViewPager;//切换布局
	private ArrayList<View> mViews;//容器
	
	private HorizontalScrollView mHorizontalScrollView;
	
	private View curTaskLayout;
	private ImageView btnBack;
	private HomePageActivity homepage;
	
	private Intent myIntent;
	private Bundle myBundle;
	private String taskId;
	
	/**
	 * Set in onCreateView as heightPixels/3, e.g. 640 on a 1920-pixel-high screen; myHandler
	 * applies it as the message TextView's top margin each time a result arrives.
	 */
	private static int height;//提示文字的上边距（1/3屏幕高度）
	
	/**
	 * Rows of the tab currently shown, shared by MyAdapter and every tab's ListView; cleared when
	 * the pager selects a tab page and appended to by myHandler after each fetched page.
	 */
	private List<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Written by proGetList on the worker thread with the latest parsed page; MyThread puts it
	 * into its message while still holding the fragment lock.
	 */
	private List<HashMap<String, Object>> listTemp = new ArrayList<HashMap<String, Object>>();
	private ListView curTaskListView;
	private LinearLayout moreDateLL;
	
	private TextView tvClick;
	private LinearLayout llClick;
	private View moreView;
	
	private ProgressDialog mProgressDialog = null;
	private Handler myHandler;
	
	/**
	 * Set by proGetList when the server reports no tasks or sends an empty list; myHandler reads
	 * it to show the tab's empty message and then resets it.
	 */
	private boolean isNoTask = false;
	private boolean isFirstComeIn = true;
	/**
	 * Each counter is the 1-based page number that getData sends as pageIndex for its tab; it
	 * restarts at 1 when the pager selects the tab and goes up by one before each "load more"
	 * fetch.
	 */
	private int addDateCount1 = 1;//已经接任务
	private int addDateCount2 = 1;//未接任务
	private int addDateCount3 = 1;//已发任务
	private int addDateCount4 = 1;//未发任务
	
	/**
	 * Tab number (1 to 4) whose results myHandler accepts; set only in onPageSelected, and also
	 * read by the scroll listener to decide which counter to advance.
	 */
	private int indexUsedInListPage;//用于对各页listview的赋值
	private int listIdInRUsedInListPage;//上同
	
	/**
	 * Adapter position of the last visible row as updated by onScroll; positions include the
	 * footer, so this equals mData.size() exactly when the footer is on screen.
	 */
	private int lastVisibleIndex;//最后一个可见的item
	private int dataCount = 0;//该页请求到的数据的条数
	
	/**
	 * Set false when page 5 bounces the pager back to page 4, and true again when pages 1 to 3 are
	 * selected, so page 4 keeps its rows and counter only on that bounce.
	 */
	private boolean isToClearmData = true;//从末尾空白页返回第四页时不清除已有数据
	/**
	 * Last return value of proGetList; written and read only inside MyThread's synchronized block.
	 */
	private boolean threadResult;
  	
	/**
	 * Page count from the most recent server response, shared by all tabs; proGetList replaces it
	 * only with a positive value, and the scroll listener stops loading once a tab's counter
	 * reaches it.
	 */
	private int totalPages = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		curTaskLayout = inflater.inflate(R.layout.current_task_layout, container, false);
		
		DisplayMetrics dm = new DisplayMetrics();    
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);      
		width = dm.widthPixels;    //获取到屏幕宽度
		height = dm.heightPixels/3;
		
		// With a width of 1080 the offsets are 0, 270, 540 and 810; integer division drops any
		// remainder, e.g. 1081*3/4 gives 810.
		widthR1 = 0;
		widthR2 = width/4;//屏幕总宽度的1/4
		widthR3 = width/2;
		widthR4 = width*3/4;
		
		// Must run first: iniListener and iniVariable use the RadioGroup and ViewPager that this
		// call looks up.
		iniController(curTaskLayout, width);//初始化控件
	    
	    iniListener();
	    
	    iniVariable();//初始化变量 
		
		moreView = inflater.inflate(R.layout.moredata, null);//显示“加载更多信息”的布局
		moreDateLL = (LinearLayout)moreView.findViewById(R.id.moreDateLL);
		
		// One adapter instance serves every tab's ListView; it always reads mData, so whichever
		// list is shown displays the rows of the tab loaded last.
		final MyAdapter adapter = new MyAdapter(getActivity());// 获取适配器对象
		
		// Created during onCreateView on the UI thread, so handleMessage runs there and may touch
		// views; each message carries arg1 = tab number, arg2 = ListView id, obj = the Boolean
		// fetch result and a "list" of rows in its data bundle.
		myHandler = new Handler()
		{
			@SuppressLint("NewApi")
			public void handleMessage(Message msg) 
			{
				if(msg.arg1 != indexUsedInListPage)//已切换到别的页，丢弃前一页迟到的结果
				{
					return;
				}
				// Pager positions 1 to 4 hold the tab pages in tab order, so the tab number
				// doubles as the index into mViews.
				tvClick = (TextView) mViews.get(msg.arg1).findViewById(R.id.m_click_tv);
				llClick = (LinearLayout) mViews.get(msg.arg1).findViewById(R.id.m_ll_click);
				
				final int index = msg.arg1;
				int listId = msg.arg2;
				
				// The margin is reapplied on every result so the empty or offline message sits a
				// third of the way down the page.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvClick.getLayoutParams();
				params.topMargin = height;
				tvClick.setLayoutParams(params);
				
				if((Boolean)msg.obj)//如果成功获取到任务列表，则将其显示
				{
					// This local list and count shadow the fields of the same name, so the handler
					// works on the rows captured by this message's own thread.
					List<HashMap<String, Object>> listTemp = (List<HashMap<String, Object>>) msg.getData().getSerializable("list");//本次请求到的数据，随消息传来
					int dataCount = listTemp.size();
					llClick.setVisibility(LinearLayout.VISIBLE);
					tvClick.setVisibility(LinearLayout.GONE);
					
					curTaskListView = (ListView)mViews.get(index).findViewById(listId);//从index中的View布局中获取到对应listview的布局
					// The footer view is kept in the ListView's tag, so each list gets exactly one
					// footer even though this branch runs for every delivered page.
					if(curTaskListView.getTag() == null)//为每个listview设置一次自己的footer（加载更多）
					{
						curTaskListView.setTag(getActivity().getLayoutInflater().inflate(R.layout.moredata, null));
						curTaskListView.addFooterView((View) curTaskListView.getTag());
					}
					moreView = (View) curTaskListView.getTag();
					moreDateLL = (LinearLayout)moreView.findViewById(R.id.moreDateLL);
		    		
		    		// Replaced on every delivered page; it branches on indexUsedInListPage rather
		    		// than on this list, so it always advances the counter of the tab currently
		    		// selected.
		    		curTaskListView.setOnScrollListener(new AbsListView.OnScrollListener() //设置该listview滑到底部来加载数据的方法
		    		{
						public void onScrollStateChanged(AbsListView view,int scrollState) {
							
							mProgressDialog.dismiss();//当滚动已经开始的时候，就去掉该进度对话框
							
							switch (indexUsedInListPage) //indexUsedInListPage保存了当前页个index(即页的id)
							{
							case 1:
							{
								// A new page is requested only when scrolling stops, the tab's
								// counter is below totalPages and the footer is the last visible
								// row; e.g. with 20 rows the footer is position 20, so showing
								// positions 12 to 20 (first 12, 9 visible) asks for page 2 if
								// totalPages is at least 2.
								if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
										&& addDateCount1<totalPages && lastVisibleIndex==mData.size())//当滚动条状态为空闲（SCROLL_STATE_IDLE）
								{
									isNoTask = false;
									addDateCount1++;
									
									mProgressDialog = ProgressDialog.show(getActivity(), "请稍等...", "正在获取任务列表...");//显示等待框
									
									MyThread oThread = new MyThread(myHandler, indexUsedInListPage,listIdInRUsedInListPage);
									oThread.start();//开启线程
								}
								break;
							}
							case 2:
							{
								// Tabs 2 to 4 also show the footer before fetching; tab 2 alone
								// hides it again when no fetch is started.
								if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && addDateCount2<totalPages
										&& lastVisibleIndex==mData.size())//当滚动条状态为空闲（SCROLL_STATE_IDLE）
								{
									moreDateLL.setVisibility(LinearLayout.VISIBLE);
									addDateCount2++;
								
									mProgressDialog = ProgressDialog.show(getActivity(), "请稍等...", "正在获取任务列表...");//显示等待框
									
									MyThread tThread = new MyThread(myHandler, indexUsedInListPage,listIdInRUsedInListPage);
									tThread.start();//开启线程
								}
								else
								{
									moreDateLL.setVisibility(LinearLayout.GONE);
								}
								break;
							}
							case 3:
							{
								if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && addDateCount3<totalPages
										&& lastVisibleIndex==mData.size())//当滚动条状态为空闲（SCROLL_STATE_IDLE）
								{
									moreDateLL.setVisibility(LinearLayout.VISIBLE);
									addDateCount3++;
									
									mProgressDialog = ProgressDialog.show(getActivity(), "请稍等...", "正在获取任务列表...");//显示等待框
									
									MyThread thThread = new MyThread(myHandler, indexUsedInListPage,listIdInRUsedInListPage);
									thThread.start();//开启线程
								}
								break;
							}
							case 4:
							{
								if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && addDateCount4<totalPages
										&& lastVisibleIndex==mData.size())//当滚动条状态为空闲（SCROLL_STATE_IDLE）
								{
									moreDateLL.setVisibility(LinearLayout.VISIBLE);
									addDateCount4++;
									
									mProgressDialog = ProgressDialog.show(getActivity(), "请稍等...", "正在获取任务列表...");//显示等待框
									
									MyThread fThread = new MyThread(myHandler, indexUsedInListPage,listIdInRUsedInListPage);
									fThread.start();//开启线程
								}
								break;
							}	
							default:
								break;
							}
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) 
						{
							lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;//记录最后一个可见item的位置
						}
		    		});
					
					curTaskListView.setAdapter(adapter);//添加adapter
			    	
					// 13 rows gives 13 % 20 = 13 and hides the footer, while a full 20 gives 0 and
					// keeps it, so a final page of exactly 20 rows still shows the footer.
					if(dataCount%20!=0)//如果该次请求到的数据（一页）不满20项，即最后一页
					{
						moreDateLL.setVisibility(LinearLayout.GONE);//去掉加载更多样式
					}
			    	
			    	if(mData != null)
			    	{
			    		mData.addAll(listTemp);//将新得到的数据存入mData中，用来显示
			    	}
			    	else
			    	{
			    		mData = listTemp;
			    	}
			    	
			    	// Empties the received list once its rows have been added to mData.
			    	listTemp.clear();
			    	
					adapter.notifyDataSetChanged();//通知adapter变化并刷新listview
					// Scrolls to the row just before the new batch: with 20 rows shown and 20 more
					// added, 40 - 20 - 1 = 19, the last row of the previous page.
					curTaskListView.setSelection(mData.size()-dataCount - 1);//实现每次加载之后，列表框都能滑动到新出现数据的地方
					
			    	curTaskListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							// The footer's position equals mData.size(), so clicks on it never
							// reach the mData lookup.
							if(arg2 >= mData.size())//点击的是footer（加载更多），不对应任务
							{
								return;
							}
							myBundle = new Bundle();
							myBundle.putString("TASKID", mData.get(arg2).get("taskID").toString());
							myBundle.putString("STATUS", mData.get(arg2).get("status").toString());
							
							// index is the tab number carried by this message, so the detail
							// activity matches the tab whose rows were shown; TASKID and STATUS
							// come from the clicked row.
							switch(index)
							{
								case 1:
								{
									myIntent = new Intent(getActivity(),CurrentTaskAcceptActivity.class);
									break;
								}
								case 2:
								{
									myIntent = new Intent(getActivity(),CurrentTaskUnacceptedActivity.class);
									break;
								}
								case 3:
								{
									myIntent = new Intent(getActivity(),CurrentTaskSentActivity.class);
									break;
								}
								case 4:
								{
									myIntent = new Intent(getActivity(),CurrentTaskUnsentActivity.class);
									break;
								}
								default:
									break;
							}
							myIntent.putExtras(myBundle);
							startActivity(myIntent);
						}
					});
				}
				else
				{	
					// After a failed fetch the page changes only when the server reported no tasks
					// or there is no connection; other failures, such as a parse error, leave the
					// page as it was.
					if(NSService.succConnect)//有网络
					{
						if(isNoTask)//无任务
						{
							isNoTask = false;
							llClick.setVisibility(LinearLayout.GONE);
							tvClick.setVisibility(LinearLayout.VISIBLE);
							
							switch(msg.arg1)
							{
								case 1:
								{
									tvClick.setText("没有已接任务，去别处看看吧！");
									break;
								}
								case 2:
								{
									tvClick.setText("没有待接任务，去别处看看吧！");
									break;
								}
								case 3:
								{
									tvClick.setText("没有已发任务，去别处看看吧！");
									break;
								}
								case 4:
								{
									tvClick.setText("没有待发任务，去别处看看吧！");
									break;
								}		
							}
							
						}
					}
					else//没有网络
					{
						llClick.setVisibility(LinearLayout.GONE);
						tvClick.setVisibility(LinearLayout.VISIBLE);
						tvClick.setText("网断 啦！");
					}
				}
			}
		};
	    
	    // Only on first creation: checking the first button fires onCheckedChanged, which loads
	    // tab 1; the flag stops a later onCreateView on the same fragment instance from doing it
	    // again.
	    if(isFirstComeIn)
	    {
	    	isFirstComeIn = false;//置false，以免再次初始化的时候再次选定第一个单选按钮
		    mRadioButton1.setChecked(true);//初始化的时候选定第一个单选按钮
		    mViewPager.setCurrentItem(1);//切换到第一个界面
	    }
	    
		// Records the checked tab's offset so the first slide starts from it; 0 if no button is
		// checked.
		mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();//获取当前被选中的
		
		btnBack = (ImageView) curTaskLayout.findViewById(R.id.back_ctl);
		// Back opens HomePageActivity and finishes the hosting activity.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myIntent = new Intent(getActivity(), HomePageActivity.class);
				startActivity(myIntent);
				getActivity().finish();
			}
		});		
		
		return curTaskLayout;
	}

	//初始化变量
	private void iniVariable() 
	{
		// Positions 0 and 5 are blank pages around the four tab pages, so position n (1 to 4) is
		// tab n; onPageSelected bounces the pager off the blank ends.
		mViews = new ArrayList<View>();
    	
    	mViews.add(getActivity().getLayoutInflater().inflate(R.layout.task_null, null));//null空白
    	mViews.add(getActivity().getLayoutInflater().inflate(R.layout.task_accepted_layout, null));//已接
    	mViews.add(getActivity().getLayoutInflater().inflate(R.layout.task_unaccepted_layout, null));//未接
    	mViews.add(getActivity().getLayoutInflater().inflate(R.layout.task_sent_layout, null));//已发
    	mViews.add(getActivity().getLayoutInflater().inflate(R.layout.task_unsent_layout, null));//未发
    	mViews.add(getActivity().getLayoutInflater().inflate(R.layout.task_null, null));//null空白
    	
    	 //初始化ViewPager的适配器
	    mViewPager.setAdapter(new MyPagerAdapter());
	}

	//单选按钮选中变换的时候
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		AnimationSet _AnimationSet = new AnimationSet(true);
		TranslateAnimation _TranslateAnimation;
		DisplayMetrics dm = new DisplayMetrics();    
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);      
		width = dm.widthPixels;//获取到屏幕宽度
		// Each branch slides the indicator from its last offset to the tab's offset, moves the
		// pager to the tab's page and starts loading that tab.
		if (checkedId == R.id.btn1) 
		{ // 已接
			_TranslateAnimation = new TranslateAnimation(mCurrentCheckedRadioLeft, widthR1 , 0f, 0f);
			_AnimationSet.addAnimation(_TranslateAnimation);
			// Keeps the indicator drawn at the end position after the 100 ms animation, since the
			// view itself is not moved.
			_AnimationSet.setFillAfter(true);
			_AnimationSet.setDuration(100);
			mImageView.startAnimation(_AnimationSet);
			
			mViewPager.setCurrentItem(1);//切换
			
			changePageByIndex(mViews.get(1),1);//传进来的是布局
		}
		else if (checkedId == R.id.btn2) 
		{ // 未接
			_TranslateAnimation = new TranslateAnimation(mCurrentCheckedRadioLeft,  widthR2 , 0f, 0f);
			_AnimationSet.addAnimation(_TranslateAnimation);
			_AnimationSet.setFillAfter(true);
			_AnimationSet.setDuration(100);
			mImageView.startAnimation(_AnimationSet);
			
			mViewPager.setCurrentItem(2);	
			
			changePageByIndex(mViews.get(2),2);//传进来的是布局
		}
		else if (checkedId == R.id.btn3) 
		{ // 已发
			_TranslateAnimation = new TranslateAnimation(mCurrentCheckedRadioLeft,  widthR3 , 0f, 0f);//(float fromXDelta,float toXDelta, float fromYDelta, float toYDelta)
			_AnimationSet.addAnimation(_TranslateAnimation);
			_AnimationSet.setFillAfter(true);
			_AnimationSet.setDuration(100);
			mImageView.startAnimation(_AnimationSet);
			
			mViewPager.setCurrentItem(3);
			
			changePageByIndex(mViews.get(3),3);//传进来的是布局
		}
		else if (checkedId == R.id.btn4) 
		{ // 未发
			_TranslateAnimation = new TranslateAnimation(mCurrentCheckedRadioLeft,  widthR4 , 0f, 0f);
			_AnimationSet.addAnimation(_TranslateAnimation);
			_AnimationSet.setFillAfter(true);
			_AnimationSet.setDuration(100);
			mImageView.startAnimation(_AnimationSet);
			
			mViewPager.setCurrentItem(4);
			
			changePageByIndex(mViews.get(4),4);//传进来的是布局
		}
		mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();
		// Scrolls so the checked tab sits one tab width from the left edge: with width 1080 and
		// tab 3 checked, 540 - 270 = 270; for tab 1 the value is -270.
		mHorizontalScrollView.smoothScrollTo((int)mCurrentCheckedRadioLeft - widthR2, 0);
	}
	
	//获取当前RadioButton选中的距离最左侧的距离
	private float getCurrentCheckedRadioLeft() 
	{
		if (mRadioButton1.isChecked()) {
			return widthR1;
		} else if (mRadioButton2.isChecked()) {
			return widthR2;
		} else if (mRadioButton3.isChecked()) {
			return widthR3;
		} else if (mRadioButton4.isChecked()) {
			return widthR4;
		}
		return 0f;
	}

	//初始化监听事件
	private void iniListener() 
	{
		mRadioGroup.setOnCheckedChangeListener(this);
		mViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener());//ViewPager的页面切换事件处理
	}

	/**
	 * Sizes the group to the screen width and each button and the indicator to a quarter of it, so
	 * a button's left edge matches widthR1 to widthR4.
	 */
	private void iniController(View curView, int width)
	{
		mRadioGroup = (RadioGroup) curView.findViewById(R.id.radioGroup);
		ViewGroup.LayoutParams paramsRG = mRadioGroup.getLayoutParams();
		paramsRG.width = width;
		mRadioGroup.setLayoutParams(paramsRG);
		
		mRadioButton1 = (RadioButton) curView.findViewById(R.id.btn1);
		mRadioButton1.setWidth(width / 4);
		mRadioButton2 = (RadioButton) curView.findViewById(R.id.btn2);
		mRadioButton2.setWidth(width / 4);	
		mRadioButton3 = (RadioButton) curView.findViewById(R.id.btn3);
		mRadioButton3.setWidth(width / 4);
		mRadioButton4 = (RadioButton) curView.findViewById(R.id.btn4);
		mRadioButton4.setWidth(width / 4);
		
		mImageView = (ImageView) curView.findViewById(R.id.img1);
		ViewGroup.LayoutParams params = mImageView.getLayoutParams();
		params.width = width / 4;
		mImageView.setLayoutParams(params);
		
		mHorizontalScrollView = (HorizontalScrollView) curView.findViewById(R.id.horizontalScrollView);
	
		mViewPager = (ViewPager) curView.findViewById(R.id.pager);
	}

	//根据页数切换页面
	private void changePageByIndex(View curView,int index)
	{
		CurrentTaskAcceptActivity curTaskAccepted = new CurrentTaskAcceptActivity();
		CurrentTaskSentActivity curTaskSent = new CurrentTaskSentActivity();
		CurrentTaskUnsentActivity curTaskUnsent = new CurrentTaskUnsentActivity();
		CurrentTaskUnacceptedActivity curTaskUnaccepted = new CurrentTaskUnacceptedActivity();
		
		// Highlights the chosen button and starts the fetch with that tab's ListView id, which
		// myHandler later uses to find the list inside the page.
		switch (index)
		{
			case 1://已接
			{
				changeColorOfRB(mRadioButton1, mRadioButton2, mRadioButton3, mRadioButton4);
				addDataToListView(curView,curTaskAccepted,R.id.task_accepted_listview,index);//传进来的是布局
				break;
			}
			case 2://未接
			{
				changeColorOfRB(mRadioButton2, mRadioButton1, mRadioButton3, mRadioButton4);
				addDataToListView(curView,curTaskUnaccepted,R.id.task_unaccepted_listview,index);//传进来的是布局
				break;
			}
			case 3://已发
			{
				changeColorOfRB(mRadioButton3, mRadioButton1, mRadioButton2, mRadioButton4);
				addDataToListView(curView,curTaskSent,R.id.task_sent_listview,index);//传进来的是布局
				break;
			}
			case 4://未发
			{
				changeColorOfRB(mRadioButton4, mRadioButton1, mRadioButton2, mRadioButton3);
				addDataToListView(curView,curTaskUnsent,R.id.task_unsent_listview,index);//传进来的是布局
				break;
			}
			default : break;
		}
	}
	
	//切换选项之后改变单选按钮文字的颜色
	private void changeColorOfRB(RadioButton rb1, RadioButton rb2,
			RadioButton rb3, RadioButton rb4) {
		// The first argument gets the highlight colour; the other three get the dimmer one.
		rb1.setTextColor(getResources().getColor(R.color.black));
		rb2.setTextColor(getResources().getColor(R.color.light_black2));
		rb3.setTextColor(getResources().getColor(R.color.light_black2));
		rb4.setTextColor(getResources().getColor(R.color.light_black2));
	}
	
	private void addDataToListView(View curView,Activity activityOfturnTo,int listIdInR,int index)
	{
		// Dismissing the previous dialog first keeps only one on screen when tabs are switched
		// quickly.
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		
		mProgressDialog = new ProgressDialog(getActivity());//显示等待框
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setTitle("请稍等...");
		mProgressDialog.setMessage("正在刷新任务列表...");
		mProgressDialog.show();
		
		// Started without waiting; the result reaches myHandler, which drops it if another tab has
		// been selected meanwhile.
		MyThread mThread = new MyThread(myHandler,index,listIdInR);
		mThread.start();
	}
	
	/**
	 * Runs on a worker thread. Returns true only when the response has a non-empty taskList,
	 * leaving the rows in listTemp and their number in dataCount; a "ZERO" reply or an empty array
	 * sets isNoTask and returns false, and a null response or any JSON error returns false without
	 * touching isNoTask.
	 */
	private boolean proGetList(int index)
	{
		JSONObject jsonAll = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		
		try 
		{
			jsonAll = getData(index);
			
			this.mProgressDialog.dismiss();//去掉等待框
			
			if(jsonAll != null)
			{
				// getData turns the bare "0" reply into {"ZERO":"0"}, which is what this tests.
				if(jsonAll.has("ZERO") && jsonAll.getString("ZERO").equals("0"))
				{
					isNoTask = true;
				}
				else
				{
					// A missing totalpages key throws into the catch below; a non-positive value
					// keeps the count from an earlier response.
					if(jsonAll.getInt("totalpages")>0)
					{
						totalPages = jsonAll.getInt("totalpages");
					}
					
					jsonArray = jsonAll.getJSONArray("taskList");
					
					// For an empty array isNull(0) is true because index 0 is out of range, so
					// that case reaches the else branch.
					if(!jsonArray.isNull(0))//如果jsonArray中的数组不为空，则把task存进HashMap，再将其存进ArrayList
					{
						ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
						for(int i = 0; i < jsonArray.length(); i++)
						{
							HashMap<String, Object> map = new HashMap<String, Object>();//用作arrayList中的item
							jsonObj = jsonArray.getJSONObject(i);
							
							map.put("taskID", jsonObj.getString("taskID"));
							map.put("payment", jsonObj.getString("payment"));
							map.put("content", jsonObj.getString("content"));
							map.put("deadline", jsonObj.getString("deadline"));
							map.put("status", jsonObj.getString("status"));
							
							list.add(map);//添加到ArrayList
						}
						// Each row keeps five string fields; a missing field throws and the whole
						// page is dropped through the catch.
						dataCount = list.size();//记录获取的数据个数
						listTemp = list;//得到的数据存入listTemp
						return true;
					}
					else//空数组
					{
						isNoTask = true;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			this.mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds the request body for the tab from its page counter and UserCenterFragment.userId,
	 * posts it with HttpUtil.postRequest and returns the reply as a JSONObject, or null when the
	 * request throws.
	 */
	private JSONObject getData(int index) throws Exception//得到的title，content等数据
	{
		String urlResult = new String();//URL访问后得到的结果字符串
		JSONObject object;
		JSONStringer send_date = null;
		String url = null;
		
		switch (index)
		{
			case 1:
			{
				// Tabs 1 and 3 post to the same endpoint and differ only in the condition field,
				// ExecutorID for tab 1 and PublisherID for tab 3.
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount1).key("condition").value("ExecutorID").key("id").value(UserCenterFragment.userId)
	    		        .endObject();

	    		url = "http://tasks.example/qdtaskbyc.thx";
	    		break;
			}		
			case 2:
			{
				System.out.println("index: "+index);
				// Tab 2 sends the user id as applicantID with no condition field.
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount2).key("applicantID").value(UserCenterFragment.userId).endObject();

	    		url = "http://tasks.example/qataskbyc.thx";
	    		break;
			}		
			case 3:
			{
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount3).key("condition").value("PublisherID").key("id").value(UserCenterFragment.userId)
	    		        .endObject();
				
	    		url = "http://tasks.example/qdtaskbyc.thx";
	    		break;
			}			
			case 4:
			{
				send_date = new JSONStringer().object().key("pageIndex").value(addDateCount4).key("condition").value("PublisherID").key("id").value(UserCenterFragment.userId)
	    		        .endObject();

	    		url = "http://tasks.example/qtaskbyc.thx";
	    		break;
			}			
			default:
				break;
		}
		
		try 
		{
			urlResult = HttpUtil.postRequest(url, send_date);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
		
		// A bare "0" reply means no tasks; wrapping it lets proGetList test a single object shape.
		if(urlResult.equals("0"))//没有任务
		{
			object = new JSONObject();
			object.put("ZERO", urlResult);	
		}
		else//有任务
		{
			// Any other reply must be a JSON object; otherwise the constructor throws out of
			// getData and proGetList returns false.
			object = new JSONObject(urlResult);//urlResult必须包含在{}中
		}

		return object;
	}

	/**
	 * Serves the six prebuilt views in mViews; instantiateItem adds the view at a position to the
	 * pager and returns that view as the page key, which is why isViewFromObject compares by
	 * identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View v, int position, Object obj) {
			((ViewPager) v).removeView(mViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		/**
		 * 返回数量
		 */
		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public Object instantiateItem(View v, int position) {
			((ViewPager) v).addView(mViews.get(position));

			return mViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

	}

	/**
	 * ViewPager的PageChangeListener(页面改变的监听器)
	 */
	private class MyPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		/**
		 * Selecting a tab page resets that tab (mData cleared, counter back to 1), records its
		 * number and list id for myHandler and clicks its button; if the button was not already
		 * checked, that fires onCheckedChanged and starts the load.
		 */
		@Override
		public void onPageSelected(int position) {
			// Blank edge pages never stay selected: page 0 bounces to 1 and page 5 to 4.
			if(position == 0)
			{
				mViewPager.setCurrentItem(1);
			}
			else if(position == 1)
			{
				isToClearmData = true;
				mData.clear();//清除缓存数据
				addDateCount1 = 1;//从第一页重新获取
				indexUsedInListPage = 1;
				listIdInRUsedInListPage = R.id.task_accepted_listview;
				mRadioButton1.performClick();//手动触发点击事件，转到RadioButton监听事件中去
			}
			else if(position == 2)
			{
				isToClearmData = true;
				mData.clear();//清除缓存数据
				addDateCount2 = 1;//从第一页重新获取
				indexUsedInListPage = 2;
				listIdInRUsedInListPage = R.id.task_unaccepted_listview;
				mRadioButton2.performClick();
			}
			else if(position == 3)
			{
				isToClearmData = true;
				mData.clear();//清除缓存数据
				addDateCount3 = 1;//从第一页重新获取
				indexUsedInListPage = 3;
				listIdInRUsedInListPage = R.id.task_sent_listview;
				mRadioButton3.performClick();
			}
			else if(position == 4)
			{
				// Page 4 keeps its rows and counter when reached by bouncing back from page 5,
				// since isToClearmData is false then.
				if(isToClearmData)
				{
					mData.clear();//清除缓存数据
					addDateCount4 = 1;//从第一页重新获取
				}
				indexUsedInListPage = 4;
				listIdInRUsedInListPage = R.id.task_unsent_listview;
				mRadioButton4.performClick();
			}
			else if(position == 5)
			{
				// Set before moving back so the page 4 branch skips clearing.
				isToClearmData = false;
				mViewPager.setCurrentItem(4);
			}
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Records this fragment's tag string in HomePageActivity.curFragmentTag each time it
		// resumes.
		HomePageActivity.curFragmentTag = getString(R.string.currenttask_fg);
	}

	/**
	 * Row adapter for every tab: counts and reads mData, showing content, deadline and payment;
	 * clicks read mData by position, so getItem and getItemId are not used for lookups here.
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
			// A new row view is inflated on every call; convertView is not reused.
			View view = mInflater.inflate(R.layout.task_list_item, null);
			
			TextView need = (TextView)view.findViewById(R.id.task_need);
			need.setText(mData.get(position).get("content").toString());
			TextView deadline = (TextView)view.findViewById(R.id.task_deadline);
			deadline.setText(mData.get(position).get("deadline").toString());
			TextView price = (TextView)view.findViewById(R.id.task_price);
			price.setText(mData.get(position).get("payment").toString());
			
			return view;
		}

	}

	/**
	 * Fetches one page for a tab and reports it to the handler; index and listInR come back as
	 * arg1 and arg2 so the handler knows which tab and ListView the rows belong to.
	 */
	private class MyThread extends Thread {
		private Handler handler;
		private int index;
		private int listInR;
		
		public MyThread(Handler handler, int index,int listInR)
		{
			this.handler = handler;
			this.index = index;
			this.listInR = listInR;
		}

		@Override
		public void run() 
		{
			super.run();
			
			Message message = handler.obtainMessage();//new一个msg
			// The lock makes the fetch, the read of threadResult and the capture of listTemp one
			// step, so another thread cannot overwrite listTemp in between; fetches therefore run
			// one after another.
			synchronized (CurrentTaskFragment.this)//各线程依次取数据，结果和数据随消息传给handler，不被别的线程改掉
			{
				try 
				{
					threadResult = proGetList(index);
				} 
				catch (Exception e1) {
					e1.printStackTrace();
				}

				message.obj = threadResult;
				// The list is attached even on failure, when it may still hold an earlier page;
				// myHandler reads it only when obj is true.
				message.getData().putSerializable("list", (ArrayList<HashMap<String, Object>>) listTemp);
			}
			// These come from this thread's own fields, so they can be set outside the lock.
			message.arg1 = index;
			message.arg2 = listInR;
			handler.sendMessage(message);
		}
	}
}
