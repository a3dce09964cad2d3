/*
 * Shows the robots bound to the signed-in account. The list is first filled from the ACache copy
 * under Common.CACHE_KEY_ROBOT_LIST, then refreshed by a POST whose reply arrives in postExecute.
 * postExecute switches between the list and the no-binding layout, stores the returned "userInfo"
 * array in the cache and calls update, which rebuilds mData for DeviceListAdapter. Tapping a row's
 * state icon records the row in mClickIndex and opens a dialog whose choices start a video or
 * voice call to that robot. The bind and admin screens report back through onActivityResult, which
 * triggers another refresh.
 */
package com.gallazo.bbt.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.view.CustomDialog;
import com.gallazo.bbt.view.TitleBar;

import java.util.ArrayList;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the bind button, the title bar's right button and the four entries of the
 * call dialog, told apart by view id.
 */
public class DeviceActivity extends BaseActivity implements RequestTaskInterface, View.OnClickListener {

    private final static String TAG = "DeviceActivity";

    /**
     * The id passed to showDialog; Activity creates this managed dialog through onCreateDialog on
     * first use and reuses it afterwards.
     */
    private final static int CALL_SELECT_DIALOG = 1;
    /**
     * Both request codes are handled the same way in onActivityResult: a RESULT_OK return
     * refetches the list.
     */
    private final static int REQUEST_CODE_BIND = 1000;
    private final static int REQUEST_CODE_UNBIND = 1001;

    private Context mContext = null;
    private DeviceListAdapter mDeviceListAdapter = null;
    private ListView mDeviceLv = null;
    private TitleBar mTitileBar = null;

    private LinearLayout mNoBindLayout = null;
    private Button mBindBtn = null;

    private ACache mCache = null;
    /**
     * Last known server array, taken either from the cache or from a successful reply; update
     * reads it to rebuild mData.
     */
    private JSONArray mRobotListJson = null;
    /**
     * Rows shared by the adapter, the dialog click handlers and call, so its order must match the
     * list positions.
     */
    private ArrayList<RobotInfo> mData = new ArrayList<RobotInfo>();

    /**
     * Holds -1 until a state icon is tapped; the tap sets it before the dialog opens, and the
     * dialog handlers read it to pick the robot.
     */
    private int mClickIndex = -1;
    /**
     * Kept from onCreateDialog so that onClick can dismiss the dialog after handling a choice.
     */
    private Dialog mCallSelectDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        mContext = this;

        mNoBindLayout = (LinearLayout) findViewById(R.id.layout_no_bind);

        mBindBtn = (Button) findViewById(R.id.btn_bind);
        mBindBtn.setOnClickListener(this);

        // mDeviceLv
        mDeviceListAdapter = new DeviceListAdapter();
        mDeviceLv = (ListView) findViewById(R.id.lv_device);
        mDeviceLv.setAdapter(mDeviceListAdapter);
        // mTitileBar
        mTitileBar = (TitleBar) findViewById(R.id.custom_title);
        mTitileBar.setRightOnClickListener(this);

        // ACache
        mCache = ACache.get(this);
        // Shows the cached list at once, so the screen is not blank while the request runs; with
        // nothing cached this is null and the list starts empty.
        mRobotListJson = mCache.getAsJSONArray(Common.CACHE_KEY_ROBOT_LIST);
        Log.i(TAG, "onCreate, mRobotListJson=" + mRobotListJson);
        update();

        // Only this request shows the loading indicator. onResume runs right after onCreate and
        // sends a second request without it.
        requestGetBindDeviceList(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches every time the screen returns to the foreground, including after the bind or
        // admin screens close.
        requestGetBindDeviceList(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_BIND:
            case REQUEST_CODE_UNBIND:
                // Cancelled or failed results skip this extra request, though onResume still
                // refetches on return.
                if (resultCode == RESULT_OK) {
                    requestGetBindDeviceList(false);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retValue = false;

        // Back ends the whole app through Common.terminateApp rather than only this screen;
        // returning true stops the default back handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Log.i(TAG, "onKeyUp, KEYCODE_BACK terminateApp...");
            Common.terminateApp();
            retValue = true;
        } else {
            retValue = super.onKeyUp(keyCode, event);
        }

        return retValue;
    }

    private void update() {
        // A null array leaves the list empty. A JSONException partway through keeps only the
        // entries parsed before the bad one.
        mData.clear();

        if (mRobotListJson != null) {
            try {
                for (int i=0; i < mRobotListJson.length(); i++) {
                    JSONObject item = (JSONObject) mRobotListJson.get(i);

                    // apsn arrives as a string and is parsed with Integer.valueOf, so a
                    // non-numeric value throws NumberFormatException, which this catch does not
                    // handle.
                    RobotInfo robotInfoItem = new RobotInfo(Integer.valueOf(item.getString("apsn")),
                            item.getString("nickname"),
                            item.getString("headurl"),
                            item.getString("imei"), "",
                            item.getInt("isonline"));
                    mData.add(robotInfoItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Tells the ListView that mData changed, so it re-reads getCount and redraws its rows.
        mDeviceListAdapter.notifyDataSetChanged();
    }

    // =============================== Request ===============================

    private void requestGetBindDeviceList(boolean showLoading) {
        if (showLoading)
            showLoading(true);

        JSONObject body = new JSONObject();
        try {
            // If building the body fails, the error is only logged and the request is still sent
            // with whatever body was built.
            body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postContent = Common.generatePostContent(this, Common.COMMAND_GET_BIND_DEVICE_LIST, body);

        // Passing this as the callback routes the server reply to postExecute.
        new RequestTask(this, "https://server.example:15000/api", "POST", postContent, this)
                .execute(new String[0]);
    }

    @Override
    public void postExecute(String result) {
        // The indicator is dismissed on every outcome, including requests that never showed it.
        dismissLoading();

        // A null or empty reply is treated the same as an unparsable one.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject allJsonObj = new JSONObject(result);
                JSONObject bodyJsonObj = allJsonObj.getJSONObject("body");
                int retCode = bodyJsonObj.getInt("retcode");
                if (retCode == Common.RetCode.SUCCESS) {
                    // Views are only swapped when the no-binding layout is showing; INVISIBLE
                    // keeps both views' space in the layout.
                    if (mNoBindLayout.getVisibility() == View.VISIBLE) {
                        mDeviceLv.setVisibility(View.VISIBLE);
                        mNoBindLayout.setVisibility(View.INVISIBLE);
                    }

                    // Replaces both the in-memory array and the cache, so the next onCreate starts
                    // from this list.
                    mRobotListJson = bodyJsonObj.getJSONArray("userInfo");
                    mCache.put(Common.CACHE_KEY_ROBOT_LIST, mRobotListJson);

                    update();
                } else {
                    // errCode2String may return an empty string for codes it does not know; the
                    // generic failure text is shown then.
                    String errStr = Common.errCode2String(getApplicationContext(), retCode);
                    if (!TextUtils.isEmpty(errStr)) {
                        Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.request_get_bind_device_failed, Toast.LENGTH_SHORT).show();
                    }

                    // Besides the error toast, this code swaps in the no-binding layout and still
                    // reads "userInfo". If that key is missing, the catch below adds a second
                    // toast and leaves the list unchanged.
                    if (retCode == Common.RetCode.NO_BINDING_USER) { // 未绑定
                        if (mNoBindLayout.getVisibility() == View.INVISIBLE) {
                            mDeviceLv.setVisibility(View.INVISIBLE);
                            mNoBindLayout.setVisibility(View.VISIBLE);
                        }

                        mRobotListJson = bodyJsonObj.getJSONArray("userInfo");
                        mCache.put(Common.CACHE_KEY_ROBOT_LIST, mRobotListJson);

                        update();
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing key leaves mRobotListJson, the cache and the list as
                // they were.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        R.string.request_server_exception, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.request_server_exception, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        View view = null;
        CustomDialog.Builder builder = null;

        LayoutInflater inflater = getLayoutInflater();
        switch (id) {
            case CALL_SELECT_DIALOG:
                view = inflater.inflate(R.layout.call_select_dialog,
                        (ViewGroup) findViewById(R.id.dialog_description));
                // All four entries route to the activity's onClick, which tells them apart by view
                // id.
                view.findViewById(R.id.layout_video_call).setOnClickListener(this);
                view.findViewById(R.id.layout_voice_call).setOnClickListener(this);
                view.findViewById(R.id.layout_safe_monitor).setOnClickListener(this);
                view.findViewById(R.id.layout_bt_control).setOnClickListener(this);
                builder = new CustomDialog.Builder(this);
                builder.setContentView(view);
                dialog = builder.create();
                mCallSelectDialog = dialog;
                break;
        }

        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The in-page bind button and the title bar's right button both open the bind screen
            // under REQUEST_CODE_BIND.
            case R.id.btn_bind:
            case R.id.group_right:
                Intent intent = new Intent(getApplicationContext(), BindDeviceActivity.class);
                startActivityForResult(intent, REQUEST_CODE_BIND);
                break;
            case R.id.layout_video_call:
            // Safe monitor is handled the same as a video call; both act on the row last tapped,
            // via mClickIndex.
            case R.id.layout_safe_monitor:
                call(true, mData.get(mClickIndex));
                mCallSelectDialog.dismiss();
                break;
            case R.id.layout_voice_call:
                call(false, mData.get(mClickIndex));
                mCallSelectDialog.dismiss();
                break;
            // This entry only closes the dialog.
            case R.id.layout_bt_control:
                mCallSelectDialog.dismiss();
                break;
        }
    }

    /**
     * Opens the video or voice call screen as an outgoing call. The robot's imei goes as "phone",
     * and the whole RobotInfo is serialized into the "bundle" extra.
     */
    private void call(boolean isVideoCall, RobotInfo robotInfo) {
        Intent intent = new Intent();
        if (isVideoCall)
            intent.setClass(getApplicationContext(), VideoCallActivity.class);
        else
            intent.setClass(getApplicationContext(), VoiceCallActivity.class);

        intent.putExtra("direction", "outgoing");
        intent.putExtra("phone", robotInfo.imei);

        Bundle bundle = new Bundle();
        bundle.putSerializable("robot_info", robotInfo);
        intent.putExtra("bundle", bundle);

        startActivity(intent);
    }

    private class DeviceListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        public DeviceListAdapter() {
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Both methods return false, so rows cannot be selected or clicked as a whole; only the
         * admin text and the state icon inside a row respond.
         */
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
            // Every row reports id 0. The list relies only on positions.
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                // Inflated without a parent; the recycled view keeps its ViewHolder in the tag.
                view = mInflater.inflate(R.layout.device_item, null);
                holder = new ViewHolder();
                holder.mDeviceNameTv = (TextView) view.findViewById(R.id.tv_name);
                holder.mAdminTv = (TextView) view.findViewById(R.id.tv_admin);
                holder.mStateIv = (ImageView) view.findViewById(R.id.iv_state);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // An empty or null name falls back to a fixed label.
            if (TextUtils.isEmpty(mData.get(i).name))
                holder.mDeviceNameTv.setText("joybe");
            else
                holder.mDeviceNameTv.setText(mData.get(i).name);

            // Listeners are set again on every bind because row views are recycled; the captured i
            // is the position this view currently shows.
            holder.mAdminTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), AdminCenterActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("robot_info", mData.get(i));
                    intent.putExtra("bundle", b);
                    // Started for a result under REQUEST_CODE_UNBIND, so an unbind that returns
                    // RESULT_OK refreshes the list.
                    startActivityForResult(intent, REQUEST_CODE_UNBIND);
                }
            });
            holder.mStateIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves the row before showDialog, because the dialog's handlers read
                    // mClickIndex rather than receiving the row.
                    mClickIndex = i;
                    showDialog(CALL_SELECT_DIALOG);
                }
            });

            return view;
        }

        public final class ViewHolder {
            private TextView mDeviceNameTv = null;
            private TextView mAdminTv = null;
            private ImageView mStateIv = null;
        }

    }

}
