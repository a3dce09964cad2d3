/*
 * Lists the users bound to one robot and lets the user unbind them. The robot arrives as a
 * serialized RobotInfo in the intent's "bundle" extra, and its apsn is used both as part of the
 * ACache key and in every server request. onCreate first shows the cached user list through
 * update(), then asks the server for a fresh one. postExecute caches the new JSONArray and calls
 * update() again. mData is the one list the adapter reads, and mRequestType tells postExecute
 * which of the two requests a reply belongs to.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.data.UserInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMgrActivity extends BaseActivity implements RequestTaskInterface {
    private static final String TAG = "FamilyMgrActivity";

    /**
     * Request kinds stored in mRequestType; postExecute branches on them to decide how to read a
     * reply.
     */
    private static final int REQUEST_TYPE_UNBIND                 = 1;
    private static final int REQUEST_TYPE_GET_BIND_USER          = 2;

    /**
     * Holds -1 until a request is sent. Each request method sets it before its task starts,
     * because postExecute parses the reply according to whatever value it holds when the reply
     * arrives.
     */
    private int mRequestType = -1;

    private Context mContext = null;
    private RoundedImageView mAdminHeadIv = null;
    private DisplayImageOptions headOptions;
    private ImageLoader mImageLoader = null;

    /**
     * Rows shown by FamilyListViewAdapter; rebuilt by update() and shortened by one after a
     * successful unbind.
     */
    private ArrayList<UserInfo> mData = new ArrayList<>();
    private SwipeListView mFamilyLv = null;
    private FamilyListViewAdapter mFamilyListViewAdapter = null;

    private RobotInfo mRobotInfo = null;

    private ACache mCache = null;

    /**
     * Raw user list last read from the cache or received from the server; it stays null when
     * nothing is cached, and update() then shows an empty list.
     */
    private JSONArray mUserListJson = null;

    // Position of the item whose unbind request is pending
    private int mIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_mgr);

        mContext = this;

        // The caller must supply a "bundle" extra with a RobotInfo under "robot_info"; onCreate
        // and both requests read mRobotInfo.apsn from here on.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        mRobotInfo = (RobotInfo)bundle.getSerializable("robot_info");

        // One default head image serves for loading, an empty URI and a failure; loaded heads are
        // cached in memory and on disk.
        headOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_user_head_default)
                .showImageForEmptyUri(R.drawable.ic_user_head_default)
                .showImageOnFail(R.drawable.ic_user_head_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        mImageLoader = ImageLoader.getInstance();

        mFamilyListViewAdapter = new FamilyListViewAdapter();
        mFamilyLv = (SwipeListView)findViewById(R.id.lv_family);
        mFamilyLv.setAdapter(mFamilyListViewAdapter);

        mCache = ACache.get(this);

        // The key is CACHE_KEY_BIND_USER_LIST followed by the apsn, so each robot keeps its own
        // cached list; postExecute writes under the same key.
        mUserListJson = mCache.getAsJSONArray(Common.CACHE_KEY_BIND_USER_LIST + mRobotInfo.apsn);
        Log.i(TAG, "onCreate, mUserListJson=" + mUserListJson);

        // Cached users appear at once; the server reply then replaces them through postExecute.
        update();

        requestGetBindUserList();
    }

    /**
     * Rebuilds mData from mUserListJson and redraws the list. Each JSON object must carry uid,
     * username, sex, headurl, imei, nickname, birthday, devtype and pushid. A missing key throws
     * JSONException, which ends the loop, so rows parsed before it stay and later ones are
     * dropped; for example, if the third entry lacks "pushid", only the first two users appear.
     */
    private void update(){
        mData.clear();

        if (mUserListJson != null) {
            try {
                for (int i = 0; i < mUserListJson.length(); i++) {
                    JSONObject item = (JSONObject) mUserListJson.get(i);
                    // The two empty-string arguments are not taken from the JSON entry.
                    UserInfo userInfoItem = new UserInfo(item.getInt("uid"),
                            item.getString("username"),
                            "",
                            item.getInt("sex"),
                            item.getString("headurl"),
                            item.getString("imei"),
                            item.getString("nickname"),
                            item.getString("birthday"),
                            "",
                            item.getInt("devtype"),
                            item.getString("pushid"));
                    mData.add(userInfoItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Runs even when mUserListJson is null, so a missing cache still redraws the list, now
        // empty.
        mFamilyListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the server for the users bound to this robot, on behalf of the logged-in account's uid.
     */
    private void requestGetBindUserList(){
        showLoading(true);

        mRequestType = REQUEST_TYPE_GET_BIND_USER;

        JSONObject body = new JSONObject();
        try {
            body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
            body.put("apsn", ""+mRobotInfo.apsn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The activity is passed as the RequestTaskInterface callback, so the reply is handled in
        // postExecute.
        String postContent = Common.generatePostContent(this, Common.COMMAND_GET_BIND_USER_LIST, body);

        RequestTask task = new RequestTask(this, "https://api.example:15000/service", "POST", postContent, this);
        task.execute(new String[0]);
    }

    /**
     * Asks the server to unbind deluid from this robot and sends the auth token saved by
     * LoginActivity. The row to drop on success is the one the click handler stored in mIndex.
     */
    private void requestUnbind(int deluid){
        showLoading(true);

        mRequestType = REQUEST_TYPE_UNBIND;

        JSONObject body = new JSONObject();
        try {
            body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
            body.put("apsn", mRobotInfo.apsn);
            body.put("deluid", deluid);
            body.put("auth", AccountManager.instance(this).getAuth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postContent = Common.generatePostContent(this, Common.COMMAND_UNBIND, body);

        RequestTask task = new RequestTask(this, "https://api.example:15000/service", "POST", postContent, this);
        task.execute(new String[0]);
    }

    /**
     * Handles the replies to both requests. The result must be JSON with a "body" object holding
     * an integer "retcode". An empty result, or a reply missing body or retcode, ends in the
     * server-exception toast. On failure, the message comes from Common.errCode2String, or from a
     * request-specific string when that returns empty.
     */
    @Override
    public void postExecute(String result) {
        dismissLoading();

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject bodyJsonObj = new JSONObject(result).getJSONObject("body");
                int retCode = bodyJsonObj.getInt("retcode");
                if (mRequestType == REQUEST_TYPE_UNBIND) {
                    if (retCode == Common.RetCode.SUCCESS) {
                        Toast.makeText(getApplicationContext(),
                                R.string.request_unbind_success,
                                Toast.LENGTH_SHORT).show();

                        // Drops the clicked row; for example, tapping remove on the second row
                        // sets mIndex to 1 and removes mData.get(1).
                        mData.remove(mIndex);
                        // Closes any swiped-open row, so the open state does not stay on the row
                        // that moves into the removed row's place.
                        mFamilyLv.closeOpenedItems();
                        mFamilyListViewAdapter.notifyDataSetChanged();
                    } else {
                        String errStr = Common.errCode2String(getApplicationContext(), retCode);
                        if (!TextUtils.isEmpty(errStr)) {
                            Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    R.string.request_unbind_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }else if (mRequestType == REQUEST_TYPE_GET_BIND_USER) {
                    if (retCode == Common.RetCode.SUCCESS) {
                        // The fresh list is cached under the key onCreate reads, so the next visit
                        // starts from it.
                        mUserListJson = bodyJsonObj.getJSONArray("userList");
                        mCache.put(Common.CACHE_KEY_BIND_USER_LIST + mRobotInfo.apsn, mUserListJson);
                        update();
                    } else {
                        String errStr = Common.errCode2String(getApplicationContext(), retCode);
                        if (!TextUtils.isEmpty(errStr)) {
                            Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    R.string.request_get_bind_user_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        R.string.request_server_exception,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.request_server_exception,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds mData to the swipe list. Each row shows the head image, nickname and user name, and
     * has a remove button that starts the unbind.
     */
    private class FamilyListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public FamilyListViewAdapter() {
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
            final ViewHolder holder;
            // Child views are looked up only for newly inflated rows; recycled rows reuse the
            // ViewHolder kept in their tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.family_list_item, null);
                holder = new ViewHolder();
                holder.mHeadIv = (ImageView)view.findViewById(R.id.iv_head);
                holder.mNameTv = (TextView)view.findViewById(R.id.tv_name);
                holder.mPhoneTv = (TextView)view.findViewById(R.id.tv_phone);
                holder.mRemoveBtn = (Button)view.findViewById(R.id.btn_remove);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            ((SwipeListView)viewGroup).recycle(view, i);

            // head holds the entry's headurl; an empty or failing URL shows the default head set
            // in headOptions.
            mImageLoader.displayImage(mData.get(i).head, holder.mHeadIv,
                    headOptions, null);
            holder.mNameTv.setText(mData.get(i).nickName);
            // The phone field shows userName.
            holder.mPhoneTv.setText(mData.get(i).userName);
            holder.mRemoveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // i is the row's position when it was bound; it is saved so postExecute knows
                    // which row to remove once the server agrees.
                    mIndex = i;
                    requestUnbind(mData.get(i).uid);
                }
            });

            return view;
        }

        public final class ViewHolder{
            private ImageView mHeadIv = null;
            private TextView mNameTv = null;
            private TextView mPhoneTv = null;
            private Button mRemoveBtn = null;
        }
    }
}
