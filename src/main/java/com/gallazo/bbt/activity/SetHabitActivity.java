/*
 * Edits one habit, a DeviceCustoms entry, from a list passed in through the intent's "bundle"
 * extra, then sends the whole list to the server. onCreate picks the entry at "index", or a new
 * one when the index is negative, and fills the views. It also decodes the entry's state string
 * into an on/off switch and seven weekday boxes. Saving rebuilds that string from the views,
 * updates the shared list in place, and has requestSetHabit post every habit. Deleting removes the
 * entry and posts the rest. postExecute finishes the activity only on a success retcode, so a
 * failed request keeps the screen and its edits.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.DeviceCustoms;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.view.SwitchButton;
import com.gallazo.bbt.view.TitleBar;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置宝宝的习惯
 *
 */
public class SetHabitActivity extends BaseAppCompatActivity implements View.OnClickListener,
        OnDateSetListener, RequestTaskInterface{

    private static final String TAG = "SetHabitActivity";

    /**
     * The only screen started for a result here. onActivityResult ignores any other code.
     */
    private static final int REQUEST_CODE_GET_RING = 1000;

    private TitleBar mTitleBar = null;

    // 习惯名称
    private EditText mNameEdt = null;

    // 时间
    private RelativeLayout mTimeLayout = null;
    private TextView mTimeTv = null;

    // 提醒内容
    private EditText mContentEdt = null;

    // 铃声
    private RelativeLayout mRingLayout = null;
    private TextView mRingTv = null;

    // 开启/关闭
    private SwitchButton mOpenCloseSb = null;

    private Button mDeleteBtn = null;

    // 时间选择器
    private TimePickerDialog mDialogHourMinute = null;
    /**
     * Hour and minute only, so the date part of a picked value is dropped. A pick of 7:05 in the
     * morning is stored as "07:05".
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

    // 重复 week day
    private CheckBox mMonChk = null;
    /**
     * These seven boxes, Monday first, map to the state digits 1 through 7, both when onCreate
     * decodes state and when the save handler builds it.
     */
    private CheckBox mTueChk = null;
    private CheckBox mWedChk = null;
    private CheckBox mThursChk = null;
    private CheckBox mFriChk = null;
    private CheckBox mSatChk = null;
    private CheckBox mSunChk = null;

    private RobotInfo mRobotInfo = null;

    /**
     * For an existing entry this is the same object held in mDeviceCustoms, so edits reach the
     * list before any save is sent.
     */
    private DeviceCustoms mCurDeviceCustom = null;
    private ArrayList<DeviceCustoms> mDeviceCustoms = null;
    /**
     * Position of the habit in mDeviceCustoms, or below zero until setHabit appends a new one.
     */
    private int mIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_habit);

        // 获取Bundle数据
        Bundle b = getIntent().getBundleExtra("bundle");
        mRobotInfo = (RobotInfo) b.getSerializable("robot_info");
        mDeviceCustoms = (ArrayList<DeviceCustoms>) b.getSerializable("device_customs");
        // Bundle.getInt gives 0 when "index" is absent, which opens the first habit for editing.
        mIndex = b.getInt("index");

        if (mIndex < 0) {
            mCurDeviceCustom = new DeviceCustoms();
            mCurDeviceCustom.time = "8:30";
        } else {
            mCurDeviceCustom = mDeviceCustoms.get(mIndex);
        }

        // init views and datas
        mNameEdt = (EditText) findViewById(R.id.edt_habit_name);

        // 时间选择
        mTimeLayout = (RelativeLayout) findViewById(R.id.layout_habit_time);
        mTimeLayout.setOnClickListener(this);
        mTimeTv = (TextView) findViewById(R.id.tv_habit_time_value);

        // 提醒内容
        mContentEdt = (EditText) findViewById(R.id.edt_habit_content);

        // 铃声
        mRingLayout = (RelativeLayout) findViewById(R.id.layout_habit_ring);
        mRingLayout.setOnClickListener(this);
        mRingTv = (TextView) findViewById(R.id.tv_habit_ring_value);

        // 开启/关闭
        mOpenCloseSb = (SwitchButton) findViewById(R.id.sb_open_close);

        // 重复/周
        mMonChk = (CheckBox) findViewById(R.id.chk_week_mon);
        mTueChk = (CheckBox) findViewById(R.id.chk_week_tue);
        mWedChk = (CheckBox) findViewById(R.id.chk_week_wed);
        mThursChk = (CheckBox) findViewById(R.id.chk_week_thurs);
        mFriChk = (CheckBox) findViewById(R.id.chk_week_fri);
        mSatChk = (CheckBox) findViewById(R.id.chk_week_sat);
        mSunChk = (CheckBox) findViewById(R.id.chk_week_sun);

        // 初始化界面
        mNameEdt.setText(mCurDeviceCustom.title);
        mTimeTv.setText(mCurDeviceCustom.time);

        Resources res = getResources();
        String [] rings = res.getStringArray(R.array.rings);

        // musicId is used as a position in the rings array, so it must lie inside it or the lookup
        // throws.
        mRingTv.setText(rings[mCurDeviceCustom.musicId]);
        mContentEdt.setText(mCurDeviceCustom.content);

        // A "0" anywhere in state means switched off. For example, "0135" decodes to off with
        // Monday, Wednesday and Friday ticked, and "246" to on with Tuesday, Thursday and
        // Saturday.
        if (mCurDeviceCustom.state.contains("0")) {
            mOpenCloseSb.setChecked(false);
        } else {
            mOpenCloseSb.setChecked(true);
        }

        // Each character is checked alone. "0" and any other unmatched character tick nothing, and
        // boxes are only ever ticked here, never cleared.
        for (int i=0; i<mCurDeviceCustom.state.length(); i++) {
            String sub = mCurDeviceCustom.state.substring(i, i+1);
            if ("1".equals(sub)) {
                mMonChk.setChecked(true);
            } else if ("2".equals(sub)) {
                mTueChk.setChecked(true);
            } else if ("3".equals(sub)) {
                mWedChk.setChecked(true);
            } else if ("4".equals(sub)) {
                mThursChk.setChecked(true);
            } else if ("5".equals(sub)) {
                mFriChk.setChecked(true);
            } else if ("6".equals(sub)) {
                mSatChk.setChecked(true);
            } else if ("7".equals(sub)) {
                mSunChk.setChecked(true);
            }
        }

        mTitleBar = (TitleBar) findViewById(R.id.custom_title);
        // Rejects an empty name, then an empty content, each with a hint toast. Both are written
        // into the habit before their checks, so a rejected value stays on the object.
        mTitleBar.setRightOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // set status
                mCurDeviceCustom.title = mNameEdt.getText().toString();
                if (TextUtils.isEmpty(mCurDeviceCustom.title)) {
                    Toast.makeText(SetHabitActivity.this,
                                    R.string.habit_name_hint,
                                    Toast.LENGTH_LONG).show();

                } else {
                    mCurDeviceCustom.content = mContentEdt.getText().toString();
                    if (TextUtils.isEmpty(mCurDeviceCustom.content)) {
                        Toast.makeText(SetHabitActivity.this,
                                    R.string.habit_content_hint,
                                    Toast.LENGTH_LONG).show();
                    } else {
                        // The state is rebuilt from scratch, with "0" first when switched off,
                        // then one digit per ticked day from Monday to Sunday. For example, off
                        // with Monday and Sunday gives "017", and on with no day ticked gives an
                        // empty string.
                        String status = "";
                        if (!mOpenCloseSb.isChecked()) {
                            status += "0";
                        }

                        if (mMonChk.isChecked()) {
                            status += "1";
                        }
                        if (mTueChk.isChecked()) {
                            status += "2";
                        }
                        if (mWedChk.isChecked()) {
                            status += "3";
                        }
                        if (mThursChk.isChecked()) {
                            status += "4";
                        }
                        if (mFriChk.isChecked()) {
                            status += "5";
                        }
                        if (mSatChk.isChecked()) {
                            status += "6";
                        }
                        if (mSunChk.isChecked()) {
                            status += "7";
                        }
                        mCurDeviceCustom.state = status;

                        // set habit to robot
                        setHabit();
                    }
                }
            }
        });

        // 删除
        mDeleteBtn = (Button) findViewById(R.id.btn_delete);
        mDeleteBtn.setOnClickListener(this);
        // Shown only for an existing habit, matching the early return in deleteHabit.
        if (mIndex >= 0) {
            mDeleteBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                deleteHabit();
                break;

            case R.id.layout_habit_time:
                // Built once with hour and minute columns only, then reused. Picks come back
                // through onDateSet.
                if (mDialogHourMinute == null) {
                    mDialogHourMinute = new TimePickerDialog.Builder()
                            .setTitleStringId(getString(R.string.time_picker))
                            .setType(Type.HOURS_MINS)
                            .setCallBack(this)
                            .build();
                }
                mDialogHourMinute.show(getSupportFragmentManager(),
                        getString(R.string.time_picker));
                break;

            case R.id.layout_habit_ring:
                startActivityForResult(new Intent(getApplicationContext(),RingSelectActivity.class), REQUEST_CODE_GET_RING);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both conditions must hold. "index" falls back to 0 when absent, and the shown text comes
        // from the picker's "name" extra.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_GET_RING) {
            String ringName = data.getStringExtra("name");
            mCurDeviceCustom.musicId = data.getIntExtra("index", 0);
            mRingTv.setText(ringName);
        }
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        mCurDeviceCustom.time = formatter.format(millseconds);
        mTimeTv.setText(mCurDeviceCustom.time);
    }

    private void deleteHabit() {
        if (mIndex < 0) return;
        // The habit itself is taken out, so a delete sent again after a failure removes no other.
        mDeviceCustoms.remove(mCurDeviceCustom);
        requestSetHabit();
    }

    private void setHabit() {
        if (mIndex < 0) {
            // A new habit is appended to the end, and then holds that slot, so a save sent again
            // after a failure adds no copy. An edited one replaces its own slot (or goes back into
            // it after a delete that failed), so the order of the other habits does not change.
            mDeviceCustoms.add(mCurDeviceCustom);
            mIndex = mDeviceCustoms.size() - 1;
        } else if (mDeviceCustoms.contains(mCurDeviceCustom)) {
            mDeviceCustoms.set(mIndex, mCurDeviceCustom);
        } else {
            mDeviceCustoms.add(mIndex, mCurDeviceCustom);
        }
        requestSetHabit();
    }

    /**
     * Request set/delete habits.
     */
    public void requestSetHabit() {
        // Posts every habit under the "customs" key, so a delete reaches the server as the habit's
        // absence. The indicator stays up until postExecute runs.
        showLoading(true);

        JSONArray customs = new JSONArray();
        JSONObject body = new JSONObject();
        try {
            for (int i=0; i < mDeviceCustoms.size(); i++ ) {
                JSONObject habitJson = new JSONObject();
                habitJson.put("state", mDeviceCustoms.get(i).state);
                habitJson.put("title", mDeviceCustoms.get(i).title);
                habitJson.put("music_id", mDeviceCustoms.get(i).musicId);
                habitJson.put("content", mDeviceCustoms.get(i).content);
                habitJson.put("time", mDeviceCustoms.get(i).time);

                customs.put(habitJson);
            }

            body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
            body.put("apsn", mRobotInfo.apsn);
            body.put("customs", customs);
        } catch (JSONException e) {
            // Only printed; the body built up to that point is still posted.
            e.printStackTrace();
        }

        // The set-habit command is wrapped around the body. The reply arrives asynchronously in
        // postExecute.
        String postContent = Common.generatePostContent(this, Common.COMMAND_SET_HABIT, body);
        RequestTask task = new RequestTask(this,
                "https://bbt-server.example:15000/babat",
                "POST",
                postContent,
                this);
        task.execute(new String[0]);
    }

    @Override
    public void postExecute(String response) {
        // Dismissed first, so each outcome below leaves the indicator hidden.
        dismissLoading();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject bodyJsonObj = (new JSONObject(response).getJSONObject("body"));
                // Read only so that a reply without a "head" object throws and is reported as a
                // server error.
                new JSONObject(response).getJSONObject("head");

                int retCode = bodyJsonObj.getInt("retcode");
                // Only success closes the screen. Other codes keep the edits and the changed list
                // for another save.
                if (retCode == Common.RetCode.SUCCESS) {
                    Toast.makeText(getApplicationContext(),
                            R.string.request_set_success,
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String errStr = Common.errCode2String(getApplicationContext(), retCode);
                    // An empty mapped message falls back to the generic set-failed text, so a
                    // toast is still shown.
                    if (!TextUtils.isEmpty(errStr)) {
                        Toast.makeText(getApplicationContext(),
                                errStr,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.request_set_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

                Toast.makeText(getApplicationContext(),
                        R.string.request_server_exception,
                        Toast.LENGTH_SHORT).show();
            }

        } else {
            // An empty or null response is reported the same way as an unreadable one.
            Toast.makeText(getApplicationContext(),
                    R.string.request_server_exception,
                    Toast.LENGTH_SHORT).show();
        }
    }

}
