/*
 * Checks the release tab of HomePageActivity. The buyer entry opens a panel whose two buttons
 * start SelectReleaseSortActivity for a sort, and the seller entry starts it too. openPicker
 * checks the started Intent and compares the picker's rows with the matching Constants name array;
 * pick clicks a row and returns the next Intent. Logged out, picks and "my release" start
 * LoginActivity with a FROM extra. Logged in, picks open the buyer or seller release screen, and
 * "my release" opens MyReleasedTaskActivity.
 */
package com.obririo.thxieforandroid.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.task.MyReleasedTaskActivity;
import com.obririo.thxieforandroid.task.ReleaseDetailBuyerActivity;
import com.obririo.thxieforandroid.task.ReleaseDetailSellerActivity;
import com.obririo.thxieforandroid.task.SelectReleaseSortActivity;
import com.obririo.thxieforandroid.user.LoginActivity;
import com.obririo.thxieforandroid.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The release tab opens the sort picker, whose picks ask for a login or open the release screen. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseEntryTest {

	private ActivityController<HomePageActivity> controller;
	private HomePageActivity home;
	private View page;

	@Before
	public void setUp() {
		TestSupport.reset();
		controller = Robolectric.buildActivity(HomePageActivity.class).setup();
		home = controller.get();
		// Selects the release tab directly instead of clicking it; the idle lets the fragment
		// commit before its view is read.
		home.setTabSelection(home.getString(R.string.requirement_fg));
		shadowOf(Looper.getMainLooper()).idle();
		page = home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.requirement_fg)).getView();
	}

	@After
	public void tearDown() {
		controller.pause().stop();
	}

	/**
	 * The picker is built from the very Intent the entry sent, and its rows must equal names in
	 * order; it is returned so a row can be picked later.
	 */
	private SelectReleaseSortActivity openPicker(View entry, int sortId, String[] names) {
		entry.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(SelectReleaseSortActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(home.getString(sortId), next.getStringExtra("sendSort"));
		SelectReleaseSortActivity picker = Robolectric.buildActivity(SelectReleaseSortActivity.class, next).setup()
				.get();
		ListAdapter adapter = ((ListView) picker.findViewById(R.id.service_list)).getAdapter();
		String[] shown = new String[adapter.getCount()];
		for (int i = 0; i < shown.length; i++) {
			// Rows are read from the adapter's items rather than from row views, so the order is
			// the adapter's.
			shown[i] = (String) adapter.getItem(i);
		}
		assertArrayEquals(names, shown);
		return picker;
	}

	/**
	 * Uses the position as both the position and the row id for the item click.
	 */
	private static Intent pick(SelectReleaseSortActivity picker, int position) {
		ListView list = (ListView) picker.findViewById(R.id.service_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(picker).getNextStartedActivity();
	}

	@Test
	public void releaseTabOpensEachSortListAndLoggedOutPicksAskForLogin() {
		LinearLayout panel = (LinearLayout) page.findViewById(R.id.linear_release_buyer);
		// The first click opens the buyer panel, and in it the whole-service button is hidden.
		page.findViewById(R.id.release_buyyer).performClick();
		assertEquals(View.GONE, panel.findViewById(R.id.btn_whole_service).getVisibility());

		SelectReleaseSortActivity life = openPicker(panel.findViewById(R.id.btn_life_service), R.string.life_service,
				Constants.arrayLifeService);
		openPicker(panel.findViewById(R.id.btn_technology_service), R.string.technology_service,
				Constants.arrayTechService);
		openPicker(page.findViewById(R.id.release_seller), R.string.service_seller, Constants.arraySeller);

		// A second click on the buyer entry empties the panel again.
		page.findViewById(R.id.release_buyyer).performClick();
		assertEquals(0, panel.getChildCount());
		page.findViewById(R.id.release_welfare).performClick();
		assertEquals("此版块暂未开放，敬请期待……", ShadowToast.getTextOfLatestToast());

		// Logged out, a pick starts LoginActivity marked "selectSort" and passes the sort on, so
		// the pick can go on after the login.
		Intent login = pick(life, 0);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("selectSort", login.getStringExtra("FROM"));
		assertEquals(home.getString(R.string.life_service), login.getStringExtra("sendSort"));

		// Logged out, "my release" also asks for a login, marked "fromMyRelease".
		page.findViewById(R.id.btn_my_release).performClick();
		login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("fromMyRelease", login.getStringExtra("FROM"));
	}

	@Test
	public void loggedInPicksOpenTheReleaseScreenOfTheSort() throws Exception {
		TestSupport.register("poster", "13800000003", "poster@example.com", "secret1");
		TestSupport.loginAs("poster", "secret1");
		page.findViewById(R.id.release_buyyer).performClick();

		SelectReleaseSortActivity tech = openPicker(page.findViewById(R.id.btn_technology_service),
				R.string.technology_service, Constants.arrayTechService);
		// Row 15 of the technology list is "室内装修"; its sort ID comes from arrayTechServiceID at
		// the same index, so the name and ID arrays must stay parallel.
		Intent release = pick(tech, 15);
		assertEquals(ReleaseDetailBuyerActivity.class.getName(), release.getComponent().getClassName());
		assertEquals("室内装修", release.getStringExtra("sendTitle"));
		assertEquals(home.getString(R.string.technology_service), release.getStringExtra("sendSort"));
		assertEquals(Constants.arrayTechServiceID[15], release.getStringExtra("sortID"));

		SelectReleaseSortActivity seller = openPicker(page.findViewById(R.id.release_seller), R.string.service_seller,
				Constants.arraySeller);
		// Seller sorts open a different release screen from buyer sorts; row 1 is "作品拍卖", with its
		// ID at arraySellerID[1].
		release = pick(seller, 1);
		assertEquals(ReleaseDetailSellerActivity.class.getName(), release.getComponent().getClassName());
		assertEquals("作品拍卖", release.getStringExtra("sendTitle"));
		assertEquals(Constants.arraySellerID[1], release.getStringExtra("sortID"));

		// Once logged in, "my release" opens the list of the user's released tasks instead of the
		// login.
		page.findViewById(R.id.btn_my_release).performClick();
		assertEquals(MyReleasedTaskActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
