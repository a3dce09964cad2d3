/*
 * Lets the user pick a time range for a robot's study records and opens StudyListActivity with it.
 * Fixed ranges of 3, 7 or 30 days are built in onClick. The custom option opens a
 * month-day-hour-minute picker, and the chosen time arrives in onDateSet as the start. Both paths
 * pass the RobotInfo from the launching intent's bundle and a title. The range goes as stage_start
 * and stage_end in seconds since the epoch, always ending at the current time.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.RobotInfo;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.text.SimpleDateFormat;

public class StudyDiaryActivity extends BaseAppCompatActivity
        implements View.OnClickListener, OnDateSetListener {
    private static final String TAG = "StudyDiaryActivity";

    private RelativeLayout mThreeDaysLayout = null;
    private RelativeLayout mSevenDaysLayout = null;
    private RelativeLayout mMonthLayout = null;
    private RelativeLayout mCustomLayout = null;

    private RobotInfo mRobotInfo = null;

    /**
     * Created lazily on the first custom-range click and reused for later clicks.
     */
    private TimePickerDialog mDialogDate = null;

    private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_diary);

        Bundle b = getIntent().getBundleExtra("bundle");
        // The launching intent must carry a bundle extra named bundle; without it b is null and
        // this line throws.
        mRobotInfo = (RobotInfo) b.getSerializable("robot_info");

        mThreeDaysLayout = (RelativeLayout) findViewById(R.id.layout_three_days);
        mThreeDaysLayout.setOnClickListener(this);
        mSevenDaysLayout = (RelativeLayout) findViewById(R.id.layout_seven_days);
        mSevenDaysLayout.setOnClickListener(this);
        mMonthLayout = (RelativeLayout) findViewById(R.id.layout_month);
        mMonthLayout.setOnClickListener(this);
        mCustomLayout = (RelativeLayout) findViewById(R.id.layout_custom);
        mCustomLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // intent stays null for the custom case, so the shared bundle-building block below is
        // skipped and the list is opened from onDateSet instead.
        Intent intent = null;
        int day = 0;
        String title = "";

        switch (view.getId()) {
            case R.id.layout_three_days:
                day = 3;
                title = getString(R.string.study_three_days);
                intent = new Intent(getApplicationContext(), StudyListActivity.class);
                break;
            case R.id.layout_seven_days:
                day = 7;
                title = getString(R.string.study_seven_days);
                intent = new Intent(getApplicationContext(), StudyListActivity.class);
                break;
            case R.id.layout_month:
                day = 30;
                title = getString(R.string.study_month);
                intent = new Intent(getApplicationContext(), StudyListActivity.class);
                break;
            case R.id.layout_custom:
                if (mDialogDate == null) {
                    mDialogDate = new TimePickerDialog.Builder()
                            .setTitleStringId(getString(R.string.time_picker))
                            .setType(Type.MONTH_DAY_HOUR_MIN)
                            .setCallBack(this)
                            .build();
                }
                mDialogDate.show(getSupportFragmentManager(), getString(R.string.time_picker));
                break;
            default:
                break;

        }
        if (intent != null) {
            Bundle b = new Bundle();
            b.putSerializable("robot_info", mRobotInfo);
            b.putString("title", title);
            // Start is now minus day whole days, in seconds. For day 7 that is 7 × 86,400,000 ms =
            // 604,800,000 ms earlier, so 604,800 seconds before stage_end. The 24L literal makes
            // the product long, so the 30-day span of 2,592,000,000 ms does not overflow int.
            b.putLong("stage_start", (System.currentTimeMillis() - 24L * 3600 * 1000 * day) / 1000);
            // The clock is read a second time here, so the end can be a few milliseconds later
            // than the instant used for the start.
            b.putLong("stage_end", System.currentTimeMillis() / 1000);
            intent.putExtra("bundle", b);
            startActivity(intent);
        }
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        Intent intent = new Intent(getApplicationContext(), StudyListActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("robot_info", mRobotInfo);
        b.putString("title", getString(R.string.study_custom));
        // The picker reports milliseconds; dividing by 1000 matches the seconds used by the fixed
        // ranges, and the end is still the current time.
        b.putLong("stage_start", millseconds / 1000);
        b.putLong("stage_end", System.currentTimeMillis() / 1000);
        intent.putExtra("bundle", b);
        startActivity(intent);
    }
}
