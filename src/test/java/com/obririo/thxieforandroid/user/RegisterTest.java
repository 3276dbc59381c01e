/*
 * Checks RegisterActivity's form checks, its SMS code step and its hand-off to the login screen.
 * The backend from reset hands out the code it sent to each phone, so getCode can type the real
 * code. fill builds a screen with the five text fields set. A successful registration starts
 * LoginActivity, which logs the new user in straight from that intent. The refused and network
 * cases end the workers and check that no screen started.
 */
package com.obririo.thxieforandroid.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import backend.BackendServer;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.main.HomePageActivity;
import com.obririo.thxieforandroid.main.UserCenterFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register with an SMS code, then the login screen logs the new user in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * The backend returned by reset, kept so the tests can read the SMS code it sent.
	 */
	private BackendServer backend;

	@Before
	public void setUp() {
		backend = TestSupport.reset();
	}

	/**
	 * Sets the five text fields but leaves the code and the agreement box for each test to fill.
	 */
	private static RegisterActivity fill(String name, String password, String confirm, String phone, String email) {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(a, R.id.r_user_name, name);
		type(a, R.id.r_password, password);
		type(a, R.id.r_confirm_password, confirm);
		type(a, R.id.r_phone_number, phone);
		type(a, R.id.r_email, email);
		return a;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Requests a code, waits until the backend has one for that phone, then types it in.
	 */
	private void getCode(RegisterActivity a, String phone) {
		a.findViewById(R.id.get_auth_code).performClick();
		TestSupport.waitFor(() -> backend.smsCode(phone) != null);
		type(a, R.id.r_auth_code, backend.smsCode(phone));
	}

	@Test
	public void registerThenLoginScreenLogsIn() {
		// The passwords differ, so register refuses that first. The phone starts with 12, which
		// the code button rejects as badly formatted.
		RegisterActivity a = fill("alice", "secret1", "secret2", "12812345678", "alice@mail.com");
		a.findViewById(R.id.r_register).performClick();
		assertEquals("两次输入密码不一致！", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.get_auth_code).performClick();
		assertEquals("手机号码格式不正确！", ShadowToast.getTextOfLatestToast());

		type(a, R.id.r_confirm_password, "secret1");
		type(a, R.id.r_phone_number, "13812345678");
		getCode(a, "13812345678");
		// With a valid code, the next refusal is the unchecked agreement box.
		a.findViewById(R.id.r_register).performClick();
		assertEquals("民没有同意示例网服务协议！", ShadowToast.getTextOfLatestToast());
		((CheckBox) a.findViewById(R.id.r_check_box)).setChecked(true);
		a.findViewById(R.id.r_register).performClick();
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

		Intent toLogin = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// The login screen is built from the intent that register started. It logs in with no
		// clicks and fills the user-centre fields and the saved password.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("alice", UserCenterFragment.userNameStatic);
		assertEquals("13812345678", UserCenterFragment.phoneNumber);
		assertEquals("secret1", login.getSharedPreferences("userInfo", 0).getString("userPassWd", null));
	}

	@Test
	public void occupiedNameAndWrongCodeAreRefused() throws Exception {
		TestSupport.register("alice", "13812345678", "alice@mail.com", "secret1");
		RegisterActivity a = fill("alice", "secret1", "secret1", "13912345678", "bob@mail.com");
		((CheckBox) a.findViewById(R.id.r_check_box)).setChecked(true);
		getCode(a, "13912345678");
		a.findViewById(R.id.r_register).performClick();
		// The name is taken, so register is refused even though the code is right.
		TestSupport.waitFor(() -> "该用户名已被注册，请换一个再试！".equals(ShadowToast.getTextOfLatestToast()));

		type(a, R.id.r_user_name, "bob");
		String code = backend.smsCode("13912345678");
		// Types whichever of 000000 and 000001 differs from the sent code, so the code is always
		// wrong.
		type(a, R.id.r_auth_code, code.equals("000000") ? "000001" : "000000");
		a.findViewById(R.id.r_register).performClick();
		TestSupport.waitFor(() -> "验证码错误，请重新输入！".equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.workersEnd(RegisterActivity.class);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void networkErrorsAreToldAndTheWorkersEnd() {
		RegisterActivity a = fill("alice", "secret1", "secret1", "13812345678", "alice@mail.com");
		// A made-up code is enough, because neither request reaches a backend.
		type(a, R.id.r_auth_code, "123456");
		((CheckBox) a.findViewById(R.id.r_check_box)).setChecked(true);
		TestSupport.whileBackendDown(() -> {
			a.findViewById(R.id.get_auth_code).performClick();
			TestSupport.waitFor(() -> "当前网络不稳定，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
			TestSupport.workersEnd(RegisterActivity.class);
			// Clearing the toast makes the second wait see the register failure, not the code
			// failure that was already showing.
			ShadowToast.reset();
			a.findViewById(R.id.r_register).performClick();
			TestSupport.waitFor(() -> "当前网络不稳定，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
			TestSupport.workersEnd(RegisterActivity.class);
		});
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
}
