/*
 * Tests the publisher's task list, which pages over three tables: open tasks first, newest first,
 * then assigned, then finished. setUp creates three users with alice last, so she owns the
 * session. The main test builds one finished, one assigned and 21 open tasks, scrolls to the end
 * to load the next page, checks the row order and the end-of-data toast, and then opens the newest
 * task's detail with its offers. The other tests check the empty-list text and that repeated
 * scroll events start a single load.
 */
package com.obririo.thxieforandroid.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

/** My released tasks paged over the open, assigned and finished tables, and a task's offers. */
@RunWith(RobolectricTestRunner.class)
public class MyReleasedTaskTest {

	private String alice, bob, carol;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.register("alice", "13800000001", "a@x.cn", "pw1");
		TestSupport.register("bob", "13800000002", "b@x.cn", "pw2");
		TestSupport.register("carol", "13800000003", "c@x.cn", "pw3");
		bob = TestSupport.loginAs("bob", "pw2");
		carol = TestSupport.loginAs("carol", "pw3");
		alice = TestSupport.loginAs("alice", "pw1");
	}

	@Test
	public void pagesOverTheTablesAndShowsATasksOffers() throws Exception {
		String finished = TestSupport.addTask(alice, "MO000000", "F", "10");
		TestSupport.assign(finished, bob, "10");
		// Admitting the result as successful moves the assigned task into the finished table, so
		// it is listed last.
		TestSupport.post("admittask.thx", new JSONStringer().object().key("result").value("成功").key("taskID")
				.value(finished).endObject());
		TestSupport.assign(TestSupport.addTask(alice, "MO000000", "D", "20"), bob, "18");
		String newest = null;
		// 21 open tasks is one more than the first page holds. The first load shows 21 rows, and
		// after the next page there are 24 rows for 23 tasks, so the adapter always has one row
		// beyond the tasks.
		for (int i = 1; i <= 21; i++) {
			newest = TestSupport.addTask(alice, "MO000000", "O" + i, "30");
		}
		// Two offers on the newest task; the detail screen lists bob's offer first.
		offer(newest, bob, "12");
		offer(newest, carol, "9");

		MyReleasedTaskActivity mine = Robolectric.buildActivity(MyReleasedTaskActivity.class).setup().get();
		ListView rows = mine.findViewById(R.id.my_task_listview);
		// The test treats a count above one as the first page having arrived.
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 1);
		assertEquals(21, rows.getAdapter().getCount());

		rows.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		// setSelection alone delivers no scroll-state change here, so the idle state is sent
		// directly, as when a user stops at the bottom.
		mine.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 21);
		assertEquals(24, rows.getAdapter().getCount());
		// Rows 20 to 22 hold the oldest open task, then the assigned one, then the finished one.
		assertEquals("O1 D F", need(rows, 20) + " " + need(rows, 21) + " " + need(rows, 22));
		rows.setSelection(23);
		shadowOf(Looper.getMainLooper()).idle();
		// Selecting the last row once everything is loaded is enough to show the end-of-data
		// toast.
		assertEquals("数据全部加载完成，没有更多数据！", ShadowToast.getTextOfLatestToast());

		// Row 0 is the newest open task, so its TASKID must match the last task created.
		shadowOf(rows).performItemClick(0);
		Intent next = shadowOf(mine).getNextStartedActivity();
		assertEquals(MyReleasedTaskDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(newest, next.getStringExtra("TASKID"));
		MyReleasedTaskDetailActivity detail = Robolectric.buildActivity(MyReleasedTaskDetailActivity.class, next)
				.setup().get();
		// The click area becomes visible once the detail load finishes.
		TestSupport.waitFor(() -> detail.findViewById(R.id.ll_click).getVisibility() == View.VISIBLE);
		assertEquals("O21", ((TextView) detail.findViewById(R.id.my_need_rec)).getText().toString());
		assertEquals("alice", ((TextView) detail.findViewById(R.id.my_user_name_rec)).getText().toString());
		ListView offers = detail.findViewById(R.id.my_task_answer_list_rec);
		assertEquals(2, offers.getAdapter().getCount());
		View first = offers.getAdapter().getView(0, null, offers);
		assertEquals("bob", ((TextView) first.findViewById(R.id.td_user_name_rec)).getText().toString());
		assertEquals("12", ((TextView) first.findViewById(R.id.td_price_rec)).getText().toString());
	}

	@Test
	public void nothingPublishedShowsItsText() {
		MyReleasedTaskActivity mine = Robolectric.buildActivity(MyReleasedTaskActivity.class).setup().get();
		TextView text = mine.findViewById(R.id.mrt_click_tv);
		// With nothing published the list has no tasks, and the hint text is shown once the load
		// ends.
		TestSupport.waitFor(() -> text.getVisibility() == View.VISIBLE);
		assertEquals("您没有发布过任务！", text.getText().toString());
	}

	@Test
	public void whileAPageLoadsNoOtherLoadStarts() throws Exception {
		for (int i = 1; i <= 21; i++) {
			TestSupport.addTask(alice, "MO000000", "O" + i, "30");
		}
		MyReleasedTaskActivity mine = Robolectric.buildActivity(MyReleasedTaskActivity.class).setup().get();
		ListView rows = mine.findViewById(R.id.my_task_listview);
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 1);
		rows.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		mine.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The second idle event arrives while the first page load is still running.
		mine.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// At most one background worker may be running for this screen after the two scroll
		// events.
		assertTrue(TestSupport.workers(MyReleasedTaskActivity.class) <= 1);
		TestSupport.workersEnd(MyReleasedTaskActivity.class);
		// Only one page was added: 21 tasks plus the extra row gives 22, with the oldest open task
		// at index 20.
		assertEquals(22, rows.getAdapter().getCount());
		assertEquals("O1", need(rows, 20));
	}

	/**
	 * Posts the offer straight to the backend, with an empty publisherID and message, and requires
	 * "success" so a rejected offer stops the test here.
	 */
	private static void offer(String taskID, String who, String price) throws Exception {
		assertEquals("success", TestSupport.post("applytask.thx", new JSONStringer().object().key("taskID")
				.value(taskID).key("applicantID").value(who).key("payment").value(price).key("publisherID").value("")
				.key("message").value("").endObject()));
	}

	/**
	 * Builds a fresh row for the position and reads its need text.
	 */
	private static String need(ListView rows, int position) {
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.task_need)).getText()
				.toString();
	}
}
