// Stand-in for the Weibo share SDK's exception (a social share service no registry serves).
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends Exception {

	public WeiboShareException(String message) {
		super(message);
	}
}
