/*
 * Checks the splash screen. Creating it starts NSService; the test then runs that service by hand,
 * because the started Intent is only recorded. It moves the main looper's clock to just before and
 * then just past three seconds, and checks that the home page opens and the splash finishes at
 * that moment.
 */
package com.obririo.thxieforandroid.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.utils.NSService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The splash starts the service and location, and after 3 s opens the home page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void welcomeOpensHomePageAfterThreeSeconds() {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The service Intent is only recorded, so the test builds the service from it, starts it,
		// and destroys it at the end.
		Intent service = shadowOf(welcome.get().getApplication()).getNextStartedService();
		assertEquals(NSService.class.getName(), service.getComponent().getClassName());
		ServiceController<NSService> running = Robolectric.buildService(NSService.class, service).create()
				.startCommand(0, 1);

		// 2900 ms is just under the three-second delay, so the splash must still be up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(!welcome.get().isFinishing());
		// Another 200 ms brings the clock to 3100 ms, past the delay, so the posted step has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		Intent next = shadowOf(welcome.get()).getNextStartedActivity();
		assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.get().isFinishing());

		// Building home from the very Intent the splash sent checks that it opens on the home
		// fragment.
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, next).setup().get();
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.homepage_fg)));
		running.destroy();
	}
}
