/*
 * Hosts the app's four main screens as tabs, each running its own child activity, and switches
 * between them from four radio buttons. On create it builds the tabs, starts an upgrade check
 * whose callback shows a version dialog, and polls JPush every three seconds until a registration
 * id exists, then posts it to the server. Every resume makes sure the SIP service is running and
 * sends an auth request again. All server replies reach the one postExecute, which reads
 * mRequestType to decide how to treat them, so each request is wrapped by reply to set that field
 * first.
 */
package com.gallazo.bbt.activity;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.UserInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.service.SipService;
import com.gallazo.bbt.upgrade.UpgradeManager;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.view.CustomDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TabActivity implements
        CompoundButton.OnCheckedChangeListener, RequestTaskInterface{
	private static final String TAG = "MainActivity";
	
	/**
	 * Request kinds stored in mRequestType so postExecute knows which reply it is handling.
	 */
	private static final int REQUEST_TYPE_SET_PUSHID = 1;
	private static final int REQUEST_TYPE_AUTH = 2;
	
	private static final int DESCRIPTION_DIALOG = 1;

	private TabHost mHost;
	private RadioButton mDeviceRdoBtn;
	private RadioButton mShareCenterRdoBtn;
	private RadioButton mFindRdoBtn;
	private RadioButton mMeRdoBtn;
	/**
	 * -1 until the first request; written by each request method and again by the reply wrapper
	 * just before its result is handled.
	 */
	private int mRequestType = -1;

    private UpgradeManager mUpgradeManager = null;
    private Handler mHandler = null;

    /**
     * Set in onCreate and read by getInstant; stays null until the first onCreate and is replaced
     * whenever another instance is created.
     */
    private static MainActivity mInstance = null;
	
	/**
	 * Both stay null until the upgrade dialog is first built in onCreateDialog.
	 */
	private TextView mIntroTv;
	private TextView mVersionTv;

	/**
	 * The tag is what initView and onCheckedChanged pass to setCurrentTabByTag, and the Intent
	 * names the child activity the tab hosts.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return mHost.newTabSpec(tag)
                .setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
                .setContent(content);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mInstance = this;
		mHandler = new Handler(getMainLooper());
		initView();
		UserInfo userInfo = AccountManager.instance(this).getAccountInfo();
		Log.d(TAG, "onCreate, userinfo=" + userInfo.uid + ", " + userInfo.userName + ", " +
				userInfo.sex + ", " + userInfo.head + ", " + userInfo.imei);

		mUpgradeManager = new UpgradeManager(this, new UpgradeManager.OnFoundNewVersionInterface() {
			@Override
			public void onFoundNewVersionInterface(String version, String description, String uri) {
				// showDialog must come first: the first call builds the dialog through
				// onCreateDialog, which is what assigns mVersionTv and mIntroTv, so setting the
				// text before it would hit null fields.
				showDialog(DESCRIPTION_DIALOG);
				mVersionTv.setText(version);
				mIntroTv.setText(description);
			}
		});
		mUpgradeManager.checkUpdate();

		// Poll until JPush has a registration id, then send it to the server
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String pushid = JPushInterface.getRegistrationID(MainActivity.this);
				Log.i(TAG, "handler, pushid=" + pushid);
				if (!TextUtils.isEmpty(pushid)) {
					requestSetPushId(pushid);
				} else {
					// Re-posting this same Runnable retries every 3000 ms; onDestroy clears the
					// handler, which stops the loop if no id ever arrives.
					mHandler.postDelayed(this, 3000);
				}
			}
		}, 3000);
	}

	/**
	 * Throws instead of returning null, so callers fail at once if no MainActivity has run
	 * onCreate yet.
	 */
	public static MainActivity getInstant() {
		if (mInstance == null) {
			throw new RuntimeException("MainActivity not instantiated yet");
		}
		return mInstance;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		
		// Starts the SIP service when it is not ready, otherwise only refreshes its registration;
		// the auth check then runs on every resume, so a session ended elsewhere is caught when
		// the user returns.
		if(!SipService.isReady()) {
		        SipService.startService(this);
		}else {
		        SipService.instance().refreshRegistration();
		}
		
		requestAuth();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending push-id poll so it cannot run against a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	private void initView() {
		mDeviceRdoBtn = (RadioButton) findViewById(R.id.main_tab_device);
		mDeviceRdoBtn.setOnCheckedChangeListener(this);
		mShareCenterRdoBtn = (RadioButton) findViewById(R.id.main_tab_sharecenter);
		mShareCenterRdoBtn.setOnCheckedChangeListener(this);
		mFindRdoBtn = (RadioButton) findViewById(R.id.main_tab_find);
		mFindRdoBtn.setOnCheckedChangeListener(this);
		mMeRdoBtn = (RadioButton) findViewById(R.id.main_tab_myself);
		mMeRdoBtn.setOnCheckedChangeListener(this);

		mHost = getTabHost();
		mHost.addTab(buildTabSpec("tab_device", R.string.main_tab_device,
				R.drawable.tab_device_selector, new Intent(this,
						DeviceActivity.class)));
		mHost.addTab(buildTabSpec("tab_sharecenter",
				R.string.main_tab_sharecenter,
				R.drawable.tab_sharecenter_selector, new Intent(this,
						ShareCenterActivity.class)));

		mHost.addTab(buildTabSpec("tab_find", R.string.main_tab_find,R.drawable.tab_find_selector, 
		        new Intent(this,FindActivity.class))); 
		
		mHost.addTab(buildTabSpec("tab_myself", R.string.main_tab_myself,
				R.drawable.tab_myself_selector, new Intent(this,
						MySelfActivity.class)));
		
		// Starts on the device tab with its button checked; the listener is already set, so
		// checking it here also runs onCheckedChanged, which selects the same tab again.
		mHost.setCurrentTabByTag("tab_device");
		mDeviceRdoBtn.setChecked(true);
		
	}

	private void setRadioButtonCheckedToFalse() {
		mDeviceRdoBtn.setChecked(false);
		mShareCenterRdoBtn.setChecked(false);
		mFindRdoBtn.setChecked(false);
		mMeRdoBtn.setChecked(false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only a button becoming checked acts; clearing all four and checking the chosen one again
		// leaves only that button checked, and the unchecking calls that come back here with
		// isChecked false stop at this test.
		if (isChecked) {
			setRadioButtonCheckedToFalse();
			switch (buttonView.getId()) {
			case R.id.main_tab_device:
				mHost.setCurrentTabByTag("tab_device");
				mDeviceRdoBtn.setChecked(true);
				break;
			case R.id.main_tab_sharecenter:
				mHost.setCurrentTabByTag("tab_sharecenter");
				mShareCenterRdoBtn.setChecked(true);
				break;
			case R.id.main_tab_find:
				mHost.setCurrentTabByTag("tab_find");
				mFindRdoBtn.setChecked(true);
				break;
			case R.id.main_tab_myself:
				mHost.setCurrentTabByTag("tab_myself");
				mMeRdoBtn.setChecked(true);
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for any id other than DESCRIPTION_DIALOG.
		Dialog dialog = null;
		LayoutInflater inflater = getLayoutInflater();
		switch (id) {
			case DESCRIPTION_DIALOG:
				View descriptionView = inflater.inflate(R.layout.description_dialog,(ViewGroup) findViewById(R.id.dialog_description));
				mVersionTv = (TextView) descriptionView.findViewById(R.id.tv_version);
				mIntroTv = (TextView) descriptionView.findViewById(R.id.tv_intro);
				CustomDialog.Builder b = new CustomDialog.Builder(this);
				b.setTitle(R.string.upgrade_title);
				b.setContentView(descriptionView);
				// Upgrade starts the APK download through the same UpgradeManager that found the
				// version, then closes the dialog; cancel only closes it.
				b.setPositiveButton(R.string.upgrade,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mUpgradeManager.downloadAPK(); // 开始下载升级
						dialog.dismiss();
					}
				});
				b.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = b.create();
				break;
		}
		return dialog;
	}

	/**
	 * Sends uid, IMEI and the JPush id under COMMAND_SET_PUSHID; a JSONException is only printed,
	 * so the request is still sent with whatever fields were added.
	 */
	private void requestSetPushId(String pushid) {
		mRequestType = REQUEST_TYPE_SET_PUSHID;
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("uid", AccountManager.instance(this).getAccountInfo().uid);
			jsonBody.put("imei", Common.getImei(this));
			jsonBody.put("pushid", pushid);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String postContent = Common.generatePostContent(this, Common.COMMAND_SET_PUSHID, jsonBody);
		new RequestTask(this, "https://api.example:15000/babat", "POST", postContent, reply(REQUEST_TYPE_SET_PUSHID)).execute(new String[0]);
	}
	
	/**
	 * Sends the stored uid and auth token under COMMAND_AUTH; called from every onResume.
	 */
	private void requestAuth() {
		mRequestType = REQUEST_TYPE_AUTH;
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("uid", AccountManager.instance(this).getAccountInfo().uid);
			jsonBody.put("auth", AccountManager.instance(this).getAuth());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String postContent = Common.generatePostContent(this, Common.COMMAND_AUTH, jsonBody);
		new RequestTask(this, "https://api.example:15000/babat", "POST", postContent, reply(REQUEST_TYPE_AUTH)).execute(new String[0]);
	}

	/** 每个请求的应答按它自己的类型处理，不受其后发出的请求影响 */
	private RequestTaskInterface reply(final int requestType) {
		return new RequestTaskInterface() {
			@Override
			public void postExecute(String result) {
				// Copying the captured type into the shared field right before delegating lets the
				// shared postExecute branch on it; e.g. if auth is sent after the push id but the
				// push-id reply arrives first, the field is set back to 1 before that reply is
				// read.
				mRequestType = requestType;
				MainActivity.this.postExecute(result);
			}
		};
	}

	@Override
	public void postExecute(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                // Reads body.retcode; a missing body or retcode throws JSONException and ends in
                // the server-exception toast below.
                int errCode = new JSONObject(result).getJSONObject("body").getInt("retcode");
                if (mRequestType == REQUEST_TYPE_AUTH) {
                    // Only this retcode ends the session: the SIP account is unregistered, stored
                    // account data cleared and the login screen opened; every other auth code is
                    // ignored.
                    if (errCode == -10010) {
                        SipService.instance().unregisterSipAccount();
                        AccountManager.instance(this).clearAccountInfo(this);
                        Intent login_intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(login_intent);
                        Toast.makeText(getApplicationContext(),R.string.auth_failed,Toast.LENGTH_SHORT).show();
                    }
                }else if (mRequestType == REQUEST_TYPE_SET_PUSHID) {
                    // Any code other than success shows its text from Common.errCode2String.
                    if (errCode != Common.RetCode.SUCCESS) {
                        Toast.makeText(getApplicationContext(), Common.errCode2String(this, errCode), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),R.string.request_server_exception, Toast.LENGTH_SHORT).show();
            }
        } else {
            // An empty or null result shows the generic server-exception toast.
            Toast.makeText(getApplicationContext(),R.string.request_server_exception, Toast.LENGTH_SHORT).show();
        }
	}
	
}
