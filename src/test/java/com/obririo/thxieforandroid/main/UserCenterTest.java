/*
 * Drives the home page's user-centre fragment under Robolectric against the test backend. Setup
 * registers two users, records a rating on a finished task and logs alice in. The test reads the
 * name and score views, then confirms logout through the alert dialog. It checks that the static
 * fields, the "userInfo" preferences and the views are cleared. It then builds fresh screens to
 * show that a new instance picks up none of the earlier user's data.
 */
package com.obririo.thxieforandroid.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.user.MyWalletActivity;

import org.json.JSONStringer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The user centre shows name and score; log out clears the whole session. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

	@Before
	public void setUp() throws Exception {
		// Resetting first gives every test an empty backend and session, so the score of "1"
		// checked later can only come from the comment posted in this setup.
		TestSupport.reset();
		TestSupport.register("alice", "13812345678", "alice@mail.com", "secret1");
		TestSupport.register("bob", "13912345678", "bob@mail.com", "secret1");
		// The comment posted next needs a finished task ID to attach to; the rating of "1" it
		// carries is the value the test expects in the score view.
		String taskID = TestSupport.finishedTask("1002", "1001", "30");
		assertEquals("success", TestSupport.post("addcomofr.thx", new JSONStringer().object().key("taskID").value(taskID)
				.key("content").value("好").key("score").value("1").endObject()));
		// Logging in last makes alice's the session that the home page reads when it is built.
		TestSupport.loginAs("alice", "secret1");
	}

	/**
	 * Casts the view found by id to TextView and returns its text; an id that isn't in the layout
	 * yields null and a NullPointerException here.
	 */
	private static String text(HomePageActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void showsNameAndScoreAndLogsOut() {
		// The FRAGMENT extra "userCenter" picks the fragment the home page opens on; setup() runs
		// create, start and resume, so the views are filled before they are read.
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class,
				new Intent().putExtra("FRAGMENT", "userCenter")).setup().get();
		assertEquals("alice", text(home, R.id.btn_username));
		assertEquals("1", text(home, R.id.txt_score));

		// Clicking logout only opens a confirmation dialog; nothing is cleared until its positive
		// button is pressed.
		home.findViewById(R.id.login_off).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要注销吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button before the state is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		// These static fields outlive any single activity, so logout must null them itself or the
		// next instance would still show the old user.
		assertNull(UserCenterFragment.userNameStatic);
		assertNull(UserCenterFragment.phoneNumber);
		assertNull(UserCenterFragment.email);
		// The default of true makes a missing key fail the check rather than pass on absence.
		assertFalse(home.getSharedPreferences("userInfo", 0).getBoolean("isLogin", true));
		assertEquals(home.getString(R.string.click_login), text(home, R.id.btn_username));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.login_off).getVisibility());

		// Nothing of the old user stays: the user centre shows no score, the wallet fetches no balance.
		HomePageActivity again = Robolectric.buildActivity(HomePageActivity.class,
				new Intent().putExtra("FRAGMENT", "userCenter")).setup().get();
		// The second instance is built after logout, so a score here could only come from state
		// that survived it.
		assertNotEquals("1", text(again, R.id.txt_score));
		Robolectric.buildActivity(MyWalletActivity.class).setup();
		// getLatestDialog() may be null if no dialog was ever shown; instanceof on null is false,
		// so that case also passes.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
