/*
 * Opens each static notice screen, checks it is not finishing, clicks its back view and checks
 * that it then finishes; one helper covers all four screens by class and back-view id.
 */
package com.obririo.thxieforandroid.set;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.user.UserInfoPerfectActivity;
import com.obririo.thxieforandroid.user.UserShouldKnowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The static notice screens open and their back view finishes them. */
@RunWith(RobolectricTestRunner.class)
public class NoticeScreensTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/**
	 * The back id must belong to the screen's own layout, otherwise findViewById returns null and
	 * the click throws.
	 */
	private static void opensAndGoesBack(Class<? extends Activity> screen, int backId) {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		assertFalse(activity.isFinishing());
		activity.findViewById(backId).performClick();
		// The screen's simple name is the assertion message, so a failure names the screen that
		// did not close.
		assertTrue(screen.getSimpleName(), activity.isFinishing());
	}

	@Test
	public void staticScreensOpenAndBackFinishesThem() {
		opensAndGoesBack(ApplicantShouldKnow.class, R.id.back_app);
		opensAndGoesBack(ReleaseShouldKnow.class, R.id.back_rsk);
		opensAndGoesBack(UserShouldKnowActivity.class, R.id.back_usk);
		opensAndGoesBack(UserInfoPerfectActivity.class, R.id.back_uip);
	}
}
