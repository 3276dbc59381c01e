/*
 * Shows a menu of five welfare categories; tapping one opens TaskActivity with that category's
 * title, a fixed kind and its ID from Constants.arrayWelfareID, while the back image returns to
 * HomePageActivity. onCreateView inflates the layout before initViews looks up the rows, so the
 * root view must exist before any lookup. onResume records this fragment's tag in
 * HomePageActivity's static field.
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

public class WelfareServiceFragment extends BaseFragment implements View.OnClickListener {
    //寻人 寻物 义务劳动 爱心传递 其他公益
    private LinearLayout findPeople, findThing, volunteerExercise, loveRelay, otherWelfare;
    /**
     * Shared by the back button and tureToTask; each click overwrites it with a new Intent.
     */
    private Intent myIntent;
    private Bundle myBundle;

    /**
     * Root view inflated in onCreateView; initViews and the back-button lookup read from it, so it
     * must be set first.
     */
    private View welfareServiceLayout;
    private ImageView btnBack;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        welfareServiceLayout = inflater.inflate(R.layout.welfare_service_layout, container, false);


        //初始化控件
        initViews();

        btnBack = (ImageView) welfareServiceLayout.findViewById(R.id.back_wsl);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the home page and finishes the hosting activity, so this screen is not
                // kept on the back stack.
                myIntent = new Intent(getActivity(), HomePageActivity.class);
                startActivity(myIntent);
                getActivity().finish();
            }
        });

        return welfareServiceLayout;
    }

    /*
    初始化控件
     */
    public void initViews(){
        // The fragment itself is the listener for all five rows; onClick tells them apart by view
        // ID.
        findPeople = (LinearLayout) welfareServiceLayout.findViewById(R.id.find_people_ll);
        findPeople.setOnClickListener(this);

        findThing = (LinearLayout) welfareServiceLayout.findViewById(R.id.find_thing_ll);
        findThing.setOnClickListener(this);

        volunteerExercise = (LinearLayout) welfareServiceLayout.findViewById(R.id.volunteer_exercise_ll);
        volunteerExercise.setOnClickListener(this);

        loveRelay = (LinearLayout) welfareServiceLayout.findViewById(R.id.love_relay_ll);
        loveRelay.setOnClickListener(this);

        otherWelfare = (LinearLayout) welfareServiceLayout.findViewById(R.id.other_welfare_ll);
        otherWelfare.setOnClickListener(this);
    }

    //跳转
    private void tureToTask(String title, String SortID){
        // A fresh Bundle per call keeps extras from an earlier tap out of the next launch;
        // TaskActivity receives TITLE, KIND fixed as welfareService, and SortID.
        myBundle = new Bundle();
        myBundle.putString("TITLE", title);//标题
        myBundle.putString("KIND", "welfareService");    //种类
        myBundle.putString("SortID", SortID); //分类ID
        myIntent = new Intent(getActivity(), TaskActivity.class);
        myIntent.putExtras(myBundle);
        startActivity(myIntent);
    }

    @Override
    public void onClick(View view) {
        // Each row maps to a string resource and the ID at the same position in
        // Constants.arrayWelfareID: tapping find_thing_ll passes R.string.find_thing with
        // arrayWelfareID[1], and other_welfare_ll uses index 4, so that array needs at least five
        // entries.
        switch (view.getId()){
            case R.id.find_people_ll:
                tureToTask(getResources().getString(R.string.find_people), Constants.arrayWelfareID[0]);
                break;
            case R.id.find_thing_ll:
                tureToTask(getResources().getString(R.string.find_thing), Constants.arrayWelfareID[1]);
                break;
            case R.id.volunteer_exercise_ll:
                tureToTask(getResources().getString(R.string.volunteer_exercise), Constants.arrayWelfareID[2]);
                break;
            case R.id.love_relay_ll:
                tureToTask(getResources().getString(R.string.love_relay), Constants.arrayWelfareID[3]);
                break;
            case R.id.other_welfare_ll:
                tureToTask(getResources().getString(R.string.other), Constants.arrayWelfareID[4]);
                break;
            default:
                break;
        }
    }

    //当该fragment展示的时候  设置curFragmentTag
    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, not only on creation, so the tag follows this fragment whenever it
        // becomes visible again.
        HomePageActivity.curFragmentTag = getString(R.string.service_welfare);
    }
}
