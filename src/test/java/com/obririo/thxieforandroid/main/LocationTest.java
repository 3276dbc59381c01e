/*
 * Checks that a location fix set on LocationClient fills the static fields of MyLocationListener.
 * It then checks that the fix shows on the home page, in the user centre's address dialog and in
 * the buyer release form. The home page is opened only after the splash delay, so it sees whatever
 * fix arrived during the splash. Without a fix, every spot stays empty and the address item shows
 * a toast instead of a dialog.
 */
package com.obririo.thxieforandroid.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.task.ReleaseDetailBuyerActivity;
import com.obririo.thxieforandroid.utils.MyLocationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A location fix reaches the listener and shows on the home page, user centre and release form. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	private static final String ADDRESS = "浙江省杭州市西湖区文三路1号";

	/**
	 * Set by homeAfter; tearDown stops it without a null check, so every test must open the home
	 * page.
	 */
	private ActivityController<HomePageActivity> controller;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		controller.pause().stop();
	}

	private HomePageActivity homeAfterWelcome() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		return homeAfter(welcome);
	}

	/**
	 * Moves the clock 3100 ms, past the three-second splash, then builds the home page from the
	 * Intent the splash started.
	 */
	private HomePageActivity homeAfter(WelcomeActivity welcome) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		controller = Robolectric.buildActivity(HomePageActivity.class, shadowOf(welcome).getNextStartedActivity())
				.setup();
		return controller.get();
	}

	/**
	 * Opens the buyer release form with the title, sort and sort ID extras it reads, and returns
	 * its address field.
	 */
	private static TextView buyerAddress() {
		Bundle extras = new Bundle();
		extras.putString("sendTitle", "代购");
		extras.putString("sendSort", "生活服务");
		extras.putString("sortID", "MO000016");
		return (TextView) Robolectric.buildActivity(ReleaseDetailBuyerActivity.class, new Intent().putExtras(extras))
				.setup().get().findViewById(R.id.buyer_address);
	}

	/**
	 * Idling after the tab click lets the fragment switch finish before the user centre's view is
	 * looked up.
	 */
	private static void openAddress(HomePageActivity home) {
		home.findViewById(R.id.userCenter_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.usercenter_fg)).getView()
				.findViewById(R.id.item_address_in_use).performClick();
	}

	@Test
	public void aFixReachesTheListenerAndShowsOnHomeUserCentreAndReleaseForm() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The fix arrives while the splash is up and before the home page exists, and the
		// listener's static fields hold it at once.
		LocationClient.setFix(new BDLocation(ADDRESS, "杭州市", "179", "西湖区"));
		assertEquals(ADDRESS, MyLocationListener.myLocation);
		assertEquals("杭州市", MyLocationListener.myCity);
		assertEquals("179", MyLocationListener.myCityCode);
		assertEquals("西湖区", MyLocationListener.myDistrict);

		HomePageActivity home = homeAfter(welcome);
		assertEquals("当前位置：" + ADDRESS, ShadowToast.getTextOfLatestToast());
		// The city "杭州市" shows on the home page as "杭州", without its last character.
		assertEquals("杭州", ((TextView) home.findViewById(R.id.home_locate)).getText().toString());

		openAddress(home);
		// The address item in the user centre shows the full address as a dialog message.
		assertEquals(ADDRESS, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		assertEquals(ADDRESS, buyerAddress().getText().toString());
	}

	@Test
	public void withoutAFixNothingIsShownAndTheAddressItemSaysSo() {
		HomePageActivity home = homeAfterWelcome();
		// With no fix the city label is empty and no location toast is shown.
		assertEquals("", ((TextView) home.findViewById(R.id.home_locate)).getText().toString());
		assertEquals(0, ShadowToast.shownToastCount());

		openAddress(home);
		// The address item shows this toast instead of a dialog when there is no fix.
		assertEquals("网络不给力！", ShadowToast.getTextOfLatestToast());
		assertEquals("", buyerAddress().getText().toString());
	}
}
