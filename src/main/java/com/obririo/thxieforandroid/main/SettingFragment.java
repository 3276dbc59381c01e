/*
 * Builds the settings screen as a column of rows plus a back arrow to the home activity. Most rows
 * either open a notice or feedback activity or show a fixed dialog. The update row reads the
 * static NSService.url to choose between a network toast, an up-to-date dialog and a download
 * prompt. onResume stamps the settings tag into HomePageActivity.
 */
package com.obririo.thxieforandroid.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.set.ApplicantShouldKnow;
import com.obririo.thxieforandroid.set.ReleaseShouldKnow;
import com.obririo.thxieforandroid.set.UserFeedBack;
import com.obririo.thxieforandroid.utils.NSService;

public class SettingFragment extends BaseFragment {

	private RelativeLayout acceptedRead;
	private RelativeLayout releaseRead;
	private RelativeLayout userFeedBack;
	private RelativeLayout checkNew;
	private RelativeLayout aboutUs;
	private RelativeLayout scoreGift;
	private RelativeLayout managerApply;

	/**
	 * Replaced on each navigation click; no handler reads an earlier value.
	 */
	private Intent myIntent;

	private ImageView btnBack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle savedInstancestate) {

		View settingLayout = inflater.inflate(R.layout.setting_layout,
				viewGroup, false);

		acceptedRead = (RelativeLayout) settingLayout
				.findViewById(R.id.item_accepter_read);
		releaseRead = (RelativeLayout) settingLayout
				.findViewById(R.id.item_sender_read);
		userFeedBack = (RelativeLayout) settingLayout
				.findViewById(R.id.item_user_feedback);
		checkNew = (RelativeLayout) settingLayout
				.findViewById(R.id.item_update_check);
		aboutUs = (RelativeLayout) settingLayout
				.findViewById(R.id.item_about_us);
		scoreGift = (RelativeLayout) settingLayout
				.findViewById(R.id.item_score_gift);
		managerApply = (RelativeLayout) settingLayout
				.findViewById(R.id.item_manager_apply);

		acceptedRead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myIntent = new Intent(getActivity(), ApplicantShouldKnow.class);
				startActivity(myIntent);
			}

		});

		releaseRead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myIntent = new Intent(getActivity(), ReleaseShouldKnow.class);
				startActivity(myIntent);
			}

		});

		userFeedBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myIntent = new Intent(getActivity(), UserFeedBack.class);
				startActivity(myIntent);
			}

		});

		checkNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Four outcomes follow from the checks. Null gives the network toast, an empty
				// string shows nothing, "newest" gives the up-to-date dialog, and any other value
				// offers a download.
				if (NSService.url != null) {
					if (!NSService.url.equals("")) {
						if (!NSService.url.equals("newest")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setTitle("温馨提示")
									.setMessage("发现新版本，是否下载？");
							// The negative button has a null listener, so it only dismisses the
							// dialog.
							builder.setPositiveButton("立即下载",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The link opened is fixed in code; NSService.url only
											// decides which dialog appears and its value is never
											// opened.
											Intent intent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse("http://www.app-site.example/dl"));
											startActivity(intent);
										}
									}).setNegativeButton("以后再说", null).show();
						} else {
							new AlertDialog.Builder(getActivity())
									.setTitle("温馨提示")
									.setMessage("当前已经是最新版本")
									.setPositiveButton("确定", null).show();
						}
					}
				} else {
					Toast.makeText(getActivity(), "网络不给力……", Toast.LENGTH_SHORT).show();
				}

			}
		});

		aboutUs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}

		});

		scoreGift.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Informational only; the positive button has no listener and just closes the
				// dialog.
				new AlertDialog.Builder(getActivity())
						.setTitle("温馨提示")
						.setMessage("商城正在准备丰厚礼品中,拿好您的积分,敬请期待……")
						.setPositiveButton("确定", null).show();
			}

		});

		managerApply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Also informational, with no action behind its button.
				new AlertDialog.Builder(getActivity())
						.setTitle("温馨提示")
						.setMessage(
								"请将您的个人资料、所在社区名字发至信箱manager@app-site.example")
						.setPositiveButton("确定", null).show();

			}

		});

		btnBack = (ImageView) settingLayout.findViewById(R.id.back_sl);

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restarts HomePageActivity and finishes the host activity, the same back
				// behaviour as the other fragments.
				myIntent = new Intent(getActivity(), HomePageActivity.class);
				startActivity(myIntent);
				getActivity().finish();
			}

		});

		return settingLayout;
	}

	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the shared tag names settings whenever this
		// fragment was resumed last.
		HomePageActivity.curFragmentTag = getString(R.string.setting_fg);
	}
}
