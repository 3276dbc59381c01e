/*
 * Checks LoginActivity against the test backend. A successful login by name, phone or e-mail must
 * reach the user-centre home. It must fill the static fields in UserCenterFragment and write the
 * userInfo preferences. A wrong password or a backend that is down must leave the user on the
 * login screen with a toast. The clickLogin helpers fill the two fields and press login.
 */
package com.obririo.thxieforandroid.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.main.HomePageActivity;
import com.obririo.thxieforandroid.main.UserCenterFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in by name, phone or e-mail; a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The userInfo preferences that a successful login writes to.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.register("alice", "13812345678", "alice@mail.com", "secret1");
		// alice is the only registered user, so her id is 1001.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
	}

	/**
	 * Builds a fresh login screen and logs in on it.
	 */
	static LoginActivity clickLogin(String key, String password) {
		return clickLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), key, password);
	}

	/**
	 * Fills name and password, focuses the name field and clicks login. The click's result arrives
	 * later on a worker, so callers must wait for it.
	 */
	static LoginActivity clickLogin(LoginActivity a, String key, String password) {
		EditText name = a.findViewById(R.id.user_name_l);
		name.setText(key);
		((EditText) a.findViewById(R.id.passwd_l)).setText(password);
		shadowOf(a).setCurrentFocus(name);
		a.findViewById(R.id.l_login).performClick();
		return a;
	}

	@Test
	public void byNamePhoneAndEmailReachUserCentre() {
		for (String key : new String[] { "alice", "13812345678", "alice@mail.com" }) {
			// The preferences and the static name are cleared on each pass, so every key has to
			// prove its own login.
			prefs.edit().clear().commit();
			UserCenterFragment.userNameStatic = null;
			LoginActivity a = clickLogin(key, "secret1");
			TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("userCenter", next.getStringExtra("FRAGMENT"));
			// The login screen finishes itself after it starts home on the userCenter fragment.
			assertTrue(a.isFinishing());
			assertEquals("alice", UserCenterFragment.userNameStatic);
			assertEquals("1001", UserCenterFragment.userId);
			assertEquals("1001", prefs.getString("userID", null));
			assertEquals("secret1", prefs.getString("userPassWd", null));
			assertTrue(prefs.getBoolean("isLogin", false));
		}
		// A home screen built afterwards shows the logged-in name on its user button.
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class,
				new Intent().putExtra("FRAGMENT", "userCenter")).setup().get();
		assertEquals("alice", ((Button) home.findViewById(R.id.btn_username)).getText().toString());
	}

	@Test
	public void wrongPasswordIsRefused() {
		LoginActivity a = clickLogin("alice", "secret2");
		TestSupport.waitFor(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
		// Waiting on the toast and then ending the workers makes sure the failed login is complete
		// before the asserts check that nothing was stored.
		TestSupport.workersEnd(LoginActivity.class);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(UserCenterFragment.userNameStatic);
		assertFalse(prefs.contains("isLogin"));
	}

	@Test
	public void networkErrorIsToldAndTheWorkerEnds() {
		// Everything that depends on the backend runs inside the down window, including the wait
		// for the workers to end.
		TestSupport.whileBackendDown(() -> {
			LoginActivity a = clickLogin("alice", "secret1");
			TestSupport.waitFor(() -> "当前网络不稳定，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
			TestSupport.workersEnd(LoginActivity.class);
			assertEquals("当前网络不稳定，请稍后再试！", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
		});
	}
}
