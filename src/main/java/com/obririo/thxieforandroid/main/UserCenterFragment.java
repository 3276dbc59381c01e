/*
 * Shows the user's profile and account links, reading login state from static fields that
 * WelcomeActivity fills after an automatic login. onCreateView binds the views and shows the name
 * and score when those statics are set. It then wires each row: log-out clears the statics and the
 * isLogin flag after a confirmation dialog, the name button opens LoginActivity, and both task
 * rows reopen HomePageActivity with FRAGMENT set to curTask. The current-task badge is looked up
 * in the host activity rather than in this fragment's layout.
 */
package com.obririo.thxieforandroid.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.user.LoginActivity;
import com.obririo.thxieforandroid.user.MyWalletActivity;
import com.obririo.thxieforandroid.utils.MyLocationListener;

public class UserCenterFragment extends BaseFragment {

	/**
	 * Session data shared across screens. Null means not logged in or not yet loaded, and log-out
	 * resets all six fields to null.
	 */
	public static String userId = null, userNameStatic = null,
			phoneNumber = null, email = null, unReadNumber = null,
			userScore = null;
	private SharedPreferences spUserInfo;
	private RelativeLayout llMyWallet, llCustomService, llAddress, llSent,
			llRecived;
	private Button btnLoginOff, curTaskNumber, loginUsername;
	private Bundle myBundle;
	private Intent myIntent;
	private ImageView userPhoto, btnBack;
	private TextView txtScore;
	private HomePageActivity homepage;

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 初始化布局文件:usercenter_layout
		View userCenterLayout = inflater.inflate(R.layout.usercenter_layout,
				container, false);

		// Declared final so the confirm-dialog callback below can choose the background setter
		// that matches the API level.
		final int sdk = Build.VERSION.SDK_INT;

		spUserInfo = this.getActivity().getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);// 用户信息

		// 初始化各控件
		btnLoginOff = (Button) userCenterLayout.findViewById(R.id.login_off);

		loginUsername = (Button) userCenterLayout
				.findViewById(R.id.btn_username);

		llMyWallet = (RelativeLayout) userCenterLayout
				.findViewById(R.id.item_my_wallet);

		llCustomService = (RelativeLayout) userCenterLayout
				.findViewById(R.id.item_customer_service);

		llAddress = (RelativeLayout) userCenterLayout
				.findViewById(R.id.item_address_in_use);

		llSent = (RelativeLayout) userCenterLayout
				.findViewById(R.id.item_task_sent);

		llRecived = (RelativeLayout) userCenterLayout
				.findViewById(R.id.item_task_accepted);

		txtScore = (TextView) userCenterLayout.findViewById(R.id.txt_score);

		userPhoto = (ImageView) userCenterLayout.findViewById(R.id.pic_user);

		// Looked up in the host activity's views, so it exists only while this fragment is
		// attached to an activity that contains btn_curTask_number.
		curTaskNumber = (Button) getActivity().findViewById(
				R.id.btn_curTask_number);

		// A non-null name counts as logged in. The button shows the name, is disabled so it no
		// longer opens login, and loses its background, and log-out becomes visible.
		if (userNameStatic != null) {
			loginUsername.setText(userNameStatic);
			loginUsername.setEnabled(false);
			btnLoginOff.setVisibility(View.VISIBLE);
			// setBackground exists only from API 16, so older devices go through
			// setBackgroundDrawable.
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				loginUsername.setBackgroundDrawable(null);
			} else {
				loginUsername.setBackground(null);
			}
		}

		if (userScore != null) {
			txtScore.setText(userScore);
		}

		btnLoginOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setTitle("温馨提示")
						.setMessage("确定要注销吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									@SuppressLint("NewApi")
									public void onClick(
											DialogInterface dialog, int which) {
										// Writing isLogin false also stops WelcomeActivity from
										// logging in automatically on the next start, since it
										// checks this flag first.
										userNameStatic = null;
										email = null;
										phoneNumber = null;
										unReadNumber = null;
										userId = null;
										userScore = null;
										spUserInfo.edit()
												.putBoolean("isLogin", false)
												.commit();

										// Restores the logged-out look: the button is enabled
										// again, shows the login prompt and gets the shape
										// drawable back, and log-out and the task badge are
										// hidden.
										loginUsername.setEnabled(true);
										loginUsername
												.setText(getString(R.string.click_login));
										if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
											loginUsername
													.setBackgroundDrawable(getResources()
															.getDrawable(
																	R.drawable.shape));
										} else {
											loginUsername
													.setBackground(getResources()
															.getDrawable(
																	R.drawable.shape));
										}
										btnLoginOff
												.setVisibility(View.INVISIBLE);
										curTaskNumber
												.setVisibility(View.INVISIBLE);
									}
								}).setNegativeButton("取消", null).show();
			}
		});

		loginUsername.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myIntent = new Intent(getActivity(), LoginActivity.class);
				startActivity(myIntent);
			}
		});

		llMyWallet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myIntent = new Intent(getActivity(), MyWalletActivity.class);
				startActivity(myIntent);
			}
		});

		llCustomService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).setTitle("温馨提示")
						.setMessage("请致电客服热线4000-000-000")
						.setPositiveButton("确定", null).show();

			}
		});

		llAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If myLocation is still null, no address dialog opens and a short toast is shown
				// instead.
				if (MyLocationListener.myLocation != null) {
					new AlertDialog.Builder(getActivity())
							.setTitle("常用地址")
							.setMessage(MyLocationListener.myLocation)
							.setPositiveButton("确定", null).show();
				} else {
					Toast.makeText(getActivity(), "网络不给力！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		llSent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sent and received rows start HomePageActivity with the same FRAGMENT value,
				// curTask, so both lead to the same screen.
				myBundle = new Bundle();
				myBundle.putString("FRAGMENT", "curTask");
				myIntent = new Intent(getActivity(), HomePageActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
			}
		});

		llRecived.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myBundle = new Bundle();
				myBundle.putString("FRAGMENT", "curTask");
				myIntent = new Intent(getActivity(), HomePageActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);

			}
		});

		btnBack = (ImageView) userCenterLayout.findViewById(R.id.back_ul);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Like the other back buttons, this starts HomePageActivity anew and finishes the
				// current host.
				myIntent = new Intent(getActivity(), HomePageActivity.class);
				startActivity(myIntent);
				getActivity().finish();
			}
		});

		return userCenterLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Publishes this fragment's tag to the host's static field on every resume.
		HomePageActivity.curFragmentTag = getString(R.string.usercenter_fg);
	}
}
