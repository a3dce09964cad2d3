/*
 * Logs a user in with phone and password. The login button checks both fields, and requestLogin
 * then posts the phone, the MD5 hash of the password, the device IMEI and an os code. postExecute
 * receives the reply. On success it saves the user info from the reply body and the auth token
 * from its head through AccountManager, starts MainActivity and finishes this screen. Back ends
 * the app, and two buttons open the registration and password-recovery screens.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.utils.MD5;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements RequestTaskInterface {
    private static final String TAG = "LoginActivity";

    /**
     * Both values are read from the fields when login is clicked; postExecute hashes mPwd again to
     * store the same hash that was sent.
     */
    private String mPhone = "";
    private String mPwd = "";

    private EditText mPhoneEdt = null;
    private EditText mPwdEdt = null;

    private Button mLoginBtn = null;
    private Button mFindPwdBtn = null;

    private Button mLoginChkBtn = null;
    private Button mRegChkBtn = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mPhoneEdt = (EditText)findViewById(R.id.edt_phone);
        mPwdEdt = (EditText)findViewById(R.id.edt_pwd);

        mLoginChkBtn = (Button)findViewById(R.id.btn_login_chk);
        // The login tab shows as selected; tapping the register tab opens RegisterActivity instead
        // of switching this screen.
        mLoginChkBtn.setSelected(true);

        mRegChkBtn = (Button)findViewById(R.id.btn_register_chk);
        mRegChkBtn.setSelected(false);
        mRegChkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
            }
        });

        mLoginBtn = (Button)findViewById(R.id.btn_login);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhone = mPhoneEdt.getText().toString();
                if (TextUtils.isEmpty(mPhone)) {
                    Toast.makeText(LoginActivity.this, R.string.login_phone_hint,
                            Toast.LENGTH_LONG).show();
                } else {
                    mPwd = mPwdEdt.getText().toString();
                    if (TextUtils.isEmpty(mPwd)) {
                        Toast.makeText(LoginActivity.this, R.string.login_pwd_hint,
                                Toast.LENGTH_LONG).show();
                    } else {
                        requestLogin();
                    }
                }
            }
        });

        mFindPwdBtn = (Button)findViewById(R.id.btn_find_pwd);
        mFindPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), FindPasswordActivity.class);
                // Passes whatever is typed in the phone field, possibly empty, so the recovery
                // screen can prefill it.
                intent.putExtra("phone", mPhoneEdt.getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back from the login screen ends the app; Common.terminateApp runs before the default
        // handling finishes this activity.
        Common.terminateApp();

        super.onBackPressed();
    }

    private void requestLogin(){
        showLoading(true);

        JSONObject body = new JSONObject();
        try {
            body.put("imei", Common.getImei(this));
            body.put("username", mPhone);
            // The password is sent as its MD5 hash, never as typed; os is always 1.
            body.put("password", MD5.md5ForString(mPwd));
            body.put("os", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String postContent = Common.generatePostContent(this, Common.COMMAND_LOGIN, body);
        RequestTask task = new RequestTask(this, "https://api.example:15000/service", "POST", postContent, this);
        task.execute(new String[0]);
    }

    /**
     * Expects JSON with "head" and "body" objects. A SUCCESS retcode saves the account. Any other
     * code shows the errCode2String message, or the generic login failure when that is empty. An
     * empty result, or a reply missing head, body, retcode or a user field read below, shows the
     * server-exception toast.
     */
    @Override
    public void postExecute(String result) {
        dismissLoading();

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject bodyJsonObj = new JSONObject(result).getJSONObject("body");
                JSONObject headJsonObj = new JSONObject(result).getJSONObject("head");

                JSONObject userInfoJsonObj = bodyJsonObj.optJSONObject("userInfo");
                int retCode = bodyJsonObj.getInt("retcode");
                if (retCode == Common.RetCode.SUCCESS) {
                    // Stores the password hash, the device IMEI and the profile fields from
                    // userInfo; here the head URL is read from the key "head", while the family
                    // list reads "headurl".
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

                    // The auth token comes from the reply head; FamilyMgrActivity sends it with
                    // unbind requests, so it is saved before MainActivity starts.
                    AccountManager.instance(this).setAuth(this, headJsonObj.getString("auth"));

                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    // Finishing takes the login screen off the back stack, so back from
                    // MainActivity does not return here.
                    finish();
                } else {
                    String errStr = Common.errCode2String(getApplicationContext(), retCode);
                    if (!TextUtils.isEmpty(errStr)) {
                        Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.request_login_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.request_server_exception,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.request_server_exception,
                    Toast.LENGTH_SHORT).show();
        }
    }

}
