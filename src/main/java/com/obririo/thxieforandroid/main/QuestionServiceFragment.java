/*
 * Shows the question-service entries and opens TaskActivity for the tapped one, passing its title,
 * the kind "questionService" and its ID from Constants.arrayQuestionServiceID. onCreateView
 * inflates the layout, wires the seven rows to this fragment's onClick through initViews, and
 * gives the back icon its own listener that reopens HomePageActivity and finishes the host. Unlike
 * the life-service screen, taps here are not written to any history.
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

public class QuestionServiceFragment extends BaseFragment implements
        View.OnClickListener {

    private View questionServiceLayout;
    private ImageView btnBack;
    private Intent myIntent;
    private Bundle myBundle;

    private LinearLayout academicQuestion, paediatricsQuestion,
            pregnantQuestion, medicineQuestion, healthQuestion,
            emotionQuestion, otherQuesion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        questionServiceLayout = inflater.inflate(R.layout.question_service_layout,
                container, false);

        // Must follow inflation because initViews searches questionServiceLayout.
        initViews();

        // The back icon gets an anonymous listener rather than this fragment's onClick, so onClick
        // only ever sees the seven question rows.
        btnBack = (ImageView) questionServiceLayout
                .findViewById(R.id.back_question_service);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens a fresh HomePageActivity and finishes the host, so leaving this screen
                // replaces the host rather than returning to an earlier one.
                myIntent = new Intent(getActivity(), HomePageActivity.class);
                startActivity(myIntent);
                getActivity().finish();
            }
        });

        return questionServiceLayout;
    }

    /**
     * Each row is cast to LinearLayout and given this fragment as its listener. A row ID missing
     * from the layout makes findViewById return null, and the setOnClickListener call then throws.
     */
    private void initViews() {
        academicQuestion = (LinearLayout) questionServiceLayout
                .findViewById(R.id.academic_question_ll);
        academicQuestion.setOnClickListener(this);

        paediatricsQuestion = (LinearLayout) questionServiceLayout
                .findViewById(R.id.paediatrics_question_ll);
        paediatricsQuestion.setOnClickListener(this);

        pregnantQuestion = (LinearLayout) questionServiceLayout
                .findViewById(R.id.pregnant_question_ll);
        pregnantQuestion.setOnClickListener(this);

        medicineQuestion = (LinearLayout) questionServiceLayout
                .findViewById(R.id.medicine_question_ll);
        medicineQuestion.setOnClickListener(this);

        healthQuestion = (LinearLayout) questionServiceLayout
                .findViewById(R.id.health_question_ll);
        healthQuestion.setOnClickListener(this);

        emotionQuestion = (LinearLayout) questionServiceLayout
                .findViewById(R.id.emotion_question_ll);
        emotionQuestion.setOnClickListener(this);

        otherQuesion = (LinearLayout) questionServiceLayout
                .findViewById(R.id.other_question_ll);
        otherQuesion.setOnClickListener(this);
    }

    /**
     * 根据TITLE,KIND和SortID确定唯一任务
     */
    private void tureToTask(String title, String SortID) {
        // Same extras as the life-service launcher except for KIND. Title and sort ID arrive from
        // the same onClick case, so the title shown and the ID sent stay paired.
        myBundle = new Bundle();
        myBundle.putString("TITLE", title);
        myBundle.putString("KIND", "questionService");
        myBundle.putString("SortID", SortID);
        myIntent = new Intent(getActivity(), TaskActivity.class);
        myIntent.putExtras(myBundle);
        startActivity(myIntent);
    }

    @Override
    public void onClick(View v) {
        // Indices 0 to 6 follow the order of the rows in initViews, with the last row using the
        // shared R.string.other title and index 6.
        switch (v.getId()) {
            case R.id.academic_question_ll:
                tureToTask(getResources().getString(R.string.academic_question),
                        Constants.arrayQuestionServiceID[0]);
                break;
            case R.id.paediatrics_question_ll:
                tureToTask(
                        getResources().getString(R.string.paediatrics_question),
                        Constants.arrayQuestionServiceID[1]);
                break;
            case R.id.pregnant_question_ll:
                tureToTask(getResources().getString(R.string.pregnant_question),
                        Constants.arrayQuestionServiceID[2]);
                break;
            case R.id.medicine_question_ll:
                tureToTask(getResources().getString(R.string.medicine_question),
                        Constants.arrayQuestionServiceID[3]);
                break;
            case R.id.health_question_ll:
                tureToTask(getResources().getString(R.string.health_question),
                        Constants.arrayQuestionServiceID[4]);
                break;
            case R.id.emotion_question_ll:
                tureToTask(getResources().getString(R.string.emotion_question),
                        Constants.arrayQuestionServiceID[5]);
                break;
            case R.id.other_question_ll:
                tureToTask(getResources().getString(R.string.other),
                        Constants.arrayQuestionServiceID[6]);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen as current in the static HomePageActivity.curFragmentTag on every
        // resume, overwriting whatever the previously resumed fragment wrote.
        HomePageActivity.curFragmentTag = getString(R.string.question_service);
    }

}
