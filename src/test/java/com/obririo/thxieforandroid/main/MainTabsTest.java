/*
 * Checks the bottom tabs of HomePageActivity. The shown helper clicks a tab, runs the main looper
 * so the fragment switch commits, and checks both the static curFragmentTag and the fragment's
 * visibility. Current tasks need a login, and without one the click starts LoginActivity. Back
 * returns to the home fragment, a second Back warns, and a third Back finishes the activity and
 * stops NSService.
 */
package com.obririo.thxieforandroid.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.set.ApplicantShouldKnow;
import com.obririo.thxieforandroid.user.LoginActivity;
import com.obririo.thxieforandroid.utils.NSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The main tabs, login before current tasks, Back to the home page and double Back to exit. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	private ActivityController<HomePageActivity> controller;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		controller.pause().stop();
	}

	/**
	 * curFragmentTag is static, so it is checked right after the idle, before any other activity
	 * can change it.
	 */
	private Fragment shown(HomePageActivity home, int tagId, int layoutId) {
		home.findViewById(layoutId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home.getString(tagId), HomePageActivity.curFragmentTag);
		Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(home.getString(tagId));
		assertTrue(fragment.isVisible());
		return fragment;
	}

	@Test
	public void eachTabShowsItsFragmentAndCurrentTasksNeedLogin() throws Exception {
		controller = Robolectric.buildActivity(HomePageActivity.class).setup();
		HomePageActivity home = controller.get();

		assertTrue(shown(home, R.string.requirement_fg, R.id.requirement_layout) instanceof RequirementFragment);
		assertTrue(shown(home, R.string.usercenter_fg, R.id.userCenter_layout) instanceof UserCenterFragment);
		assertTrue(shown(home, R.string.setting_fg, R.id.setting_layout) instanceof SettingFragment);

		// Logged out, this tab starts LoginActivity marked "fromCurTaskFragment" and leaves the
		// settings fragment, the last one shown, in place.
		home.findViewById(R.id.currentTask_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("fromCurTaskFragment", login.getStringExtra("FROM"));
		assertEquals(home.getString(R.string.setting_fg), HomePageActivity.curFragmentTag);

		// After the register and login, the same tab shows CurrentTaskFragment instead of asking
		// for a login.
		TestSupport.register("tabs", "13800000001", "tabs@example.com", "secret1");
		TestSupport.loginAs("tabs", "secret1");
		assertTrue(shown(home, R.string.currenttask_fg, R.id.currentTask_layout) instanceof CurrentTaskFragment);
	}

	@Test
	public void backReturnsHomeAndDoubleBackExits() {
		// Opens the home page from the splash's Intent, which is where Back's handling of
		// NSService is checked.
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		Intent next = shadowOf(welcome.get()).getNextStartedActivity();
		controller = Robolectric.buildActivity(HomePageActivity.class, next).setup();
		HomePageActivity home = controller.get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		Fragment settings = shown(home, R.string.setting_fg, R.id.setting_layout);
		// Opens a notice activity from settings, so the test can later check that the final Back
		// closes it too.
		settings.getView().findViewById(R.id.item_accepter_read).performClick();
		Activity notice = Robolectric.buildActivity(ApplicantShouldKnow.class,
				shadowOf(home).getNextStartedActivity()).setup().get();

		// Back on a fragment other than home switches to the home fragment and does not finish.
		home.dispatchKeyEvent(back);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home.getString(R.string.homepage_fg), HomePageActivity.curFragmentTag);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.homepage_fg))
				.isVisible());
		assertFalse(home.isFinishing());

		// Back on the home fragment only shows the warning toast the first time.
		home.dispatchKeyEvent(back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());

		// A second Back right after the warning finishes home and the open notice activity, and
		// stops the service the splash started.
		home.dispatchKeyEvent(back);
		assertTrue(home.isFinishing());
		assertTrue(notice.isFinishing());
		Intent stopped = shadowOf(home.getApplication()).getNextStoppedService();
		assertEquals(NSService.class.getName(), stopped.getComponent().getClassName());
	}
}
