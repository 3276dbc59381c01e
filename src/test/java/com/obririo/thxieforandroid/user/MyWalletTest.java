/*
 * Checks that MyWalletActivity shows the balance a user earned from a confirmed task. setUp
 * registers alice as 1001 and bob as 1002, then seeds a finished task with 25.5. openWallet waits
 * for the loading dialog to close before any field is read. A nonzero balance makes the withdraw
 * button show a dialog, and zero makes it show a toast.
 */
package com.obririo.thxieforandroid.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallet shows the balance earned from a confirmed task; none gives the nothing-to-withdraw toast. */
@RunWith(RobolectricTestRunner.class)
public class MyWalletTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.register("alice", "13812345678", "alice@mail.com", "secret1");
		TestSupport.register("bob", "13912345678", "bob@mail.com", "secret1");
		// Seeds a finished task paid 25.5 between ids 1002 and 1001, the ids given in registration
		// order.
		TestSupport.finishedTask("1002", "1001", "25.5");
	}

	private static MyWalletActivity openWallet() {
		MyWalletActivity a = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
		// Takes the progress dialog shown while the balance loads and waits until it closes.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !progress.isShowing());
		return a;
	}

	@Test
	public void balanceShownAndZeroHasNothingToWithdraw() throws Exception {
		TestSupport.loginAs("alice", "secret1");
		MyWalletActivity doer = openWallet();
		// The text is polled because the balance can arrive after the dialog closes.
		TestSupport.waitFor(() -> "25.5".equals(((TextView) doer.findViewById(R.id.rest_money)).getText().toString()));
		// With a balance, the withdraw button shows a dialog instead of paying out.
		doer.findViewById(R.id.get_my_money).performClick();
		assertEquals("提现功能暂未开放，如果您有疑问，请致电客服热线400-000-0000",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		TestSupport.loginAs("bob", "secret1");
		MyWalletActivity publisher = openWallet();
		// The other party has earned nothing, so the balance reads "0", and withdrawing only
		// toasts.
		assertEquals("0", ((TextView) publisher.findViewById(R.id.rest_money)).getText().toString());
		publisher.findViewById(R.id.get_my_money).performClick();
		assertEquals("您沒有可提余额……", ShadowToast.getTextOfLatestToast());
	}
}
