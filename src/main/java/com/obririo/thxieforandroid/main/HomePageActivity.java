/*
 * Hosts the home screen: a bottom bar of four tabs above a shared content container, R.id.content.
 * onCreate reads the "FRAGMENT" extra, raises one of the one-shot flags and calls
 * setCurrentFragment. That method replaces the container with the page the flag names and then
 * clears the flag. Tab clicks go through setTabSelection and switchFragment instead, which detach
 * the page under curFragmentTag and attach or add the target one. Both paths share the
 * fragmentTransaction field. ensureTransaction creates it when it is null, and commitTransactions
 * commits it and resets it to null. The back key returns to the home page, and a second press
 * within two seconds exits the app.
 */
package com.obririo.thxieforandroid.main;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.user.LoginActivity;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.MyLocationListener;
import com.obririo.thxieforandroid.utils.NSService;

import java.util.HashMap;
import java.util.List;

/**
 * 首页Activity
 * 
 */
public class HomePageActivity extends FragmentActivity implements
		View.OnClickListener {
	private static final String TAG = "MainActivity";// 日志Tag

	private Intent myIntent;
	private Bundle myBundle;
	/**
	 * Time of the last "press again to exit" prompt. Its start value of 0 makes the first back
	 * press always count as more than two seconds after the prompt.
	 */
	private long exitTime = 0;// 点击退出的时间
	/**
	 * Static, so it lives for the whole process rather than for one activity instance. The network
	 * and update dialogs therefore appear on the first normal entry only, even if the activity is
	 * created again.
	 */
	private static boolean isFirstTimeIn = true;// 是否第一次进入HomePageActivity
	/**
	 * Each of these flags is raised by onCreate and consumed, then reset, by setCurrentFragment.
	 * Only one page is chosen per call.
	 */
	private boolean isShowCurTaskAfterLogin = false;// 是否第一次登录,且是否显示CurTaskFragment
	private boolean isLoginBack = false;// 登录后是否返回UserCenterFragment
	private boolean isMyRleaseBack = false;// 我的发布，是否返回RequirementFragment
	private boolean isTaskBackToLife = false;// 是否从任务页面返回LifeFragment
	private boolean isTaskBackToTechnology = false;// 是否从任务页面返回TechnologyFragment
	private boolean isTaskBackToQuestion = false;// 是否从任务页面返回QuestionFragment
	private boolean isTaskBackToSeller = false;// 是否从商业服务页面返回街边小店Fragment
	private boolean isTaskBackToWelfare = false;// 是否从任务页面返回WelfareFragment
	public static boolean isFragmentBack = false;// 判断是否返回到首页或者更多Fragment
	/**
	 * Only switchFragment assigns this field. setCurrentFragment leaves it unchanged.
	 */
	public static String curFragmentTag;// 当前选中的Fragment标签
	private View reqLayout;// 需求layout
	private View userCenterLayout;// 我的layout
	private View curTaskLayout;// 当前任务layout
	private View settingLayout;// 设置layout
	private ImageView reqImage;// 需求图片
	private ImageView userCenterImage;// 我的图片
	private ImageView curTaskImage;// 订单中心图片
	private ImageView settingImage;// 设置图片
	private Button curTaskNumber;// 当前任务的数量
	private RequirementFragment reqFragment;
	public UserCenterFragment userCenterFragment;
	private CurrentTaskFragment curTaskFragment;
	private SettingFragment settingFragment;
	private HomePageFragment homepageFragment;
	private LifeServiceFragment lifeServiceFragment;
	private TechnologyServiceFragment technologyServiceFragment;
	private QuestionServiceFragment questionServiceFragment;
	private SellerServiceFragment sellerServiceFragment;
	private WelfareServiceFragment welfareServiceFragment;
	private List<HashMap<String, Object>> mData;

	private FragmentManager fragmentManager;
	/**
	 * Shared by setCurrentFragment, setTabSelection and the attach and detach helpers.
	 * commitTransactions resets it to null after each commit.
	 */
	private FragmentTransaction fragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage);
		// Created up front so that setCurrentFragment's current-task branch can reuse this
		// instance.
		curTaskFragment = new CurrentTaskFragment();// 实例化当前任务Fragment

		// 将该Activity压入MyApplication的Activity栈中
		MyApplication.getInstance().addActivtiy(this);

		initViews();

		// 设置当前任务的数量
		curTaskNumber = (Button) findViewById(R.id.btn_curTask_number);
		// The unread badge is hidden when nobody is logged in, when there is no count, or when the
		// count is "0". Otherwise it shows the count text, for example "3".
		if (UserCenterFragment.userNameStatic == null
				|| UserCenterFragment.unReadNumber == null
				|| UserCenterFragment.unReadNumber.equals("0")) {
			curTaskNumber.setVisibility(View.INVISIBLE);
		} else {
			curTaskNumber.setText(UserCenterFragment.unReadNumber);
		}

		fragmentManager = getSupportFragmentManager();
		// Each branch below matches the "FRAGMENT" extra against one page name and raises the
		// matching flag before calling setCurrentFragment. With no extras at all, the final branch
		// shows the home page.
		myBundle = getIntent().getExtras();// 获得登录页面包裹的数据
		//从登录页面返回首页，设置首页的当前页面为UserCenterFragment
		if (myBundle!=null && getIntent().getExtras().getString("FRAGMENT")
				.equals("userCenter")) {
			isLoginBack = true;
			// 设置当前Activity所显示的Fragment页面
			setCurrentFragment();
		//我的发布，返回RequirementFragment
		} else if (myBundle!=null && getIntent().getExtras().getString("FRAGMENT")
				.equals("releaseTask")) {
			isMyRleaseBack = true;
			// 设置当前Activity所显示的Fragment页面
			setCurrentFragment();
		//首次登录，跳转显示CurTaskFragment
		} else if (myBundle!=null && getIntent().getExtras().getString("FRAGMENT")
				.equals("curTask")) {
			isShowCurTaskAfterLogin = true;
			// 设置当前Activity所显示的Fragment页面
			setCurrentFragment();
		//任务返回生活服务页面
		} else if (myBundle!=null && getIntent().getExtras().getString("FRAGMENT")
				.equals("lifeService")) {
			isTaskBackToLife = true;
			// 设置当前Activity所显示的Fragment页面
			setCurrentFragment();
		//任务返回技术服务页面
		} else if (myBundle!=null && getIntent().getExtras().getString("FRAGMENT")
				.equals("technologyService")) {
			isTaskBackToTechnology = true;
			// 设置当前Activity所显示的Fragment页面
			setCurrentFragment();
		//任务返回问题服务页面
		} else if (myBundle!=null && getIntent().getExtras().getString("FRAGMENT")
				.equals("questionService")) {
			isTaskBackToQuestion = true;
			// 设置当前Activity所显示的Fragment页面
			setCurrentFragment();
		//任务返回商城/街边小店页面
		} else if (myBundle!=null && getIntent().getExtras().getString("FRAGMENT")
				.equals("sellerService")) {
			isTaskBackToSeller = true;
			// 设置当前Activity所显示的Fragment页面
			setCurrentFragment();
		//任务返回福利服务页面
		} else if (myBundle!=null && getIntent().getExtras().getString("FRAGMENT")
				.equals("welfareService")) {
			isTaskBackToWelfare = true;
			// 设置当前Activity所显示的Fragment页面
			setCurrentFragment();
		//正常进入首页
		} else {
			// 设置当前Activity所显示的Fragment页面
			if (isFirstTimeIn) {// 首次进入该Activity显示HomePage,之后的提示自动改为FALSE
				isFirstTimeIn = false;
				// The no-network dialog and the update prompt appear only on the first normal entry.
				if (isOpenNetwork() == false) {

					// 提示打开网络
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle("温馨提示")
							.setMessage("当前网络无连接，请检查网络网络设置！");

					dialog.setPositiveButton("前往设置",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										Intent myIntent;
										// The SDK string is parsed as an integer. Above
										// GINGERBREAD_MR1 (API 10) the generic wireless settings
										// action is used. At API 10 or lower, for example API 8,
										// the settings app's WirelessSettings screen is opened by
										// explicit component.
										String sdkVersion = Build.VERSION.SDK;
										if (Integer.valueOf(sdkVersion) > Build.VERSION_CODES.GINGERBREAD_MR1) {
											myIntent = new Intent(
													Settings.ACTION_WIRELESS_SETTINGS);
										} else {
											myIntent = new Intent();
											ComponentName comp = new ComponentName(
													"com.android.settings",
													"com.android.settings.WirelessSettings");
											myIntent.setComponent(comp);
											myIntent.setAction(Intent.ACTION_VIEW);
										}
										startActivity(myIntent);
									} catch (Exception e) {
										// Any failure to start the settings screen is printed and
										// otherwise ignored, so the dialog simply closes.
										e.printStackTrace();
									}
								}
							}).setNegativeButton("取消", null).show();
				}
				
				//是否有新版本
				if (NSService.url != null && !NSService.url.equals("")
						&& !NSService.url.equals("newest")) {
					// 提示更新
					AlertDialog.Builder newBuilder = new AlertDialog.Builder(this);
					newBuilder.setTitle("温馨提示")
							.setMessage("发现新版本，是否下载？");

					newBuilder.setPositiveButton("立即下载",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Opens the download address with ACTION_VIEW, which is
									// handled by whatever app views web links.
									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse("http://www.app.example/dl"));
									startActivity(intent);
								}
							}).setNegativeButton("以后再说", null).show();
				}
			}

			// Reached on every normal entry, first or not. No flag is set here, so
			// setCurrentFragment falls through to the home page branch.
			setCurrentFragment();
		}

		// 首次进入主界面显示定位信息
		if (NSService.isShowMyLocation) {
			// The flag is cleared before the toast, so the location is announced at most once, and
			// only when a location is already known.
			NSService.isShowMyLocation = false;
			if (MyLocationListener.myLocation != null) {
				String myLocationInfo = "当前位置：" + MyLocationListener.myLocation;
				Toast toast = Toast.makeText(getApplication(), myLocationInfo,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: on the home page, a back press at time T shows the prompt and sets exitTime
			// to T. A second press at T+1500 ms is within 2000 ms, so the app exits. A press at
			// T+2500 ms shows the prompt again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				if (!TextUtils.equals(curFragmentTag, getString(R.string.homepage_fg))) {// 如果当前页面不是第一页，返回第一页
					// Dropping the cached instance makes setCurrentFragment build a fresh
					// HomePageFragment. With every flag false, it takes the home page branch.
					homepageFragment = null;
					setCurrentFragment();
				} else {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				}
			} else {
				// Stops the background service before closing every activity that MyApplication
				// has tracked.
				stopService(WelcomeActivity.serviceIntent);
				MyApplication.getInstance().exit();
			}
			// The back key is always consumed here, so the default back handling never runs for
			// it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 实例化控件
	 */
	private void initViews() {
		userCenterLayout = findViewById(R.id.userCenter_layout);
		reqLayout = findViewById(R.id.requirement_layout);
		curTaskLayout = findViewById(R.id.currentTask_layout);
		settingLayout = findViewById(R.id.setting_layout);

		userCenterImage = (ImageView) findViewById(R.id.pic_userCenter);
		reqImage = (ImageView) findViewById(R.id.pic_req);
		curTaskImage = (ImageView) findViewById(R.id.pic_currentTask);
		settingImage = (ImageView) findViewById(R.id.pic_setting);

		reqLayout.setOnClickListener(this);
		userCenterLayout.setOnClickListener(this);
		curTaskLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.requirement_layout:
			setTabSelection(getString(R.string.requirement_fg));
			break;
		case R.id.userCenter_layout:
			setTabSelection(getString(R.string.usercenter_fg));
			break;
		case R.id.currentTask_layout:
			// The current-task tab needs a logged-in user. Without one, LoginActivity opens with a
			// FROM marker and the tab does not switch.
			if (UserCenterFragment.userNameStatic == null) {
				myBundle = new Bundle();
				myBundle.putString("FROM", "fromCurTaskFragment");
				myIntent = new Intent(HomePageActivity.this,
						LoginActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
				break;
			}

			setTabSelection(getString(R.string.currenttask_fg));
			break;
		case R.id.setting_layout:
			setTabSelection(getString(R.string.setting_fg));
			break;
		default:
			break;
		}
	}

	/**
	 * 设置当前要显示的界面
	 */
	public void setCurrentFragment() {
		// 将所有图标设置成未点击状态
		clearSelection();

		// 开启一个Fragment事务
		fragmentManager = getSupportFragmentManager();
		// Opened fresh each time. The single replace below swaps out whatever currently fills
		// R.id.content.
		fragmentTransaction = fragmentManager.beginTransaction();

		// Checked in this order. Each branch clears only its own flag and highlights its tab icon.
		// The service pages highlight no icon, so all four stay in the state clearSelection left.
		if (isLoginBack) {// 从登录页面返回
			isLoginBack = false;
			if (userCenterFragment == null) {// 如果fragment为null，则进行实例化
				userCenterFragment = new UserCenterFragment();
			}

			// 添加一个新的Fragment页面
			fragmentTransaction.replace(R.id.content, userCenterFragment,
					getString(R.string.usercenter_fg));
			userCenterImage.setImageResource(R.drawable.gerenzhongxinanxia);
		} else if (isShowCurTaskAfterLogin) {// 刚刚登录完成,且显示CurTaskFragment
			isShowCurTaskAfterLogin = false;
			if (curTaskFragment == null) {// 如果fragment为null，则进行实例化
				curTaskFragment = new CurrentTaskFragment();
			}

			// 添加一个新的Fragment页面
			fragmentTransaction.replace(R.id.content, curTaskFragment,
					getString(R.string.currenttask_fg));
			curTaskImage.setImageResource(R.drawable.dangqianrenwuanxia);
		} else if (isMyRleaseBack) {// 我的发布返回RequirementFragment
			isMyRleaseBack = false;
			if (reqFragment == null) {// 如果fragment为null，则进行实例化
				reqFragment = new RequirementFragment();
			}

			// 添加一个新的Fragment页面
			fragmentTransaction.replace(R.id.content, reqFragment,
					getString(R.string.requirement_fg));
			reqImage.setImageResource(R.drawable.fabuxuqiuanxia);
		} else if (isTaskBackToLife) {//任务返回生活服务页面
			isTaskBackToLife = false;
			if (lifeServiceFragment == null) {// 如果fragment为null，则进行实例化
				lifeServiceFragment = new LifeServiceFragment();
			}

			// 添加一个新的Fragment页面
			fragmentTransaction.replace(R.id.content, lifeServiceFragment,
					getString(R.string.life_service));
		} else if (isTaskBackToTechnology) {//任务返回技术服务页面
			isTaskBackToTechnology = false;
			if (technologyServiceFragment == null) {// 如果fragment为null，则进行实例化
				technologyServiceFragment = new TechnologyServiceFragment();
			}

			// 添加一个新的Fragment页面
			fragmentTransaction.replace(R.id.content, technologyServiceFragment,
					getString(R.string.technology_service));
		} else if (isTaskBackToQuestion) {//任务返回问题服务页面
			isTaskBackToQuestion = false;
			if (questionServiceFragment == null) {// 如果fragment为null，则进行实例化
				questionServiceFragment = new QuestionServiceFragment();
			}

			// 添加一个新的Fragment页面
			fragmentTransaction.replace(R.id.content, questionServiceFragment,
					getString(R.string.question_service));
		} else if (isTaskBackToSeller) {//任务返回商城页面
			isTaskBackToSeller = false;
			if (sellerServiceFragment == null) {// 如果fragment为null，则进行实例化
				sellerServiceFragment = new SellerServiceFragment();
			}

			// 添加一个新的Fragment页面
			fragmentTransaction.replace(R.id.content, sellerServiceFragment,
					getString(R.string.service_seller));
		} else if (isTaskBackToWelfare) {//任务返回福利服务页面
			isTaskBackToWelfare = false;
			if (welfareServiceFragment == null) {// 如果fragment为null，则进行实例化
				welfareServiceFragment = new WelfareServiceFragment();
			}

			// 添加一个新的Fragment页面
			fragmentTransaction.replace(R.id.content, welfareServiceFragment,
					getString(R.string.service_welfare));
		} else {
			if (homepageFragment == null) {// 如果fragment为null，则进行实例化
				homepageFragment = new HomePageFragment();
			}

			// 添加一个新的Fragment页面
			fragmentTransaction.replace(R.id.content, homepageFragment,
					getString(R.string.homepage_fg));
		}

		// Commits and adds the change to the back stack, but only if the replace was recorded.
		commitTransactions();

		// 允许网络设置提示
		NSService.isShowNoNet = true;
	}

	/**
	 * 设置选项卡显示的状态，当用户点击图标时，替换成选中状态的图片
	 * 
	 * @param tag
	 *            要切换到的Fragment标签
	 */
	public void setTabSelection(String tag) {
		// 将所有图标设置成未点击状态
		clearSelection();

		// 开启一个Fragment事务
		fragmentTransaction = fragmentManager.beginTransaction();

		/* 实例化切换的Fragment */
		if (TextUtils.equals(tag, getString(R.string.requirement_fg))) {
			// Only the four bar tabs change an icon. The service tags instantiate their page field
			// and leave every icon unselected.
			reqImage.setImageResource(R.drawable.fabuxuqiuanxia);
			if (reqFragment == null) {// 如果fragment为null，则进行实例化
				reqFragment = new RequirementFragment();
			}
		} else if (TextUtils.equals(tag, getString(R.string.usercenter_fg))) {
			userCenterImage.setImageResource(R.drawable.gerenzhongxinanxia);
			if (userCenterFragment == null) {// 如果fragment为null，则进行实例化
				userCenterFragment = new UserCenterFragment();
			}
		} else if (TextUtils.equals(tag, getString(R.string.currenttask_fg))) {
			curTaskImage.setImageResource(R.drawable.dangqianrenwuanxia);
			if (curTaskFragment == null) {// 如果fragment为null，则进行实例化
				curTaskFragment = new CurrentTaskFragment();
			}
		} else if (TextUtils.equals(tag, getString(R.string.setting_fg))) {
			settingImage.setImageResource(R.drawable.shezhianxia);
			if (settingFragment == null) {// 如果fragment为null，则进行实例化
				settingFragment = new SettingFragment();
			}
		} else if (TextUtils.equals(tag, getString(R.string.life_service))) {
			if (lifeServiceFragment == null) {// 如果fragment为null，则进行实例化
				lifeServiceFragment = new LifeServiceFragment();
			}
		} else if (TextUtils.equals(tag, getString(R.string.technology_service))) {
			if (technologyServiceFragment == null) {// 如果fragment为null，则进行实例化
				technologyServiceFragment = new TechnologyServiceFragment();
			}
		} else if (TextUtils.equals(tag, getString(R.string.question_service))) {
			if (questionServiceFragment == null) {// 如果fragment为null，则进行实例化
				questionServiceFragment = new QuestionServiceFragment();
			}
		} else if (TextUtils.equals(tag, getString(R.string.service_seller))) {
			if (sellerServiceFragment == null) {// 如果fragment为null，则进行实例化
				sellerServiceFragment = new SellerServiceFragment();
			}
		} else if (TextUtils.equals(tag, getString(R.string.service_welfare))) {
			if (welfareServiceFragment == null) {// 如果fragment为null，则进行实例化
				welfareServiceFragment = new WelfareServiceFragment();
			}
		}

		switchFragment(tag);
	}

	/**
	 * 切换Fragment
	 * 
	 * @param tag
	 *            Fragment标签
	 */
	private void switchFragment(String tag) {
		// Nothing happens when the target is already current. For example, tapping Settings twice
		// commits nothing the second time. The page is detached before the new one is attached, so
		// only one of them keeps a view in the container.
		if (!TextUtils.equals(tag, curFragmentTag)) {
			if (curFragmentTag != null) {
				detachFragment(getFragment(curFragmentTag));
			}
			attachFragment(R.id.content, getFragment(tag), tag);
			curFragmentTag = tag;

			commitTransactions();
		}
	}

	/**
	 * 删除Fragment
	 * 
	 * @param fragment
	 *            Fragment对象
	 */
	private void detachFragment(Fragment fragment) {
		// Skips a missing page, or one that is already detached, so no empty operation is queued
		// for it.
		if (fragment != null && !fragment.isDetached()) {
			ensureTransaction();
			fragmentTransaction.detach(fragment);
		}
	}

	/**
	 * 保证Transaction处于Ready状态
	 * 
	 * @return 处于Ready状态的fragmentTransaction
	 */
	private FragmentTransaction ensureTransaction() {
		// Only creates a transaction when none is pending, so steps added before a commit all
		// share one transaction.
		if (fragmentTransaction == null) {
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);// 设置过渡方式，淡入淡出
		}
		return fragmentTransaction;
	}

	/**
	 * 获取Fragment对象
	 * 
	 * @param tag
	 *            Fragment标签
	 * @return 返回Fragment对象
	 */
	private Fragment getFragment(String tag) {
		// First looks for a fragment already registered under this tag by an earlier add or
		// replace. Only if none exists does it ask BaseFragment for a new one, which can still be
		// null.
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = BaseFragment.newInstance(getApplicationContext(), tag);
		}
		return fragment;
	}

	/**
	 * 添加Fragment
	 * 
	 * @param containerId
	 *            ContainerView的id
	 * @param fragment
	 *            需要添加的Fragment
	 * @param tag
	 *            标签
	 */
	private void attachFragment(int containerId, Fragment fragment, String tag) {
		if (fragment != null) {
			// A detached page is reattached, which rebuilds its view from the kept instance. A
			// page never added is added under its tag so findFragmentByTag finds it next time. A
			// page that is already added and attached needs nothing.
			if (fragment.isDetached()) {
				ensureTransaction();
				fragmentTransaction.attach(fragment);
			} else if (!fragment.isAdded()) {
				ensureTransaction();
				fragmentTransaction.add(containerId, fragment, tag);
			}
		}
	}

	/**
	 * 提交事务
	 */
	private void commitTransactions() {
		// Empty transactions are not committed. Resetting the field afterwards forces the next
		// step to begin a new transaction.
		if (fragmentTransaction != null && !fragmentTransaction.isEmpty()) {
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			fragmentTransaction = null;
		}
	}

	/**
	 * 清除掉所有的选中状态。
	 */
	public void clearSelection() {
		// Resets all four tab icons to their unselected images before a caller highlights one.
		reqImage.setImageResource(R.drawable.fabuxuqiu);
		userCenterImage.setImageResource(R.drawable.gerenzhongxin);
		curTaskImage.setImageResource(R.drawable.dangqianrenwu);
		settingImage.setImageResource(R.drawable.shezhi);
	}

	/**
	 * 判断是否打开数据连接
	 * 
	 * @return 是否打开数据连接
	 */
	private boolean isOpenNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this returns false. Otherwise the result is whether that network
		// is available.
		if (connManager.getActiveNetworkInfo() != null) {
			return connManager.getActiveNetworkInfo().isAvailable();
		}

		return false;
	}
}
