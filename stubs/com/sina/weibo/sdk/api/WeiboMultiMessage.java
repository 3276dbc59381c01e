// Stand-in for the Weibo share SDK's message (a social share service no registry serves).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
}
