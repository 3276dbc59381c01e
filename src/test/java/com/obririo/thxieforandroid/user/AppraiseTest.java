/*
 * Checks that a publisher's rating of a finished task is validated, and that it reaches the doer's
 * score. The setup registers both users, reads bob's score of "0" at login, and has alice add a
 * task. She assigns it to bob and admits it. AppraiseActivity then refuses the submission until
 * the text and both rating bars are filled. After that the score read at bob's next login must be
 * "1". The score comes from the static UserCenterFragment.userScore, which each login sets.
 */
package com.obririo.thxieforandroid.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.main.HomePageActivity;
import com.obririo.thxieforandroid.main.UserCenterFragment;

import org.json.JSONStringer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The publisher rates the doer of a finished task; the doer's score shows at his next login. */
@RunWith(RobolectricTestRunner.class)
public class AppraiseTest {

	@Before
	public void setUp() {
		// Only the reset is shared; the users are registered inside the test.
		TestSupport.reset();
	}

	@Test
	public void ratingNeedsTextAndStarsAndRaisesTheDoersScore() throws Exception {
		TestSupport.register("alice", "13800000001", "alice@example.com", "pw1");
		TestSupport.register("bob", "13800000002", "bob@example.com", "pw2");
		String bob = TestSupport.loginAs("bob", "pw2");
		// Logging bob in before the rating records his starting score.
		assertEquals("0", UserCenterFragment.userScore);
		String alice = TestSupport.loginAs("alice", "pw1");
		String task = TestSupport.addTask(alice, "MO000000", "取快递", "30");
		// The task is added at 30, assigned to bob at 25, then admitted with the success result,
		// which makes it a finished task that can be rated.
		TestSupport.assign(task, bob, "25");
		assertEquals("success", TestSupport.post("admittask.thx",
				new JSONStringer().object().key("result").value("成功").key("taskID").value(task).endObject()));

		AppraiseActivity screen = Robolectric.buildActivity(AppraiseActivity.class,
				new Intent().putExtra("TASKID", task).putExtra("NEED", "取快递")).setup().get();
		// Submit checks in this order: the text, the speed rating, then the quality rating, and
		// each empty one gives its own toast.
		screen.findViewById(R.id.al_submit).performClick();
		assertEquals("请填写用户评价！", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.appraise_text)).setText("很准时");
		screen.findViewById(R.id.al_submit).performClick();
		assertEquals("请对服务速度打分！", ShadowToast.getTextOfLatestToast());
		((RatingBar) screen.findViewById(R.id.al_speed_rating_bar)).setRating(4);
		screen.findViewById(R.id.al_submit).performClick();
		assertEquals("请对服务质量打分！", ShadowToast.getTextOfLatestToast());
		((RatingBar) screen.findViewById(R.id.al_quality_rating_bar)).setRating(5);
		screen.findViewById(R.id.al_submit).performClick();

		// On success the screen goes home with the curTask fragment.
		TestSupport.waitFor(() -> "评价成功！".equals(ShadowToast.getTextOfLatestToast()));
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("curTask", home.getStringExtra("FRAGMENT"));
		// Logging in again refreshes userScore, which now reads "1".
		TestSupport.loginAs("bob", "pw2");
		assertEquals("1", UserCenterFragment.userScore);
	}
}
