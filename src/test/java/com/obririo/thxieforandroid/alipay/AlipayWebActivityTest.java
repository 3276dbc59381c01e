/*
 * Checks the pay-then-assign flow end to end on Robolectric against the shared backend. The
 * publisher accepts an offer on CurrentTaskUnsentActivity, which opens AlipayWebActivity with the
 * task, applicant and price; the pay page loads the backend's pay URL, and confirming completion
 * assigns the doer only once the backend reports the task paid. The second test keeps the page
 * open through a back-key prompt and a server error on the status check. finishPayment drives the
 * confirm dialog both tests share.
 */
package com.obririo.thxieforandroid.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.main.HomePageActivity;
import com.obririo.thxieforandroid.task.CurrentTaskUnsentActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The publisher picks an applicant, pays at the billing stand-in, and only then the doer is assigned. */
@RunWith(RobolectricTestRunner.class)
public class AlipayWebActivityTest {

	private BackendServer backend;

	@Before
	public void setUp() {
		// reset() gives each test an empty backend and logged-out statics, so users and tasks
		// start fresh.
		backend = TestSupport.reset();
	}

	@Test
	public void applicantIsAssignedOnlyOnceTheTaskIsPaid() throws Exception {
		TestSupport.register("alice", "13800000001", "alice@example.com", "pw1");
		TestSupport.register("bob", "13800000002", "bob@example.com", "pw2");
		String bob = TestSupport.loginAs("bob", "pw2");
		// Logging in as the publisher last leaves the session statics holding the publisher, who
		// is the one acting on the screens below.
		String alice = TestSupport.loginAs("alice", "pw1");
		String task = TestSupport.addTask(alice, "MO000000", "取快递", "30");
		// The offer of 25 differs from the task's 30, so the extras checked below show that the
		// offer price is what gets paid.
		TestSupport.apply(task, alice, bob, "25");

		CurrentTaskUnsentActivity unsent = Robolectric.buildActivity(CurrentTaskUnsentActivity.class,
				new Intent().putExtra("TASKID", task).putExtra("STATUS", "待接")).setup().get();
		ListView applicants = unsent.findViewById(R.id.ua_answer_list);
		// Waiting for an adapter gives the screen's background query time to come back before the
		// applicant count is read.
		TestSupport.waitFor(() -> applicants.getAdapter() != null);
		assertEquals("1", ((TextView) unsent.findViewById(R.id.ua_answer_number)).getText().toString());
		View row = applicants.getAdapter().getView(0, null, applicants);
		assertEquals("bob", ((TextView) row.findViewById(R.id.td_user_name)).getText().toString());
		row.findViewById(R.id.td_ok).performClick();
		// Confirming the accept dialog is what starts the pay screen; idling runs anything the
		// click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pay = shadowOf(unsent).getNextStartedActivity();
		assertEquals(AlipayWebActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(bob, pay.getStringExtra("applicantId"));
		assertEquals(task, pay.getStringExtra("taskId"));
		assertEquals("25", pay.getStringExtra("payment"));

		AlipayWebActivity alipay = Robolectric.buildActivity(AlipayWebActivity.class, pay).setup().get();
		WebView web = alipay.findViewById(R.id.webview);
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The page URL is built from the backend's base URL and the task id alone.
		assertEquals(backend.baseUrl() + "pay?taskID=" + task, shadowOf(web).getLastLoadedUrl());

		// First attempt: the task is not yet marked paid, so the status check reports unpaid and
		// the dialog's negative button dismisses it without leaving the page.
		finishPayment(alipay);
		TestSupport.waitFor(() -> "支付未完成！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing was started and the doer still has no assigned task, so an unpaid confirmation
		// changes nothing.
		assertNull(shadowOf(alipay).getNextStartedActivity());
		assertNull(TestSupport.assignedTask("ExecutorID", bob));

		// markPaid records the payment in the backend, so the same confirmation now goes through.
		backend.markPaid(task);
		finishPayment(alipay);
		// peek leaves the intent queued for the get on the next line.
		TestSupport.waitFor(() -> shadowOf(alipay).peekNextStartedActivity() != null);
		Intent home = shadowOf(alipay).getNextStartedActivity();
		assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
		// On success the home screen opens with FRAGMENT set to curTask, and the doer now holds
		// the task.
		assertEquals("curTask", home.getStringExtra("FRAGMENT"));
		assertEquals(task, TestSupport.assignedTask("ExecutorID", bob).getString("taskID"));
	}

	@Test
	public void payPageSurvivesAReturnPageBackAndAFailedStatusCheck() throws Exception {
		TestSupport.register("alice", "13800000001", "alice@example.com", "pw1");
		TestSupport.register("bob", "13800000002", "bob@example.com", "pw2");
		String bob = TestSupport.loginAs("bob", "pw2");
		String task = TestSupport.addTask(TestSupport.loginAs("alice", "pw1"), "MO000000", "取快递", "30");
		AlipayWebActivity alipay = Robolectric.buildActivity(AlipayWebActivity.class, new Intent()
				.putExtra("taskId", task).putExtra("applicantId", bob).putExtra("payment", "25")).setup().get();
		WebView web = alipay.findViewById(R.id.webview);
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// Simulates a return page carrying result=success starting in the WebView; the checks that
		// follow show the activity stays open through it.
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl() + "&result=success", null);

		// A full back press, down then up, raises the leave prompt; its negative button keeps the
		// page open.
		alipay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		alipay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要离开支付页面吗？", shadowOf(leave).getMessage().toString());
		leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(alipay.isFinishing());

		// the status check gets an HTTP error: the task counts as unpaid
		int port = backend.getPort();
		// whileBackendDown frees the port, so a second HTTP server bound to the same loopback port
		// answers every request with status 500.
		TestSupport.whileBackendDown(() -> {
			HttpServer failing;
			try {
				failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			failing.createContext("/", ex -> {
				// A length of -1 sends no response body.
				ex.sendResponseHeaders(500, -1);
				ex.close();
			});
			failing.start();
			try {
				finishPayment(alipay);
				TestSupport.waitFor(() -> "支付未完成！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			} finally {
				// Stopping in finally frees the port before whileBackendDown restarts the backend
				// on it.
				failing.stop(0);
			}
		});
	}

	/**
	 * Clicks finish_pay, checks the prompt's text and confirms; the outcome arrives later through
	 * the status check, so callers wait on the next dialog or started activity.
	 */
	private static void finishPayment(AlipayWebActivity alipay) {
		alipay.findViewById(R.id.finish_pay).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定完成支付吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
