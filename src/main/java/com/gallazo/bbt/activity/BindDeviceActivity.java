/*
 * Lets the user bind a device to the signed-in account by supplying its IMEI, either scanned
 * through CaptureActivity or typed in, and then an ID code. Choosing an IMEI sends a get-code
 * request right away and keeps that IMEI in mImei. The finish button later sends a bind request
 * that pairs mImei with the typed code. Both requests carry the account uid, are built by
 * Common.generatePostContent and are posted through RequestTask with this activity as the
 * RequestTaskInterface. postExecute reads mRequestType, set just before each send, to decide how
 * to treat the reply, and after a successful bind it returns RESULT_OK and closes.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.zxing.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BindDeviceActivity extends BaseActivity implements RequestTaskInterface {
    private static final String TAG = "BindDeviceActivity";
    /**
     * These values are stored in mRequestType so postExecute knows which of the two requests a
     * reply belongs to; while it is still -1, a parsed reply matches neither branch and shows
     * nothing.
     */
    private static final int REQUEST_TYPE_GET_CODE  = 1;
    private static final int REQUEST_TYPE_BIND      = 2;
    private int     mRequestType = -1;

    /**
     * Holds the IMEI last passed to requestGetCode. The bind button will not send until it is
     * non-empty, so a code must be requested first; typing in mImeiEdt alone never changes it.
     */
    private String  mImei           = "";

    private ImageView       mScanImageIv        = null;
    private RelativeLayout  mScanResultView     = null;
    private Button          mScanImeiBtn        = null;
    private Button          mInputImeiBtn       = null;
    private Button          mBindFinishBtn      = null;
    private TextView        mScanResultTv       = null;
    private EditText        mIDCodeEdt          = null;
    private EditText        mImeiEdt            = null;
    private Button          mIDCodeTipsBtn      = null;
    private RelativeLayout  mInputImeiView      = null;
    private TextView        mGetCodeTv          = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);

        /** 初始化扫一扫界面 */
        mScanImageIv = (ImageView)findViewById(R.id.iv_scan_image);
        mScanResultView = (RelativeLayout) findViewById(R.id.view_result);
        // The result area starts hidden and is shown only after a scan succeeds or manual entry is
        // chosen.
        mScanResultView.setVisibility(View.INVISIBLE);
        mScanImeiBtn = (Button)findViewById(R.id.btn_scan_imei);
        mScanImeiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The previous result is hidden before the scanner opens, so it does not stay on
                // screen while a new scan is in progress.
                mScanResultView.setVisibility(View.INVISIBLE);
                Intent openCameraIntent = new Intent(getApplicationContext(), CaptureActivity.class);
                // Request code 0 is not checked in onActivityResult, which treats any RESULT_OK
                // carrying a "result" extra as a scan.
                startActivityForResult(openCameraIntent, 0);
            }
        });
        mInputImeiBtn = (Button)findViewById(R.id.btn_input_imei);
        mInputImeiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manual entry reuses the result area: the scanned text is hidden and the IMEI
                // input is shown in its place.
                mScanResultTv.setVisibility(View.INVISIBLE);
                mInputImeiView.setVisibility(View.VISIBLE);
                mScanResultView.setVisibility(View.VISIBLE);
            }
        });
        mIDCodeEdt = (EditText)findViewById(R.id.edt_id_code);
        mScanResultTv = (TextView)findViewById(R.id.tv_scan_result);
        mIDCodeTipsBtn = (Button)findViewById(R.id.btn_id_code_tips);
        mIDCodeTipsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getApplicationContext(), WebViewActivity.class);
                // The help page is a bundled asset shown in WebViewActivity, with the page title
                // passed as an extra.
                it.putExtra("url", "file:///android_asset/get_code_help.html");
                it.putExtra("title", getString(R.string.id_code_tips));
                startActivity(it);
            }
        });
        mInputImeiView = (RelativeLayout)findViewById(R.id.view_input_imei);
        mInputImeiView.setVisibility(View.INVISIBLE);
        mImeiEdt = (EditText)findViewById(R.id.edt_imei);
        mGetCodeTv = (TextView)findViewById(R.id.tv_get_code);
        mGetCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String imei = mImeiEdt.getText().toString();
                // The typed IMEI is only checked for emptiness; any non-empty text is sent as it
                // is.
                if (TextUtils.isEmpty(imei)) {
                    Toast.makeText(getApplicationContext(), R.string.imei_hint, Toast.LENGTH_SHORT).show();
                } else {
                    requestGetCode(imei);
                }
            }
        });
        mBindFinishBtn = (Button)findViewById(R.id.btn_bind_finish);
        mBindFinishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = mIDCodeEdt.getText().toString();
                // The code is checked before mImei. For example, with a code typed but no code
                // ever requested, the IMEI hint is shown and nothing is sent.
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(getApplicationContext(), R.string.id_code_hint, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mImei)) {
                    Toast.makeText(getApplicationContext(), R.string.imei_hint, Toast.LENGTH_SHORT).show();
                } else {
                    requestBind(mImei, code);
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /** 处理扫描结果（在界面上显示） */
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            final String scanResult = bundle.getString("result");
            if (!TextUtils.isEmpty(scanResult)) {
                mScanResultTv.setVisibility(View.VISIBLE);
                mInputImeiView.setVisibility(View.INVISIBLE);
                mScanResultTv.setText(scanResult);
                mScanResultView.setVisibility(View.VISIBLE);
                // A successful scan requests a code for the scanned IMEI at once, with no separate
                // confirm step.
                requestGetCode(scanResult);
                return;
            }
        }
        Toast.makeText(BindDeviceActivity.this, R.string.scan_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * 申请验证码
     * @param imei
     */
    private void requestGetCode(String imei) {
        showLoading(true);
        // mImei is replaced before the reply arrives, so even a failed code request leaves this
        // IMEI in place for the bind button.
        mImei = imei;
        mRequestType = REQUEST_TYPE_GET_CODE;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apsn", imei);
            jsonObject.put("uid", AccountManager.instance(this).getAccountInfo().uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String content = Common.generatePostContent(this, Common.COMMAND_BIND_DEVICE_GET_CODE, jsonObject);

        new RequestTask(this, "https://server.example:15000/api", "POST", content, this).execute(new String[0]);
    }

    /**
     * 绑定设备
     * @param imei
     */
    private void requestBind(String imei, String code) {
        showLoading(true);
        // Unlike requestGetCode, this method leaves mImei unchanged; the imei argument is the
        // value the bind button already read from it.
        mRequestType = REQUEST_TYPE_BIND;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apsn", imei);
            jsonObject.put("code", code);
            jsonObject.put("uid", AccountManager.instance(this).getAccountInfo().uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String content = Common.generatePostContent(this, Common.COMMAND_BIND_DEVICE, jsonObject);

        new RequestTask(this, "https://server.example:15000/api", "POST", content, this).execute(new String[0]);
    }



    @Override
    public void postExecute(String result) {
        // The loading indicator is dismissed first, so every path below clears it, including parse
        // failures.
        dismissLoading();

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                JSONObject bodyJsonObj = jsonObj.getJSONObject("body");
                // The reply must hold a "body" object with an integer "retcode". A missing field
                // throws JSONException and ends in the server-exception toast.
                int retCode = bodyJsonObj.getInt("retcode");
                if (mRequestType == REQUEST_TYPE_GET_CODE) {
                    if (retCode == Common.RetCode.SUCCESS) {
                        Toast.makeText(getApplicationContext(), R.string.request_bind_device_get_code_success, Toast.LENGTH_SHORT).show();
                    } else {
                        // errCode2String turns the code into a message; if that message is empty,
                        // the generic failure text for this request type is shown instead.
                        String content = Common.errCode2String(getApplicationContext(), retCode);
                        if (!TextUtils.isEmpty(content)) {
                            Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.request_get_code_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (mRequestType == REQUEST_TYPE_BIND) {
                    if (retCode == Common.RetCode.SUCCESS) {
                        Toast.makeText(getApplicationContext(), R.string.request_bind_device_success, Toast.LENGTH_SHORT).show();
                        // RESULT_OK tells the starting activity that the bind went through before
                        // this screen closes.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        String content = Common.errCode2String(getApplicationContext(), retCode);
                        if (!TextUtils.isEmpty(content)) {
                            Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.request_bind_device_failed, Toast.LENGTH_SHORT).show();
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
