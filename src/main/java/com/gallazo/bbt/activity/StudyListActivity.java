/*
 * Shows a robot's study records for the time range handed over in the launching bundle. The list
 * is first filled from a disk cache so rows appear at once. onResume then asks the server for
 * fresh records, and postExecute stores the returned array in the cache and calls update. update
 * rebuilds mData from the JSON and tells the adapter to redraw. The adapter reads mData directly,
 * shows each record's date, time, title and content next to the robot's head image, and makes no
 * row clickable. The cache key does not depend on the robot or the range, so the first render
 * shows whatever list was last saved under it.
 */
package com.gallazo.bbt.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.data.StudyInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.view.TitleBar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyListActivity extends BaseActivity implements RequestTaskInterface {
    private static final String TAG = "StudyListActivity";

    private TitleBar mTitleBar = null;
    private ListView mStudyLv = null;
    private StudyListAdapter mStudyListAdapter = null;
    private Context mContext = null;
    private ImageLoader mImageLoader = null;

    private String mTitle = "";
    private long mStageStart = 0;
    private long mStageEnd = 0;
    private RobotInfo mRobotInfo = null;

    private ACache mCache = null;
    /**
     * Last known study array, taken from the cache or from the latest successful response;
     * update() reads it.
     */
    private JSONArray mStudyListJson = null;
    /**
     * Backing list for the adapter; update() refills it in place, so the adapter always sees the
     * same list object.
     */
    private ArrayList<StudyInfo> mData = new ArrayList<>();

    private DisplayImageOptions headOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_list);
        mContext = this;

        Bundle b = getIntent().getBundleExtra("bundle");
        mRobotInfo = (RobotInfo) b.getSerializable("robot_info");
        mTitle = b.getString("title");
        // Range bounds in seconds, sent unchanged in every request.
        mStageStart = b.getLong("stage_start");
        mStageEnd = b.getLong("stage_end");

        mTitleBar = (TitleBar) findViewById(R.id.custom_title);
        mTitleBar.setTiteText(mTitle);

        // The default head picture is shown while loading, for an empty URI and on failure; loaded
        // images are cached in memory and on disk.
        headOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_user_head_default)
                .showImageForEmptyUri(R.drawable.ic_user_head_default)
                .showImageOnFail(R.drawable.ic_user_head_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        mImageLoader = ImageLoader.getInstance();

        mStudyListAdapter = new StudyListAdapter();
        mStudyLv = (ListView) findViewById(R.id.lv_study);
        mStudyLv.setAdapter(mStudyListAdapter);

        mCache = ACache.get(this);
        // Null when nothing was cached yet, in which case update() leaves the list empty.
        mStudyListJson = mCache.getAsJSONArray(Common.CACHE_KEY_STUDY_LIST);
        Log.i(TAG, "onCreate, mStudyListJson=" + mStudyListJson);

        // Renders the cached data now; fresh data comes from the request started in onResume.
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requesting here instead of in onCreate refreshes the list every time the screen returns
        // to the foreground; false skips the loading overlay, so cached rows stay visible.
        requestGetStudyList(false);
    }

    private void update() {
        // mData is cleared first, so a parse failure partway through leaves only the items read
        // before it.
        mData.clear();
        if (mStudyListJson != null) {
            try {
                for (int i = 0; i < mStudyListJson.length(); i++) {
                    // Each item needs app_title, study_stage, start_time, duration_time and
                    // content; one missing or mistyped field ends the loop through the catch
                    // below.
                    JSONObject item = (JSONObject) mStudyListJson.get(i);
                    StudyInfo studyItem = new StudyInfo(item.getString("app_title"),
                            item.getInt("study_stage"),
                            item.getString("start_time"),
                            item.getString("duration_time"),
                            item.getString("content"));
                    mData.add(studyItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mStudyListAdapter.notifyDataSetChanged();
    }

    private void requestGetStudyList(boolean showLoading) {
        if (showLoading) {
            showLoading(true);
        }
        JSONObject body = new JSONObject();
        try {
            // A JSONException here is only logged, so the request is still sent with the fields
            // already put.
            body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
            body.put("apsn", mRobotInfo.apsn);
            body.put("stage_start", mStageStart);
            body.put("stage_end", mStageEnd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postContent = Common.generatePostContent(this, Common.COMMAND_GET_STUDY_LIST, body);

        RequestTask task = new RequestTask(this, "https://app-server.example:15000/service", "POST",
                postContent, this);
        task.execute(new String[0]);
    }

    @Override
    public void postExecute(String response) {
        dismissLoading();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject bodyJsonObj = new JSONObject(response).getJSONObject("body");
                int retCode = bodyJsonObj.getInt("retcode");
                if (retCode == Common.RetCode.SUCCESS) {
                    // A successful response must carry a study array; it replaces both the
                    // in-memory copy and the cached copy before the list is rebuilt.
                    mStudyListJson = bodyJsonObj.getJSONArray("study");
                    mCache.put(Common.CACHE_KEY_STUDY_LIST, mStudyListJson);
                    update();
                } else {
                    // On a server-reported error only a toast is shown, and the current rows stay
                    // on screen.
                    Toast.makeText(getApplicationContext(),
                            Common.errCode2String(getApplicationContext(), retCode),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        R.string.request_server_exception, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.request_server_exception,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adapter over mData; areAllItemsEnabled and isEnabled both return false, so rows are drawn
     * disabled and taps on them do nothing.
     */
    private class StudyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public StudyListAdapter() {
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // Rows are inflated once and recycled; the ViewHolder kept in the view's tag avoids
            // repeated findViewById calls.
            if (view == null) {
                view = mInflater.inflate(R.layout.study_item, null);
                holder = new ViewHolder();
                holder.mStudyDateTv = (TextView) view.findViewById(R.id.tv_study_date);
                holder.mStudyTimeTv = (TextView) view.findViewById(R.id.tv_study_time);
                holder.mStudyTitleTv = (TextView) view.findViewById(R.id.tv_study_title);
                holder.mStudyContentTv = (TextView) view.findViewById(R.id.tv_study_content);
                holder.mStudyHeadIv = (RoundedImageView) view.findViewById(R.id.iv_study_head);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // start_time is split on spaces; for a value of the form "D T", D goes to the date
            // view and T to the time view. A value with no space leaves both views with whatever
            // text a recycled row had.
            String[] date = mData.get(i).startTime.split(" ");
            if (date.length > 1) {
                holder.mStudyDateTv.setText(date[0]);
                holder.mStudyTimeTv.setText(date[1]);
            }
            holder.mStudyTitleTv.setText(mData.get(i).appTitle);
            holder.mStudyContentTv.setText(mData.get(i).content);
            // Every row shows the same image, the robot's head, not anything taken from the record
            // itself.
            mImageLoader.displayImage(mRobotInfo.head, holder.mStudyHeadIv, headOptions, null);

            return view;
        }

        public final class ViewHolder {
            private TextView mStudyDateTv = null;
            private TextView mStudyTimeTv = null;
            private TextView mStudyTitleTv = null;
            private TextView mStudyContentTv = null;
            private RoundedImageView mStudyHeadIv = null;

        }
    }
}
