// Stand-in for the Weibo share SDK's request base (a social share service no registry serves).
package com.sina.weibo.sdk.api.share;

public class BaseRequest {

	public String transaction;
}
