/*
 * Shows and edits the list of timed habits stored for one robot, which is identified by the
 * RobotInfo passed in the "bundle" extra. On create, the list is filled from the ACache copy keyed
 * by CACHE_KEY_HABIT_LIST plus the robot's apsn. Every onResume asks the server for a fresh list,
 * which replaces both the cache and the view. Toggling a row's switch rewrites that habit's state
 * string, posts the whole list back and then fetches it again. Tapping a row or the title bar's
 * right button opens SetHabitActivity, and mRequestType, set before each send, tells postExecute
 * which kind of reply it is reading.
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
import com.gallazo.bbt.data.DeviceCustoms;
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

public class CustomsActivity extends BaseActivity implements RequestTaskInterface {
    private static final String TAG = "CustomsActivity";
    /**
     * Kept in mRequestType so postExecute can tell a fetch reply, which replaces the list, from a
     * save reply, which starts a new fetch.
     */
    private static final int REQUEST_TYPE_GET_CUSTOMS = 1;
    private static final int REQUEST_TYPE_SET_CUSTOMS = 2;
    private int mRequestType = -1;

    private Context mContext = null;
    /**
     * Rows backing the adapter. update() refills this same list object in place, so the adapter
     * never needs a new reference.
     */
    private ArrayList<DeviceCustoms> mData = new ArrayList<>();

    private ListView mCustomsLv = null;
    private CustomsListViewAdapter mCustomsListViewAdapter = null;
    private TitleBar mTitleBar = null;

    private RobotInfo mRobotInfo = null;
    private ACache mCache = null;
    /**
     * Raw habit array taken from the cache or from the last successful fetch; update() parses it
     * into mData, and it may be null when nothing is cached.
     */
    private JSONArray mCustomsListJson = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customs);

        mContext = this;
        // The caller must supply a "bundle" extra that holds a RobotInfo under "robot_info"; its
        // apsn keys both the cache and every request.
        mRobotInfo = (RobotInfo)getIntent().getBundleExtra("bundle").getSerializable("robot_info");

        /** 初始化定制习惯列表控件 */
        mCustomsListViewAdapter = new CustomsListViewAdapter();
        mCustomsLv = (ListView) findViewById(R.id.lv_customs);
        mCustomsLv.setAdapter(mCustomsListViewAdapter);
        mCustomsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), SetHabitActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("robot_info", mRobotInfo);
                // The whole list and the tapped position go to SetHabitActivity. Changes made
                // there show up here only through the fetch that onResume sends on return.
                bundle.putSerializable("device_customs", mData);
                bundle.putInt("index", position);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
            }
        });

        mTitleBar = (TitleBar) findViewById(R.id.custom_title);
        mTitleBar.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SetHabitActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("robot_info", mRobotInfo);
                bundle.putSerializable("device_customs", mData);
                // Index -1 is passed in place of a row position, so no existing habit is selected.
                bundle.putInt("index", -1);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
            }
        });

        mCache = ACache.get(this);
        // The cached list is shown at once while the request from onResume is in flight; a null
        // result here simply yields an empty list.
        mCustomsListJson = mCache.getAsJSONArray(Common.CACHE_KEY_HABIT_LIST + mRobotInfo.apsn);
        Log.i(TAG, "onCreate, mCustomsListJson=" + mCustomsListJson);

        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches on every return to this screen, including the first resume right after onCreate.
        requestGetCustomsList();
    }


    /**
     * 解析习惯列表数据并更新到list中
     */
    private void update() {
        // The list is cleared before parsing. If an item lacks a field, the loop stops at that
        // item and only the items before it are kept.
        mData.clear();
        if (mCustomsListJson != null) {
            try {
                for (int i = 0; i < mCustomsListJson.length(); i++) {
                    JSONObject item = (JSONObject) mCustomsListJson.get(i);
                    // Each item must have state, title, an integer music_id, content and time,
                    // passed in the order the DeviceCustoms constructor takes them.
                    DeviceCustoms habitItem = new DeviceCustoms(
                            item.getString("state"),
                            item.getString("title"),
                            item.getInt("music_id"),
                            item.getString("content"),
                            item.getString("time"));
                    mData.add(habitItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mCustomsListViewAdapter.notifyDataSetChanged();
    }


    /**
     * 申请获取定制习惯列表
     */
    private void requestGetCustomsList() {
        showLoading(true);
        mRequestType = REQUEST_TYPE_GET_CUSTOMS;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", AccountManager.instance(this).getAccountInfo().uid);
            jsonObject.put("apsn", mRobotInfo.apsn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String content = Common.generatePostContent(this, Common.COMMAND_GET_HABIT, jsonObject);

        new RequestTask(this, "https://server.example:15000/api", "POST", content, this).execute(new String[0]);
    }


    /**
     * 申请设置定制习惯列表
     * @param index
     * @param isOpen
     */
    public void requestSetCustomsList(int index, boolean isOpen) {
        showLoading(true);
        mRequestType = REQUEST_TYPE_SET_CUSTOMS;

        // The state string holds day digits 1 to 7, and any "0" in it marks the habit as switched
        // off. For example, "135" switched off becomes "1350", and switching it back on removes
        // every "0", giving "135". An off state that already contains "0" is left unchanged.
        String state = mData.get(index).state;
        if (isOpen) {
            Log.i(TAG, "requestSetCustomsList, isOpen=" + isOpen);
            state = state.replaceAll("0","");
        } else {
            if (!state.contains("0")) {
                state = state + "0";
            }
        }
        // mData is changed before the server answers. A failed reply calls update(), which
        // rebuilds mData from mCustomsListJson and so brings back the last fetched state.
        mData.get(index).state = state;
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            // Every habit is sent, not just the toggled one, so the server receives the full list
            // with the new state in place.
            for (int i = 0; i < mData.size(); i++) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("state", mData.get(i).state);
                jsonObj.put("title", mData.get(i).title);
                jsonObj.put("music_id", mData.get(i).musicId);
                jsonObj.put("content", mData.get(i).content);
                jsonObj.put("time", mData.get(i).time);

                jsonArray.put(jsonObj);
            }
            jsonObject.put("uid", AccountManager.instance(this).getAccountInfo().uid);
            jsonObject.put("apsn", mRobotInfo.apsn);
            jsonObject.put("customs", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String content = Common.generatePostContent(this, Common.COMMAND_SET_HABIT, jsonObject);

        new RequestTask(this, "https://server.example:15000/api", "POST", content, this).execute(new String[0]);

    }


    @Override
    public void postExecute(String result) {
        dismissLoading();

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                JSONObject bodyJsonObj = jsonObj.getJSONObject("body");
                int retCode = bodyJsonObj.getInt("retcode");
                // Any reply other than success, an unparseable reply or an empty response calls
                // update(), so the list returns to mCustomsListJson and the switches match it
                // again.
                if (retCode == Common.RetCode.SUCCESS) {
                    if (mRequestType == REQUEST_TYPE_GET_CUSTOMS) {
                        mCustomsListJson = bodyJsonObj.getJSONArray("customs");
                        // A fresh list is cached under the same robot-specific key that onCreate
                        // reads, so the next launch starts from it.
                        mCache.put(Common.CACHE_KEY_HABIT_LIST + mRobotInfo.apsn, mCustomsListJson);
                        update();
                    } else if (mRequestType == REQUEST_TYPE_SET_CUSTOMS) {
                        Toast.makeText(getApplicationContext(), R.string.request_set_success, Toast.LENGTH_SHORT).show();
                        // After a save, the list is fetched again instead of being kept from
                        // mData, so the screen shows what the server holds.
                        requestGetCustomsList();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), Common.errCode2String(getApplicationContext(), retCode), Toast
                            .LENGTH_SHORT).show();
                    update();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.request_server_exception, Toast.LENGTH_SHORT).show();
                update();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.request_server_exception, Toast.LENGTH_SHORT).show();
            update();
        }
    }


    /**
     * Renders the mData rows from the customs_item layout and reuses row views through a
     * ViewHolder kept in each view's tag.
     */
    private class CustomsListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public CustomsListViewAdapter() {
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mData != null ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; callers here identify rows by position instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.customs_item, null);
                vh = new ViewHolder();
                vh.mItemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_item);
                vh.mTimeTv = (TextView) convertView.findViewById(R.id.tv_customs_time);
                vh.mTitleTv = (TextView) convertView.findViewById(R.id.tv_customs_title);
                vh.mContentTv = (TextView) convertView.findViewById(R.id.tv_customs_content);
                vh.mSwitchChk = (SwitchButton) convertView.findViewById(R.id.chk_customs_switch);
                vh.mWeekMonTv = (TextView) convertView.findViewById(R.id.tv_monday);
                vh.mWeekTueTv = (TextView) convertView.findViewById(R.id.tv_tuesday);
                vh.mWeekWedTv = (TextView) convertView.findViewById(R.id.tv_wednesday);
                vh.mWeekThursTv = (TextView) convertView.findViewById(R.id.tv_thursday);
                vh.mWeekFriTv = (TextView) convertView.findViewById(R.id.tv_friday);
                vh.mWeekSatTv = (TextView) convertView.findViewById(R.id.tv_saturday);
                vh.mWeekSunTv = (TextView) convertView.findViewById(R.id.tv_sunday);
                convertView.setTag(vh);
            }
            else {
                vh = (ViewHolder) convertView.getTag();
            }

            final DeviceCustoms item = mData.get(position);
            vh.mTimeTv.setText(item.time);
            vh.mTitleTv.setText(item.title);
            vh.mContentTv.setText(item.content);
            // The listener is removed before setChecked so that a recycled view does not fire the
            // previous row's listener and send a save for the wrong position.
            vh.mSwitchChk.setOnCheckedChangeListener(null);
            // The switch and the selected background follow the same rule requestSetCustomsList
            // writes: a "0" anywhere in state means off.
            if (item.state.contains("0")) {
                vh.mSwitchChk.setChecked(false);
                vh.mItemLayout.setSelected(false);
            } else {
                vh.mSwitchChk.setChecked(true);
                vh.mItemLayout.setSelected(true);
            }

            /** 显示选择的星期 */
            vh.mWeekMonTv.setVisibility(View.GONE);
            // All day labels are set to GONE before the loop, so a recycled view keeps none of its
            // previous row's days.
            vh.mWeekTueTv.setVisibility(View.GONE);
            vh.mWeekWedTv.setVisibility(View.GONE);
            vh.mWeekThursTv.setVisibility(View.GONE);
            vh.mWeekFriTv.setVisibility(View.GONE);
            vh.mWeekSatTv.setVisibility(View.GONE);
            vh.mWeekSunTv.setVisibility(View.GONE);
            // Each character of state shows one weekday label, from 1 for Monday to 7 for Sunday,
            // and "0" or any other character shows none. For example, "350" shows Wednesday and
            // Friday.
            for (int i = 0; i < item.state.length(); i++) {
                String value = item.state.substring(i, i+1);
                if ("1".equals(value)) {
                    vh.mWeekMonTv.setVisibility(View.VISIBLE);
                } else if ("2".equals(value)) {
                    vh.mWeekTueTv.setVisibility(View.VISIBLE);
                } else if ("3".equals(value)) {
                    vh.mWeekWedTv.setVisibility(View.VISIBLE);
                } else if ("4".equals(value)) {
                    vh.mWeekThursTv.setVisibility(View.VISIBLE);
                } else if ("5".equals(value)) {
                    vh.mWeekFriTv.setVisibility(View.VISIBLE);
                } else if ("6".equals(value)) {
                    vh.mWeekSatTv.setVisibility(View.VISIBLE);
                } else if ("7".equals(value)) {
                    vh.mWeekSunTv.setVisibility(View.VISIBLE);
                }
            }

            /** 设置SwitchButton选择监听 */
            vh.mSwitchChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // position is captured as final, so each toggle saves the row that this view
                    // was bound to in this call.
                    requestSetCustomsList(position, isChecked);
                }
            });
            return convertView;
        }


        /**
         * Holds the row's views once they are looked up, so recycled views skip the findViewById
         * calls.
         */
        public final class ViewHolder {
            private RelativeLayout mItemLayout = null;
            private TextView    mTimeTv        = null;
            private TextView    mTitleTv       = null;
            private TextView    mContentTv     = null;
            private SwitchButton mSwitchChk    = null;
            private TextView    mWeekMonTv     = null;
            private TextView    mWeekTueTv     = null;
            private TextView    mWeekWedTv     = null;
            private TextView    mWeekThursTv   = null;
            private TextView    mWeekFriTv     = null;
            private TextView    mWeekSatTv     = null;
            private TextView    mWeekSunTv     = null;
        }

    }
}
