/*
 * Checks the home fragment shown when HomePageActivity starts with no extras. It covers the banner
 * pager turning by itself, the buyer panel that opens and closes, the closed welfare block, the
 * seller block switching fragments, and browse history read from SharedPreferences. openHome keeps
 * the activity controller so tearDown can pause and stop it.
 */
package com.obririo.thxieforandroid.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.task.TaskActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The home page's banner, buyer panel, seller and welfare blocks, and browse history. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

	/**
	 * Stays null if a test never opens the home page, which is why tearDown checks it.
	 */
	private ActivityController<HomePageActivity> controller;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop();
		}
	}

	private View openHome() {
		controller = Robolectric.buildActivity(HomePageActivity.class).setup();
		HomePageActivity home = controller.get();
		return home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.homepage_fg)).getView();
	}

	/**
	 * The pager item index selects the expected title, so titles[i] must follow the banner's page
	 * order.
	 */
	@Test
	public void bannerAdvancesToTheNextPageAndTitle() {
		String[] titles = { "巩俐不低俗，我就不能低俗", "朴树又回来啦！再唱经典老歌引万人大合唱", "揭秘北京电影如何升级",
				"乐视网TV版大派送", "热血屌丝的反杀" };
		View page = openHome();
		ViewPager pager = (ViewPager) page.findViewById(R.id.vp);
		TextView title = (TextView) page.findViewById(R.id.ad_txt);
		int start = pager.getCurrentItem();
		assertEquals(titles[start], title.getText().toString());

		// No swipe is made: the pager must move to another page by itself, and the caption must
		// follow it.
		TestSupport.waitFor(() -> pager.getCurrentItem() != start);
		assertEquals(titles[pager.getCurrentItem()], title.getText().toString());
	}

	@Test
	public void buyerPanelTogglesSellerOpensItsFragmentWelfareIsClosed() {
		View page = openHome();
		HomePageActivity home = controller.get();
		LinearLayout panel = (LinearLayout) page.findViewById(R.id.linear_buyer);

		// The first click fills the buyer panel with one child holding the life-service button;
		// the second click empties it again.
		page.findViewById(R.id.service_buyyer).performClick();
		assertEquals(1, panel.getChildCount());
		assertNotNull(panel.findViewById(R.id.btn_life_service));
		page.findViewById(R.id.service_buyyer).performClick();
		assertEquals(0, panel.getChildCount());

		page.findViewById(R.id.service_welfare).performClick();
		assertEquals("此版块暂未开放，敬请期待……", ShadowToast.getTextOfLatestToast());

		// The seller click switches fragments, which is seen through the static curFragmentTag, so
		// the test waits for it before looking up the fragment by tag.
		page.findViewById(R.id.service_seller).performClick();
		TestSupport.waitFor(() -> home.getString(R.string.service_seller).equals(HomePageActivity.curFragmentTag));
		Fragment seller = home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.service_seller));
		assertTrue(seller instanceof SellerServiceFragment);
		assertTrue(seller.isVisible());
	}

	@Test
	public void historySlotsShowTheStoredHistoryAndOpenIt() {
		// History is stored as numbered keys shTitleN, shKindN and shSortIDN in "scanHistroy";
		// slots 1 and 3 are filled and slot 2 is left empty.
		RuntimeEnvironment.getApplication().getSharedPreferences("scanHistroy", Context.MODE_PRIVATE).edit()
				.putString("shTitle1", "排队").putString("shKind1", "lifeService").putString("shSortID1", "MO000001")
				.putString("shTitle3", "开换锁").putString("shKind3", "technologyService")
				.putString("shSortID3", "MO001000").commit();
		View page = openHome();

		// With any history present the empty-history hint is hidden, and a slot with no stored
		// title stays hidden, as slot 2 shows.
		assertEquals(View.GONE, page.findViewById(R.id.scan_histroy_hint).getVisibility());
		TextView slot1 = (TextView) page.findViewById(R.id.tv_scan_histroy1);
		TextView slot3 = (TextView) page.findViewById(R.id.tv_scan_histroy3);
		assertEquals(View.VISIBLE, slot1.getVisibility());
		assertEquals("排队", slot1.getText().toString());
		assertEquals("开换锁", slot3.getText().toString());
		assertEquals(View.GONE, page.findViewById(R.id.tv_scan_histroy2).getVisibility());

		// A history slot opens TaskActivity marked as coming from "homePage", with that slot's
		// stored title, kind and sort ID as extras.
		slot3.performClick();
		Intent task = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
		assertEquals("homePage", task.getStringExtra("FROM"));
		assertEquals("开换锁", task.getStringExtra("TITLE"));
		assertEquals("technologyService", task.getStringExtra("KIND"));
		assertEquals("MO001000", task.getStringExtra("SortID"));
	}
}
