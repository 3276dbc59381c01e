/*
 * Drives HomePageActivity's category tabs: each tile click must start TaskActivity with a title,
 * kind and module id, and some clicks record that choice in the browse history preferences exposed
 * by HomePageFragment. The history has numbered slots plus shortName and longName keys, which the
 * tests read back after a fixed sequence of clicks. The third test checks that
 * SelectReleaseSortActivity, used when publishing, sends the same module id as the matching tile.
 */
package com.obririo.thxieforandroid.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.task.ReleaseDetailBuyerActivity;
import com.obririo.thxieforandroid.task.ReleaseDetailSellerActivity;
import com.obririo.thxieforandroid.task.SelectReleaseSortActivity;
import com.obririo.thxieforandroid.task.TaskActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The five category fragments open TaskActivity and record the browse history. */
@RunWith(RobolectricTestRunner.class)
public class BrowseCategoryTest {

	private ActivityController<HomePageActivity> controller;
	private HomePageActivity home;

	@Before
	public void setUp() {
		TestSupport.reset();
		controller = Robolectric.buildActivity(HomePageActivity.class).setup();
		home = controller.get();
	}

	@After
	public void tearDown() {
		// Pausing and stopping lets the home screen run its own teardown between tests.
		controller.pause().stop();
	}

	private Intent tap(int tagId, int tileId) {
		// The tab is chosen by its fragment tag string, and the looper is idled so the fragment
		// transaction completes and its view exists before the tile is looked up.
		home.setTabSelection(home.getString(tagId));
		shadowOf(Looper.getMainLooper()).idle();
		home.getSupportFragmentManager().findFragmentByTag(home.getString(tagId)).getView().findViewById(tileId)
				.performClick();
		// getNextStartedActivity consumes the intent, so each tap sees only the start it caused.
		Intent task = shadowOf(home).getNextStartedActivity();
		assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
		return task;
	}

	private static void assertTask(Intent task, String title, String kind, String sortId) {
		assertEquals(title, task.getStringExtra("TITLE"));
		assertEquals(kind, task.getStringExtra("KIND"));
		assertEquals(sortId, task.getStringExtra("SortID"));
	}

	private static void assertSlot(int slot, String title, String kind, String sortId) {
		// Keys are a prefix plus the slot number; slot 3, for example, is read as shTitle3,
		// shKind3 and shSortID3.
		SharedPreferences history = HomePageFragment.spScanHistroy;
		assertEquals(title, history.getString("shTitle" + slot, null));
		assertEquals(kind, history.getString("shKind" + slot, null));
		assertEquals(sortId, history.getString("shSortID" + slot, null));
	}

	@Test
	public void eachCategoryOpensItsTaskListAndRecordsTheHistory() {
		assertTask(tap(R.string.life_service, R.id.queue_ll), "排队", "lifeService", "MO000001");
		// The first life-service click fills slot 1.
		assertSlot(1, "排队", "lifeService", "MO000001");

		assertTask(tap(R.string.technology_service, R.id.unclocking_ll), "开换锁", "technologyService", "MO001000");
		assertSlot(3, "开换锁", "technologyService", "MO001000");

		assertTask(tap(R.string.question_service, R.id.academic_question_ll), "学术问答", "questionService", "MO002000");
		assertTask(tap(R.string.service_seller, R.id.thing_trade_ll), "物品交易", "sellerService", "MO010000");
		assertSlot(4, "物品交易", "sellerService", "MO010000");

		assertTask(tap(R.string.service_welfare, R.id.find_people_ll), "寻人", "welfareService", "MO020000");
		// These checks pin the exact history this click sequence produces: slot 2 left empty,
		// shortName 2 and longName 1.
		assertNull(HomePageFragment.spScanHistroy.getString("shTitle2", null));
		assertEquals("2", HomePageFragment.spScanHistroy.getString("shortName", null));
		assertEquals("1", HomePageFragment.spScanHistroy.getString("longName", null));
	}

	@Test
	public void lifeHistoryAlternatesSlotsAndSkipsTheLatestTitle() {
		// The same tile twice, then another: the repeat adds no second entry, the new title goes
		// to slot 2, and shortName stays 1.
		tap(R.string.life_service, R.id.queue_ll);
		tap(R.string.life_service, R.id.queue_ll);
		tap(R.string.life_service, R.id.run_ll);

		assertSlot(1, "排队", "lifeService", "MO000001");
		assertSlot(2, "跑腿", "lifeService", "MO000000");
		assertEquals("1", HomePageFragment.spScanHistroy.getString("shortName", null));
	}

	/**
	 * Opens the publish picker for a category through the sendSort extra and clicks the row whose
	 * item equals name; the returned intent is the detail screen the picker starts.
	 */
	private Intent pick(String sort, String name) {
		Bundle extras = new Bundle();
		extras.putString("sendSort", sort);
		SelectReleaseSortActivity picker = Robolectric
				.buildActivity(SelectReleaseSortActivity.class, new Intent().putExtras(extras)).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.service_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				// performItemClick is given a real row view built from the adapter, as a touch
				// would supply.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		return shadowOf(picker).getNextStartedActivity();
	}

	@Test
	public void tileAndPublishPickerSendTheSameModuleIdAndSellerRecordsItsKind() throws Exception {
		TestSupport.register("browser", "13800000002", "browser@example.com", "secret1");
		TestSupport.loginAs("browser", "secret1");

		Intent tile = tap(R.string.life_service, R.id.daigou);
		Intent release = pick(home.getString(R.string.life_service), "代购");
		assertEquals(ReleaseDetailBuyerActivity.class.getName(), release.getComponent().getClassName());
		// The tile's intent carries SortID while the picker's carries sortID; their values must be
		// equal.
		assertEquals("MO000016", tile.getStringExtra("SortID"));
		assertEquals(tile.getStringExtra("SortID"), release.getStringExtra("sortID"));

		tile = tap(R.string.service_seller, R.id.chuzudongxi);
		release = pick(home.getString(R.string.service_seller), "出租东西");
		assertEquals(ReleaseDetailSellerActivity.class.getName(), release.getComponent().getClassName());
		assertEquals(tile.getStringExtra("SortID"), release.getStringExtra("sortID"));
		// The seller pick records its kind in slot 3 under the tile's module id.
		assertSlot(3, "出租东西", "sellerService", tile.getStringExtra("SortID"));

		// The part-time tile and its picker row must also share one module id.
		assertEquals("MO000014", tap(R.string.life_service, R.id.parttime_job_ll).getStringExtra("SortID"));
		assertEquals("MO000014", pick(home.getString(R.string.life_service), "兼职").getStringExtra("sortID"));
	}
}
