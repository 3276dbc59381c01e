/*
 * Shows the fixed user-agreement layout as a screen whose only behaviour is the back image, which
 * finishes the activity and returns to the screen that opened it.
 */
package com.obririo.thxieforandroid.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.utils.MyApplication;

/**
 * 用户协议
 */
public class UserShouldKnowActivity extends Activity {

	private ImageView btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_should_know);
		// Registering here lets MyApplication.exit() close this screen along with every other
		// tracked one.
		MyApplication.getInstance().addActivtiy(this);

		btnBack = (ImageView) this.findViewById(R.id.back_usk);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}
}
