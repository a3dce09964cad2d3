/*
 * Lists the event reminders of one robot, which arrives as "robot_info" in the "bundle" extra. It
 * shows the cached array stored under CACHE_KEY_EVENT_LIST plus apsn, then refetches from the
 * server on every resume. Flipping a row's switch changes that entry's state and uploads the whole
 * list; a successful upload triggers a fresh fetch. mRequestType records which request was sent
 * last, so the shared postExecute knows how to treat the reply. Tapping a row or the title bar
 * opens SetEventActivity with the full list and an index, where -1 means a new event.
 */
package com.gallazo.bbt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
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
import com.gallazo.bbt.view.SwitchButton;
import com.gallazo.bbt.view.TitleBar;

import java.util.ArrayList;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsActivity extends BaseActivity implements RequestTaskInterface {

    private final static String TAG = "CustomsActivity";

    private final static int REQUEST_TYPE_GET_EVENT = 1;
    private final static int REQUEST_TYPE_SET_EVENT = 2;

    /**
     * Set just before each request is sent and read in postExecute. The initial -1 matches neither
     * branch.
     */
    private int mRequestType = -1;

    private Context mContext = null;
    /**
     * Passed whole to SetEventActivity as a Serializable extra, and rebuilt from mEventsListJson
     * by every update.
     */
    private ArrayList<EventReminder> mData = new ArrayList<EventReminder>();
    private ListView mEventsLv = null;
    private EventListViewAdapter mEventsListViewAdapter = null;
    private TitleBar mTitleBar = null;

    private RobotInfo mRobotInfo = null;
    private ACache mCache = null;
    private JSONArray mEventsListJson = null;

    /**
     * Labels from the event_repeat resource array, indexed per row in getView.
     */
    private String[] mRepeatsStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_events);

        mContext = this;

        // Requires the "bundle" extra holding "robot_info"; if either is absent, this dereference
        // throws and the screen fails to open.
        mRobotInfo = (RobotInfo) getIntent().getBundleExtra("bundle").getSerializable("robot_info");

        mRepeatsStr = getResources().getStringArray(R.array.event_repeat);

        mEventsListViewAdapter = new EventListViewAdapter();
        mEventsLv = (ListView) findViewById(R.id.lv_events);
        mEventsLv.setAdapter(mEventsListViewAdapter);
        // Opens an existing event for editing, identified by its position i in mData.
        mEventsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), SetEventActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("robot_info", mRobotInfo);
                b.putSerializable("events", mData);
                b.putInt("index", i);
                intent.putExtra("bundle", b);
                startActivity(intent);
            }
        });

        mTitleBar = (TitleBar) findViewById(R.id.custom_title);
        mTitleBar.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SetEventActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("robot_info", mRobotInfo);
                b.putSerializable("events", mData);
                // An index of -1 asks SetEventActivity to add a new event instead of editing one.
                b.putInt("index", -1);
                intent.putExtra("bundle", b);
                startActivity(intent);
            }
        });

        // ACache
        mCache = ACache.get(this);
        // The key includes apsn, so each robot has its own cached list; for apsn 12 the key is
        // CACHE_KEY_EVENT_LIST followed by "12".
        mEventsListJson = mCache.getAsJSONArray(Common.CACHE_KEY_EVENT_LIST + mRobotInfo.apsn);
        Log.i(TAG, "onCreate, mEventsListJson=" + mEventsListJson);
        // Fills the list from the cache before the first fetch completes.
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so edits made in SetEventActivity appear once it closes.
        requestGetEventList();
    }

    private void update() {
        // With a null array the list ends up empty. A missing key or wrong type keeps only the
        // entries parsed before it.
        mData.clear();

        if (mEventsListJson != null) {
            try {
                for (int i=0; i < mEventsListJson.length(); i++) {
                    JSONObject item = (JSONObject) mEventsListJson.get(i);

                    EventReminder event = new EventReminder(item.getInt("state"), item.getString("title"),
                            item.getInt("music_id"), item.getString("content"), item.getString("time"));
                    mData.add(event);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mEventsListViewAdapter.notifyDataSetChanged();
    }

    // =============================== Request ===============================

    private void requestGetEventList() {
        showLoading(true);

        mRequestType = REQUEST_TYPE_GET_EVENT;

        JSONObject body = new JSONObject();
        try {
            body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
            body.put("apsn", mRobotInfo.apsn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postContent = Common.generatePostContent(this, Common.COMMAND_GET_EVENT, body);

        new RequestTask(this, "https://server.example:15000/api", "POST", postContent, this)
                .execute(new String[0]);
    }

    public void requestSetEvent(int index, boolean isOpen) {
        showLoading(true);

        mRequestType = REQUEST_TYPE_SET_EVENT;

        // State changes in memory before the upload. If the upload fails, postExecute calls
        // update, which rebuilds mData from mEventsListJson and undoes the toggle.
        mData.get(index).state = isOpen ? 1 : 0;

        // The whole list is sent, not just the changed row. For example, three events with row 1
        // toggled send three objects, only the second with a new state.
        JSONArray events = new JSONArray();
        JSONObject body = new JSONObject();
        try {
            for (int i=0; i < mData.size(); i++) {
                JSONObject eventJson = new JSONObject();
                eventJson.put("state", mData.get(i).state);
                eventJson.put("title", mData.get(i).title);
                eventJson.put("music_id", mData.get(i).musicId);
                eventJson.put("content", mData.get(i).content);
                eventJson.put("time", mData.get(i).time);

                events.put(eventJson);
            }

            body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
            body.put("apsn", mRobotInfo.apsn);
            body.put("event", events);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postContent = Common.generatePostContent(this, Common.COMMAND_SET_EVENT, body);

        new RequestTask(this, "https://server.example:15000/api", "POST", postContent, this)
                .execute(new String[0]);
    }

    @Override
    public void postExecute(String result) {
        // Dismissed first, so every branch below leaves the indicator hidden.
        dismissLoading();

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject allJsonObj = new JSONObject(result);
                JSONObject bodyJsonObj = allJsonObj.getJSONObject("body");
                int retCode = bodyJsonObj.getInt("retcode");
                if (retCode == Common.RetCode.SUCCESS) {
                    if (mRequestType == REQUEST_TYPE_GET_EVENT) {
                        // Only a successful fetch replaces the array and this robot's cache entry.
                        mEventsListJson = bodyJsonObj.getJSONArray("event");
                        mCache.put(Common.CACHE_KEY_EVENT_LIST+ mRobotInfo.apsn, mEventsListJson);
                        update();
                    } else if (mRequestType == REQUEST_TYPE_SET_EVENT) {
                        Toast.makeText(getApplicationContext(),
                                R.string.request_set_success, Toast.LENGTH_SHORT).show();
                        // After a successful upload, a fresh fetch reloads the list and cache from
                        // the server, and switches mRequestType back to GET.
                        requestGetEventList();
                    }
                } else {
                    String errStr = Common.errCode2String(getApplicationContext(), retCode);
                    if (!TextUtils.isEmpty(errStr)) {
                        Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.request_get_event_failed, Toast.LENGTH_SHORT).show();
                    }
                    // Rebuilding from the last good array puts any switch toggled by the failed
                    // upload back to its earlier state.
                    update();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        R.string.request_server_exception, Toast.LENGTH_SHORT).show();
                // The same rollback applies when the reply cannot be parsed.
                update();
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.request_server_exception, Toast.LENGTH_SHORT).show();
            // The same rollback applies when the reply is empty.
            update();
        }
    }

    private class EventListViewAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        public EventListViewAdapter() {
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return mData != null ? mData.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                view = mInflater.inflate(R.layout.event_item, null);
                holder = new ViewHolder();
                holder.mItemLayout = (RelativeLayout) view.findViewById(R.id.layout_item);
                holder.mDateTv = (TextView) view.findViewById(R.id.tv_event_date);
                holder.mTimeTv = (TextView) view.findViewById(R.id.tv_event_time);
                holder.mTitleTv = (TextView) view.findViewById(R.id.tv_event_title);
                holder.mSwitchChk = (SwitchButton) view.findViewById(R.id.chk_event_switch);
                holder.mContentTv = (TextView) view.findViewById(R.id.tv_event_content);
                holder.mRepeatTv = (TextView) view.findViewById(R.id.tv_event_repeat);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            EventReminder event = mData.get(i);
            // time is split at spaces, for example "2020-01-02 08:30" into a date and a time.
            // Without a space, the date and time views keep whatever a recycled row last showed.
            String[] dateTime = event.time.split(" ");
            if (dateTime.length > 1) {
                holder.mDateTv.setText(dateTime[0]);
                holder.mTimeTv.setText(dateTime[1]);
            }
            holder.mTitleTv.setText(event.title);
            // The listener is removed before setChecked, so setting the switch in code does not
            // send requestSetEvent; it is attached again below.
            holder.mSwitchChk.setOnCheckedChangeListener(null);
            // A state of 0 means off; any other value shows the switch on and the row selected.
            if (event.state == 0) { // 关
                holder.mSwitchChk.setChecked(false);
                holder.mItemLayout.setSelected(false);
            } else { // 开
                holder.mSwitchChk.setChecked(true);
                holder.mItemLayout.setSelected(true);
            }
            holder.mContentTv.setText(mData.get(i).content);
            holder.mRepeatTv.setText(mRepeatsStr[mData.get(i).state]);
            // The captured i is this view's current position, so a user toggle uploads a change
            // for the row that is shown.
            holder.mSwitchChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // 开 or 关
                    requestSetEvent(i, isChecked);
                }
            });

            return view;
        }

        public final class ViewHolder {
            private RelativeLayout mItemLayout = null;
            private TextView mDateTv = null;
            private TextView mTimeTv = null;
            private TextView mTitleTv = null;
            private SwitchButton mSwitchChk = null;
            private TextView mContentTv = null;
            private TextView mRepeatTv = null;
        }

    }

}
