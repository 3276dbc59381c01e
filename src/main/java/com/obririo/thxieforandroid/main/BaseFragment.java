/*
 * Maps a fragment tag string to a new page fragment, so HomePageActivity can build the page for a
 * tab or service it has not yet added. The tag is compared with string resource values, so the
 * tags that work are those resource texts. A tag that matches none of them yields null.
 */
package com.obririo.thxieforandroid.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.obririo.thxieforandroid.R;

/**
 * 自己定义的Fragment父类
 * 
 */
public class BaseFragment extends Fragment {

	/**
	 * Declared here but not read by any code in this class.
	 */
	private static final String TAG = "BaseFragment";//日志Tag
	
	/**
	 * Copied once, when this class is first initialized. Later assignments to
	 * HomePageActivity.curFragmentTag do not update this field.
	 */
	public static String curFragmentTag = HomePageActivity.curFragmentTag;
	
	public FragmentManager fragmentManager;
	public FragmentTransaction fragmentTransaction;

	public static BaseFragment newInstance(Context context, String tag) {
		// Stays null when the tag matches no branch, for example the home page tag.
		BaseFragment fragment = null;
		// 根据参数判断是哪个Fragment页面
		if (TextUtils.equals(tag, context.getString(R.string.requirement_fg))) {
			fragment = new RequirementFragment();
		} else if (TextUtils.equals(tag, context
				.getString(R.string.usercenter_fg))) {
			fragment = new UserCenterFragment();
		} else if (TextUtils.equals(tag, context
				.getString(R.string.currenttask_fg))) {
			fragment = new CurrentTaskFragment();
		} else if (TextUtils.equals(tag, context.getString(R.string.setting_fg))) {
			fragment = new SettingFragment();
		} else if (TextUtils.equals(tag, context.getString(R.string.life_service))) {
			fragment = new LifeServiceFragment();
		} else if (TextUtils.equals(tag, context.getString(R.string.technology_service))) {
			fragment = new TechnologyServiceFragment();
		} else if (TextUtils.equals(tag, context.getString(R.string.question_service))) {
			fragment = new QuestionServiceFragment();
		} else if (TextUtils.equals(tag, context.getString(R.string.service_seller))) {
			fragment = new SellerServiceFragment();
		} else if (TextUtils.equals(tag, context.getString(R.string.service_welfare))) {
			fragment = new WelfareServiceFragment();
		}
		
		return fragment;
	}

	/**
	 * Always reports the touch as not consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
}
