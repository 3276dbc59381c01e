/*
 * Shows a grid of seller service tiles. A tap records the choice in the recent-browse history kept
 * in HomePageFragment.spScanHistroy and then opens TaskActivity for that category. onCreateView
 * inflates the layout; initViews looks up each tile in it and registers this fragment as the click
 * listener. onClick maps the tapped view id to a title string and an entry of
 * Constants.arraySellerID, and passes the same pair to both addToSharedPreferences and tureToTask,
 * so the history entry matches the list that opens.
 */
package com.obririo.thxieforandroid.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.task.TaskActivity;
import com.obririo.thxieforandroid.utils.Constants;

public class SellerServiceFragment extends BaseFragment implements
		OnClickListener {

	private View sellerServiceLayout;

	private LinearLayout thingTrade;
	private LinearLayout workesAuction;
	private LinearLayout wasteDispose;
	private LinearLayout commodityDiscount;
	private LinearLayout applyJob;
	private LinearLayout seekCooperation;
	private LinearLayout otherSeller;

	private LinearLayout xianzhifangzi;
	private LinearLayout chuzudongxi;
	private LinearLayout haiwaifuwu;
	private LinearLayout xianzhichezi;

	private ImageView btnBack;

	/**
	 * Rebuilt on every tap, so these hold only the most recent navigation.
	 */
	private Intent myIntent;
	private Bundle myBundle;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {
		sellerServiceLayout = layoutInflater.inflate(R.layout.seller_service_layout,
				viewGroup, false);

		// This must run after sellerServiceLayout is inflated, because every lookup in initViews goes
		// through it.
		initViews();

		btnBack = (ImageView) sellerServiceLayout.findViewById(R.id.back_ss);

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myIntent = new Intent(getActivity(), HomePageActivity.class);
				startActivity(myIntent);
				getActivity().finish();
			}

		});

		return sellerServiceLayout;
	}

	/**
	 * Requires sellerServiceLayout to be set already. A tile id missing from the layout gives null
	 * from findViewById and fails at its setOnClickListener call. All tiles share one listener,
	 * this fragment, and onClick tells them apart by view id.
	 */
	public void initViews() {
		thingTrade = (LinearLayout) sellerServiceLayout
				.findViewById(R.id.thing_trade_ll);
		thingTrade.setOnClickListener(this);

		workesAuction = (LinearLayout) sellerServiceLayout
				.findViewById(R.id.workes_auction_ll);
		workesAuction.setOnClickListener(this);

		wasteDispose = (LinearLayout) sellerServiceLayout
				.findViewById(R.id.waste_dispose_ll);
		wasteDispose.setOnClickListener(this);

		commodityDiscount = (LinearLayout) sellerServiceLayout
				.findViewById(R.id.commodity_discount_ll);
		commodityDiscount.setOnClickListener(this);

		applyJob = (LinearLayout) sellerServiceLayout.findViewById(R.id.apply_job_ll);
		applyJob.setOnClickListener(this);

		seekCooperation = (LinearLayout) sellerServiceLayout
				.findViewById(R.id.seek_cooperation_ll);
		seekCooperation.setOnClickListener(this);

		otherSeller = (LinearLayout) sellerServiceLayout
				.findViewById(R.id.other_seller_ll);
		otherSeller.setOnClickListener(this);

		xianzhifangzi = (LinearLayout) sellerServiceLayout
				.findViewById(R.id.xianzhifangzi);
		xianzhifangzi.setOnClickListener(this);

		chuzudongxi = (LinearLayout) sellerServiceLayout
				.findViewById(R.id.chuzudongxi);
		chuzudongxi.setOnClickListener(this);

		haiwaifuwu = (LinearLayout) sellerServiceLayout.findViewById(R.id.haiwaifuwu);
		haiwaifuwu.setOnClickListener(this);

		xianzhichezi = (LinearLayout) sellerServiceLayout
				.findViewById(R.id.xianzhichezi);
		xianzhichezi.setOnClickListener(this);
	}

	/**
	 * Packs the title that TaskActivity shows, the fixed kind "sellerService" and the category id
	 * into one bundle, then starts the activity. For the thing_trade tile these are the
	 * thing_trade string and Constants.arraySellerID[0].
	 */
	private void tureToTask(String title, String SortID) {
		myBundle = new Bundle();
		myBundle.putString("TITLE", title);
		myBundle.putString("KIND", "sellerService");
		myBundle.putString("SortID", SortID);
		myIntent = new Intent(getActivity(), TaskActivity.class);
		myIntent.putExtras(myBundle);

		startActivity(myIntent);
	}

	@Override
	public void onClick(View v) {
		// Each case updates the history first and navigates second, repeating the same title
		// resource and arraySellerID index in both calls. Indices go up to 10, so the array needs
		// at least eleven entries. The first argument picks the history pair: true for the cases
		// using indices 0 to 6, and false for those using 7 to 10.
		switch (v.getId()) {
		case R.id.thing_trade_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.thing_trade), Constants.arraySellerID[0]);
			tureToTask(getResources().getString(R.string.thing_trade),
					Constants.arraySellerID[0]);
			break;

		case R.id.workes_auction_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.workes_auction), Constants.arraySellerID[1]);
			tureToTask(getResources().getString(R.string.workes_auction),
					Constants.arraySellerID[1]);
			break;
		case R.id.waste_dispose_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.waste_dispose), Constants.arraySellerID[2]);
			tureToTask(getResources().getString(R.string.waste_dispose),
					Constants.arraySellerID[2]);
			break;
		case R.id.commodity_discount_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.commodity_discount), Constants.arraySellerID[3]);
			tureToTask(getResources().getString(R.string.commodity_discount),
					Constants.arraySellerID[3]);
			break;
		case R.id.apply_job_ll:

			addToSharedPreferences(true, getResources().getString(
					R.string.apply_job), Constants.arraySellerID[4]);
			tureToTask(getResources().getString(R.string.apply_job),
					Constants.arraySellerID[4]);
			break;
		case R.id.seek_cooperation_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.seek_cooperation), Constants.arraySellerID[5]);
			tureToTask(getResources().getString(R.string.seek_cooperation),
					Constants.arraySellerID[5]);
			break;
		// Each tile uses the index of its name in Constants.arraySeller.
		case R.id.xianzhifangzi:
			addToSharedPreferences(false, getResources().getString(
					R.string.xianzhifangzi), Constants.arraySellerID[9]);
			tureToTask(getResources().getString(R.string.xianzhifangzi),
					Constants.arraySellerID[9]);
			break;
		case R.id.chuzudongxi:
			addToSharedPreferences(true, getResources().getString(
					R.string.chuzudognxi), Constants.arraySellerID[6]);
			tureToTask(getResources().getString(R.string.chuzudognxi),
					Constants.arraySellerID[6]);
			break;
		case R.id.haiwaifuwu:
			addToSharedPreferences(false, getResources().getString(
					R.string.haiwaifuwu), Constants.arraySellerID[7]);
			tureToTask(getResources().getString(R.string.haiwaifuwu),
					Constants.arraySellerID[7]);
			break;
		case R.id.xianzhichezi:
			addToSharedPreferences(false, getResources().getString(
					R.string.xianzhichezi), Constants.arraySellerID[8]);
			tureToTask(getResources().getString(R.string.xianzhichezi),
					Constants.arraySellerID[8]);
			break;
		case R.id.other_seller_ll:
			addToSharedPreferences(false, getResources().getString(
					R.string.other), Constants.arraySellerID[10]);
			tureToTask(getResources().getString(R.string.other),
					Constants.arraySellerID[10]);
			break;
		default:
			break;
		}
	}

	/**
	 * Each slot holds three keys: a kind, a title and a sort id, each ending in the slot number;
	 * the kind is always "sellerService" here. The pointer key is flipped before the slot is
	 * written, so it names the slot the next call will fill.
	 */
	private void addToSharedPreferences(boolean addToFour, String title,
			String SortId) {
		// 记录最近浏览的分类：addToFour为false时轮流写入第1、2项，为true时轮流写入第3、4项
		if (!addToFour) {
			// Worked case: with shortName at "1", a tap on haiwaifuwu writes shKind1, shTitle1 and
			// shSortID1 and leaves shortName at "2", so the next false call goes to slot 2. If the
			// key is absent, the default "" matches neither branch and nothing is recorded.
			// History is kept only once the pointer holds "1" or "2".
			if (HomePageFragment.spScanHistroy.getString("shortName", "")
					.equals("1")) {
				// Each put uses its own edit() and a synchronous commit(), so the writes land one
				// after another on the calling thread rather than as one batch.
				HomePageFragment.spScanHistroy.edit()
						.putString("shortName", "2").commit();

				HomePageFragment.spScanHistroy.edit()
						.putString("shKind1", "sellerService").commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shTitle1", title).commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shSortID1", SortId).commit();
			} else if (HomePageFragment.spScanHistroy.getString("shortName", "")
					.equals("2")) {
				HomePageFragment.spScanHistroy.edit()
						.putString("shortName", "1").commit();

				HomePageFragment.spScanHistroy.edit()
						.putString("shKind2", "sellerService").commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shTitle2", title).commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shSortID2", SortId).commit();

			}
		} else {
			// The same rotation over slots 3 and 4, driven by the separate longName pointer, so
			// the two pairs never overwrite each other.
			if (HomePageFragment.spScanHistroy.getString("longName", "").equals(
					"1")) {
				HomePageFragment.spScanHistroy.edit()
						.putString("longName", "2").commit();

				HomePageFragment.spScanHistroy.edit()
						.putString("shKind3", "sellerService").commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shTitle3", title).commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shSortID3", SortId).commit();
			} else if (HomePageFragment.spScanHistroy.getString("longName", "")
					.equals("2")) {
				HomePageFragment.spScanHistroy.edit()
						.putString("longName", "1").commit();

				// Title is written before kind here, the reverse of the other slots; because each
				// key is committed on its own, the order does not change what is stored.
				HomePageFragment.spScanHistroy.edit()
						.putString("shTitle4", title).commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shKind4", "sellerService").commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shSortID4", SortId).commit();
			}

		}
	}

	public void onResume() {
		super.onResume();
		// Sets the shared tag to the seller service label, the same string RequirementFragment
		// sends as its seller sort.
		HomePageActivity.curFragmentTag = getString(R.string.service_seller);
	}
}
