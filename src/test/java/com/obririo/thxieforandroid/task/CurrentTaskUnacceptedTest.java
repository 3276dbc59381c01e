/*
 * Checks the applicant's view of an open task he made an offer on. alice publishes at 30, bob
 * applies at 25, and the screen, opened with the open status, shows the publisher's details and
 * one offer row built through the list's adapter.
 */
package com.obririo.thxieforandroid.task;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The applicant sees the task he offered on, with its publisher and offers. */
@RunWith(RobolectricTestRunner.class)
public class CurrentTaskUnacceptedTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void applicantSeesDetailAndOffers() throws Exception {
		TestSupport.register("alice", "13800000001", "alice@example.com", "pw1");
		TestSupport.register("bob", "13800000002", "bob@example.com", "pw2");
		String alice = TestSupport.loginAs("alice", "pw1");
		String task = TestSupport.addTask(alice, "MO000000", "取快递", "30");
		String bob = TestSupport.loginAs("bob", "pw2");
		// The offer at 25 is the single row the offer list is expected to hold.
		TestSupport.apply(task, alice, bob, "25");

		CurrentTaskUnacceptedActivity screen = Robolectric.buildActivity(CurrentTaskUnacceptedActivity.class,
				new Intent().putExtra("TASKID", task).putExtra("STATUS", "待接")).setup().get();
		ListView offers = screen.findViewById(R.id.ua_answer_list);
		// The test takes a set adapter as the sign that the load finished, and reads the header
		// fields only after it.
		TestSupport.waitFor(() -> offers.getAdapter() != null);
		assertEquals("alice", text(screen.findViewById(R.id.ua_user_name)));
		assertEquals("取快递", text(screen.findViewById(R.id.ua_need)));
		assertEquals("30", text(screen.findViewById(R.id.ua_price)));
		// No address is given here, so this text is the address that TestSupport.addTask stores
		// for the task.
		assertEquals("某路1号", text(screen.findViewById(R.id.ua_place)));
		assertEquals(1, offers.getAdapter().getCount());
		// Passing null as the recycled view makes the adapter build a fresh row to read.
		View row = offers.getAdapter().getView(0, null, offers);
		assertEquals("bob", text(row.findViewById(R.id.td_user_name_rec)));
		assertEquals("25", text(row.findViewById(R.id.td_price_rec)));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
