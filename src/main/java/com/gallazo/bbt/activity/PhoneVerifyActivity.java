/*
 * Verifies a phone number by SMS code through SMSSDK, then passes the phone number, password and
 * entered code to either the profile setup screen or the password change screen. onCreate reads
 * the phone number, password and origin from the Intent. It registers one EventHandler and at once
 * asks SMSSDK to send a code to +86 plus the phone number. When a code request completes, the
 * handler starts a 60-second countdown run by mHandler and mRunnable, and the resend label stays
 * unclickable until it ends. When a submission completes, the handler routes on mFrom.
 * requestGetCode and postExecute form a second path: they ask the app's own server for a code and
 * start the same countdown on success.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.gallazo.bbt.R;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.Common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机短信验证界面
 */
public class PhoneVerifyActivity extends BaseActivity implements RequestTaskInterface {

    private static final String TAG = "PhoneVerifyActivity";

    // 验证按钮
    private Button mVerifyBtn = null;
    // 手机号码标签
    private TextView mPhoneTv = null;
    // 请求验证码按钮
    private TextView mGetCodeTv = null;
    // 验证码输入框
    private EditText mCodeEdt = null;

    // 注册手机
    private String mPhone = "";
    // 注册时的密码
    private String mPwd = "";
    // 验证码
    private String mCode = "";
    // 来源是注册还是找回密码，register/find_password
    private String mFrom = "register";
    // 获取验证码倒计时
    private int mCountDown = 60;
    // 重新获取验证码倒计时定时器
    private Handler mHandler = new Handler();

    /**
     * 重新获取验证码倒计时任务
     */
    private Runnable mRunnable = new Runnable() {
        // Each run lowers the count by one and posts itself again after 1000 ms, so the label
        // ticks once a second. Starting from 60, the first run shows 59 followed by the seconds
        // suffix. Once the count is 0, the next run shows the retry text and makes the label
        // clickable again without reposting, which ends the loop.
        @Override
        public void run() {
            // 继续倒计时
            if (mCountDown > 0) {
                --mCountDown;
                mGetCodeTv.setText(mCountDown + getString(R.string.second));
                mHandler.postDelayed(this, 1000);
                // 可再次请求验证码
            } else {
                mGetCodeTv.setText(R.string.send_retry);
                mGetCodeTv.setClickable(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        // The caller supplies "from", "phone" and "pwd"; RegisterActivity sends all three with
        // from set to "register". If "from" is absent, mFrom is null, and the "register".equals
        // checks below treat null as the password-recovery case.
        mFrom = getIntent().getStringExtra("from");
        mPhone = getIntent().getStringExtra("phone");
        mPwd = getIntent().getStringExtra("pwd");

        mPhoneTv = (TextView) findViewById(R.id.tv_phone);
        mPhoneTv.setText(mPhone);
        mCodeEdt = (EditText) findViewById(R.id.edt_code);
        mGetCodeTv = (TextView) findViewById(R.id.tv_get_code);
        mGetCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A resend only calls SMSSDK; the countdown and the unclickable state begin in the
                // event handler once the request reports completion.
                SMSSDK.getVerificationCode("+86", mPhone);
            }
        });
        mVerifyBtn = (Button) findViewById(R.id.btn_verify);
        mVerifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entered code is kept in mCode so the success handler forwards exactly the
                // value that was submitted.
                mCode = mCodeEdt.getText().toString();
                SMSSDK.submitVerificationCode("+86", mPhone, mCode);
            }
        });

        EventHandler eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {

                // Only RESULT_COMPLETE counts as success. Any other result treats data as a
                // Throwable and shows the wrong-code message for a submission, or the get-code
                // failure message for every other event.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        Log.i(TAG, "EventHandler, EVENT_SUBMIT_VERIFICATION_CODE");
                        // 验证通过，则跳转到注册界面
                        if ("register".equals(mFrom)) {
                            // After verification on the register path, the phone number, password
                            // and code all go on to SetUserInfoActivity.
                            Intent intent = new Intent(getApplicationContext(), SetUserInfoActivity.class);
                            intent.putExtra("phone", mPhone);
                            intent.putExtra("pwd", mPwd);
                            intent.putExtra("code", mCode);
                            startActivity(intent);

                            // 跳转到修改密码界面
                        } else {
                            // Every non-register origin leads here and marks the next screen as
                            // "find_password"; no password is passed on.
                            Intent intent = new Intent(getApplicationContext(), ModifyPwdActivity.class);
                            intent.putExtra("from", "find_password");
                            intent.putExtra("phone", mPhone);
                            intent.putExtra("code", mCode);
                            startActivity(intent);
                        }

                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        Log.i(TAG, "EventHandler, EVENT_GET_VERIFICATION_CODE");
                        // 请求验证码成功
                        mCountDown = 60;
                        // Making the label unclickable blocks resends until mRunnable reaches zero
                        // and re-enables it.
                        mGetCodeTv.setClickable(false);
                        mHandler.postDelayed(mRunnable, 1000);
                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        // 国家列表
                        Log.i(TAG, "EventHandler, EVENT_GET_SUPPORTED_COUNTRIES");
                    }
                } else {
                    ((Throwable) data).printStackTrace();
                    Toast.makeText(getApplicationContext(), event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE
                            ? R.string.request_error_icode_error : R.string.request_get_code_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The handler is registered before the first code request so that the request's completion
        // event reaches it.
        SMSSDK.registerEventHandler(eh); //注册短信回调
        SMSSDK.getVerificationCode("+86", mPhone);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the handlers and the pending countdown stops callbacks from touching this
        // activity's views after it is destroyed.
        SMSSDK.unregisterAllEventHandler();
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * 向服务器申请获取验证码
     */
    private void requestGetCode() {
        // Builds a payload with imei, phone and type (1 when mFrom is "register", 2 otherwise).
        // Common.generatePostContent wraps it with COMMAND_GET_CODE, and RequestTask posts it and
        // hands the reply to postExecute.
        showLoading(true);

        JSONObject content = new JSONObject();
        try {
            content.put("imei", Common.getImei(this));
            content.put("phone", mPhone);
            if ("register".equals(mFrom)) {
                content.put("type", 1);
            } else {
                content.put("type", 2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jdata = Common.generatePostContent(this, Common.COMMAND_GET_CODE,
                content);

        new RequestTask(this, "https://server.example:15000/service", "POST", jdata, this)
                .execute(new String[0]);
    }

    @Override
    public void postExecute(String result) {
        dismissLoading();

        // The reply must be JSON with a "body" object holding an int "retcode". An empty reply, or
        // one that fails to parse, shows the server exception message.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject bodyJsonObj = jsonObject.getJSONObject("body");
                int retcode = bodyJsonObj.getInt("retcode");
                // 请求成功后，开启倒计时，然后不允许用户重新获取验证码
                if (retcode == Common.RetCode.SUCCESS) {
                    Toast.makeText(getApplicationContext(), R.string.request_get_code_success, Toast.LENGTH_SHORT).show();
                    // This path resets the same countdown state as the SMSSDK handler, so either
                    // source of a code locks the resend label for 60 seconds.
                    mCountDown = 60;
                    mGetCodeTv.setClickable(false);
                    mHandler.postDelayed(mRunnable, 1000);
                } else {
                    // errCode2String maps the retcode to a message; if the result is empty, the
                    // generic get-code failure text is shown instead.
                    String error = Common.errCode2String(getApplicationContext(), retcode);
                    if (!TextUtils.isEmpty(error)) {
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.request_get_code_failed, Toast.LENGTH_SHORT).show();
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
