/*
 * Collects a phone number and password for a new account and checks them locally. If they pass, it
 * opens PhoneVerifyActivity with the phone number, the password and the origin "register". Two
 * toggle buttons show that register is the active choice, and tapping the login toggle opens
 * LoginActivity. The protocol label opens WebViewActivity on a bundled HTML asset with the
 * protocol title.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.utils.Common;

public class RegisterActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";

    private Button mLoginChkBtn = null; // 登录切换按钮
    private Button mRegChkBtn = null; // 注册切换按钮
    private EditText mPhoneEdt; // 手机号码输入框
    private EditText mPwdEdt; // 密码输入框
    private CheckBox mAgreeChk; // 同意注册协议复选框
    private TextView mProtocolTv;
    private Button mRegisterBtn;  // 注册按钮

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mLoginChkBtn = (Button)findViewById(R.id.btn_login_chk);
        // The selected state marks which of the two toggles is the current screen; register is
        // selected here.
        mLoginChkBtn.setSelected(false);
        mRegChkBtn = (Button)findViewById(R.id.btn_register_chk);
        mRegChkBtn.setSelected(true);
        mLoginChkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            }
        });
        mPhoneEdt = (EditText)findViewById(R.id.edt_phone);
        mPwdEdt = (EditText)findViewById(R.id.edt_pwd);
        mAgreeChk = (CheckBox)findViewById(R.id.chk_agree);
        mProtocolTv = (TextView)findViewById(R.id.tv_protocol);
        mProtocolTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                // The agreement text is loaded from the app's own assets folder, so showing it
                // needs no network request.
                intent.putExtra("url", "file:///android_asset/protocol.html");
                intent.putExtra("title", getString(R.string.register_protocol));
                startActivity(intent);
            }
        });
        mRegisterBtn = (Button)findViewById(R.id.btn_reg);
        mRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneEdt.getText().toString();
                // The checks run in this order and stop at the first failure, each with its own
                // toast. They are: empty phone number, a phone length that is not exactly
                // Common.MOBILE_PHONE_NUM_MAX, empty password, a password length outside
                // PASSWORD_LEN_MIN to PASSWORD_LEN_MAX inclusive, and an unchecked agreement box.
                if (phone.equals("")) {
                    Toast.makeText(RegisterActivity.this, R.string.new_phone_hint,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Because the empty check runs first, an empty field shows the entry hint rather
                // than the length error.
                if (phone.length() != Common.MOBILE_PHONE_NUM_MAX) {
                    Toast.makeText(RegisterActivity.this, R.string.phone_error_tips,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                String pwd = mPwdEdt.getText().toString();
                if (pwd.equals("")) {
                    Toast.makeText(RegisterActivity.this, R.string.new_pwd_hint,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Both bounds are inclusive: a password of exactly PASSWORD_LEN_MIN or exactly
                // PASSWORD_LEN_MAX characters passes.
                if (pwd.length() < Common.PASSWORD_LEN_MIN || pwd.length() > Common.PASSWORD_LEN_MAX) {
                    Toast.makeText(RegisterActivity.this, R.string.pwd_error_tips,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!mAgreeChk.isChecked()) {
                    Toast.makeText(RegisterActivity.this, R.string.register_agree_tips,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // 跳转到获取验证码界面
                Intent intent = new Intent(getApplicationContext(), PhoneVerifyActivity.class);
                intent.putExtra("phone", phone);
                intent.putExtra("pwd", pwd);
                // The "register" origin makes PhoneVerifyActivity send the user to
                // SetUserInfoActivity after verification, carrying this phone number and password.
                intent.putExtra("from", "register");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back calls Common.terminateApp before the default back handling.
        Common.terminateApp();
        super.onBackPressed();
    }
}
