/*
 * Checks that WelcomeActivity signs in with the credentials stored in the userInfo preferences
 * during its three-second splash, filling the UserCenterFragment statics before HomePageActivity
 * starts. It also checks that a logged-out flag or a wrong password still opens the home screen
 * but leaves the session empty. The first test runs NSService and waits for it to report a
 * connection before advancing the splash.
 */
package com.obririo.thxieforandroid.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.utils.NSService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The splash logs in with the stored credentials before it opens the home page. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Registering through the backend makes the stored name and password match a real account.
		TestSupport.register("alice", "13812345678", "alice@mail.com", "secret1");
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
		// commit writes synchronously, so the splash reads these values; the session statics are
		// later compared against them.
		prefs.edit().putString("userName", "alice").putString("userPassWd", "secret1").putString("userID", "1001")
				.putString("phoneNumber", "13812345678").putString("email", "alice@mail.com").commit();
	}

	private static Intent launch() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Advancing the looper three seconds runs the splash's delayed start of the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		return shadowOf(welcome).getNextStartedActivity();
	}

	@Test
	public void storedCredentialsFillSessionBeforeHomePage() {
		// Starting from false means the wait below ends only once the service's own check has
		// reached the backend.
		NSService.succConnect = false;
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent started = shadowOf(welcome.getApplication()).getNextStartedService();
		ServiceController<NSService> service = Robolectric.buildService(NSService.class, started).create().startCommand(0, 1);
		try {
			TestSupport.waitFor(() -> NSService.succConnect);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

			Intent next = shadowOf(welcome).getNextStartedActivity();
			assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("alice", UserCenterFragment.userNameStatic);
			assertEquals("1001", UserCenterFragment.userId);
			assertEquals("13812345678", UserCenterFragment.phoneNumber);
			assertEquals("alice@mail.com", UserCenterFragment.email);
			// A new account has no dealing tasks and no score, so both counters come back as 0.
			assertEquals("0", UserCenterFragment.unReadNumber);
			assertEquals("0", UserCenterFragment.userScore);
		} finally {
			service.destroy();
		}
	}

	@Test
	public void loggedOutOrWrongPasswordLeavesSessionEmpty() {
		// With isLogin false no login may happen, so the session stays null.
		prefs.edit().putBoolean("isLogin", false).commit();
		assertTrue(launch().getComponent().getClassName().endsWith("HomePageActivity"));
		assertNull(UserCenterFragment.userNameStatic);

		// With isLogin true but a mismatched password, the failed login must leave every static
		// null.
		prefs.edit().putBoolean("isLogin", true).putString("userPassWd", "secret2").commit();
		assertTrue(launch().getComponent().getClassName().endsWith("HomePageActivity"));
		assertNull(UserCenterFragment.userNameStatic);
		assertNull(UserCenterFragment.userScore);
	}
}
