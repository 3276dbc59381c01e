/*
 * Builds the release screen: a back arrow to the home activity, three rows for choosing what kind
 * of request to publish, and a link to the user's own releases. The buyer row toggles an inline
 * panel of service buttons inflated once from a separate layout. The seller row and each panel
 * button open SelectReleaseSortActivity with a "sendSort" extra naming the chosen group. The
 * releases link goes to login when UserCenterFragment holds no user name, and otherwise straight
 * to the list.
 */
package com.obririo.thxieforandroid.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.task.MyReleasedTaskActivity;
import com.obririo.thxieforandroid.task.SelectReleaseSortActivity;
import com.obririo.thxieforandroid.user.LoginActivity;

public class RequirementFragment extends BaseFragment {
	
	private View reqLayout;
	private RelativeLayout relReleaseBuyer;
	private RelativeLayout relReleaseSeller;
	private RelativeLayout relReleaseWelfare;
	private Button btnLifeServiceRelease;
	private Button btnTechnologyServiceRelease;
	private Button btnWholeService;

	
	private ImageView btnBack;
	private LinearLayout linearReleaseBuyer;
	private View viewReleaseBuyer;

	
	private LayoutInflater myReleaseInflater;
	/**
	 * Shared by every click handler below; each click replaces the intent and bundle, so nothing
	 * carries over from one click to the next.
	 */
	private Intent myIntent;
	private Bundle myBundle;
	
	
	private TextView myReleased;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle savedInstancestate){
		
		reqLayout = inflater.inflate(R.layout.requirement_layout, viewGroup,false);
		
		btnBack = (ImageView) reqLayout.findViewById(R.id.back_rl);
		// Starts HomePageActivity and then finishes the host activity, so pressing back does not
		// return here.
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				myIntent = new Intent(getActivity(),HomePageActivity.class);
				startActivity(myIntent);
				getActivity().finish();
			}
			
		});
		
		
		
		linearReleaseBuyer = (LinearLayout) reqLayout.findViewById(R.id.linear_release_buyer);
		
		relReleaseBuyer = (RelativeLayout) reqLayout.findViewById(R.id.release_buyyer);
		relReleaseSeller = (RelativeLayout) reqLayout.findViewById(R.id.release_seller);
		relReleaseWelfare = (RelativeLayout) reqLayout.findViewById(R.id.release_welfare);
		
		myReleaseInflater = LayoutInflater.from(getActivity());
		// The panel is inflated once with no parent and then kept. The next line narrows the field
		// to its table_buyer child, which is the view the buyer row adds and removes and the view
		// the panel buttons are looked up in.
		viewReleaseBuyer = myReleaseInflater.inflate(R.layout.folder_buyer, null);
		viewReleaseBuyer = viewReleaseBuyer.findViewById(R.id.table_buyer);
		
		relReleaseBuyer.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				// Toggles on the container's child count: the first tap adds the panel, the second
				// empties the container, and the third adds the same instance again, so the
				// listeners set once below stay attached.
				if (linearReleaseBuyer.getChildCount() != 0) {
					linearReleaseBuyer.removeAllViews();
				}
				else {
					linearReleaseBuyer.addView(viewReleaseBuyer);
				}
				
			}
			
		});
		
		relReleaseSeller.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				myBundle = new Bundle();
				// Uses the same "sendSort" key as the panel buttons, with the seller service label
				// as its value.
				myBundle.putString("sendSort",getString(R.string.service_seller));
				myIntent = new Intent(getActivity(),SelectReleaseSortActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
			}
			
		});
		
		relReleaseWelfare.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), "此版块暂未开放，敬请期待……", Toast.LENGTH_SHORT).show();
			}
			
		});

		fragmentManager = getActivity().getSupportFragmentManager();
	
		// These buttons sit inside the detached panel, so they can be found and wired before the
		// panel is ever shown.
		btnLifeServiceRelease = (Button) viewReleaseBuyer.findViewById(R.id.btn_life_service);
		btnTechnologyServiceRelease = (Button) viewReleaseBuyer.findViewById(R.id.btn_technology_service);
		btnWholeService = (Button) viewReleaseBuyer.findViewById(R.id.btn_whole_service);
		
		//隐藏服务版块按钮
		btnWholeService.setVisibility(View.GONE);


		btnLifeServiceRelease.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				myBundle = new Bundle();
				myBundle.putString("sendSort",getString(R.string.life_service));
				myIntent = new Intent(getActivity(),SelectReleaseSortActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
			}
			
		});
		
		btnTechnologyServiceRelease.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				myBundle = new Bundle();
				myBundle.putString("sendSort",getString(R.string.technology_service));
				myIntent = new Intent(getActivity(),SelectReleaseSortActivity.class);
				myIntent.putExtras(myBundle);
				startActivity(myIntent);
			}
			
		});
		
		
		myReleased = (TextView)reqLayout.findViewById(R.id.btn_my_release);
		
		myReleased.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A null static user name sends the user to login, with "FROM" set to
				// fromMyRelease in the extras.
				if (UserCenterFragment.userNameStatic == null) {
					myBundle = new Bundle();
					myBundle.putString("FROM", "fromMyRelease");
					myIntent = new Intent(getActivity(),LoginActivity.class);
					myIntent.putExtras(myBundle);
					startActivity(myIntent);
				}
				else {
					myIntent = new Intent(getActivity(),MyReleasedTaskActivity.class);
					startActivity(myIntent);
				}
			}
			
		});

		return reqLayout;
	}
	
	
	
	public void onResume() {
		super.onResume();
		// Runs each time the fragment returns to the foreground, so the static tag in
		// HomePageActivity follows whichever fragment was resumed last.
		HomePageActivity.curFragmentTag = getString(R.string.requirement_fg);
	}
}
