/*
 * Tests the doer's view of an assigned task. In setup alice publishes a task at 30, and it is
 * assigned to bob at 25 with bob logged in last, so the screen acts for bob. open() builds the
 * activity with TASKID and status and waits until the detail layout is visible, which marks the
 * load as done. Each test then drives buttons and dialogs and checks the started intents, the
 * toasts and the backend rows read through TestSupport.
 */
package com.obririo.thxieforandroid.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.chat.ChatActivity;
import com.obririo.thxieforandroid.main.HomePageActivity;

import org.json.JSONObject;
import org.json.JSONStringer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The doer's screen of an assigned task: the publisher's contacts, give up, remind, accept a new price. */
@RunWith(RobolectricTestRunner.class)
public class CurrentTaskAcceptTest {

	/**
	 * User IDs returned by loginAs and the task ID returned by addTask; the tests compare intent
	 * extras and backend rows against these.
	 */
	private String alice, bob, task;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.register("alice", "13800000001", "alice@example.com", "pw1");
		TestSupport.register("bob", "13800000002", "bob@example.com", "pw2");
		// The last loginAs call decides the session, so bob must log in after alice for the screen
		// to be the doer's.
		alice = TestSupport.loginAs("alice", "pw1");
		task = TestSupport.addTask(alice, "MO000000", "取快递", "30");
		bob = TestSupport.loginAs("bob", "pw2");
		// The assigned price of 25 differs from the published 30, so the price view shows which of
		// the two the screen reads.
		TestSupport.assign(task, bob, "25");
	}

	@Test
	public void showsAndContactsThePublisher() {
		CurrentTaskAcceptActivity screen = open();
		assertEquals("alice", text(screen, R.id.as_user_name));
		assertEquals("25", text(screen, R.id.as_price));
		assertEquals("取快递", text(screen, R.id.as_need));

		// Each contact row starts one activity; getNextStartedActivity consumes intents in order,
		// so each check reads the intent from the click just before it.
		screen.findViewById(R.id.rel_phone).performClick();
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());
		screen.findViewById(R.id.rel_sms).performClick();
		assertEquals("smsto:13800000001", shadowOf(screen).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.rel_message_board).performClick();
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// On the doer's screen the doer is the sender and the publisher the receiver; the
		// publisher's screen swaps the two.
		assertEquals(bob, chat.getStringExtra("sendID"));
		assertEquals(alice, chat.getStringExtra("receiveID"));
		assertEquals(task, chat.getStringExtra("TASKID"));
	}

	@Test
	public void givingUpReopensTheTask() throws Exception {
		CurrentTaskAcceptActivity screen = open();
		screen.findViewById(R.id.btn_giveup).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Giving up is confirmed in the background, so the test waits until the screen has started
		// its next activity.
		TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("curTask", home.getStringExtra("FRAGMENT"));
		// After giving up, no assigned row has bob as executor, and alice's open list has the task
		// again as its first row, since it is her only task.
		assertNull(TestSupport.assignedTask("ExecutorID", bob));
		JSONObject open = new JSONObject(TestSupport.post("qtaskbyc.thx", new JSONStringer().object().key("pageIndex")
				.value(1).key("condition").value("PublisherID").key("id").value(alice).endObject()));
		assertEquals(task, open.getJSONArray("taskList").getJSONObject(0).getString("taskID"));
	}

	@Test
	public void reminderShowsThePublisherPendingReview() throws Exception {
		CurrentTaskAcceptActivity screen = open();
		screen.findViewById(R.id.btn_finish_sure).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the reminder's success toast before switching users, so the status change is
		// stored by then.
		TestSupport.waitFor(() -> "提醒成功！".equals(ShadowToast.getTextOfLatestToast()));

		// Switching the session to alice lets the publisher's screen open as hers.
		TestSupport.loginAs("alice", "pw1");
		String status = TestSupport.assignedTask("PublisherID", alice).getString("status");
		// The reminder moves the task to the pending-review status, which is then passed to the
		// publisher's screen as STATUS.
		assertEquals("待审", status);
		Robolectric.buildActivity(CurrentTaskSentActivity.class,
				new Intent().putExtra("TASKID", task).putExtra("STATUS", status)).setup();
		// Opened with that status, the publisher's screen shows the doer's reminder as an alert
		// once its load is done.
		TestSupport.waitFor(() -> "任务执行人提醒您确认完成该任务".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
	}

	@Test
	public void agreeingToTheNewPriceChangesTheFinalPrice() throws Exception {
		// The publisher proposes 40 before the screen opens, so the screen asks about the new
		// price as soon as it loads.
		assertEquals("success", TestSupport.post("tobargain.thx",
				new JSONStringer().object().key("taskID").value(task).key("newpayment").value(40).endObject()));
		CurrentTaskAcceptActivity screen = open();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该任务的发布人申请求改价格，是否同意？", message(ask));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the doer agrees, the price view changes from 25 to 40 and the task's status is
		// still the executing one.
		TestSupport.waitFor(() -> "40".equals(text(screen, R.id.as_price)));
		assertEquals("执行中", TestSupport.assignedTask("ExecutorID", bob).getString("status"));
	}

	@Test
	public void leavingWhileLoadingClosesTheWaitAndShowsNothingLater() throws Exception {
		assertEquals("success", TestSupport.post("tobargain.thx",
				new JSONStringer().object().key("taskID").value(task).key("newpayment").value(40).endObject()));
		// Only create() is called, so the load started there is still running and its wait dialog
		// is the latest dialog.
		ActivityController<CurrentTaskAcceptActivity> screen = Robolectric.buildActivity(CurrentTaskAcceptActivity.class,
				new Intent().putExtra("TASKID", task).putExtra("STATUS", "执行中")).create();
		Dialog wait = ShadowDialog.getLatestDialog();
		screen.destroy();
		// Destroying the activity must dismiss the wait dialog.
		assertFalse(wait.isShowing());
		TestSupport.workersEnd(CurrentTaskAcceptActivity.class);
		// After the background work ends, the wait dialog is still the latest dialog, so the
		// pending bargain prompt was not shown on the destroyed screen.
		assertSame(wait, ShadowDialog.getLatestDialog());
	}

	/**
	 * The STATUS passed is the one an assigned task carries, as the price test reads back from the
	 * backend; the wait on the detail layout holds callers until the load is done.
	 */
	private CurrentTaskAcceptActivity open() {
		CurrentTaskAcceptActivity screen = Robolectric.buildActivity(CurrentTaskAcceptActivity.class,
				new Intent().putExtra("TASKID", task).putExtra("STATUS", "执行中")).setup().get();
		TestSupport.waitFor(() -> screen.findViewById(R.id.ll_task_detail).getVisibility() == View.VISIBLE);
		return screen;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * String.valueOf turns a missing message into "null" instead of throwing, so a comparison with
	 * the expected text simply fails.
	 */
	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}
}
