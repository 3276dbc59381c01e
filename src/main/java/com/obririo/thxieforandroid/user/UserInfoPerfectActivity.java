/*
 * Shows the user_info_perfect layout, passes itself to MyApplication's addActivtiy and closes when
 * the back image is tapped; it loads no data.
 */
package com.obririo.thxieforandroid.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.utils.MyApplication;

public class UserInfoPerfectActivity extends Activity {

	private ImageView btnBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_perfect);
		MyApplication.getInstance().addActivtiy(this);
		
		btnBack=(ImageView) this.findViewById(R.id.back_uip);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
			
		});

	}
}
