/*
 * Edits one event reminder from a list passed in through the intent's "bundle" extra, then sends
 * the whole list to the server. onCreate picks the entry at "index", or a new EventReminder when
 * the index is negative, and fills the views from it. The time picker and the ring and repeat
 * screens write their choices straight into that same object. Saving or deleting first changes the
 * shared list in place, and then requestSetEvent posts every event in it. postExecute closes the
 * screen only when the reply's retcode is success, so a failed request leaves the screen open for
 * another try.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.EventReminder;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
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
 * 设置事件提醒
 *
 */

public class SetEventActivity extends BaseAppCompatActivity implements View.OnClickListener,
        OnDateSetListener, RequestTaskInterface{

    private static final String TAG = "SetHabitActivity";

    /**
     * onActivityResult tells the ring reply from the repeat reply by these codes, so the two must
     * differ.
     */
    private static final int REQUEST_CODE_GET_RING = 1000;
    private static final int REQUEST_CODE_GET_REPEAT = 1001;

    private TitleBar mTitleBar = null;

    // 事件名称
    private EditText mNameEdt = null;

    // 时间
    private RelativeLayout mTimeLayout = null;
    private TextView mTimeTv = null;

    // 提醒内容
    private EditText mContentEdt = null;

    // 铃声
    private RelativeLayout mRingLayout = null;
    private TextView mRingTv = null;

    // 重复
    private RelativeLayout mRepeatLayout = null;
    private TextView mRepeatTv = null;

    private Button mDeleteBtn = null;

    // 时间选择器
    private TimePickerDialog mDialogDate = null;
    /**
     * Keeps month, day, hour and minute only, with no year, so events are stored without a year.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");

    private RobotInfo mRobotInfo = null;

    /**
     * For an existing entry this is the same object held in mEvents, so field edits reach the list
     * before any save is sent.
     */
    private EventReminder mCurEvent = null;
    private ArrayList<EventReminder> mEvents = null;
    /**
     * Position of mCurEvent in mEvents, or below zero while the event has not been added yet.
     * setEvent sets it once a new event is appended.
     */
    private int mIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_event);

        // 获取Bundle数据
        Bundle b = getIntent().getBundleExtra("bundle");
        mRobotInfo = (RobotInfo) b.getSerializable("robot_info");
        mEvents = (ArrayList<EventReminder>) b.getSerializable("events");
        // Bundle.getInt gives 0 when "index" is absent, which opens the first event for editing
        // rather than a new one.
        mIndex = b.getInt("index");

        if (mIndex < 0) {
            mCurEvent = new EventReminder();
            mCurEvent.time = "09-22 8:30";
        } else {
            mCurEvent = mEvents.get(mIndex);
        }

        // init views and datas
        mNameEdt = (EditText) findViewById(R.id.edt_event_name);

        // 时间选择
        mTimeLayout = (RelativeLayout) findViewById(R.id.layout_event_time);
        mTimeLayout.setOnClickListener(this);
        mTimeTv = (TextView) findViewById(R.id.tv_event_time_value);

        // 提醒内容
        mContentEdt = (EditText) findViewById(R.id.edt_event_content);

        // 铃声
        mRingLayout = (RelativeLayout) findViewById(R.id.layout_event_ring);
        mRingLayout.setOnClickListener(this);
        mRingTv = (TextView) findViewById(R.id.tv_event_ring_value);

        // 重复
        mRepeatLayout = (RelativeLayout) findViewById(R.id.layout_event_repeat);
        mRepeatLayout.setOnClickListener(this);
        mRepeatTv = (TextView) findViewById(R.id.tv_event_repeat);

        // 初始化界面
        mNameEdt.setText(mCurEvent.title);
        mTimeTv.setText(mCurEvent.time);
        mContentEdt.setText(mCurEvent.content);

        Resources res = getResources();
        String [] rings = res.getStringArray(R.array.rings);
        String [] repeats = res.getStringArray(R.array.event_repeat);

        // musicId and state are used as positions in the rings and event_repeat arrays, so each
        // must lie inside its array or the lookup throws.
        mRingTv.setText(rings[mCurEvent.musicId]);
        mRepeatTv.setText(repeats[mCurEvent.state]);

        mTitleBar = (TitleBar) findViewById(R.id.custom_title);
        // The right button saves. The name is checked first, then the content, and an empty one
        // stops with a hint toast before anything is sent. Each text is written into mCurEvent
        // before its check, so a rejected value still stays on the object.
        mTitleBar.setRightOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCurEvent.title = mNameEdt.getText().toString();
                if (TextUtils.isEmpty(mCurEvent.title)) {
                    Toast.makeText(SetEventActivity.this,
                                    R.string.event_name_hint,
                                    Toast.LENGTH_LONG).show();

                } else {
                    mCurEvent.content = mContentEdt.getText().toString();
                    if (TextUtils.isEmpty(mCurEvent.content)) {
                        Toast.makeText(SetEventActivity.this,
                                    R.string.event_content_hint,
                                    Toast.LENGTH_LONG).show();
                    } else {
                        // set event to robot
                        setEvent();
                    }
                }
            }
        });

        // 删除
        mDeleteBtn = (Button) findViewById(R.id.btn_delete);
        mDeleteBtn.setOnClickListener(this);
        // Shown only for an existing event, matching the early return in deleteEvent.
        if (mIndex >= 0) {
            mDeleteBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_event_time:
                // The dialog is built once and then reused on later taps. This activity is its
                // callback, so the chosen time arrives in onDateSet.
                if (mDialogDate == null) {
                    mDialogDate = new TimePickerDialog.Builder()
                            .setTitleStringId(getString(R.string.time_picker))
                            .setType(Type.MONTH_DAY_HOUR_MIN)
                            .setCallBack(this)
                            .build();
                }
                mDialogDate.show(getSupportFragmentManager(),
                        getString(R.string.time_picker));
                break;

            case R.id.layout_event_ring:
                startActivityForResult(new Intent(getApplicationContext(),RingSelectActivity.class), REQUEST_CODE_GET_RING);
                break;

            case R.id.layout_event_repeat:
                startActivityForResult(new Intent(getApplicationContext(),RepeatSelectActivity.class), REQUEST_CODE_GET_REPEAT);
                break;

            case R.id.btn_delete:
                deleteEvent();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the event unchanged. The shown text comes from the picker's
        // "name" extra, not from the arrays used in onCreate, and "index" falls back to 0 when
        // absent.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_GET_RING) {
                String ringName = data.getStringExtra("name");
                mCurEvent.musicId = data.getIntExtra("index", 0);
                mRingTv.setText(ringName);
            } else if (requestCode == REQUEST_CODE_GET_REPEAT) {
                String repeat = data.getStringExtra("name");
                mCurEvent.state = data.getIntExtra("index", 0);
                mRepeatTv.setText(repeat);
            }
        }
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        // For example, a pick of 5 March at 14:07 is stored and shown as "03-05 14:07".
        mCurEvent.time = formatter.format(millseconds);
        mTimeTv.setText(mCurEvent.time);
    }

    private void deleteEvent() {
        if (mIndex < 0) return;
        // The event itself is taken out, so a delete sent again after a failure removes no other.
        mEvents.remove(mCurEvent);
        requestSetEvent();
    }

    private void setEvent() {
        // A new event is appended to the end, and then holds that slot, so a save sent again after
        // a failure adds no copy. An edited one replaces its own slot (or goes back into it after a
        // delete that failed), so the order of the other events does not change.
        if (mIndex < 0) {
            mEvents.add(mCurEvent);
            mIndex = mEvents.size() - 1;
        } else if (mEvents.contains(mCurEvent)) {
            mEvents.set(mIndex, mCurEvent);
        } else {
            mEvents.add(mIndex, mCurEvent);
        }
        requestSetEvent();
    }

    /**
     * Request set/delete events.
     */
    public void requestSetEvent() {
        // Sends the full list rather than a single change, so a delete reaches the server as the
        // event's absence from the list. The indicator stays up until postExecute runs.
        showLoading(true);

        JSONArray events = new JSONArray();
        JSONObject body = new JSONObject();
        try {
            // Each event becomes one object with the keys state, title, music_id, content and
            // time, in list order.
            for (int i=0; i < mEvents.size(); i++ ) {
                JSONObject eventJson = new JSONObject();
                eventJson.put("state", mEvents.get(i).state);
                eventJson.put("title", mEvents.get(i).title);
                eventJson.put("music_id", mEvents.get(i).musicId);
                eventJson.put("content", mEvents.get(i).content);
                eventJson.put("time", mEvents.get(i).time);

                events.put(eventJson);
            }

            body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
            body.put("apsn", mRobotInfo.apsn);
            body.put("event", events);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The set-event command is wrapped around the body. The reply arrives asynchronously in
        // postExecute.
        String postContent = Common.generatePostContent(this, Common.COMMAND_SET_EVENT, body);
        RequestTask task = new RequestTask(this,
                "https://bbt-server.example:15000/babat",
                "POST",
                postContent,
                this);
        task.execute(new String[0]);
    }

    @Override
    public void postExecute(String response) {
        // Dismissed first, so every outcome below leaves the indicator hidden.
        dismissLoading();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject bodyJsonObj = (new JSONObject(response).getJSONObject("body"));
                // Read only so that a reply without a "head" object throws and is reported as a
                // server error.
                new JSONObject(response).getJSONObject("head");

                int retCode = bodyJsonObj.getInt("retcode");
                // Only success closes the screen. Any other retcode shows its mapped message and
                // keeps the edits, including the change to the list, for another save.
                if (retCode == Common.RetCode.SUCCESS) {
                    Toast.makeText(getApplicationContext(),
                            R.string.request_set_success,
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String errStr = Common.errCode2String(getApplicationContext(), retCode);
                    Toast.makeText(getApplicationContext(),
                            errStr,
                            Toast.LENGTH_SHORT).show();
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
