/*
 * Shows the subcategories of the category named in the incoming "sendSort" extra and, on a tap,
 * opens a release-detail screen with the tapped title and its ID. onCreate reads the extra, wires
 * the back button, then compares the value with five category string resources. The matching
 * branch fills the list from a pair of title and ID arrays in Constants and installs a click
 * listener. Each tap first checks the static user name in UserCenterFragment: if it is null,
 * ifNotLogin opens the login screen carrying the category; otherwise the buyer, seller or welfare
 * detail activity starts. Both the back button and the hardware back key return to the home page
 * on its release-task fragment and close this screen.
 */
package com.obririo.thxieforandroid.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.main.HomePageActivity;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.user.LoginActivity;
import com.obririo.thxieforandroid.utils.Constants;
import com.obririo.thxieforandroid.utils.MyApplication;

public class SelectReleaseSortActivity extends Activity {
	private ImageView btnBack;
	
	private ListView listService;
	private ArrayAdapter<String> myAdapter;
	private Intent myIntent, sendIntent;
	private Bundle myBundle, sendBundle;
	
	private String myRecvSort;
	private String[] arrayLifeService, arrayLifeServiceID, arrayTechService, arrayTechServiceID, arrayQuestionService, arrayQuestionServiceID, arraySeller, arraySellerID, arrayWelfare, arrayWelfareID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_service);
		//将当前Activity添加进队列中
        MyApplication.getInstance().addActivtiy(this);
		//接收消息
		myBundle = SelectReleaseSortActivity.this.getIntent().getExtras();
		// The launching intent must carry extras with a "sendSort" string, because every branch
		// below calls equals on this value.
		myRecvSort = myBundle.getString("sendSort");

		btnBack = (ImageView) findViewById(R.id.back_rs);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh bundle with FRAGMENT set to "releaseTask" makes the home page open on
				// that fragment; finish then removes this screen so back does not return to it.
				myBundle = new Bundle();
				myBundle.putString("FRAGMENT", "releaseTask");
				myIntent = new Intent(SelectReleaseSortActivity.this, HomePageActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
				SelectReleaseSortActivity.this.finish();
			}
		});

		listService = (ListView) findViewById(R.id.service_list);
		// The five checks are separate ifs, so the last matching one would win. If the received
		// value matches none of them, the list stays empty and has no click listener.
		if (myRecvSort.equals(getString(R.string.life_service))) {
			//生活服务
			myAdapter = new ArrayAdapter<String>(this, R.layout.array_item, Constants.arrayLifeService);
			listService.setAdapter(myAdapter);
			
			listService.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					if(UserCenterFragment.userNameStatic==null){
						ifNotLogin();
					}else{
						sendBundle = new Bundle();
						// arg2 is the tapped row position and indexes both the title and the ID
						// array, so the two arrays must stay the same length and in the same
						// order. For example, tapping the third row sends arrayLifeService[2] and
						// arrayLifeServiceID[2].
						sendBundle.putString("sendTitle", Constants.arrayLifeService[arg2]);
						sendBundle.putString("sendSort", getString(R.string.life_service));
						sendBundle.putString("sortID", Constants.arrayLifeServiceID[arg2]);
						// The buyer detail screen receives three extras: the title, the category
						// name and the sortID.
						sendIntent = new Intent(SelectReleaseSortActivity.this, ReleaseDetailBuyerActivity.class);
						sendIntent.putExtras(sendBundle);
						startActivity(sendIntent);
					}
				}
			});
		}
		
		//判断分类Tag值 
		if (myRecvSort.equals(getString(R.string.technology_service))) {
			//技术服务
			myAdapter = new ArrayAdapter<String>(this, R.layout.array_item, Constants.arrayTechService);
			listService.setAdapter(myAdapter);
			
			listService.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					if(UserCenterFragment.userNameStatic==null){
						ifNotLogin();
					}else{
						sendBundle = new Bundle();
						sendBundle.putString("sendTitle", Constants.arrayTechService[arg2]);
						sendBundle.putString("sendSort", getString(R.string.technology_service));
						sendBundle.putString("sortID", Constants.arrayTechServiceID[arg2]);
						sendIntent = new Intent(SelectReleaseSortActivity.this, ReleaseDetailBuyerActivity.class);
						sendIntent.putExtras(sendBundle);
						startActivity(sendIntent);
					}
					
				}
			});
		}
		//判断分类Tag值 
		if(myRecvSort.equals(getString(R.string.question_service))){
			//题目服务
			myAdapter = new ArrayAdapter<String>(this, R.layout.array_item, Constants.arrayQuestionService);
			listService.setAdapter(myAdapter);
			
			listService.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					if(UserCenterFragment.userNameStatic==null){
						ifNotLogin();
					}else{
						sendBundle = new Bundle();
						sendBundle.putString("sendTitle", Constants.arrayQuestionService[arg2]);
						sendBundle.putString("sendSort", getString(R.string.question_service));
						sendBundle.putString("sortID", Constants.arrayQuestionServiceID[arg2]);
						sendIntent = new Intent(SelectReleaseSortActivity.this, ReleaseDetailBuyerActivity.class);
						sendIntent.putExtras(sendBundle);
						startActivity(sendIntent);
					}
				}
			});
		}
		
		//判断分类Tag值 
		if(myRecvSort.equals(getString(R.string.service_seller))){
			//买家
			myAdapter = new ArrayAdapter<String>(this, R.layout.array_item, Constants.arraySeller);
			listService.setAdapter(myAdapter);
			
			listService.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					if(UserCenterFragment.userNameStatic==null){
						ifNotLogin();
					}else{
						// Unlike the first three branches, this one sends no "sendSort" extra and
						// opens the seller detail screen.
						sendBundle = new Bundle();
						sendBundle.putString("sendTitle", Constants.arraySeller[arg2]);
						sendBundle.putString("sortID", Constants.arraySellerID[arg2]);
						sendIntent = new Intent(SelectReleaseSortActivity.this, ReleaseDetailSellerActivity.class);
						sendIntent.putExtras(sendBundle);
						startActivity(sendIntent);
					}
				}
			});
		}
		//家务服务
		if(myRecvSort.equals(getString(R.string.service_welfare))){
			myAdapter = new ArrayAdapter<String>(this, R.layout.array_item, Constants.arrayWelfare);
			listService.setAdapter(myAdapter);
			listService.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					if(UserCenterFragment.userNameStatic==null){
						ifNotLogin();
					}else{
						// Like the seller branch, only the title and sortID are sent, here to the
						// welfare detail screen.
						sendBundle = new Bundle();
						sendBundle.putString("sendTitle", Constants.arrayWelfare[arg2]);
						sendBundle.putString("sortID", Constants.arrayWelfareID[arg2]);
						sendIntent = new Intent(SelectReleaseSortActivity.this, ReleaseDetailWelfareActivity.class);
						sendIntent.putExtras(sendBundle);
						startActivity(sendIntent);
					}					
				}
			});
		}
		
		
	}
	/**
	 * The null check repeats the one made by every caller. The "FROM" tag and the current category
	 * let the login screen know it was reached from here and which category was chosen. This
	 * activity is not finished, so it stays below the login screen.
	 */
	private void ifNotLogin() {
		if(UserCenterFragment.userNameStatic==null){
			//未登录
			myBundle = new Bundle();
			//标记字符，告知从哪里进入的登录页面
			myBundle.putString("FROM", "selectSort");
			//选中的分类
			myBundle.putString("sendSort", myRecvSort);
			myIntent = new Intent(SelectReleaseSortActivity.this, LoginActivity.class);
			myIntent.putExtras(myBundle);
			startActivity(myIntent);
		}
	}
	
	//监听android系统中的返回键
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			// Only the down action of the back key is handled, and it does the same as the back
			// button. The event is still passed to super.onKeyDown after finish has been
			// requested.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					myBundle = new Bundle();
					myBundle.putString("FRAGMENT", "releaseTask");
					myIntent = new Intent(SelectReleaseSortActivity.this, HomePageActivity.class);
					myIntent.putExtras(myBundle);	
					startActivity(myIntent);
					SelectReleaseSortActivity.this.finish();
				}
			}
			return super.onKeyDown(keyCode, event);
		}
}
