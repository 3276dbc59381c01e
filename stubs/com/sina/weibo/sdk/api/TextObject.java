// Stand-in for the Weibo share SDK's text object (a social share service no registry serves).
package com.sina.weibo.sdk.api;

public class TextObject {

	public String text;
}
