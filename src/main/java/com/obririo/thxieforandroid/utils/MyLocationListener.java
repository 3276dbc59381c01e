/*
 * Receives location callbacks and copies each fix's address, city, city code and district into
 * public statics that other code reads; a null fix leaves the previous values untouched.
 */
package com.obririo.thxieforandroid.utils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

/**
 * 定位监听：保存每次定位得到的地址、城市、城市编码和区县
 */
public class MyLocationListener implements BDLocationListener {

	public static String myLocation;// 详细地址
	public static String myCity;// 城市
	public static String myCityCode;// 城市编码
	public static String myDistrict;// 区县

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null) {
			return;
		}
		myLocation = location.getAddrStr();
		myCity = location.getCity();
		myCityCode = location.getCityCode();
		myDistrict = location.getDistrict();
	}
}
