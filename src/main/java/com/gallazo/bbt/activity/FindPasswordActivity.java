/*
 * First step of password recovery. It takes a phone number and hands it to PhoneVerifyActivity
 * with "from" set to "find_password", so the verify screen can tell this flow apart. The field is
 * prefilled from the "phone" extra that LoginActivity passes.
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

public class FindPasswordActivity extends BaseActivity {
    private static final String TAG = "FindPasswordActivity";

    private EditText mPhoneEdt = null;
    private Button mFindPwdBtn = null;

    private String mPhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpassword);

        mPhone = getIntent().getStringExtra("phone");

        mPhoneEdt = (EditText)findViewById(R.id.edt_phone);
        // Without the extra this is null, and the field is left empty.
        mPhoneEdt.setText(mPhone);

        mFindPwdBtn = (Button)findViewById(R.id.btn_get_code);
        mFindPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read again on click, so the edited text is sent on, not the
                // prefilled one.
                mPhone = mPhoneEdt.getText().toString();
                if (TextUtils.isEmpty(mPhone)) {
                    Toast.makeText(FindPasswordActivity.this,
                            getString(R.string.find_pwd_phone_hint),
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(getApplicationContext(), PhoneVerifyActivity.class);
                    intent.putExtra("from", "find_password");
                    intent.putExtra("phone", mPhone);
                    startActivity(intent);
                }
            }
        });

    }
}
