/*
 * Shows a grid of life-service entries, and on each tap records the entry in a short recent
 * history and then opens TaskActivity for it. onCreateView inflates the layout, and initViews
 * wires every entry and the back icon to this fragment's onClick. onClick picks the tapped entry's
 * title string and its ID from Constants.arrayLifeServiceID, then calls addToSharedPreferences
 * before tureToTask. The back icon instead reopens HomePageActivity and finishes the host. The
 * history lives in two rotating pairs of slots (1/2 and 3/4) kept in
 * HomePageFragment.spScanHistroy, a static preferences object this class shares with other code.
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

public class LifeServiceFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Root view built in onCreateView and returned to the fragment framework; every view field
     * below is a child found inside it.
     */
    private View lifeServiceLayout;
    private ImageView btnBack;

    /**
     * Both are replaced with new objects on every launch, so no extras carry over from an earlier
     * tap.
     */
    private Bundle myBundle;
    private Intent myIntent;

    /**
     * One clickable row per service. They are kept only so initViews can attach this fragment as
     * their listener, and onClick tells them apart by view ID rather than by these fields.
     */
    private LinearLayout queue, run, sendDinner, sendMedicine, sendFoodmaterial,
            eatTogether, groupTogether, playTogether, liveTogether,
            replaceCultivate, replaceReceive, unskilledWorker, parttimeJob,
            occupyStall, freight, otherLife, zuyongpin, daigou, shunfengche, shunfengkuaidi, yiyuanguahao;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lifeServiceLayout = inflater.inflate(R.layout.life_service_layout, container, false);
        // Runs after inflation because every lookup searches lifeServiceLayout.
        initViews();

        return lifeServiceLayout;
    }

    /**
     * Each cast fails with ClassCastException if the layout uses another view type for that ID. An
     * ID missing from the layout makes findViewById return null, so the following
     * setOnClickListener throws.
     */
    public void initViews() {
        queue = (LinearLayout) lifeServiceLayout.findViewById(R.id.queue_ll);
        queue.setOnClickListener(this);
        run = (LinearLayout) lifeServiceLayout.findViewById(R.id.run_ll);
        run.setOnClickListener(this);
        sendDinner = (LinearLayout) lifeServiceLayout.findViewById(R.id.send_dinner_ll);
        sendDinner.setOnClickListener(this);
        sendMedicine = (LinearLayout) lifeServiceLayout.findViewById(R.id.send_medicine_ll);
        sendMedicine.setOnClickListener(this);
        sendFoodmaterial = (LinearLayout) lifeServiceLayout.findViewById(R.id.send_foodmaterial_ll);
        sendFoodmaterial.setOnClickListener(this);
        eatTogether = (LinearLayout) lifeServiceLayout.findViewById(R.id.eat_together_ll);
        eatTogether.setOnClickListener(this);
        groupTogether = (LinearLayout) lifeServiceLayout.findViewById(R.id.group_together_ll);
        groupTogether.setOnClickListener(this);
        playTogether = (LinearLayout) lifeServiceLayout.findViewById(R.id.play_together_ll);
        playTogether.setOnClickListener(this);
        liveTogether = (LinearLayout) lifeServiceLayout.findViewById(R.id.live_together_ll);
        liveTogether.setOnClickListener(this);
        replaceCultivate = (LinearLayout) lifeServiceLayout
                .findViewById(R.id.replace_cultivate_ll);
        replaceCultivate.setOnClickListener(this);
        replaceReceive = (LinearLayout) lifeServiceLayout
                .findViewById(R.id.replace_receive_ll);
        replaceReceive.setOnClickListener(this);
        unskilledWorker = (LinearLayout) lifeServiceLayout
                .findViewById(R.id.unskilled_worker_ll);
        unskilledWorker.setOnClickListener(this);
        parttimeJob = (LinearLayout) lifeServiceLayout.findViewById(R.id.parttime_job_ll);
        parttimeJob.setOnClickListener(this);
        occupyStall = (LinearLayout) lifeServiceLayout.findViewById(R.id.occupy_stall_ll);
        occupyStall.setOnClickListener(this);
        freight = (LinearLayout) lifeServiceLayout.findViewById(R.id.freight_ll);
        freight.setOnClickListener(this);
        otherLife = (LinearLayout) lifeServiceLayout.findViewById(R.id.other_life_ll);
        otherLife.setOnClickListener(this);

        // These five rows use IDs without the _ll suffix, and their onClick cases use indices 15
        // to 19 in an order that differs from the order here.
        zuyongpin = (LinearLayout) lifeServiceLayout.findViewById(R.id.zuyongpin);
        zuyongpin.setOnClickListener(this);

        daigou = (LinearLayout) lifeServiceLayout.findViewById(R.id.daigou);
        daigou.setOnClickListener(this);

        yiyuanguahao = (LinearLayout) lifeServiceLayout.findViewById(R.id.yiyuanguahao);
        yiyuanguahao.setOnClickListener(this);
        shunfengche = (LinearLayout) lifeServiceLayout.findViewById(R.id.shunfengche);
        shunfengche.setOnClickListener(this);
        shunfengkuaidi = (LinearLayout) lifeServiceLayout.findViewById(R.id.shunfengkuaidi);
        shunfengkuaidi.setOnClickListener(this);

        btnBack = (ImageView) lifeServiceLayout.findViewById(R.id.back_lsl);
        btnBack.setOnClickListener(this);
    }

    /**
     * 根据TITLE,KIND和SortID确定唯一任务
     */
    private void tureToTask(String title, String SortID) {
        // Builds the three extras TaskActivity receives: the shown title, the fixed kind
        // "lifeService" that keeps these tasks apart from the "questionService" ones, and the sort
        // ID from Constants.arrayLifeServiceID.
        myBundle = new Bundle();
        myBundle.putString("TITLE", title);
        myBundle.putString("KIND", "lifeService");
        myBundle.putString("SortID", SortID);
        // getActivity() is null once the fragment is detached, so this is only meant to run from a
        // click while the fragment is attached.
        myIntent = new Intent(getActivity(), TaskActivity.class);
        myIntent.putExtras(myBundle);
        startActivity(myIntent);
    }

    @Override
    public void onClick(View v) {
        // Each entry sends the Constants.arrayLifeServiceID entry at the index of its name in
        // Constants.arrayLifeService, as the publish picker does.
        switch (v.getId()) {
            case R.id.back_lsl:
                // Starts a fresh HomePageActivity and finishes the host, so the back icon leaves
                // this screen by replacing the host rather than returning to an earlier one.
                myIntent = new Intent(getActivity(), HomePageActivity.class);
                startActivity(myIntent);
                getActivity().finish();
                break;

            // Every service case records the tap first and then launches with the same title and
            // ID. The boolean picks the slot pair: true sends food material, receiving, stall,
            // zuyongpin, yiyuanguahao, shunfengche and shunfengkuaidi to slots 3/4, and every
            // other entry goes to slots 1/2.
            case R.id.queue_ll:
                addToSharedPreferences(false, getResources().getString(R.string.queue), Constants.arrayLifeServiceID[0]);
                tureToTask(getResources().getString(R.string.queue),
                        Constants.arrayLifeServiceID[0]);
                break;
            case R.id.run_ll:
                addToSharedPreferences(false, getResources().getString(R.string.run), Constants.arrayLifeServiceID[1]);
                tureToTask(getResources().getString(R.string.run),
                        Constants.arrayLifeServiceID[1]);
                break;
            case R.id.send_dinner_ll:
                addToSharedPreferences(false, getResources().getString(R.string.send_dinner), Constants.arrayLifeServiceID[2]);
                tureToTask(getResources().getString(R.string.send_dinner),
                        Constants.arrayLifeServiceID[2]);
                break;
            case R.id.send_medicine_ll:
                addToSharedPreferences(false, getResources().getString(R.string.send_medicine), Constants.arrayLifeServiceID[3]);
                tureToTask(getResources().getString(R.string.send_medicine),
                        Constants.arrayLifeServiceID[3]);
                break;
            case R.id.send_foodmaterial_ll:
                addToSharedPreferences(true, getResources().getString(R.string.send_foodmaterial), Constants.arrayLifeServiceID[4]);
                tureToTask(getResources().getString(R.string.send_foodmaterial),
                        Constants.arrayLifeServiceID[4]);
                break;
            case R.id.eat_together_ll:
                addToSharedPreferences(false, getResources().getString(R.string.eat_together), Constants.arrayLifeServiceID[5]);
                tureToTask(getResources().getString(R.string.eat_together),
                        Constants.arrayLifeServiceID[5]);
                break;
            case R.id.group_together_ll:
                addToSharedPreferences(false, getResources().getString(R.string.group_together), Constants.arrayLifeServiceID[6]);
                tureToTask(getResources().getString(R.string.group_together),
                        Constants.arrayLifeServiceID[6]);
                break;
            case R.id.play_together_ll:
                addToSharedPreferences(false, getResources().getString(R.string.play_together), Constants.arrayLifeServiceID[7]);
                tureToTask(getResources().getString(R.string.play_together),
                        Constants.arrayLifeServiceID[7]);
                break;
            case R.id.live_together_ll:
                addToSharedPreferences(false, getResources().getString(R.string.live_together), Constants.arrayLifeServiceID[8]);
                tureToTask(getResources().getString(R.string.live_together),
                        Constants.arrayLifeServiceID[8]);
                break;
            case R.id.replace_cultivate_ll:
                addToSharedPreferences(false, getResources().getString(R.string.replace_cultivate), Constants.arrayLifeServiceID[9]);
                tureToTask(getResources().getString(R.string.replace_cultivate),
                        Constants.arrayLifeServiceID[9]);
                break;
            case R.id.replace_receive_ll:
                addToSharedPreferences(true, getResources().getString(R.string.replace_receive), Constants.arrayLifeServiceID[10]);
                tureToTask(getResources().getString(R.string.replace_receive),
                        Constants.arrayLifeServiceID[10]);
                break;
            case R.id.unskilled_worker_ll:
                addToSharedPreferences(false, getResources().getString(R.string.unskilled_worker), Constants.arrayLifeServiceID[11]);
                tureToTask(getResources().getString(R.string.unskilled_worker),
                        Constants.arrayLifeServiceID[11]);
                break;
            case R.id.parttime_job_ll:
                addToSharedPreferences(false, getResources().getString(R.string.parttime_job), Constants.arrayLifeServiceID[12]);
                tureToTask(getResources().getString(R.string.parttime_job),
                        Constants.arrayLifeServiceID[12]);
                break;
            case R.id.occupy_stall_ll:
                addToSharedPreferences(true, getResources().getString(R.string.occupy_stall), Constants.arrayLifeServiceID[13]);
                tureToTask(getResources().getString(R.string.occupy_stall),
                        Constants.arrayLifeServiceID[13]);
                break;
            case R.id.freight_ll:
                addToSharedPreferences(false, getResources().getString(R.string.freight), Constants.arrayLifeServiceID[14]);
                tureToTask(getResources().getString(R.string.freight),
                        Constants.arrayLifeServiceID[14]);
                break;
            // From here the indices do not follow case order: zuyongpin 19, daigou 15,
            // yiyuanguahao 18, shunfengche 16 and shunfengkuaidi 17. Changing one means updating
            // the index in both calls of that case.
            case R.id.zuyongpin:
                addToSharedPreferences(true, getResources().getString(R.string.zuyongpin), Constants.arrayLifeServiceID[19]);
                tureToTask(getResources().getString(R.string.zuyongpin),
                        Constants.arrayLifeServiceID[19]);
                break;
            case R.id.daigou:
                addToSharedPreferences(false, getResources().getString(R.string.daigou), Constants.arrayLifeServiceID[15]);
                tureToTask(getResources().getString(R.string.daigou),
                        Constants.arrayLifeServiceID[15]);
                break;
            case R.id.yiyuanguahao:
                addToSharedPreferences(true, getResources().getString(R.string.yiyuanguahao), Constants.arrayLifeServiceID[18]);
                tureToTask(getResources().getString(R.string.yiyuanguahao),
                        Constants.arrayLifeServiceID[18]);
                break;
            case R.id.shunfengche:
                addToSharedPreferences(true, getResources().getString(R.string.shunfengche), Constants.arrayLifeServiceID[16]);
                tureToTask(getResources().getString(R.string.shunfengche),
                        Constants.arrayLifeServiceID[16]);
                break;
            case R.id.shunfengkuaidi:
                addToSharedPreferences(true, getResources().getString(R.string.shunfengkuaidi), Constants.arrayLifeServiceID[17]);
                tureToTask(getResources().getString(R.string.shunfengkuaidi),
                        Constants.arrayLifeServiceID[17]);
                break;
            // The catch-all entry uses the generic R.string.other title and index 20, the highest
            // index used in this switch.
            case R.id.other_life_ll:
                addToSharedPreferences(false, getResources().getString(R.string.other), Constants.arrayLifeServiceID[20]);
                tureToTask(getResources().getString(R.string.other),
                        Constants.arrayLifeServiceID[20]);
                break;
            default:
                break;
        }
    }

    /**
     * @param addToFour true为添加到第三/四位，false为添加到第一/二位
     */
    private void addToSharedPreferences(boolean addToFour, String title, String SortId) {
        // Example: with shortName "1" and shTitle2 "A", tapping queue fills slot 1 with the queue
        // title and arrayLifeServiceID[0] and sets shortName to "2". Tapping run next finds
        // shTitle1 differs, fills slot 2 and flips back to "1". Tapping run once more finds
        // shTitle2 equal, so nothing changes.
        if (!addToFour) {
            if (HomePageFragment.spScanHistroy.getString("shortName", "").equals("1")) {
                if (!HomePageFragment.spScanHistroy.getString("shTitle2", "").equals(title)) {
                    // Each key goes through its own edit().commit(), a synchronous write, so the
                    // keys are saved one after another rather than in one commit, with the pointer
                    // flipped first.
                    HomePageFragment.spScanHistroy.edit().putString("shortName", "2").commit();
                    HomePageFragment.spScanHistroy.edit().putString("shKind1", "lifeService").commit();
                    HomePageFragment.spScanHistroy.edit().putString("shTitle1", title).commit();
                    HomePageFragment.spScanHistroy.edit().putString("shSortID1", SortId).commit();
                }
            } else if (HomePageFragment.spScanHistroy.getString("shortName", "").equals("2")) {
                if (!HomePageFragment.spScanHistroy.getString("shTitle1", "").equals(title)) {
                    HomePageFragment.spScanHistroy.edit().putString("shortName", "1").commit();
                    HomePageFragment.spScanHistroy.edit().putString("shKind2", "lifeService").commit();
                    HomePageFragment.spScanHistroy.edit().putString("shTitle2", title).commit();
                    HomePageFragment.spScanHistroy.edit().putString("shSortID2", SortId).commit();
                }
            }
        } else {
            // Same rotation for the long pair: longName "1" fills slot 3 unless shTitle4 already
            // matches, and longName "2" fills slot 4 unless shTitle3 matches.
            if (HomePageFragment.spScanHistroy.getString("longName", "").equals("1")) {
                if (!HomePageFragment.spScanHistroy.getString("shTitle4", "").equals(title)) {
                    HomePageFragment.spScanHistroy.edit().putString("longName", "2").commit();
                    HomePageFragment.spScanHistroy.edit().putString("shKind3", "lifeService").commit();
                    HomePageFragment.spScanHistroy.edit().putString("shTitle3", title).commit();
                    HomePageFragment.spScanHistroy.edit().putString("shSortID3", SortId).commit();
                }
            } else if (HomePageFragment.spScanHistroy.getString("longName", "").equals("2")) {
                if (!HomePageFragment.spScanHistroy.getString("shTitle3", "").equals(title)) {
                    HomePageFragment.spScanHistroy.edit().putString("longName", "1").commit();
                    HomePageFragment.spScanHistroy.edit().putString("shTitle4", title).commit();
                    HomePageFragment.spScanHistroy.edit().putString("shKind4", "lifeService").commit();
                    HomePageFragment.spScanHistroy.edit().putString("shSortID4", SortId).commit();
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes this screen's localized name into the static HomePageActivity.curFragmentTag on
        // each resume, so the tag follows whichever fragment resumed last.
        HomePageActivity.curFragmentTag = getString(R.string.life_service);
    }
}
