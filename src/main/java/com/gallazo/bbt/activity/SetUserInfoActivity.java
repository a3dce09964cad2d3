/*
 * A profile form with two modes, chosen by the launching intent. In register mode it sends the
 * register command with the phone, password and code passed in as extras. In modify mode it
 * preloads the stored profile and sends the modify command. The commit button checks the nickname,
 * copies the widgets into the m-fields and picks the request. Both requests go through
 * RequestTask, which calls postExecute on the main thread. postExecute reads retcode from the
 * reply body and then shows an error, or updates the stored profile and closes, or stores the new
 * account and auth and opens MainActivity.
 */
package com.gallazo.bbt.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.UserInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.utils.MD5;
import com.gallazo.bbt.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * 填写用户资料：注册时（extras phone, pwd, code）提交注册，
 * 从账号管理进入（from=account_manager）时修改资料
 */
public class SetUserInfoActivity extends BaseActivity implements RequestTaskInterface {
	private static final String TAG = "SetUserInfoActivity";

	/**
	 * True only when the from extra equals account_manager. A missing extra leaves it false, which
	 * means register mode.
	 */
	private boolean mIsModify = false;
	/**
	 * These three fields are filled from extras in onCreate and read only by the register path:
	 * requestRegister and the last branch of postExecute. A missing extra makes the field null.
	 */
	private String mPhone = "";
	private String mPwd = "";
	private String mCode = "";

	/**
	 * Form values captured by the commit click just before a request. postExecute reuses them when
	 * it saves the profile, so they always reflect the last commit.
	 */
	private String mNickName = "";
	/**
	 * Starts at 0, so register mode checks the male button. Modify mode replaces it with the
	 * stored value.
	 */
	private int mSex = 0;
	private String mBirthday = "";
	private String mEmail = "";

	private EditText mNickNameEdt = null;
	private RadioButton mMaleRdoBtn = null;
	private RadioButton mFemaleRdoBtn = null;
	private TextView mBirthdayTv = null;
	private EditText mEmailEdt = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_user_info);

		mIsModify = "account_manager".equals(getIntent().getStringExtra("from"));
		mPhone = getIntent().getStringExtra("phone");
		mPwd = getIntent().getStringExtra("pwd");
		mCode = getIntent().getStringExtra("code");

		TitleBar titleBar = (TitleBar) findViewById(R.id.custom_title);
		titleBar.setTiteText(getString(mIsModify ? R.string.user_info_modify_title
				: R.string.user_info_register_title));

		mNickNameEdt = (EditText) findViewById(R.id.edt_nick_name);
		mMaleRdoBtn = (RadioButton) findViewById(R.id.rdo_male);
		mFemaleRdoBtn = (RadioButton) findViewById(R.id.rdo_female);
		mBirthdayTv = (TextView) findViewById(R.id.tv_birthday);
		mEmailEdt = (EditText) findViewById(R.id.edt_email);

		if (mIsModify) {
			// Modify mode fills the form from the locally stored account rather than asking the
			// server.
			UserInfo userInfo = AccountManager.instance(this).getAccountInfo();
			mNickNameEdt.setText(userInfo.nickName);
			mBirthdayTv.setText(userInfo.birthday);
			mEmailEdt.setText(userInfo.email);
			mSex = userInfo.sex;
		}
		// 性别：0 男，1 女
		if (mSex == 1) {
			mFemaleRdoBtn.setChecked(true);
		} else {
			mMaleRdoBtn.setChecked(true);
		}

		mBirthdayTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// The picker always opens at 1 January 1990, not at the date already shown.
				// Calendar months are zero-based, so 0 is January.
				c.set(1990, 0, 1);
				new DatePickerDialog(SetUserInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// DatePicker months are zero-based, hence month + 1. Locale.US keeps the
						// digits ASCII. For example, picking 5 March 1992 gives 1992-03-05.
						mBirthdayTv.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		Button commitBtn = (Button) findViewById(R.id.btn_commit);
		commitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the nickname is required. Birthday and email may be sent as empty strings,
				// and the birthday is whatever text the view holds, whether or not a date was
				// picked.
				mNickName = mNickNameEdt.getText().toString();
				if (TextUtils.isEmpty(mNickName)) {
					Toast.makeText(SetUserInfoActivity.this, R.string.nick_name_hint,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Sex is read again from the radio buttons at commit time, so the value loaded in
				// onCreate only sets the initial check.
				mSex = mFemaleRdoBtn.isChecked() ? 1 : 0;
				mBirthday = mBirthdayTv.getText().toString();
				mEmail = mEmailEdt.getText().toString();
				if (mIsModify) {
					requestModifyUserInfo();
				} else {
					requestRegister();
				}
			}
		});
	}

	private void requestRegister() {
		// The dialog is cancelable, so back hides it, but the request still runs and postExecute
		// still fires.
		showLoading(true);

		JSONObject body = new JSONObject();
		try {
			body.put("imei", Common.getImei(this));
			body.put("username", mPhone);
			// The password is sent as its MD5 hex. postExecute stores the same hash after a
			// successful registration.
			body.put("password", MD5.md5ForString(mPwd));
			body.put("code", mCode);
			body.put("nickname", mNickName);
			body.put("sex", mSex);
			body.put("birthday", mBirthday);
			body.put("email", mEmail);
			body.put("os", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// generatePostContent builds the request text from the command and the body. The text is
		// posted to SERVICE_URL and the reply returns through postExecute, because this activity
		// is passed as the callback.
		String postContent = Common.generatePostContent(this, Common.COMMAND_REGISTER, body);
		new RequestTask(this, Common.SERVICE_URL, "POST", postContent, this).execute(new String[0]);
	}

	private void requestModifyUserInfo() {
		showLoading(true);

		JSONObject body = new JSONObject();
		try {
			// The uid comes from the same stored account that onCreate read for modify mode.
			body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
			body.put("nickname", mNickName);
			body.put("sex", mSex);
			body.put("birthday", mBirthday);
			body.put("email", mEmail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String postContent = Common.generatePostContent(this, Common.COMMAND_MODIFY_USER_INFO, body);
		new RequestTask(this, Common.SERVICE_URL, "POST", postContent, this).execute(new String[0]);
	}

	@Override
	public void postExecute(String result) {
		// Called on the main thread for both request kinds, so it branches on mIsModify rather
		// than on the content of the reply.
		dismissLoading();

		// RequestTask returns an empty string for any network or HTTP failure, so timeouts and
		// connection errors end up here.
		if (TextUtils.isEmpty(result)) {
			Toast.makeText(getApplicationContext(), R.string.request_server_exception,
					Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// The reply text is parsed once for each part. Only registration uses head, for the
			// auth token, but a reply without a head object throws here in both modes and shows
			// the server-error toast.
			JSONObject headJsonObj = new JSONObject(result).getJSONObject("head");
			JSONObject bodyJsonObj = new JSONObject(result).getJSONObject("body");
			int retCode = bodyJsonObj.getInt("retcode");
			if (retCode != Common.RetCode.SUCCESS) {
				// When errCode2String gives an empty string, the generic failure text is shown
				// instead.
				String errStr = Common.errCode2String(getApplicationContext(), retCode);
				if (TextUtils.isEmpty(errStr)) {
					errStr = getString(R.string.request_set_failed);
				}
				Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
			} else if (mIsModify) {
				// Keeps the stored head as it is and overwrites the other profile fields with the
				// values just submitted, not with values from the server.
				AccountManager.instance(this).setAccountInfo(this, mSex,
						AccountManager.instance(this).getAccountInfo().head, mNickName, mBirthday, mEmail);
				Toast.makeText(getApplicationContext(), R.string.request_set_success,
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// 注册成功即登录：保存账号和 auth，进入主界面
				JSONObject userInfoJsonObj = bodyJsonObj.getJSONObject("userInfo");
				// Every field except the password hash and the IMEI comes from the server's
				// userInfo. Any missing key throws, and the user sees the server-error toast
				// instead of being logged in.
				AccountManager.instance(this).setAccountInfo(this,
						userInfoJsonObj.getInt("uid"),
						userInfoJsonObj.getString("username"),
						MD5.md5ForString(mPwd),
						userInfoJsonObj.getInt("sex"),
						userInfoJsonObj.getString("head"),
						Common.getImei(this),
						userInfoJsonObj.getString("nickname"),
						userInfoJsonObj.getString("birthday"),
						userInfoJsonObj.getString("email"),
						userInfoJsonObj.getInt("devtype"),
						userInfoJsonObj.getString("pushid"));
				// auth is read from the head part of the reply, not from the body.
				AccountManager.instance(this).setAuth(this, headJsonObj.getString("auth"));

				// finish removes this form from the back stack, so pressing back in MainActivity
				// does not return to it.
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.request_server_exception,
					Toast.LENGTH_SHORT).show();
		}
	}
}
