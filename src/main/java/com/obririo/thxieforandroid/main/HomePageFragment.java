/*
 * Shows the home screen: an image carousel that advances on its own, a search entry, up to four
 * scan-history shortcuts read from shared preferences, service entries and the current city.
 * onCreateView inflates the layout, builds the carousel pages and dots, and wires every click
 * listener. onStart schedules a ScrollTask on a single-thread executor; it advances the shared
 * currentItem index and posts to a Handler, which moves the ViewPager. MyPageChangeListener then
 * updates the title and dots, and onStop shuts the executor down.
 */
package com.obririo.thxieforandroid.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.task.TaskActivity;
import com.obririo.thxieforandroid.user.SearchActivity;
import com.obririo.thxieforandroid.utils.MyLocationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The parent Activity must be a HomePageActivity, because the cast in onCreateView fails with any
 * other host.
 */
public class HomePageFragment extends BaseFragment {

	/**
	 * Root view inflated in onCreateView and returned to the host; every findViewById below
	 * searches inside it.
	 */
	private View homepageLayout;
	private Intent myIntent;
	private Bundle myBundle;
	private HomePageActivity homepage;

	private ViewPager viewPager; // android-support-v4中的滑动组件
	private List<ImageView> imageViews; // 滑动的图片集合
	private List<View> dots; // 图片标题正文的那些点
	private TextView tv_title, homeLocation;
	private EditText etSearch;

	private Button btnLifeService, btnTechnologyService, btnWholeService;

	/**
	 * imageResIds and titles are parallel arrays: index i of one describes page i of the other.
	 */
	private int[] imageResIds; // 图片ID
	private String[] titles; // 图片标题

	/**
	 * Static, so other classes can read the same history store; it stays null until the first
	 * onCreateView assigns it.
	 */
	public static SharedPreferences spScanHistroy;
	private TextView tvScanHint, tvScanHistroy1, tvScanHistroy2,
			tvScanHistroy3, tvScanHistroy4; // 扫描历史记录

	private LinearLayout linear_buyer; // 买家帮简介区块
	private RelativeLayout rel_buyer; // 点击下去展开书签效果
	private RelativeLayout rel_seller;
	private RelativeLayout rel_welfare;
	private LayoutInflater myInflater;
	private View view_buyer;

	private String myCity;

	/**
	 * Index of the page on screen, shared by three writers: the background ScrollTask,
	 * onPageSelected after a swipe or switch, and the Handler that reads it.
	 */
	private int currentItem = 0; // 当前图片的索引号
	/**
	 * 定时轮训器，由Executors.newSingleThreadScheduledExecutor()创建
	 */
	private ScheduledExecutorService SEService; // 轮训指示器

	// 切换当前显示的图片
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A Handler built without a Looper binds to the thread that creates the fragment, so
			// the page switch runs there rather than on the executor thread that sent the message.
			viewPager.setCurrentItem(currentItem); // 切换当前显示的图片
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*
		 * 每个fragment在被创建的时候都会对应一个布局,所以要将homepage_layout布局中添加到fragmentt中
		 * 然后返回该layout给activity进行管理显示
		 */
		homepageLayout = inflater.inflate(R.layout.homepage_layout, container,
				false);

		/** 头条区 **/
		// 设置显示的图片
		imageResIds = new int[] { R.drawable.a, R.drawable.b, R.drawable.c,
				R.drawable.d, R.drawable.e };

		// 设置标题
		titles = new String[imageResIds.length];
		// The titles array takes its length from imageResIds, so adding an image also needs a
		// title here, or the title view shows null for that page.
		titles[0] = "巩俐不低俗，我就不能低俗";
		titles[1] = "朴树又回来啦！再唱经典老歌引万人大合唱";
		titles[2] = "揭秘北京电影如何升级";
		titles[3] = "乐视网TV版大派送";
		titles[4] = "热血屌丝的反杀";

		// 设置ViewPager滑动的图片(数据源),设置viewpager中每一个item的图片
		imageViews = new ArrayList<ImageView>();

		ImageView imageView;
		// Builds one ImageView per resource, in order, so imageViews.get(i) shows imageResIds[i];
		// the adapter hands out these same instances.
		for (int i = 0; i < imageResIds.length; i++) {
			/*
			 * 设置ViewPager滑动的图片,等同于每个ViewPager中item view显示
			 * Adapter中的方法：
			 * instantiateItem()：判断下标，添加ImageView对象
			 * isViewFromObject():返回相同，确认载入视图 destroyItem():从容器（ViewPager中）删除View
			 */
			imageView = new ImageView(getActivity());
			imageView.setImageResource(imageResIds[i]);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(imageView);
		}

		// 设置图片的标题正文:就是viewpager的标题正文那几个点

		dots = new ArrayList<View>();// 控件实例化
		// Dot order must match page order, because onPageSelected indexes this list by page
		// position.
		dots.add(homepageLayout.findViewById(R.id.ad_dot0));
		dots.add(homepageLayout.findViewById(R.id.ad_dot1));
		dots.add(homepageLayout.findViewById(R.id.ad_dot2));
		dots.add(homepageLayout.findViewById(R.id.ad_dot3));
		dots.add(homepageLayout.findViewById(R.id.ad_dot4));

		// 设置第一次加载的那个图片的标题
		tv_title = (TextView) homepageLayout.findViewById(R.id.ad_txt);
		// Page 0 shows first, and MyPageChangeListener starts with oldPosition 0 to match it.
		tv_title.setText(titles[0]);

		// ViewPager相关设置
		viewPager = (ViewPager) homepageLayout
				.findViewById(R.id.vp);
		viewPager.setAdapter(new MyAdapter());// 设置填充ViewPager页面的适配器
		// 设置一个监听器，当ViewPager中页面改变的时候调用,作用是直设置页标题等
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		// 绑定点击搜索信息的监听
		etSearch = (EditText) homepageLayout.findViewById(R.id.edit_search);
		etSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myIntent = new Intent(getActivity(), SearchActivity.class);
				startActivity(myIntent);
			}
		});

		// 获取扫描历史记录（最近四次历史记录）
		tvScanHint = (TextView) homepageLayout
				.findViewById(R.id.scan_histroy_hint);
		tvScanHistroy1 = (TextView) homepageLayout
				.findViewById(R.id.tv_scan_histroy1);
		tvScanHistroy2 = (TextView) homepageLayout
				.findViewById(R.id.tv_scan_histroy2);
		tvScanHistroy3 = (TextView) homepageLayout
				.findViewById(R.id.tv_scan_histroy3);
		tvScanHistroy4 = (TextView) homepageLayout
				.findViewById(R.id.tv_scan_histroy4);

		// The preference file is opened before the seeding and reads below, which depend on it.
		spScanHistroy = getActivity().getSharedPreferences("scanHistroy",
				Context.MODE_PRIVATE);

		// 第一次设置记录
		if (spScanHistroy.getString("shortName", "") == null
				|| spScanHistroy.getString("shortName", "").equals("")) {
			// Seeds shortName and longName with "1" when they are missing or empty, so any later
			// reader finds a value.
			spScanHistroy.edit().putString("shortName", "1").commit();
		}
		if (spScanHistroy.getString("longName", "") == null
				|| spScanHistroy.getString("longName", "").equals("")) {
			spScanHistroy.edit().putString("longName", "1").commit();
		}

		// 获取记录
		if (!spScanHistroy.getString("shTitle1", "").equals("")) {
			tvScanHint.setVisibility(View.GONE);
			tvScanHistroy1.setVisibility(View.VISIBLE);
			tvScanHistroy1.setText(spScanHistroy.getString("shTitle1", ""));
		}
		if (!spScanHistroy.getString("shTitle2", "").equals("")) {
			tvScanHint.setVisibility(View.GONE);
			tvScanHistroy2.setVisibility(View.VISIBLE);
			tvScanHistroy2.setText(spScanHistroy.getString("shTitle2", ""));
		}
		if (!spScanHistroy.getString("shTitle3", "").equals("")) {
			tvScanHint.setVisibility(View.GONE);
			tvScanHistroy3.setVisibility(View.VISIBLE);
			tvScanHistroy3.setText(spScanHistroy.getString("shTitle3", ""));
		}
		if (!spScanHistroy.getString("shTitle4", "").equals("")) {
			tvScanHint.setVisibility(View.GONE);
			tvScanHistroy4.setVisibility(View.VISIBLE);
			tvScanHistroy4.setText(spScanHistroy.getString("shTitle4", ""));
		}
		// 绑定记录
		tvScanHistroy1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bundle is read from preferences at click time, not when the view was built,
				// so it reflects the slot's current title, kind and sort id.
				myBundle = new Bundle();
				myBundle.putString("FROM", "homePage");
				myBundle.putString("TITLE",
						spScanHistroy.getString("shTitle1", ""));
				myBundle.putString("KIND",
						spScanHistroy.getString("shKind1", ""));
				myBundle.putString("SortID",
						spScanHistroy.getString("shSortID1", ""));
				myIntent = new Intent(getActivity(), TaskActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
			}
		});
		tvScanHistroy2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myBundle = new Bundle();
				myBundle.putString("FROM", "homePage");
				myBundle.putString("TITLE",
						spScanHistroy.getString("shTitle2", ""));
				myBundle.putString("KIND",
						spScanHistroy.getString("shKind2", ""));
				myBundle.putString("SortID",
						spScanHistroy.getString("shSortID2", ""));
				myIntent = new Intent(getActivity(), TaskActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
			}
		});
		tvScanHistroy3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myBundle = new Bundle();
				myBundle.putString("FROM", "homePage");
				myBundle.putString("TITLE",
						spScanHistroy.getString("shTitle3", ""));
				myBundle.putString("KIND",
						spScanHistroy.getString("shKind3", ""));
				myBundle.putString("SortID",
						spScanHistroy.getString("shSortID3", ""));
				myIntent = new Intent(getActivity(), TaskActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
			}
		});
		tvScanHistroy4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myBundle = new Bundle();
				myBundle.putString("FROM", "homePage");
				myBundle.putString("TITLE",
						spScanHistroy.getString("shTitle4", ""));
				myBundle.putString("KIND",
						spScanHistroy.getString("shKind4", ""));
				myBundle.putString("SortID",
						spScanHistroy.getString("shSortID4", ""));
				myIntent = new Intent(getActivity(), TaskActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
			}
		});

		// 查找焦点区域
		linear_buyer = (LinearLayout) homepageLayout
				.findViewById(R.id.linear_buyer);
		rel_buyer = (RelativeLayout) homepageLayout
				.findViewById(R.id.service_buyyer);
		rel_seller = (RelativeLayout) homepageLayout
				.findViewById(R.id.service_seller);
		rel_welfare = (RelativeLayout) homepageLayout
				.findViewById(R.id.service_welfare);
		myInflater = LayoutInflater.from(getActivity());
		// Inflated once with no parent and reused, so collapsing and expanding the buyer block
		// reattaches the same view and keeps its listeners.
		view_buyer = myInflater.inflate(R.layout.folder_buyer, null)
				.findViewById(R.id.table_buyer);

		// 绑定点击事件
		rel_buyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// linear_buyer holds either nothing or view_buyer, so the child count alone
				// decides whether a tap collapses or expands it.
				if (linear_buyer.getChildCount() != 0) {
					// 已经存在视图了
					linear_buyer.removeAllViews();
				} else {
					linear_buyer.addView(view_buyer);
				}
			}
		});
		rel_seller.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the host's tab by label string rather than starting an Activity.
				homepage.setTabSelection(getString(R.string.service_seller));
			}
		});
		rel_welfare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), "此版块暂未开放，敬请期待……",
						Toast.LENGTH_SHORT).show();
			}
		});

		// 三大适配的绑定映射
		homepage = (HomePageActivity) getActivity();
		// The host Activity is cast only now; the listeners above that use homepage run later, on
		// click, so they see it set.
		fragmentManager = homepage.getSupportFragmentManager();

		// These buttons live inside view_buyer, so users reach them only while the buyer block is
		// expanded.
		btnLifeService = (Button) view_buyer
				.findViewById(R.id.btn_life_service);
		btnTechnologyService = (Button) view_buyer
				.findViewById(R.id.btn_technology_service);
		btnWholeService = (Button) view_buyer
				.findViewById(R.id.btn_whole_service);

		btnLifeService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				homepage.setTabSelection(getString(R.string.life_service));
			}
		});
		btnTechnologyService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				homepage.setTabSelection(getString(R.string.technology_service));
			}
		});
		btnWholeService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myBundle = new Bundle();
				myBundle.putString("FROM", "homePage");
				myBundle.putString("what", "wholeService");
				myBundle.putString("TITLE", getResources().getString(
						R.string.whole_service));
				myIntent = new Intent(getActivity(), TaskActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
			}
		});

		// 显示当前位置
		homeLocation = (TextView) homepageLayout.findViewById(R.id.home_locate);
		// The location client stops only once a city has arrived; otherwise it keeps running and
		// the label keeps its layout text.
		if (MyLocationListener.myCity != null) {
			WelcomeActivity.myLocationClient.stop();
			myCity = MyLocationListener.myCity;
			// Drops the last character of the city string, so a six-character value shows as its
			// first five.
			homeLocation.setText(myCity.substring(0, myCity.length() - 1));
		}

		return homepageLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records this fragment as current in the host's static tag each time it comes to the
		// front.
		HomePageActivity.curFragmentTag = getString(R.string.homepage_fg);
	}

	/**
	 * 图片轮播的适配器
	 */
	private class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Five pages, the same count as imageViews, so every position passed to
			// instantiateItem is a valid index.
			return imageResIds.length; // 获取页面的总个数
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity check is
			// enough here.
			return view == object;
		}

		// 将View从container中删除
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * 此方法就是将控件添加到ViewPager中
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			// Pages are never recreated; the same ImageView is added and removed as the pager
			// scrolls.
			return imageViews.get(position);
		}
	}

	/**
	 * 判断当前页面是否改变的监听 当页面改变的时候改变图片底下的点的状态
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0; // 前页标

		// This method will be invoked when a new page becomes selected.
		@Override
		public void onPageSelected(int position) { // position:新索引
			// Storing the position here lets the next timed tick continue from the page the user
			// swiped to.
			currentItem = position; // 获取当前页面索引
			tv_title.setText(titles[position]);
			// 改变黑点状态，让当前页面被选中
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_foused);
			oldPosition = position;
		}

		// This method will be invoked when the current page is scrolled
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		// Called when the scroll state changes
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	// 当Activity显示出来后，每三秒钟切换一次图片显示
	@Override
	public void onStart() {
		// 创建一个单线程的定时任务执行器
		SEService = Executors
				.newSingleThreadScheduledExecutor();

		/*
		 * 提交一个周期性的任务：首次延迟1秒执行，之后每3秒执行一次
		 */
		SEService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);
		// A new executor is created on every start, paired with the shutdown in onStop, so each
		// visible period has exactly one ticking task: first tick after 1 second, then every 3
		// seconds.
		super.onStart();
	}

	/**
	 * 切换任务（实现了runnable接口，交给run()来执行）
	 */
	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			synchronized (viewPager) { // synchronized同步
				// Wraps past the last page: with 5 images, index 4 becomes (4 + 1) % 5 = 0, and 2
				// becomes 3.
				currentItem = (currentItem + 1) % imageViews.size();
				// The empty message carries nothing; handleMessage reads the updated currentItem
				// when it runs.
				handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
			}
		}
	}

	// 当Activity不可见的时候停止切换
	@Override
	public void onStop() {
		// shutdown lets a running tick finish but stops further periodic runs, so the carousel
		// stops advancing while the fragment is not visible.
		SEService.shutdown();
		super.onStop();
	}
}
