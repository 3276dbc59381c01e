/*
 * Drives the password reset end to end through the screens and the backend. It asks for an SMS
 * code and first submits a wrong one, which must fail. It then submits the real one and follows
 * the redirect to the login screen, where the old password is refused and the new one logs in. The
 * issued code is read from the backend rather than from any screen.
 */
package com.obririo.thxieforandroid.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

/** Reset the password with an SMS code; the new one logs in, the old one no longer does. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

	/**
	 * Kept from the reset so the test can read the codes the backend issues for a phone.
	 */
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.reset();
		// The reset below needs this phone to belong to a user, since the backend's resetpassword
		// fails when no user has that phone.
		TestSupport.register("alice", "13812345678", "alice@mail.com", "secret1");
	}

	/**
	 * Fills one input of the reset screen by view id.
	 */
	private static void type(ChangePassWordFirstActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void newPasswordLogsInAndOldOneNoLonger() {
		// Registration already left a code for this phone, and the backend keeps only the last
		// code per phone whatever its type, so a change from this value shows the reset code was
		// issued.
		String registerCode = backend.smsCode("13812345678");
		ChangePassWordFirstActivity a = Robolectric.buildActivity(ChangePassWordFirstActivity.class).setup().get();
		type(a, R.id.f_phone, "13812345678");
		a.findViewById(R.id.f_get_auth_code).performClick();
		TestSupport.waitFor(() -> !registerCode.equals(backend.smsCode("13812345678")));
		String code = backend.smsCode("13812345678");
		// Picks a code sure to differ from the real one: "000000", unless that is the real code,
		// in which case "000001".
		type(a, R.id.f_auth_code, code.equals("000000") ? "000001" : "000000");
		type(a, R.id.f_password, "newpass2");
		type(a, R.id.f_confirm_password, "newpass2");
		a.findViewById(R.id.f_btn_change_passwd).performClick();
		// The backend removes a code only on success, so after this failure the real code still
		// works for the second try.
		TestSupport.waitFor(() -> "修改密码失败！".equals(ShadowToast.getTextOfLatestToast()));
		type(a, R.id.f_auth_code, code);
		a.findViewById(R.id.f_btn_change_passwd).performClick();
		// A successful reset starts the next screen, so its appearance marks the end of the
		// request.
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

		assertEquals("修改密码成功！", ShadowToast.getTextOfLatestToast());
		Intent toLogin = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// The extra tells the login screen that it was opened from the password change.
		assertEquals("changePWD", toLogin.getStringExtra("FROM"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		assertEquals("", ((EditText) login.findViewById(R.id.user_name_l)).getText().toString());
		LoginTest.clickLogin(login, "alice", "secret1");
		TestSupport.waitFor(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login must start no screen.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		LoginTest.clickLogin(login, "alice", "newpass2");
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(HomePageActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A successful login leaves the user name in a static field of UserCenterFragment, which
		// other screens read.
		assertEquals("alice", UserCenterFragment.userNameStatic);
	}
}
