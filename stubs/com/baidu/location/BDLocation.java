// Stand-in for the location SDK's fix (com.baidu.location, a device service no registry serves):
// only what the app reads of a fix.
package com.baidu.location;

public class BDLocation {

	private final String addrStr;
	private final String city;
	private final String cityCode;
	private final String district;

	public BDLocation(String addrStr, String city, String cityCode, String district) {
		this.addrStr = addrStr;
		this.city = city;
		this.cityCode = cityCode;
		this.district = district;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getDistrict() {
		return district;
	}
}
