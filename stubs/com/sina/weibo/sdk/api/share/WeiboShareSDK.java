// Stand-in for the Weibo share SDK (a social share service no registry serves). "Installed" means
// the package com.sina.weibo is on the device. A share goes to that app as an intent; the result
// comes back in the intent that app returns, read by handleWeiboResponse.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.exception.WeiboShareException;

public class WeiboShareSDK {

	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";
	public static final String EXTRA_APP_KEY = "_weibo_appKey";
	public static final String EXTRA_TRANSACTION = "_weibo_transaction";
	public static final String EXTRA_TEXT = "_weibo_message_text";
	public static final String EXTRA_CALLER = "_weibo_caller";
	public static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
	public static final String EXTRA_ERR_MSG = "_weibo_resp_errstr";

	public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
		return new IWeiboShareAPI() {
			private boolean registered;

			@Override
			public boolean registerApp() {
				registered = isWeiboAppInstalled();
				return registered;
			}

			@Override
			public boolean isWeiboAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			// The Weibo SDK keeps this listener and calls its onCancel when the user dismisses its
			// prompt to install the Weibo app, but this stub drops the listener without storing
			// it.
			@Override
			public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
				// No store to download from: the prompt is never shown, so the listener is not called.
			}

			@Override
			public boolean checkEnvironment(boolean throwIfMissing) throws WeiboShareException {
				if (isWeiboAppInstalled()) {
					return true;
				}
				if (throwIfMissing) {
					throw new WeiboShareException("微博客户端未安装！");
				}
				return false;
			}

			@Override
			public boolean sendRequest(BaseRequest request) {
				if (!isWeiboAppInstalled()) {
					return false;
				}
				Intent intent = new Intent(ACTION_SHARE);
				intent.setPackage(WEIBO_PACKAGE);
				intent.putExtra(EXTRA_APP_KEY, appKey);
				intent.putExtra(EXTRA_TRANSACTION, request.transaction);
				intent.putExtra(EXTRA_CALLER, context.getPackageName());
				if (request instanceof SendMultiMessageToWeiboRequest) {
					SendMultiMessageToWeiboRequest multi = (SendMultiMessageToWeiboRequest) request;
					if (multi.multiMessage != null && multi.multiMessage.textObject != null) {
						intent.putExtra(EXTRA_TEXT, multi.multiMessage.textObject.text);
					}
				}
				if (!(context instanceof android.app.Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 2);
				response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
				response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResponse(response);
				return true;
			}
		};
	}
}
