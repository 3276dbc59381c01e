/*
 * Opens the user info screen with a USERID extra for a registered user and for an unknown one. It
 * checks that the first shows the user's name with the info block visible, and that the second
 * shows the failure text with the block hidden.
 */
package com.obririo.thxieforandroid.user;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The user info screen opened with USERID shows that user's name, or says it failed. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// After the backend's reset users are numbered from 1001, so alice, the only user, gets id
		// 1001.
		TestSupport.register("alice", "13812345678", "alice@mail.com", "secret1");
	}

	private static UserInfoActivity open(String userId) {
		return Robolectric.buildActivity(UserInfoActivity.class,
				new Intent().putExtra("USERID", userId)).setup().get();
	}

	@Test
	public void showsNameOrFailure() {
		UserInfoActivity known = open("1001");
		TextView name = known.findViewById(R.id.txt_username);
		TestSupport.waitFor(() -> "alice".equals(name.getText().toString()));
		assertEquals(View.VISIBLE, known.findViewById(R.id.ui_ll_click).getVisibility());

		// No user has id 9999, so the backend's getuserdetail replies "fail".
		UserInfoActivity unknown = open("9999");
		TextView message = unknown.findViewById(R.id.ui_click_tv);
		TestSupport.waitFor(() -> "获取用户信息失败，请返回重试！".equals(message.getText().toString()));
		assertEquals(View.VISIBLE, message.getVisibility());
		// The block is made INVISIBLE, not GONE, and the test holds the screen to that.
		assertEquals(View.INVISIBLE, unknown.findViewById(R.id.ui_ll_click).getVisibility());
	}
}
