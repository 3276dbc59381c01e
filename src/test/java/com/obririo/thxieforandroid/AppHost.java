/*
 * Launches the app the way a device would, for manual runs rather than assertions. It starts the
 * splash, builds the service from the intent the splash asked to start, and lets real time and
 * looper time advance together until the splash starts the next screen. It then prints what the
 * backend check and the auto login produced, builds the home screen from that intent, and stops
 * the service.
 */
package com.obririo.thxieforandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.obririo.thxieforandroid.main.HomePageActivity;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.main.WelcomeActivity;
import com.obririo.thxieforandroid.utils.NSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as a phone would: WelcomeActivity with the background
 * service and location, then after 3 s HomePageActivity. Not part of the test run; start it with
 * mvn test -Dtest=AppHost -Dthx.baseUrl=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Robolectric only records startService calls, so the service is built by hand from the
		// recorded intent to get a running check loop.
		Intent serviceIntent = shadowOf(welcome.get().getApplication()).getNextStartedService();
		ServiceController<NSService> service = Robolectric.buildService(NSService.class, serviceIntent).create()
				.startCommand(0, 1);
		Intent next = null;
		// The splash waits 3 s of real time too, so the service's first check can answer.
		for (int i = 0; i < 40 && next == null; i++) {
			// Each pass sleeps 100 ms of wall time for the service's worker thread and advances
			// the main looper by the same amount; 40 passes cover four seconds, past the splash's
			// three.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(welcome.get()).getNextStartedActivity();
		}
		System.out.println("backend " + System.getProperty("thx.baseUrl") + ": "
				+ (NSService.succConnect ? "reachable, version check says " + NSService.url : "not reachable"));
		System.out.println("logged in as: " + UserCenterFragment.userNameStatic);
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, next).setup().get();
		// The home fragment is looked up by the same tag string the activity uses, so a null
		// result means it is not attached.
		Fragment page = home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.homepage_fg));
		System.out.println("showing HomePageActivity" + (page != null ? " with " + page.getTag() : ""));
		// Destroying the service clears its running flag, so its worker thread ends after the
		// current sleep.
		service.destroy();
	}
}
