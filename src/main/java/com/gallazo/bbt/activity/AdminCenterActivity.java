/*
 * Admin screen for one robot, passed in the "robot_info" entry of the "bundle" extra. It shows the
 * robot's name, falling back to a string resource when the name is empty, and its imei. Clicks
 * either open other screens, each given the same robot bundle, or start one of two flows. The
 * invite flow runs onClick, then the contacts picker, then onActivityResult, then requestInvite,
 * which opens the system SMS app with a prefilled message. The unbind flow sends a server request;
 * postExecute handles the reply and, on success, returns RESULT_OK and closes the screen.
 */
package com.gallazo.bbt.activity;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理员中心
 */
public class AdminCenterActivity extends BaseActivity implements
		View.OnClickListener, RequestTaskInterface {
	private static final String TAG = "AdminCenterActivity";

	private static final int REQUEST_TYPE_UNBIND = 1;  // 解绑
	private static final int REQUEST_TYPE_INVITE = 2;  // 邀请

	// Activity Request Code
	private static final int REQUEST_CODE_GET_CONTACT = 1000;

	/**
	 * Holds the type of the last server request started; postExecute picks its handling branch
	 * from it, and -1 means none has been sent.
	 */
	private int mRequestType = -1;

	private TextView mDeviceNameTv = null;
	private TextView mDeviceIdTv = null;
	private RelativeLayout mRemoteMgrLayout = null;
	private RelativeLayout mInviteLayout = null;
	private RelativeLayout mFamilyMgrLayout = null;
	private RelativeLayout mXBZoneLayout = null;
	private Button mUnbindBtn = null;

	private RobotInfo mRobotInfo = null;

	// 邀请发送短信
	private SmsManager mSmsManager = null;
	private String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	private Intent sentIntent = new Intent(SENT_SMS_ACTION);
	/**
	 * The PendingIntents are created lazily on the first direct send and then reused for every
	 * message part.
	 */
	private PendingIntent sentPI = null;
	private String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
	private Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
	private PendingIntent deliverPI = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_center);
		
		mRobotInfo = (RobotInfo) getIntent().getBundleExtra("bundle")
				.getSerializable("robot_info");

		mDeviceNameTv = (TextView) findViewById(R.id.tv_device_name);
		String name = mRobotInfo.name;
		if (TextUtils.isEmpty(name)) {
			name = getString(R.string.my_xj);
		}
		mDeviceNameTv.setText(name);
		mDeviceIdTv = (TextView) findViewById(R.id.tv_device_id);
		mDeviceIdTv.setText(mRobotInfo.imei);
		mRemoteMgrLayout = (RelativeLayout) findViewById(R.id.layout_remote_management);
		mRemoteMgrLayout.setOnClickListener(this);
		mInviteLayout = (RelativeLayout) findViewById(R.id.layout_invite);
		mInviteLayout.setOnClickListener(this);
		mFamilyMgrLayout = (RelativeLayout) findViewById(R.id.layout_family_management);
		mFamilyMgrLayout.setOnClickListener(this);
		mXBZoneLayout = (RelativeLayout) findViewById(R.id.layout_xb_zone);
		mXBZoneLayout.setOnClickListener(this);
		mUnbindBtn = (Button) findViewById(R.id.btn_unbind);
		mUnbindBtn.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a completed pick from the contacts picker is handled; a cancelled pick is ignored.
		if (requestCode == REQUEST_CODE_GET_CONTACT) {
			if (resultCode == RESULT_OK) {
				ContentResolver contentResolver = getContentResolver();
				Uri contactData = data.getData();
				@SuppressWarnings("deprecation")
				CursorLoader cursorLoader = new CursorLoader(this, contactData,
						null, null, null, null);
				// Called directly, so the contact query runs synchronously on this thread before
				// the code continues.
				Cursor cursor = cursorLoader.loadInBackground();

				// A cursor with no rows is only logged; no invite is sent.
				if (cursor.moveToFirst()) {
					String contactId = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts._ID));
					// Looks up phone rows by the picked contact's _ID; only the first phone row
					// found is used.
					Cursor phone = contentResolver.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = ?", new String[] { contactId }, null);

					if (phone.moveToFirst()) {
						String phoneNumber = phone
								.getString(phone
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						// A contact with an empty number ends the flow silently.
						if (!TextUtils.isEmpty(phoneNumber)) {
							requestInvite(phoneNumber);
						}
					}
					// Closed on both paths; the contact cursor is closed separately below, after
					// the if/else.
					phone.close();
				} else {
					Log.e(TAG, "cursor error");
				}
				cursor.close();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Stays null for entries that do not open a screen, so only navigating entries get the
		// robot bundle.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.layout_remote_management:
			intent = new Intent(getApplicationContext(),
					RemoteMgrActivity.class);
			break;
		case R.id.layout_invite:
			Intent intentPickContact = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intentPickContact, REQUEST_CODE_GET_CONTACT);
			break;
		case R.id.layout_family_management:
			intent = new Intent(getApplicationContext(),
					FamilyMgrActivity.class);
			break;
		case R.id.layout_xb_zone:
			intent = new Intent(getApplicationContext(), XbZoneActivity.class);
			break;
		case R.id.btn_unbind:
			requestUnbind();
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
		if (intent != null) {
			Bundle b = new Bundle();
			b.putSerializable("robot_info", mRobotInfo);
			intent.putExtra("bundle", b);
			startActivity(intent);
		}
	}

	/**
	 * 发送邀请短信
	 * 
	 * @param phoneNumber
	 */
	private void requestInvite(String phoneNumber) {
		String contents = "Hi,我邀请您加入乐宝大家庭,一起来体验吧!地址:http://www.robot-home.example";
		// Goes through the system messaging app, so the user sees the prefilled text and sends it
		// themselves.
		sendSmsBySystem(phoneNumber, contents);
	}

	/**
	 * 解绑请求
	 */
	private void requestUnbind() {
		showLoading(true);

		mRequestType = REQUEST_TYPE_UNBIND;
		JSONObject body = new JSONObject();
		try {
			body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
			body.put("apsn", mRobotInfo.apsn);
			// "deluid" is filled with the same uid as "uid".
			body.put("deluid", AccountManager.instance(this).getAccountInfo().uid);
			body.put("auth", AccountManager.instance(this).getAuth());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String postContent = Common.generatePostContent(this,
				Common.COMMAND_UNBIND, body);
		new RequestTask(this, "https://robot-api.example:15000/service", "POST",
				postContent, this).execute(new String[0]);
	}

	@Override
	public void postExecute(String response) {
		dismissLoading();

		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject rootJsonObj = new JSONObject(response);
				JSONObject bodyJsonObj = rootJsonObj.getJSONObject("body");
				int retCode = bodyJsonObj.getInt("retcode");

				if (mRequestType == REQUEST_TYPE_UNBIND) {
					if (retCode == Common.RetCode.SUCCESS) {
						Toast.makeText(getApplicationContext(),
								R.string.request_unbind_success,
								Toast.LENGTH_SHORT).show();
						// Tells the calling screen the unbind succeeded before this screen closes.
						setResult(RESULT_OK);
						finish();
					} else {
						// errCode2String may return an empty string, in which case the
						// unbind-specific failure text is shown.
						String errStr = Common.errCode2String(getApplicationContext(), retCode);
						if (!TextUtils.isEmpty(errStr)) {
							Toast.makeText(getApplicationContext(), errStr,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.request_unbind_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				} else if (mRequestType == REQUEST_TYPE_INVITE) {
					if (retCode == Common.RetCode.SUCCESS) {
						Toast.makeText(getApplicationContext(),
								R.string.request_invite_success,
								Toast.LENGTH_SHORT).show();
					} else {
						String errStr = Common.errCode2String(getApplicationContext(), retCode);
						if (!TextUtils.isEmpty(errStr)) {
							Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.request_invite_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						R.string.request_server_exception, Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.request_server_exception, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 发送短信
	 * 
	 * @param context
	 * @param phoneNumber
	 * @param message
	 */
	private void sendSms(Context context, String phoneNumber, String message) {
		// If any argument is null or the number is empty, the method does nothing and reports
		// nothing.
		if (context != null && phoneNumber != null && !phoneNumber.equals("")
				&& message != null) {
			if (mSmsManager == null) {
				mSmsManager = SmsManager.getDefault();
			}
			if (sentPI == null) {
				// Broadcast with request code 0 and no flags; the same intent is used for every
				// part of the message.
				sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
			}
			if (deliverPI == null) {
				deliverPI = PendingIntent.getBroadcast(context, 0,
						deliverIntent, 0);
			}
			// divideMessage splits text longer than one SMS into parts, and each part is sent
			// separately to the same number.
			List<String> divideContents = mSmsManager.divideMessage(message);
			for (String text : divideContents) {
				mSmsManager.sendTextMessage(phoneNumber, null, text, sentPI,
						deliverPI);
			}
		}
	}
	
	/**
	 * 发送短信
	 * 
	 * @param phoneNumber
	 * @param message
	 */
	private void sendSms(String phoneNumber, String message) {
		if (phoneNumber != null && !phoneNumber.equals("") && message != null) {
			if (mSmsManager == null) {
				mSmsManager = SmsManager.getDefault();
			}
			if (sentPI == null) {
				// Shares mSmsManager, sentPI and deliverPI with the other overload, so whichever
				// overload runs first decides sentPI for both, while deliverPI is whatever the
				// other overload set, or null.
				sentPI = PendingIntent.getActivity(this, 0,
						new Intent(this, MainActivity.class), 0);
			}
			List<String> divideContents = mSmsManager.divideMessage(message);
			for (String text : divideContents) {
				mSmsManager.sendTextMessage(phoneNumber, null, text, sentPI,
						deliverPI);
			}
		}
	}

	public void sendSmsBySystem(String number, String content) {

		// The "smsto:" URI carries the recipient, and the "sms_body" extra prefills the message
		// text.
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("smsto:" + number));

		smsIntent.putExtra("sms_body", content);

		startActivity(smsIntent);

	}

}
