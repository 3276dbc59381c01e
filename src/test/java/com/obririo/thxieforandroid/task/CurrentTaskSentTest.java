/*
 * Tests the publisher's view of an assigned task. Setup logs alice in last so the session is the
 * publisher's, assigns her task to bob at 25, opens the screen and waits for the detail layout.
 * Tests click the contact rows, send price changes through a dialog with an edit field, and
 * confirm completion through two dialogs that lead to the rating screen. They check toasts,
 * started intents and backend state.
 */
package com.obririo.thxieforandroid.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.chat.ChatActivity;
import com.obririo.thxieforandroid.user.AppraiseActivity;

import org.json.JSONStringer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The publisher's screen of an assigned task: the doer's contacts, change price, confirm and pay. */
@RunWith(RobolectricTestRunner.class)
public class CurrentTaskSentTest {

	private String alice, bob, task;
	/**
	 * Built in setUp for every test, so each test starts from a loaded screen.
	 */
	private CurrentTaskSentActivity screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.register("alice", "13800000001", "alice@example.com", "pw1");
		TestSupport.register("bob", "13800000002", "bob@example.com", "pw2");
		// bob logs in only so his ID is known; alice logs in after him and owns the session.
		bob = TestSupport.loginAs("bob", "pw2");
		alice = TestSupport.loginAs("alice", "pw1");
		task = TestSupport.addTask(alice, "MO000000", "取快递", "30");
		TestSupport.assign(task, bob, "25");
		screen = Robolectric.buildActivity(CurrentTaskSentActivity.class,
				new Intent().putExtra("TASKID", task).putExtra("STATUS", "执行中")).setup().get();
		TestSupport.waitFor(() -> screen.findViewById(R.id.ll_task_detail).getVisibility() == View.VISIBLE);
	}

	@Test
	public void showsAndContactsTheDoer() {
		assertEquals("25", ((TextView) screen.findViewById(R.id.as_price)).getText().toString());
		screen.findViewById(R.id.rel_phone).performClick();
		assertEquals("tel:13800000002", shadowOf(screen).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.rel_sms).performClick();
		assertEquals("smsto:13800000002", shadowOf(screen).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.rel_message_board).performClick();
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The publisher is the sender here and the doer the receiver, the reverse of the doer's
		// screen.
		assertEquals(alice, chat.getStringExtra("sendID"));
		assertEquals(bob, chat.getStringExtra("receiveID"));
	}

	@Test
	public void priceChangeOverTenThousandIsRefusedAndAnotherBecomesTheStatus() throws Exception {
		// 20000 is over the 10000 limit, so the screen refuses it itself: the toast appears right
		// away and the status stays the executing one.
		proposePrice("20000");
		assertEquals("价格不能高于10000元！", ShadowToast.getTextOfLatestToast());
		assertEquals("执行中", TestSupport.assignedTask("PublisherID", alice).getString("status"));

		proposePrice("40");
		TestSupport.waitFor(() -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		// An accepted proposal is stored in the status column as the price itself, "40", rather
		// than as a status word.
		assertEquals("40", TestSupport.assignedTask("PublisherID", alice).getString("status"));
	}

	@Test
	public void confirmingOpensTheRatingAndCreditsTheDoer() throws Exception {
		screen.findViewById(R.id.btn_finish_sure).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation question names the doer.
		assertTrue(message(ask).contains("bob"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming runs in the background; the test waits for the follow-up dialog that asks the
		// publisher to rate the doer.
		TestSupport.waitFor(() -> "确认成功，请您对任务执行人进行评价!".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the positive button's handler, which starts the rating screen with the task
		// ID.
		shadowOf(Looper.getMainLooper()).idle();
		Intent rate = shadowOf(screen).getNextStartedActivity();
		assertEquals(AppraiseActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals(task, rate.getStringExtra("TASKID"));
		// bob's balance reads 25, the assigned price rather than the published 30.
		assertEquals("25", TestSupport.post("getbalance.thx", new JSONStringer().object().key("userID").value(bob).endObject()));
	}

	/**
	 * Opens the change-price dialog, types into its edit field and presses OK, then idles the main
	 * looper. A refused price gives its toast at once; an accepted one finishes in the background,
	 * so callers wait for its toast.
	 */
	private void proposePrice(String price) {
		screen.findViewById(R.id.btn_change_price).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_to_change)).setText(price);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}
}
