/*
 * Hub screen with four tiles, opened with a RobotInfo in its "bundle" extra. Three tiles open the
 * habits, events and study-diary screens. Each of these receives the same RobotInfo, packed the
 * same way. The learning-park tile only shows a "coming soon" toast.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.RobotInfo;

public class XbZoneActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "XbZoneActivity";

    private RelativeLayout mLivingHabitLayout = null;
    private RelativeLayout mEventPromptLayout = null;
    private RelativeLayout mStudyDiaryLayout = null;
    private RelativeLayout mLearningParkLayout = null;
    private RobotInfo mRobotInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xb_zone);

        Intent intent = getIntent();
        Bundle bl = intent.getBundleExtra("bundle");
        // Expects the "bundle" extra to hold a serialized RobotInfo under "robot_info". It is kept
        // only to pass on to the screens opened from here.
        mRobotInfo = (RobotInfo) bl.getSerializable("robot_info");

        mLivingHabitLayout = findViewById(R.id.layout_living_habit);
        mLivingHabitLayout.setOnClickListener(this);
        mEventPromptLayout = findViewById(R.id.layout_event_prompt);
        mEventPromptLayout.setOnClickListener(this);
        mStudyDiaryLayout = findViewById(R.id.layout_study_diary);
        mStudyDiaryLayout.setOnClickListener(this);
        mLearningParkLayout = findViewById(R.id.layout_learning_park);
        mLearningParkLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Stays null for the learning-park tile and for unknown ids, so nothing is started.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.layout_living_habit:
                intent = new Intent(getApplicationContext(), CustomsActivity.class);
                break;
            case R.id.layout_event_prompt:
                intent = new Intent(getApplicationContext(), EventsActivity.class);
                break;
            case R.id.layout_study_diary:
                intent = new Intent(getApplicationContext(), StudyDiaryActivity.class);
                break;
            case R.id.layout_learning_park:
                Toast.makeText(getApplicationContext(), R.string.comming_soon, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        if (intent != null) {
            // Packs the info under the same keys it arrived with, so each target screen reads it
            // the same way this one does.
            Bundle bl = new Bundle();
            bl.putSerializable("robot_info", mRobotInfo);
            intent.putExtra("bundle", bl);
            startActivity(intent);
        }
    }
}
