/*
 * Opens the receiver's detail screen on one task and drives the offer button through its checks
 * and outcomes. setUp registers two users and has alice, who is still the current login, add the
 * task. The first test hits each refusal in the order the screen checks them. The other tests log
 * bob in to send an offer, or to fail one with the backend down. Each test waits for tdr_ll_ck to
 * become visible, which shows the detail has loaded, before it touches the form.
 */
package com.obririo.thxieforandroid.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.user.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The task detail and an offer on it, with its checks. */
@RunWith(RobolectricTestRunner.class)
public class TaskOfferTest {

	/**
	 * The id returned by addTask, passed as TASKID so every detail screen shows this task.
	 */
	private String taskID;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.register("alice", "13800000001", "a@x.cn", "pw1");
		TestSupport.register("bob", "13800000002", "b@x.cn", "pw2");
		taskID = TestSupport.addTask(TestSupport.loginAs("alice", "pw1"), "MO000016", "帮我代购一瓶酱油", "15");
	}

	@Test
	public void offerChecksThePriceTheOwnTaskAndTheLogin() throws Exception {
		// The intent carries only the task id and status.
		TaskDetailReceiverActivity detail = Robolectric.buildActivity(TaskDetailReceiverActivity.class,
				new Intent().putExtra("TASKID", taskID).putExtra("STATUS", "待接")).setup().get();
		TestSupport.waitFor(() -> detail.findViewById(R.id.tdr_ll_ck).getVisibility() == View.VISIBLE);
		assertEquals("帮我代购一瓶酱油", ((TextView) detail.findViewById(R.id.t_need_rec)).getText().toString());
		EditText price = detail.findViewById(R.id.task_list_money_rec);
		View answer = detail.findViewById(R.id.task_list_answer_rec);
		// Gives the screen a focused view, as it would have after typing into the price box.
		shadowOf(detail).setCurrentFocus(price);

		// The checks run in this order: empty price, a price above 10000, an offer on the user's
		// own task, and then the login. 10001 is just past the allowed range.
		answer.performClick();
		assertEquals("请填写价格！", ShadowToast.getTextOfLatestToast());
		price.setText("10001");
		answer.performClick();
		assertEquals("价格区间为 0 到 10000 元！", ShadowToast.getTextOfLatestToast());
		// 12 is in range, so the next refusal is the own-task check, because alice is still logged
		// in.
		price.setText("12");
		answer.performClick();
		assertEquals("不能回复自己发的任务！", ShadowToast.getTextOfLatestToast());

		// After the reset nobody is logged in, so the same valid price leads to the login screen.
		TestSupport.reset();
		answer.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offerIsRecordedWithItsPriceAndASecondIsRefused() throws Exception {
		// bob is now the current login, so the offer is not on his own task.
		String bob = TestSupport.loginAs("bob", "pw2");
		TaskDetailReceiverActivity detail = Robolectric.buildActivity(TaskDetailReceiverActivity.class,
				new Intent().putExtra("TASKID", taskID).putExtra("STATUS", "待接")).setup().get();
		TestSupport.waitFor(() -> detail.findViewById(R.id.tdr_ll_ck).getVisibility() == View.VISIBLE);
		EditText price = detail.findViewById(R.id.task_list_money_rec);
		shadowOf(detail).setCurrentFocus(price);

		price.setText("88");
		detail.findViewById(R.id.task_list_answer_rec).performClick();
		// The offer list gets its adapter only when the reply succeeds, so waiting for the adapter
		// waits for the offer.
		ListView offers = detail.findViewById(R.id.task_answer_list_rec);
		TestSupport.waitFor(() -> offers.getAdapter() != null);
		assertEquals("任务回复成功", ShadowToast.getTextOfLatestToast());
		assertEquals("88", ((TextView) offers.getAdapter().getView(0, null, offers).findViewById(R.id.td_price_rec))
				.getText().toString());
		// Reads page 1 of the task's offers from the backend to check that exactly one offer was
		// stored, with bob's id and the price 88.
		JSONArray apps = new JSONObject(TestSupport.post("getalldetail.thx", new JSONStringer().object()
				.key("pageIndex").value("1").key("taskID").value(taskID).key("status").value("待接").endObject()))
				.getJSONArray("appList");
		assertEquals(1, apps.length());
		assertEquals(bob, apps.getJSONObject(0).getString("userID"));
		assertEquals("88", apps.getJSONObject(0).getString("applyPayment"));

		// A second offer from the same user is refused with a toast. The price box is cleared, and
		// no screen is started.
		price.setText("50");
		detail.findViewById(R.id.task_list_answer_rec).performClick();
		TestSupport.waitFor(() -> "您已经回复过了！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", price.getText().toString());
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void anUnsentOfferShowsItsToastAndItsWorkerEnds() throws Exception {
		TestSupport.loginAs("bob", "pw2");
		TaskDetailReceiverActivity detail = Robolectric.buildActivity(TaskDetailReceiverActivity.class,
				new Intent().putExtra("TASKID", taskID).putExtra("STATUS", "待接")).setup().get();
		TestSupport.waitFor(() -> detail.findViewById(R.id.tdr_ll_ck).getVisibility() == View.VISIBLE);
		EditText price = detail.findViewById(R.id.task_list_money_rec);
		shadowOf(detail).setCurrentFocus(price);
		price.setText("50");
		// The offer is sent while the backend is down. The network toast must show, and the price
		// box must end up empty.
		TestSupport.whileBackendDown(() -> {
			detail.findViewById(R.id.task_list_answer_rec).performClick();
			// on a device in touch mode the failure branch's clearFocus leaves no focused view
			shadowOf(detail).setCurrentFocus(null);
			TestSupport.workersEnd(TaskDetailReceiverActivity.class);
		});
		assertEquals("当前网络不稳定，请稍后再试！", ShadowToast.getTextOfLatestToast());
		assertEquals("", price.getText().toString());
	}
}
