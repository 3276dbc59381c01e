// Stand-in for the Weibo share SDK's result callback (a social share service no registry serves).
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
