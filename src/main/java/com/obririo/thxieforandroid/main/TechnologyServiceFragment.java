/*
 * Shows a grid of service tiles. Tapping a tile records it in the shared browse history held by
 * HomePageFragment.spScanHistroy, then opens TaskActivity for that category. onCreateView inflates
 * the layout and calls initViews, which binds every tile to this fragment's onClick. onClick takes
 * a title string and an ID from Constants.arrayTechServiceID for the tapped tile, writes the
 * history first and then launches the task screen through tureToTask. A boolean passed for each
 * tile picks one of two pairs of history slots, and a flag in each pair alternates which slot is
 * overwritten next.
 */
package com.obririo.thxieforandroid.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.task.TaskActivity;
import com.obririo.thxieforandroid.utils.Constants;

public class TechnologyServiceFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Tile containers, each looked up from the inflated layout in initViews and registered with
	 * this fragment as click listener. Every id must exist in technology_service_layout, or
	 * findViewById returns null and the setOnClickListener call throws.
	 */
	private LinearLayout unclocking, accompany, artDesigning, law,
			maternityMatron, childerNurse, cleanKeeping, dailyService,
			carService, filmCamera, doctor, tourGuide, wedding,
			creativePlan, websiteService, otherTechnology,shineizhuangqiu;
	private View technologyServiceLayout;
	/**
	 * Reused across clicks: tureToTask and the back handler replace these on every call, so they
	 * only ever hold the latest navigation.
	 */
	private Bundle myBundle;
	private Intent myIntent;
	private ImageView btnBack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		technologyServiceLayout = inflater.inflate(R.layout.technology_service_layout,
				container, false);
		// Must come after the inflate above, because initViews searches technologyServiceLayout
		// for every tile.
		initViews();

		btnBack = (ImageView) technologyServiceLayout.findViewById(R.id.back_tsl);
		// Back starts a fresh HomePageActivity and finishes the host activity, instead of relying
		// on the back stack to return.
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myIntent = new Intent(getActivity(),
						HomePageActivity.class);
				startActivity(myIntent);
				getActivity().finish();
			}
		});

		return technologyServiceLayout;
	}

	private void initViews() {
		unclocking = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.unclocking_ll);
		unclocking.setOnClickListener(this);

		accompany = (LinearLayout) technologyServiceLayout.findViewById(R.id.accompany_ll);
		accompany.setOnClickListener(this);

		tourGuide = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.tour_guide_ll);
		tourGuide.setOnClickListener(this);

		maternityMatron = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.maternity_matron_ll);
		maternityMatron.setOnClickListener(this);

		cleanKeeping = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.clean_keeping_ll);
		cleanKeeping.setOnClickListener(this);

		childerNurse = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.childer_nurse_ll);
		childerNurse.setOnClickListener(this);

		doctor = (LinearLayout) technologyServiceLayout.findViewById(R.id.doctor_ll);
		doctor.setOnClickListener(this);

		artDesigning = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.art_designing_ll);
		artDesigning.setOnClickListener(this);

		law = (LinearLayout) technologyServiceLayout.findViewById(R.id.law_ll);
		law.setOnClickListener(this);

		dailyService = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.daily_service_ll);
		dailyService.setOnClickListener(this);

		carService = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.car_service_ll);
		carService.setOnClickListener(this);

		filmCamera = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.film_camera_ll);
		filmCamera.setOnClickListener(this);

		wedding = (LinearLayout) technologyServiceLayout.findViewById(R.id.wedding_ll);
		wedding.setOnClickListener(this);

		creativePlan = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.creative_plan_ll);
		creativePlan.setOnClickListener(this);

		websiteService = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.website_service_ll);
		websiteService.setOnClickListener(this);

		otherTechnology = (LinearLayout) technologyServiceLayout
				.findViewById(R.id.other_technology_ll);
		otherTechnology.setOnClickListener(this);
		
		shineizhuangqiu=(LinearLayout) technologyServiceLayout
				.findViewById(R.id.shineizhuangqiu);
		shineizhuangqiu.setOnClickListener(this);
	}

	/**
	 * Packs the three extras TaskActivity receives. TITLE is the displayed name, KIND is fixed to
	 * technologyService for every tile here, and SortID is the category ID from
	 * Constants.arrayTechServiceID.
	 */
	private void tureToTask(String title, String SortID) {
		myBundle = new Bundle();
		myBundle.putString("TITLE", title);
		myBundle.putString("KIND", "technologyService");
		myBundle.putString("SortID", SortID);

		myIntent = new Intent(getActivity(), TaskActivity.class);
		myIntent.putExtras(myBundle);
		startActivity(myIntent);
	}

	@Override
	public void onClick(View v) {
		// Each case records history before navigating, with the same title and ID in both calls.
		// The first argument picks the history pair: true uses slots 3 and 4, false uses slots 1
		// and 2. For example, a tap on the doctor tile passes false, R.string.doctor and
		// arrayTechServiceID[6]. Ids that match no case fall to default and do nothing.
		switch (v.getId()) {
		case R.id.unclocking_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.unclocking), Constants.arrayTechServiceID[0]);
			tureToTask(
					getResources().getString(R.string.unclocking),
					Constants.arrayTechServiceID[0]);
			break;
		case R.id.accompany_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.accompany), Constants.arrayTechServiceID[1]);
			tureToTask(
					getResources().getString(R.string.accompany),
					Constants.arrayTechServiceID[1]);
			break;
		case R.id.tour_guide_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.tour_guide), Constants.arrayTechServiceID[2]);
			tureToTask(
					getResources().getString(R.string.tour_guide),
					Constants.arrayTechServiceID[2]);
			break;
		// Maternity matron, clean keeping, child nurse, doctor and other pass false here, so these
		// five share slots 1 and 2. The remaining tiles use slots 3 and 4.
		case R.id.maternity_matron_ll:
			addToSharedPreferences(false, getResources().getString(
					R.string.maternity_matron), Constants.arrayTechServiceID[3]);
			tureToTask(getResources().getString(
					R.string.maternity_matron),
					Constants.arrayTechServiceID[3]);
			break;
		case R.id.clean_keeping_ll:
			addToSharedPreferences(false, getResources().getString(
					R.string.clean_keeping), Constants.arrayTechServiceID[4]);
			tureToTask(
					getResources().getString(R.string.clean_keeping),
					Constants.arrayTechServiceID[4]);
			break;
		case R.id.childer_nurse_ll:
			addToSharedPreferences(false, getResources().getString(
					R.string.childer_nurse), Constants.arrayTechServiceID[5]);
			tureToTask(
					getResources().getString(R.string.childer_nurse),
					Constants.arrayTechServiceID[5]);
			break;
		case R.id.doctor_ll:
			addToSharedPreferences(false,
					getResources().getString(R.string.doctor),
					Constants.arrayTechServiceID[6]);
			tureToTask(
					getResources().getString(R.string.doctor),
					Constants.arrayTechServiceID[6]);
			break;
		case R.id.art_designing_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.art_designing), Constants.arrayTechServiceID[7]);
			tureToTask(
					getResources().getString(R.string.art_designing),
					Constants.arrayTechServiceID[7]);
			break;
		case R.id.law_ll:
			addToSharedPreferences(true,
					getResources().getString(R.string.law),
					Constants.arrayTechServiceID[8]);
			tureToTask(
					getResources().getString(R.string.law),
					Constants.arrayTechServiceID[8]);
			break;
		case R.id.daily_service_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.daily_service), Constants.arrayTechServiceID[9]);
			tureToTask(
					getResources().getString(R.string.daily_service),
					Constants.arrayTechServiceID[9]);
			break;
		case R.id.car_service_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.car_service), Constants.arrayTechServiceID[10]);
			tureToTask(
					getResources().getString(R.string.car_service),
					Constants.arrayTechServiceID[10]);
			break;
		case R.id.film_camera_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.film_camera), Constants.arrayTechServiceID[11]);
			tureToTask(
					getResources().getString(R.string.film_camera),
					Constants.arrayTechServiceID[11]);
			break;
		case R.id.wedding_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.wedding), Constants.arrayTechServiceID[12]);
			tureToTask(
					getResources().getString(R.string.wedding),
					Constants.arrayTechServiceID[12]);
			break;
		case R.id.creative_plan_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.creative_plan), Constants.arrayTechServiceID[13]);
			tureToTask(
					getResources().getString(R.string.creative_plan),
					Constants.arrayTechServiceID[13]);
			break;
		case R.id.website_service_ll:
			addToSharedPreferences(true, getResources().getString(
					R.string.website_service), Constants.arrayTechServiceID[14]);
			tureToTask(
					getResources().getString(R.string.website_service),
					Constants.arrayTechServiceID[14]);
			break;
		// Each tile uses the index of its name in Constants.arrayTechService.
		case R.id.shineizhuangqiu:
			// The layout id is shineizhuangqiu while the string resource is shineizhuangxiu; each
			// name must stay as it is for its own lookup to resolve.
			addToSharedPreferences(true, getResources().getString(
					R.string.shineizhuangxiu), Constants.arrayTechServiceID[15]);
			tureToTask(
					getResources().getString(R.string.shineizhuangxiu),
					Constants.arrayTechServiceID[15]);
			break;
		case R.id.other_technology_ll:
			// Index 16 is the highest one read, so Constants.arrayTechServiceID needs at least 17
			// entries or this throws ArrayIndexOutOfBoundsException.
			addToSharedPreferences(false, getResources().getString(
					R.string.other), Constants.arrayTechServiceID[16]);
			tureToTask(
					getResources().getString(R.string.other),
					Constants.arrayTechServiceID[16]);
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps a rotating history of two entries per group, each entry stored as a kind, a title and
	 * a sort ID. Example: with addToFour false and shortName "1", it writes shKind1, shTitle1 and
	 * shSortID1 and sets shortName to "2". The next such call then fills slot 2 and sets shortName
	 * back to "1".
	 */
	private void addToSharedPreferences(boolean addToFour, String title,
			String SortId) {
		if (!addToFour) {
			// shortName must already hold "1" or "2". Any other value, including whatever default
			// is returned when the key was never written, matches neither branch, and the click
			// records nothing.
			if (HomePageFragment.spScanHistroy.getString("shortName", "")
					.equals("1")) {
				// Each put is a separate edit with a synchronous commit, so the flag is flipped
				// and saved before the slot's fields are written.
				HomePageFragment.spScanHistroy.edit()
						.putString("shortName", "2").commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shKind1", "technologyService").commit();
				HomePageFragment.spScanHistroy.edit().putString("shTitle1", title)
						.commit();
				HomePageFragment.spScanHistroy.edit().putString("shSortID1", SortId)
						.commit();
			} else if (HomePageFragment.spScanHistroy.getString("shortName", "")
					.equals("2")) {
				HomePageFragment.spScanHistroy.edit()
						.putString("shortName", "1").commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shKind2", "technologyService").commit();
				HomePageFragment.spScanHistroy.edit().putString("shTitle2", title)
						.commit();
				HomePageFragment.spScanHistroy.edit().putString("shSortID2", SortId)
						.commit();
			}
		} else {
			// Same rotation for the true case, using longName and slots 3 and 4. For example,
			// longName "2" writes shTitle4, shKind4 and shSortID4 and resets longName to "1".
			if (HomePageFragment.spScanHistroy.getString("longName", "")
					.equals("1")) {
				HomePageFragment.spScanHistroy.edit().putString("longName", "2")
						.commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shKind3", "technologyService").commit();
				HomePageFragment.spScanHistroy.edit().putString("shTitle3", title)
						.commit();
				HomePageFragment.spScanHistroy.edit().putString("shSortID3", SortId)
						.commit();
			} else if (HomePageFragment.spScanHistroy.getString("longName", "")
					.equals("2")) {
				HomePageFragment.spScanHistroy.edit().putString("longName", "1")
						.commit();
				HomePageFragment.spScanHistroy.edit().putString("shTitle4", title)
						.commit();
				HomePageFragment.spScanHistroy.edit()
						.putString("shKind4", "technologyService").commit();
				HomePageFragment.spScanHistroy.edit().putString("shSortID4", SortId)
						.commit();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from TaskActivity, so the static tag names
		// this screen whenever it is showing.
		HomePageActivity.curFragmentTag = getString(R.string.technology_service);
	}
}
