/*
 * Lets the user set a new password in one of two modes chosen by the "from" extra. With
 * "find_password" the old-password row is hidden and the password is reset for the phone number
 * passed in; any other value, including a missing extra, asks for the old password and checks it
 * against the stored hash before a change request. Both paths share one input check on the finish
 * button, and every reply comes back to postExecute, which branches on mRequestType. A successful
 * reset chains into a login with the new password that stores the returned account and auth and
 * opens MainActivity; a successful change updates the stored hash and closes.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.utils.MD5;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPwdActivity extends BaseActivity implements RequestTaskInterface{
	private static final String TAG = "ModifyPwdActivity";

	private static final int REQUEST_TYPE_FIND_PASSWORD = 1;
	private static final int REQUEST_TYPE_MODIFY_PASSWORD = 2;
	private static final int REQUEST_TYPE_LOGIN = 3;

	/**
	 * Set by each request method before it sends; postExecute relies on it to name the request
	 * whose reply it gets.
	 */
	private int mRequestType = -1;
	
	private EditText mOldPwdEdt = null;
	private LinearLayout mOldPwdView = null;
	private EditText mNewPwdEdt = null;
	private EditText mNewPwdAgainEdt = null;
	private Button mFinishBtn = null;
	/**
	 * Plain-text inputs kept after validation; they are hashed with MD5 only when a request body
	 * is built.
	 */
	private String mOldPwd = "";
	private String mNewPwd = "";
	private String mPhone = "" ;
	private String mCode = "";
	private String mFrom = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypassword);
		mFrom = getIntent().getStringExtra("from");
		mPhone = getIntent().getStringExtra("phone");
		mCode = getIntent().getStringExtra("code");
		mOldPwdView = (LinearLayout) findViewById(R.id.view_old_pwd);
		mOldPwdEdt = (EditText) findViewById(R.id.edt_old_pwd);
		if ("find_password".equals(mFrom)) {
			mOldPwdView.setVisibility(View.GONE);
		}
		mNewPwdEdt = (EditText) findViewById(R.id.edt_pwd);
		mNewPwdAgainEdt = (EditText) findViewById(R.id.edt_pwd_again);
		mFinishBtn = (Button) findViewById(R.id.btn_finish);
		mFinishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In modify mode the old password is checked locally first, by comparing its MD5
				// with the hash stored in the account, so a wrong one never reaches the server.
				if (!"find_password".equals(mFrom)) {
					mOldPwd = mOldPwdEdt.getText().toString();
					if (TextUtils.isEmpty(mOldPwd)) {
						Toast.makeText(getApplicationContext(),
								R.string.old_pwd_tips,
								Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!AccountManager.instance(getApplicationContext()).getAccountInfo().password.equals(MD5.md5ForString(mOldPwd))) {
						Toast.makeText(getApplicationContext(),
								R.string.old_pwd_error_tips,
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				// Checks run in order and stop at the first failure: new password empty, repeat
				// empty, then mismatch; e.g. "abc" and "abd" pass both empty checks and stop at
				// the mismatch toast.
				String newPwd = mNewPwdEdt.getText().toString();
				if (TextUtils.isEmpty(newPwd)) {
					Toast.makeText(getApplicationContext(),
							R.string.new_pwd_tips, Toast.LENGTH_LONG).show();
					return;
				}
				
				String newPwdAgain = mNewPwdAgainEdt.getText().toString();
				if (TextUtils.isEmpty(newPwdAgain)) {
					Toast.makeText(getApplicationContext(),
							R.string.new_pwd_again_tips, Toast.LENGTH_LONG).show();
					return;
				}
				
				if (!newPwd.equals(newPwdAgain)) {
					Toast.makeText(getApplicationContext(),
							R.string.new_pwd_diff_tips, Toast.LENGTH_LONG).show();
					return;
				}
				
				// Stored only after every check passes, since the request methods and the later
				// login read it from this field.
				mNewPwd = newPwd;
				if ("find_password".equals(mFrom)) {
					requestFindPassword();
				} else {
					requestModifyPassword();
				}
			}
		});
	}
	
	/**
	 * Identifies the account by the phone number passed in as username and sends only the MD5 of
	 * the new password; the loading indicator shown here is hidden again in postExecute.
	 */
	private void requestFindPassword() {
		showLoading(true);
		mRequestType = REQUEST_TYPE_FIND_PASSWORD;
		JSONObject jsonBodyContent = new JSONObject();
		try {
			jsonBodyContent.put("username", mPhone);
			jsonBodyContent.put("newpassword", MD5.md5ForString(mNewPwd));
			jsonBodyContent.put("devtype", 1);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		String postContent = Common.generatePostContent(this, Common.COMMAND_FIND_PASSWORD, jsonBodyContent);
		new RequestTask(this, "https://api.example:15000/babat", "POST", postContent, this).execute(new String[0]);
	}
	
	/**
	 * Sends the account uid with MD5 hashes of both the old and the new password.
	 */
	public void requestModifyPassword() {
		showLoading(true);
		mRequestType = REQUEST_TYPE_MODIFY_PASSWORD;
		JSONObject jsonBodyContent = new JSONObject();
		try {
			jsonBodyContent.put("id", AccountManager.instance(this).getAccountInfo().uid);
			jsonBodyContent.put("oldpassword", MD5.md5ForString(mOldPwd));
			jsonBodyContent.put("newpassword", MD5.md5ForString(mNewPwd));
			jsonBodyContent.put("devtype", 1);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		String postContent = Common.generatePostContent(this, Common.COMMAND_MODIFY_PASSWORD, jsonBodyContent);
		new RequestTask(this, "https://api.example:15000/babat", "POST", postContent, this).execute(new String[0]);
	}
	
	/**
	 * Expects an already hashed password; in this class it is called only after a successful
	 * reset, with the MD5 of the new password.
	 */
	private void requestLogin(String phone, String pwd) {
		showLoading(true);
		mRequestType = REQUEST_TYPE_LOGIN;
		JSONObject jsonBodyContent = new JSONObject();
		try {
			jsonBodyContent.put("imei", Common.getImei(this));
			jsonBodyContent.put("username", phone);
			jsonBodyContent.put("password", pwd);
			jsonBodyContent.put("os", 1);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String postContent = Common.generatePostContent(this, Common.COMMAND_LOGIN, jsonBodyContent);
		new RequestTask(this, "https://api.example:15000/babat", "POST", postContent, this).execute(new String[0]);
	}

	@Override
	public void postExecute(String result) {
		// Hidden before any branch, so a login chained from here shows it again through
		// requestLogin.
		dismissLoading();
		if (!TextUtils.isEmpty(result)) {
			try {
				// head carries the auth token used after login; body carries retcode and, for a
				// login, userInfo.
				JSONObject headJson = new JSONObject(result).getJSONObject("head");
				JSONObject bodyJson = new JSONObject(result).getJSONObject("body");
				int errCode = bodyJson.getInt("retcode");
				if (mRequestType == REQUEST_TYPE_FIND_PASSWORD) {
					if (errCode == Common.RetCode.SUCCESS) {
						Toast.makeText(getApplicationContext(), R.string.request_modify_password_success, Toast.LENGTH_SHORT).show();
						requestLogin(mPhone, MD5.md5ForString(mNewPwd));
					} else {
						// Prefers the text for the server's code and falls back to a generic
						// failure message when errCode2String returns nothing.
						String errStr = Common.errCode2String(getApplicationContext(), errCode);
						if (!TextUtils.isEmpty(errStr)) {
							Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.request_modify_password_failed, Toast.LENGTH_SHORT).show();
						}
					}
				} else if (mRequestType == REQUEST_TYPE_MODIFY_PASSWORD) {
					if (errCode == Common.RetCode.SUCCESS) {
						Toast.makeText(getApplicationContext(), R.string.request_modify_password_success, Toast.LENGTH_SHORT).show();
						// Replacing the stored hash keeps the local old-password check in onClick
						// matching the new password on the next change.
						AccountManager.instance(this).setAccountInfo(this,
								MD5.md5ForString(mNewPwd));
						finish();
					} else {
						String errStr = Common.errCode2String(getApplicationContext(), errCode);
						if (!TextUtils.isEmpty(errStr)) {
							Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.request_modify_password_failed, Toast.LENGTH_SHORT).show();
						}
					}
				} else if (mRequestType == REQUEST_TYPE_LOGIN) {
					if (errCode == Common.RetCode.SUCCESS){
						// Every userInfo field is required: a missing one throws JSONException
						// while the arguments are read, before anything is stored, and the catch
						// below shows the server-exception toast.
						JSONObject userInfoJson = bodyJson.getJSONObject("userInfo");
						AccountManager.instance(this).setAccountInfo(this, 
								userInfoJson.getInt("uid"), 
								userInfoJson.getString("username"), 
								MD5.md5ForString(mNewPwd), 
								userInfoJson.getInt("sex"), 
								userInfoJson.getString("head"), 
								Common.getImei(this), 
								userInfoJson.getString("nickname"), 
								userInfoJson.getString("birthday"), 
								userInfoJson.getString("email"), 
								userInfoJson.getInt("devtype"), 
								userInfoJson.getString("pushid"));
						// The auth token comes from head; MainActivity later sends it in its auth
						// request on each resume.
						AccountManager.instance(this).setAuth(this, headJson.getString("auth"));
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					} else {
						Toast.makeText(getApplicationContext(), Common.errCode2String(getApplicationContext(), errCode), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),R.string.request_server_exception, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(),R.string.request_server_exception, Toast.LENGTH_SHORT).show();
		}
	}
}
