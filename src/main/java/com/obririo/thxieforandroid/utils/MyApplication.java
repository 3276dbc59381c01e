/*
 * Keeps a process-wide record of opened activities so that exit() can finish them all at once.
 * Screens call addActivtiy from their onCreate, and the application's own onCreate stores itself
 * as the shared instance that getInstance() hands out.
 */
package com.obririo.thxieforandroid.utils;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序类：记录打开的Activity，退出时全部关闭
 */
public class MyApplication extends Application {

	private static MyApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here so getInstance() returns the framework-created application instead of building
		// one.
		instance = this;
	}

	/**
	 * 单例
	 */
	public static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	/**
	 * 将Activity压入栈中
	 */
	public void addActivtiy(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭所有Activity
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Clearing after the loop drops the references, so a later exit() does not finish the same
		// activities again.
		activityList.clear();
	}
}
