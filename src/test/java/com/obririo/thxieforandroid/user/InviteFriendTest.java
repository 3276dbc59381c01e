/*
 * Checks the Weibo invite button on InviteFriendActivity. When no client package is installed, a
 * click only toasts. When the package is installed, the click sends a share intent to that
 * package. Replies arrive through ActivityController.newIntent, and the result helper builds each
 * reply by echoing the share's transaction extra. The error codes 0, 1 and 2 must map to the
 * success, cancel and failure toasts, and the failure toast must end with the error message.
 */
package com.obririo.thxieforandroid.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Inviting a friend through the Weibo share stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void withoutWeiboTheMissingClientIsToasted() {
		// With no Weibo package installed, a click must only toast and start nothing.
		InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
		invite.findViewById(R.id.invite_sina).performClick();

		assertEquals("微博客户端未安装！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(invite).getNextStartedActivity());
	}

	@Test
	public void withWeiboTheShareGoesOutAndItsResultIsToasted() throws Exception {
		// Installing a package named WEIBO_PACKAGE is what makes the screen treat the client as
		// present.
		PackageInfo weibo = new PackageInfo();
		weibo.packageName = WeiboShareSDK.WEIBO_PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
		ActivityController<InviteFriendActivity> controller = Robolectric.buildActivity(InviteFriendActivity.class)
				.setup();
		controller.get().findViewById(R.id.invite_sina).performClick();

		// The share goes to that package with ACTION_SHARE and the invite text.
		Intent share = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(WeiboShareSDK.ACTION_SHARE, share.getAction());
		assertEquals(WeiboShareSDK.WEIBO_PACKAGE, share.getPackage());
		assertEquals("我正在使用多谢……", share.getStringExtra(WeiboShareSDK.EXTRA_TEXT));

		// The Weibo app's reply reaches this open screen's onNewIntent only with this launch mode.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, controller.get().getPackageManager()
				.getActivityInfo(new ComponentName(controller.get(), InviteFriendActivity.class), 0).launchMode);
		// Code 0 is success, 1 is cancel, and 2 is failure, with the error message appended to the
		// toast.
		controller.newIntent(result(share, 0, null));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		controller.newIntent(result(share, 1, null));
		assertEquals("取消分享", ShadowToast.getTextOfLatestToast());
		controller.newIntent(result(share, 2, "auth"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享失败"));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("auth"));
	}

	/**
	 * Builds the reply the client would send: the error code, the message, and the transaction
	 * taken from the share intent.
	 */
	private static Intent result(Intent share, int errCode, String errMsg) {
		return new Intent().putExtra(WeiboShareSDK.EXTRA_ERR_CODE, errCode)
				.putExtra(WeiboShareSDK.EXTRA_ERR_MSG, errMsg)
				.putExtra(WeiboShareSDK.EXTRA_TRANSACTION, share.getStringExtra(WeiboShareSDK.EXTRA_TRANSACTION));
	}
}
