/*
 * Checks the settings fragment of HomePageActivity: items that start the two notice activities and
 * the feedback screen, two items that only show a dialog, and the update check. Each test opens
 * the settings tab in setUp. The update check is driven by setting the static NSService.url before
 * each click.
 */
package com.obririo.thxieforandroid.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.set.ApplicantShouldKnow;
import com.obririo.thxieforandroid.set.ReleaseShouldKnow;
import com.obririo.thxieforandroid.set.UserFeedBack;
import com.obririo.thxieforandroid.utils.NSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings items. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	private ActivityController<HomePageActivity> controller;
	private HomePageActivity home;
	private View page;

	@Before
	public void setUp() {
		TestSupport.reset();
		controller = Robolectric.buildActivity(HomePageActivity.class).setup();
		home = controller.get();
		home.findViewById(R.id.setting_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		page = home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.setting_fg)).getView();
	}

	@After
	public void tearDown() {
		controller.pause().stop();
	}

	/**
	 * Returns the class name of the activity the item started, read from the home activity.
	 */
	private String opened(int itemId) {
		page.findViewById(itemId).performClick();
		return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Returns the message of the newest alert dialog, which must be the one this click opened.
	 */
	private String dialogAfter(int itemId) {
		page.findViewById(itemId).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void itemsOpenTheNoticesFeedbackAndDialogs() {
		assertEquals(ApplicantShouldKnow.class.getName(), opened(R.id.item_accepter_read));
		assertEquals(ReleaseShouldKnow.class.getName(), opened(R.id.item_sender_read));
		assertEquals(UserFeedBack.class.getName(), opened(R.id.item_user_feedback));
		assertEquals("商城正在准备丰厚礼品中,拿好您的积分,敬请期待……", dialogAfter(R.id.item_score_gift));
		assertEquals("请将您的个人资料、所在社区名字发至信箱manager@app-site.example", dialogAfter(R.id.item_manager_apply));
	}

	@Test
	public void updateCheckFollowsTheServiceAnswer() {
		// A null url stands for no answer yet: the check shows a toast and no dialog.
		NSService.url = null;
		page.findViewById(R.id.item_update_check).performClick();
		assertEquals("网络不给力……", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// "newest" means the app is up to date, and the check says so in a dialog.
		NSService.url = "newest";
		assertEquals("当前已经是最新版本", dialogAfter(R.id.item_update_check));

		// An empty url shows nothing new: the latest dialog is still the earlier one and no second
		// toast appears.
		NSService.url = "";
		AlertDialog upToDate = ShadowAlertDialog.getLatestAlertDialog();
		page.findViewById(R.id.item_update_check).performClick();
		assertSame(upToDate, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, ShadowToast.shownToastCount());

		// Any other url means a new version; confirming the dialog starts an ACTION_VIEW Intent to
		// download it.
		NSService.url = "http://127.0.0.1/app.apk";
		assertEquals("发现新版本，是否下载？", dialogAfter(R.id.item_update_check));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
	}
}
