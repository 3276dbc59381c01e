/*
 * Shows the fixed applicant-notice layout as a screen whose only behaviour is the back image,
 * which finishes the activity and returns to the screen that opened it.
 */
package com.obririo.thxieforandroid.set;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.utils.MyApplication;

/**
 * 接单须知
 */
public class ApplicantShouldKnow extends Activity {

	private ImageView btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applicant_layout);
		// Registering here lets MyApplication.exit() close this screen along with every other
		// tracked one.
		MyApplication.getInstance().addActivtiy(this);

		btnBack = (ImageView) this.findViewById(R.id.back_app);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}
}
