/*
 * Lists a fixed set of district names, returns the tapped one to the caller under the DISTRICT
 * extra and closes, while the back icon closes without a result.
 */
package com.obririo.thxieforandroid.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.utils.MyApplication;

public class SelectDistrictActivity extends Activity {

	private ImageView btnBack;
	private ListView listOfDistrict;
	private String[] arrayDistricts;
	private Bundle myBundle;
	private Intent myIntent;
	private String title;
	private String from;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_district);

		MyApplication.getInstance().addActivtiy(this);

		btnBack = (ImageView) findViewById(R.id.back_sd);
		listOfDistrict = (ListView) findViewById(R.id.select_district_listview);

		// Tapped positions index this array directly, so the list order must match it.
		arrayDistricts = new String[] { "碑林区", "莲湖区", "灞桥区", "雁塔区", "阎良区",
				"未央区", "新城区", "长安区", "临潼区", "高新区", "沣渭新区", "曲江新区", "西安周边" };
		listOfDistrict.setAdapter(new ArrayAdapter<String>(this,
				R.layout.array_item, arrayDistricts));

		listOfDistrict.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The caller only reads the DISTRICT extra; the class named in this intent plays
				// no part in delivering the result, and the caller does not check the result code
				// 100.
				myIntent = new Intent(SelectDistrictActivity.this, ReleaseDetailBuyerActivity.class);
				myIntent.putExtra("DISTRICT", arrayDistricts[arg2]);
				SelectDistrictActivity.this.setResult(100, myIntent);
				SelectDistrictActivity.this.finish();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing without setResult gives the caller null data, which leaves its
				// district unchanged.
				SelectDistrictActivity.this.finish();
			}
		});

	}

}
