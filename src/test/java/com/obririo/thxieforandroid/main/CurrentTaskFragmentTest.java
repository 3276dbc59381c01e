/*
 * Checks the four tabs of the current-task page for the logged-in user: accepted, quoted, sent
 * with a worker, and sent without one. Each test resets the shared test backend and registers
 * alice and bob. It builds tasks through TestSupport, then opens HomePageActivity straight on the
 * current-task fragment and clicks the tab buttons. Most lists load in the background, so
 * assertions wait with TestSupport.waitFor, or with workersEnd, before reading the list adapters.
 */
package com.obririo.thxieforandroid.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;

import org.json.JSONStringer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The four tabs of the current-task page for the logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class CurrentTaskFragmentTest {

	/**
	 * Slot 0 is a placeholder so a tab number from 1 to 4 indexes TABS directly; TABS and LISTS
	 * must stay in the same tab order.
	 */
	private static final int[] TABS = { 0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4 };
	/**
	 * The list for tab n sits at LISTS[n], paired with the button at TABS[n].
	 */
	private static final int[] LISTS = { 0, R.id.task_accepted_listview, R.id.task_unaccepted_listview,
			R.id.task_sent_listview, R.id.task_unsent_listview };

	/**
	 * Runs before every test, so each test starts from an empty backend with exactly these two
	 * accounts.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.register("alice", "13800000001", "a@x.cn", "pw1");
		TestSupport.register("bob", "13800000002", "b@x.cn", "pw2");
	}

	/**
	 * Builds one task for each tab plus bob's unclaimed "别人的", which must appear on none of
	 * alice's tabs; alice logs in last, and every expected title is seen from her side.
	 */
	@Test
	public void eachTabListsTheUsersTasks() throws Exception {
		String bob = TestSupport.loginAs("bob", "pw2");
		String alice = TestSupport.loginAs("alice", "pw1");
		// bob publishes this task and assigns it to alice at the same payment, so it belongs on
		// tab 1.
		TestSupport.assign(TestSupport.addTask(bob, "MO000000", "我在做的", "10"), alice, "10");
		// alice quotes 18 on bob's task through applytask.thx without being assigned, so it
		// belongs on tab 2.
		String applied = TestSupport.addTask(bob, "MO000000", "我报了价的", "20");
		TestSupport.post("applytask.thx", new JSONStringer().object().key("taskID").value(applied)
				.key("applicantID").value(alice).key("payment").value("18").key("publisherID").value(bob)
				.key("message").value("").endObject());
		TestSupport.addTask(bob, "MO000000", "别人的", "5");
		// alice publishes and bob is assigned, so it belongs on tab 3, while the next unassigned
		// one belongs on tab 4.
		TestSupport.assign(TestSupport.addTask(alice, "MO000000", "我发的有人做", "30"), bob, "30");
		TestSupport.addTask(alice, "MO000000", "我发的没人做", "40");

		View page = openCurrentTasks();
		String[] expected = { null, "我在做的", "我报了价的", "我发的有人做", "我发的没人做" };
		for (int tab = 1; tab <= 4; tab++) {
			page.findViewById(TABS[tab]).performClick();
			ListView list = page.findViewById(LISTS[tab]);
			// A count above 1 means the rows have arrived, because the adapter count also includes
			// the footer checked at the end.
			TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
			// 2 is one task row plus the footer, so each tab holds exactly its own task and
			// nothing else.
			assertEquals(2, list.getAdapter().getCount());
			assertEquals(expected[tab], ((TextView) list.getAdapter().getView(0, null, list)
					.findViewById(R.id.task_need)).getText().toString());
			// Gives the list a real 480×800 size and layout before the next tab is clicked, so the
			// list lays out its rows as it would on screen.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
		}

		// Returning to tab 1 after every tab has been laid out must still give one footer and one
		// row, not a second footer or repeated rows.
		page.findViewById(TABS[1]).performClick();
		ListView first = page.findViewById(LISTS[1]);
		TestSupport.waitFor(() -> first.getAdapter().getCount() > 1);
		assertEquals(1, first.getFooterViewsCount());
		assertEquals(2, first.getAdapter().getCount());
	}

	/**
	 * Clicks tab 2 and then tab 3 without waiting, so tab 2's reply can arrive after tab 3 is
	 * showing.
	 */
	@Test
	public void aLateReplyForTheTabLeftIsDropped() throws Exception {
		String bob = TestSupport.loginAs("bob", "pw2");
		String alice = TestSupport.loginAs("alice", "pw1");
		TestSupport.apply(TestSupport.addTask(bob, "MO000000", "我报了价的", "20"), bob, alice, "18");
		TestSupport.assign(TestSupport.addTask(alice, "MO000000", "我发的有人做", "30"), bob, "30");

		View page = openCurrentTasks();
		page.findViewById(TABS[2]).performClick();
		page.findViewById(TABS[3]).performClick();
		ListView list = page.findViewById(LISTS[3]);
		// Lets the fragment's background work finish, including the reply for tab 2.
		TestSupport.workersEnd(CurrentTaskFragment.class);
		// Tab 3 must hold only its own row plus the footer; the late reply for tab 2 must not have
		// been written into this list.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("我发的有人做", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.task_need)).getText().toString());
	}

	/**
	 * 21 unsent tasks are more than one page, so a scroll to the bottom must load more, and
	 * switching tabs must start over at the first page.
	 */
	@Test
	public void returningToATabStartsAgainAtItsFirstPage() throws Exception {
		String alice = TestSupport.loginAs("alice", "pw1");
		for (int i = 0; i < 21; i++) {
			TestSupport.addTask(alice, "MO000000", "任务" + i, "5");
		}
		View page = openCurrentTasks();
		page.findViewById(TABS[4]).performClick();
		ListView list = page.findViewById(LISTS[4]);
		// 21 here is a first page of 20 rows plus the footer; the 21st task is left for the next
		// page.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
		// The list's scroll listener is read from AbsListView's private field so the test can
		// report a scroll to the end without touching the screen.
		Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field.get(list);
		// First visible 0, 21 visible, 21 in total: the last item, the footer, is on screen.
		scroll.onScroll(list, 0, 21, 21);
		// Going idle at the bottom is what asks the fragment for the next page, which the next
		// wait sees as a count above 21.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 21);

		page.findViewById(TABS[1]).performClick();
		page.findViewById(TABS[4]).performClick();
		// Waits for tab 4's new load; seeing 21 again shows it started from the first page and
		// dropped the second.
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
		assertEquals(21, list.getAdapter().getCount());
	}

	@Test
	public void eachTabShowsItsEmptyText() throws Exception {
		// bob publishes a task so the backend is not empty, yet none of alice's four tabs has
		// anything to show.
		TestSupport.addTask(TestSupport.loginAs("bob", "pw2"), "MO000000", "别人的", "5");
		TestSupport.loginAs("alice", "pw1");

		View page = openCurrentTasks();
		String[] expected = { null, "没有已接任务，去别处看看吧！", "没有待接任务，去别处看看吧！", "没有已发任务，去别处看看吧！",
				"没有待发任务，去别处看看吧！" };
		for (int tab = 1; tab <= 4; tab++) {
			page.findViewById(TABS[tab]).performClick();
			// The empty-text view is not inside the list, so the test walks up two parents from
			// the list to the tab's page to find it.
			View pageOfTab = (View) page.findViewById(LISTS[tab]).getParent().getParent();
			TextView text = pageOfTab.findViewById(R.id.m_click_tv);
			TestSupport.waitFor(() -> text.getVisibility() == View.VISIBLE);
			assertEquals(expected[tab], text.getText().toString());
		}
	}

	/**
	 * Opens the home activity with FRAGMENT set to "curTask" so it shows the current-task fragment
	 * at once, then returns that fragment's view, found by its tag.
	 */
	private static View openCurrentTasks() {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class,
				new Intent().putExtra("FRAGMENT", "curTask")).setup().get();
		return home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.currenttask_fg)).getView();
	}
}
