/*
 * Lets the user share a fixed invitation text to Sina Weibo through its share SDK. Tapping the
 * Weibo row creates and registers the share API and handles a missing Weibo client by registering
 * a download listener. If the environment check passes, sendMultiMessage sends a text-only
 * request. Weibo returns the outcome as a new Intent; onNewIntent passes it to
 * handleWeiboResponse, which calls onResponse to show a toast for success, cancel or failure.
 */
package com.obririo.thxieforandroid.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.utils.Constants;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.exception.WeiboShareException;

/*
 * 推荐给好友
 */
public class InviteFriendActivity extends Activity implements IWeiboHandler.Response
{

	private ImageView btnBack;
	private RelativeLayout rlSinaInvite;
	/**
	 * Stays null until the Weibo row is first tapped; onNewIntent ignores responses until then.
	 */
	private IWeiboShareAPI mWeiboShareAPI = null; // 用来分享新浪微博的

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friend);
		MyApplication.getInstance().addActivtiy(this);
		
		rlSinaInvite = (RelativeLayout) findViewById(R.id.invite_sina);
		// 处理微博客户端返回的分享结果
		if (savedInstanceState != null && mWeiboShareAPI != null)
		{
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		}
		
		/*
		 * 点击后创建微博分享接口实例并分享一段文字
		 */
		rlSinaInvite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new API instance is created and registered on every tap, replacing the
				// previous one.
				mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(InviteFriendActivity.this, Constants.APP_KEY);
				mWeiboShareAPI.registerApp(); 
				// When no Weibo client is installed, the listener only reports a cancelled
				// download with a toast.
				if (!mWeiboShareAPI.isWeiboAppInstalled())
				{
					mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
						@Override
						public void onCancel() {
							Toast.makeText(InviteFriendActivity.this, "取消下载", Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				try{
					// A WeiboShareException thrown here has its message shown in a long toast
					// instead of sending.
					boolean isInstalledWeibo = mWeiboShareAPI.checkEnvironment(true);
					if (isInstalledWeibo)
					{
						sendMultiMessage(true, false, false, false, false, false);
					}
				} catch (WeiboShareException e) {
					e.printStackTrace();
					Toast.makeText(InviteFriendActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		btnBack = (ImageView) findViewById(R.id.back_if);
		
		/*
		 * 返回
		 */
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InviteFriendActivity.this.finish();
			}
		});
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// 0: 成功, 1: 取消, 2: 失败
		switch (baseResp.errCode)
		{
		case 0:
			Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(this, "取消分享", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(this, "分享失败"+"Error Message: "+baseResp.errMsg, Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mWeiboShareAPI != null)
		{
			mWeiboShareAPI.handleWeiboResponse(intent, this);
		}
	}
	
	private TextObject getTextObj()
	{
		TextObject textObject = new TextObject();
		textObject.text = "我正在使用多谢……";
		return textObject;
	}
	
	/**
	 * Only hasText is read; the other flags do not change the message, so callers get a text-only
	 * share.
	 */
	private void sendMultiMessage(boolean hasText, boolean hasImage, boolean hasWebpage, boolean hasMusic, boolean hasVideo, boolean hasVoice)
	{
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		if (hasText)
		{
			weiboMessage.textObject = getTextObj();
		}
		
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds gives each request its own transaction string.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		mWeiboShareAPI.sendRequest(request);
	}
}
