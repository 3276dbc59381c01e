// Stand-in for the Weibo share SDK's download prompt callback (a social share service).
package com.sina.weibo.sdk.api.share;

public interface IWeiboDownloadListener {

	void onCancel();
}
