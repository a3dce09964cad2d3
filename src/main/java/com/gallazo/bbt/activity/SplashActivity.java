/*
 * Shows a splash screen for one second, then routes the user to one of three places. If the stored
 * version number differs from the current one, the user goes to the welcome screen. If there is no
 * saved login, the user goes to the login screen. If an account is saved, an automatic login
 * request is sent through a RequestTask, which calls back into postExecute. On success postExecute
 * stores the returned auth token and opens the main screen; on any failure it shows a toast and
 * falls back to the login screen. Every path ends by finishing this activity, so it never stays on
 * the back stack.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.utils.SharedPreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity
        implements RequestTaskInterface {

    /**
     * Delay in milliseconds before the routing check runs; the postDelayed call below uses it.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Runs before the delayed routine, so whatever it prepares in Common is in place when that
        // routine reads Common.mVersionCode.
        Common.initVariable(this);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The stored version defaults to 0 when nothing was saved, so a first launch
                // matches only if Common.mVersionCode is also 0; otherwise it goes to the welcome
                // screen.
                int lastVersion = SharedPreferenceUtils.Instance(
                        getApplicationContext()).getData(Common.VERSION_KEY, 0);
                if (Common.mVersionCode == lastVersion) {
                    if (!AccountManager.instance(SplashActivity.this).isLogin()) {
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        // This branch does not finish the activity; finishing is left to
                        // postExecute once the login response arrives.
                        requestLogin(AccountManager.instance(SplashActivity.this).getAccountInfo().userName,
                                AccountManager.instance(SplashActivity.this).getAccountInfo().password);
                    }
                } else {
                    startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
                    finish();
                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    private void requestLogin(String phone, String password) {
        showLoading(true);
        JSONObject body = new JSONObject();
        try {
            body.put("imei", Common.getImei(this));
            body.put("username", phone);
            body.put("password", password);
            // A JSONException while filling the body is only logged, so the request still goes out
            // with the fields put before the failure.
            body.put("os", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postContent = Common.generatePostContent(this, Common.COMMAND_LOGIN, body);

        RequestTask task = new RequestTask(this, "https://app-server.example:15000/service", "POST",
                postContent, this);
        // Runs asynchronously; the response comes back through postExecute, which dismisses the
        // loading indicator shown at the start of this method.
        task.execute(new String[0]);
    }

    @Override
    public void postExecute(String response) {
        dismissLoading();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject bodyJsonObj = new JSONObject(response).getJSONObject("body");
                // The response is parsed twice, once for body and once for head; a missing body,
                // head, retcode or auth throws JSONException and lands in the catch below.
                JSONObject headJsonObj = new JSONObject(response).getJSONObject("head");
                int retCode = bodyJsonObj.getInt("retcode");
                if (retCode == Common.RetCode.SUCCESS) {
                    // The auth token comes from the head section, not the body, and is saved
                    // before the main screen opens.
                    AccountManager.instance(this).setAuth(this, headJsonObj.getString("auth"));
                    startActivity(new Intent(getApplicationContext(),
                            MainActivity.class));
                } else {
                    // If no message is mapped for this code (an empty string), a generic
                    // login-failed message is shown instead.
                    String errStr = Common.errCode2String(getApplicationContext(), retCode);
                    if (!TextUtils.isEmpty(errStr)) {
                        Toast.makeText(getApplicationContext(),
                                errStr, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.request_login_failed, Toast.LENGTH_SHORT).show();
                    }
                    startActivity(new Intent(getApplicationContext(),
                            LoginActivity.class));
                }
                // Finishes after both success and a server-reported failure, so the splash screen
                // is never returned to.
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        R.string.request_server_exception, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            }
        } else {
            // An empty or null response is handled like a server error: a toast, then back to the
            // login screen.
            Toast.makeText(getApplicationContext(), R.string.request_server_exception,
                    Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
        }
    }
}
