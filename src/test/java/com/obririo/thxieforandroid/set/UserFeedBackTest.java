/*
 * Runs the feedback screen's three paths in order on one activity. Blank content gives a toast.
 * With NSService.succConnect false the submit gives the network toast and nothing is stored. With
 * the flag true the submit reaches the backend, which records the trimmed content and the phone.
 */
package com.obririo.thxieforandroid.set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import backend.BackendServer;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.utils.NSService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Feedback checks its content and the network, and a submit reaches the backend. */
@RunWith(RobolectricTestRunner.class)
public class UserFeedBackTest {

	private BackendServer backend;

	@Before
	public void setUp() {
		// The returned server is kept so the test can read stored feedback directly, without going
		// through the app.
		backend = TestSupport.reset();
	}

	@Test
	public void checksThenSubmitReachesBackend() {
		UserFeedBack a = Robolectric.buildActivity(UserFeedBack.class).setup().get();
		((EditText) a.findViewById(R.id.feed_back_content)).setText("   ");
		a.findViewById(R.id.feed_back_submit).performClick();
		assertEquals("请填写内容！", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.feed_back_content)).setText(" 列表太慢 ");
		((EditText) a.findViewById(R.id.feed_back_phone)).setText("13812345678");
		// The static flag is read at click time, so flipping it between clicks switches the
		// network check without rebuilding the activity.
		NSService.succConnect = false;
		a.findViewById(R.id.feed_back_submit).performClick();
		assertEquals("网络状态不佳！", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.feedbacks().isEmpty());

		NSService.succConnect = true;
		a.findViewById(R.id.feed_back_submit).performClick();
		// The successful submit completes in the background; waiting until the activity finishes
		// makes the toast and the stored entry ready to read.
		TestSupport.waitFor(a::isFinishing);
		assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, backend.feedbacks().size());
		// The expected content has lost its surrounding spaces, so the screen trims it before
		// sending.
		assertArrayEquals(new String[] { "列表太慢", "13812345678" }, backend.feedbacks().get(0));
	}
}
