/*
 * Shows and edits three on/off settings for one robot (voice prompt, smart follow and environment
 * prompt), stored per robot under its apsn. onCreate first shows the cached settings, then asks
 * the server for the current ones; a successful reply replaces the cache and the switches.
 * Changing any switch submits all three values at once. mRequestType records which request was
 * sent last, and postExecute uses it to decide how to read the reply. mUpdating suppresses
 * submissions while update() sets the switches from the stored settings.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.view.SwitchButton;

import org.afinal.simplecache.ACache;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMgrActivity extends BaseActivity implements RequestTaskInterface,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "RemoteMgrActivity";

    /**
     * These values are stored in mRequestType so that postExecute can tell a fetch reply from a
     * save reply.
     */
    private final static int REQUEST_TYPE_GET_AP_CONFIG = 1;
    private final static int REQUEST_TYPE_SET_AP_CONFIG = 2;

    // 请求类型
    private int mRequestType = -1;
    // 语音提示开关
    private SwitchButton mVoiceSb = null;
    // 智能跟随开关
    private SwitchButton mFollowSb = null;
    // 环境监测提示开关
    private SwitchButton mEnvSb = null;
    // 自定义动作项
    private RelativeLayout mActionLayout = null;

    // 当前展示的机器人
    private RobotInfo mRobotInfo = null;
    // 本地缓存
    private ACache mCache = null;
    // 远程管理配置信息
    private JSONObject mConfigJson = null;
    // 正在展示配置：开关变化不提交
    private boolean mUpdating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_management);

        Bundle bundle = getIntent().getBundleExtra("bundle");
        // Expects a Bundle extra "bundle" holding a Serializable "robot_info"; the robot's apsn is
        // used as the cache key suffix and as a request field.
        mRobotInfo = (RobotInfo)bundle.getSerializable("robot_info");

        mVoiceSb = (SwitchButton)findViewById(R.id.sb_voice_prompt);
        // All three switches share this activity as their listener, so every change goes through
        // onCheckedChanged.
        mVoiceSb.setOnCheckedChangeListener(this);
        mFollowSb = (SwitchButton)findViewById(R.id.sb_smart_follow);
        mFollowSb.setOnCheckedChangeListener(this);
        mEnvSb = (SwitchButton)findViewById(R.id.sb_env_prompt);
        mEnvSb.setOnCheckedChangeListener(this);
        mActionLayout = (RelativeLayout)findViewById(R.id.layout_action_custom);
        mActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom action row passes the same robot to ActionsActivity, using the same
                // bundle layout this screen receives.
                Intent intent = new Intent(getApplicationContext(), ActionsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("robot_info", mRobotInfo);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
            }
        });

        // 加载缓存中的配置
        mCache = ACache.get(this);
        // The cache key is CACHE_KEY_AP_CONFIG followed by the apsn, so each robot has its own
        // entry. If there is no entry, mConfigJson is null and update() leaves the switches in
        // their layout defaults.
        mConfigJson = mCache.getAsJSONObject(Common.CACHE_KEY_AP_CONFIG + mRobotInfo.apsn);
        Log.i(TAG, "onCreate, mConfigJson=" + (mConfigJson != null ? mConfigJson.toString() : "mConfigJson is null"));
        update();

        // 请求配置信息
        requestGetAPConfig();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // While update() is setting switches from stored settings, each setChecked call would
        // otherwise fire this listener and send a save request.
        if (mUpdating) {
            return;
        }
        // Sends the current state of all three switches, not only the one that changed, as 1 or 0.
        // For example, voice on, follow off and environment on gives 1, 0, 1.
        requestSetAPConfig(
                mVoiceSb.isChecked() ? 1: 0,
                mFollowSb.isChecked() ? 1 : 0,
                mEnvSb.isChecked() ? 1 : 0);
    }

    /**
     * Any value above 0 counts as on. If a key is missing, getInt throws, and the switches after
     * that key keep their previous state.
     */
    private void update() {
        mUpdating = true;
        try {
            if (mConfigJson != null) {
                mVoiceSb.setChecked(mConfigJson.getInt("voice_broadcast") > 0);
                mFollowSb.setChecked(mConfigJson.getInt("auto_follow") > 0);
                mEnvSb.setChecked(mConfigJson.getInt("environment_waring") > 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The flag is cleared after the catch, so it is reset even when reading the settings
        // fails.
        mUpdating = false;
    }

    public void requestGetAPConfig() {
        showLoading(true);
        mRequestType = REQUEST_TYPE_GET_AP_CONFIG;

        JSONObject content = new JSONObject();
        try {
            // The request identifies the user by the uid of the account currently held by
            // AccountManager.
            content.put("fromuid", AccountManager.instance(this).getAccountInfo().uid);
            content.put("apsn", mRobotInfo.apsn);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jdata = Common.generatePostContent(this,
                Common.COMMAND_GET_AP_CONFIG,
                content);

        new RequestTask(this, "https://server.example:15000/service", "POST", jdata, this)
                .execute(new String[0]);
    }

    /**
     * 提交远程管理配置
     *
     * @param voice 语音提示
     * @param follow 智能跟随
     * @param env 环境监测
     */
    public void requestSetAPConfig(int voice, int follow, int env) {
        showLoading(true);
        mRequestType = REQUEST_TYPE_SET_AP_CONFIG;

        JSONObject msgtype = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            // go_home is always sent as 1 alongside the three switch values.
            msgtype.put("go_home", 1);
            msgtype.put("voice_broadcast", voice);
            msgtype.put("auto_follow", follow);
            msgtype.put("environment_waring", env);

            content.put("fromuid", AccountManager.instance(this).getAccountInfo().uid);
            content.put("apsn", mRobotInfo.apsn);
            content.put("msgtype", msgtype);
            // mConfigJson now holds the values just sent, so a successful reply can cache them
            // without the server echoing them back.
            mConfigJson = msgtype;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jdata = Common.generatePostContent(this,
                Common.COMMAND_SET_AP_CONFIG,
                content);

        new RequestTask(this, "https://server.example:15000/service", "POST", jdata, this)
                .execute(new String[0]);
    }

    @Override
    public void postExecute(String result) {
        dismissLoading();
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject bodyJsonObj = jsonObject.getJSONObject("body");
                int retcode = bodyJsonObj.getInt("retcode");
                // The reply is read according to the last request sent, as recorded in
                // mRequestType.
                if (mRequestType == REQUEST_TYPE_GET_AP_CONFIG) {
                    if (retcode == Common.RetCode.SUCCESS) {
                        // A successful fetch carries the settings under "customs". They replace
                        // mConfigJson, are cached under this robot's key, and are applied through
                        // update() without triggering a save.
                        mConfigJson = bodyJsonObj.getJSONObject("customs");
                        mCache.put(Common.CACHE_KEY_AP_CONFIG + mRobotInfo.apsn, mConfigJson);
                        update();
                    } else {
                        String error = Common.errCode2String(getApplicationContext(), retcode);
                        if (!TextUtils.isEmpty(error)) {
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.request_set_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (mRequestType == REQUEST_TYPE_SET_AP_CONFIG) {
                    if (retcode == Common.RetCode.SUCCESS) {
                        // On a successful save, the values recorded in requestSetAPConfig are
                        // cached. On failure, the cache is left alone and the switches keep the
                        // user's new positions.
                        mCache.put(Common.CACHE_KEY_AP_CONFIG + mRobotInfo.apsn, mConfigJson);
                    } else {
                        String error = Common.errCode2String(getApplicationContext(), retcode);
                        if (!TextUtils.isEmpty(error)) {
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.request_set_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.request_server_exception, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.request_server_exception, Toast.LENGTH_SHORT).show();
        }
    }

}
