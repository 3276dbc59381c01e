/*
 * Drives the task list screen against the test backend and checks what it shows and where it
 * leads: the paging, the sort buttons, the detail and release screens, the footer row and the
 * keys. Each test first seeds tasks through TestSupport, then builds TaskActivity from listIntent
 * and waits until the adapter holds more than one row. Page loads run on worker threads. Tests
 * therefore poll with waitFor, or end the workers with workersEnd, before they assert. The need
 * helper reads a row's task text by rendering that row's view.
 */
package com.obririo.thxieforandroid.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.user.LoginActivity;

import org.json.JSONStringer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A module's task list, its sorts and pages, the detail, and "release". */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

	/**
	 * The module every list here opens. The rated task in the first test uses MO000000, so that
	 * task never shows in this module's list.
	 */
	private static final String MODULE = "MO000016";

	/**
	 * User values returned by loginAs, passed to addTask and assign as the acting user; bob logs
	 * in last, so he is the current login when a test starts.
	 */
	private String alice, bob;

	/**
	 * Each test starts from a reset backend with the same two registered users.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.register("alice", "13800000001", "a@x.cn", "pw1");
		TestSupport.register("bob", "13800000002", "b@x.cn", "pw2");
		alice = TestSupport.loginAs("alice", "pw1");
		bob = TestSupport.loginAs("bob", "pw2");
	}

	@Test
	public void listsModuleTasksSortsPagesAndOpensDetail() throws Exception {
		// A finished task in another module gives alice a score: it is assigned to her, admitted,
		// then rated with score 1. That score is what lets sort_by_score rank her task first.
		String done = TestSupport.addTask(bob, "MO000000", "另一个模块", "30");
		TestSupport.assign(done, alice, "30");
		TestSupport.post("admittask.thx", new JSONStringer().object().key("result").value("成功").key("taskID")
				.value(done).endObject());
		TestSupport.post("addcomofr.thx", new JSONStringer().object().key("taskID").value(done).key("content")
				.value("好").key("score").value(1).endObject());
		// Task A is added first, so it is the oldest row, and its price of 5 is the lowest.
		String first = TestSupport.addTask(alice, MODULE, "A", "5");
		// Adds B1 to B20 priced 99 down to 80, so B1 is the dearest and B20 the newest.
		for (int i = 1; i <= 20; i++) {
			TestSupport.addTask(bob, MODULE, "B" + i, String.valueOf(100 - i));
		}

		TaskActivity list = Robolectric.buildActivity(TaskActivity.class, listIntent("lifeService", MODULE)).setup().get();
		ListView rows = list.findViewById(R.id.task_listview);
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 1);
		// There are 21 tasks, but the first page holds 20 of them plus the footer row, giving a
		// count of 21.
		assertEquals(21, rows.getAdapter().getCount());
		// The default order puts the newest task, B20, first.
		assertEquals("B20", need(rows, 0));

		// Selecting the last row and reporting an idle scroll is what requests page 2. Idling the
		// main looper first lets the selection take effect before the scroll callback reads it.
		rows.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 21);
		// Page 2 holds only the oldest task, A, which lands at position 20 just after the first 20
		// rows.
		assertEquals("A", need(rows, 20));

		// A sort click reloads from page 1. By price, B1 at 99 comes first.
		list.findViewById(R.id.sort_by_price).performClick();
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 1);
		assertEquals("B1", need(rows, 0));
		// By score, A comes first because only alice has a rating.
		list.findViewById(R.id.sort_by_score).performClick();
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 1);
		assertEquals("A", need(rows, 0));

		// Row 0 is A after the score sort, so the detail intent carries the id of that first task.
		shadowOf(rows).performItemClick(0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(TaskDetailReceiverActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first, detail.getStringExtra("TASKID"));
		assertEquals("待接", detail.getStringExtra("STATUS"));
	}

	@Test
	public void releaseOpensItsScreenOrLoginFirstKeepingTheModule() throws Exception {
		// A sellerService list sends the release button to the seller release screen and passes
		// its module as sortID.
		TaskActivity seller = Robolectric.buildActivity(TaskActivity.class, listIntent("sellerService", "MO010000")).setup().get();
		seller.findViewById(R.id.release_need).performClick();
		Intent release = shadowOf(seller).getNextStartedActivity();
		assertEquals(ReleaseDetailSellerActivity.class.getName(), release.getComponent().getClassName());
		assertEquals("MO010000", release.getStringExtra("sortID"));

		// After the reset carol is only registered, not logged in, so the release button must go
		// to the login screen first.
		TestSupport.reset();
		TestSupport.register("carol", "13800000003", "c@x.cn", "pw3");
		TaskActivity life = Robolectric.buildActivity(TaskActivity.class, listIntent("lifeService", MODULE)).setup().get();
		life.findViewById(R.id.release_need).performClick();
		Intent toLogin = shadowOf(life).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		// The login screen is built from the forwarded intent. After it logs in, it goes on to the
		// buyer release screen with the module and title that the list intent carried.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		EditText name = login.findViewById(R.id.user_name_l);
		name.setText("carol");
		((EditText) login.findViewById(R.id.passwd_l)).setText("pw3");
		shadowOf(login).setCurrentFocus(name);
		login.findViewById(R.id.l_login).performClick();
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent afterLogin = shadowOf(login).getNextStartedActivity();
		assertEquals(ReleaseDetailBuyerActivity.class.getName(), afterLogin.getComponent().getClassName());
		assertEquals(MODULE, afterLogin.getStringExtra("sortID"));
		assertEquals("代购", afterLogin.getStringExtra("sendTitle"));
	}

	@Test
	public void footerTapAndOtherKeysStayOnTheList() throws Exception {
		// One task yields row 0 for the task and row 1 for the footer.
		TestSupport.addTask(bob, MODULE, "A", "5");
		TaskActivity list = Robolectric.buildActivity(TaskActivity.class, listIntent("lifeService", MODULE)).setup().get();
		ListView rows = list.findViewById(R.id.task_listview);
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 1);
		// Tapping the footer and pressing volume up must neither start a screen nor finish the
		// list.
		shadowOf(rows).performItemClick(1);
		list.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNull(shadowOf(list).getNextStartedActivity());
		assertFalse(list.isFinishing());
		// Back returns to home on the fragment named by KIND and finishes the list.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("lifeService", shadowOf(list).getNextStartedActivity().getStringExtra("FRAGMENT"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void whileAPageLoadsNoOtherLoadStarts() throws Exception {
		// 45 tasks fill two full pages with 5 tasks left over.
		for (int i = 1; i <= 45; i++) {
			TestSupport.addTask(bob, MODULE, "B" + i, String.valueOf(100 - i));
		}
		TaskActivity list = Robolectric.buildActivity(TaskActivity.class, listIntent("lifeService", MODULE)).setup().get();
		ListView rows = list.findViewById(R.id.task_listview);
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 1);
		rows.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		// The second idle scroll and the sort click both arrive while page 2 is still loading, and
		// neither may start another load.
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		list.findViewById(R.id.sort_by_price).performClick();
		assertTrue(TestSupport.workers(TaskActivity.class) <= 1);
		TestSupport.workersEnd(TaskActivity.class);
		// 40 tasks plus the footer make 41, so exactly pages 1 and 2 were loaded once each.
		assertEquals(41, rows.getAdapter().getCount());
		// Newest first gives B45 at row 0, B25 at row 20 and B6 at row 39. A price sort would have
		// put B1 first, so this order proves the sort click was dropped.
		assertEquals("B45 B25 B6", need(rows, 0) + " " + need(rows, 20) + " " + need(rows, 39));
	}

	@Test
	public void aFailedPageKeepsTheListAndIsFetchedAgain() throws Exception {
		// 21 tasks make the first page full and leave one task for page 2.
		for (int i = 1; i <= 21; i++) {
			TestSupport.addTask(bob, MODULE, "B" + i, "1");
		}
		TaskActivity list = Robolectric.buildActivity(TaskActivity.class, listIntent("lifeService", MODULE)).setup().get();
		ListView rows = list.findViewById(R.id.task_listview);
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 1);
		rows.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		// Page 2 is requested while the backend is down. workersEnd lets the failed load finish
		// inside that window.
		TestSupport.whileBackendDown(() -> {
			list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			TestSupport.workersEnd(TaskActivity.class);
		});
		assertEquals(View.VISIBLE, list.findViewById(R.id.above_ll).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.click_tv).getVisibility());
		// A failed page keeps the 20 rows already shown plus the footer.
		assertEquals(21, rows.getAdapter().getCount());

		// bob is registered and logged in again, and the new value from loginAs is used to add C1
		// to C21.
		TestSupport.register("bob", "13800000002", "b@x.cn", "pw2");
		String again = TestSupport.loginAs("bob", "pw2");
		for (int i = 1; i <= 21; i++) {
			TestSupport.addTask(again, MODULE, "C" + i, "1");
		}
		// The next idle scroll asks for page 2 again. Newest first, row 20 is C1 whether or not
		// the B tasks are still there, so C1 shows the failed page was fetched again rather than
		// skipped.
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 21);
		assertEquals("C1", need(rows, 20));
	}

	/**
	 * TITLE, KIND and SortID are the extras the list reads. KIND picks the release screen and the
	 * fragment that Back returns to.
	 */
	private static Intent listIntent(String kind, String sortID) {
		return new Intent().setClassName("com.obririo.thxieforandroid", TaskActivity.class.getName())
				.putExtra("TITLE", "代购").putExtra("KIND", kind).putExtra("SortID", sortID);
	}

	/**
	 * Renders the row at position with no recycled view and returns its task_need text.
	 */
	private static String need(ListView rows, int position) {
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.task_need)).getText()
				.toString();
	}
}
