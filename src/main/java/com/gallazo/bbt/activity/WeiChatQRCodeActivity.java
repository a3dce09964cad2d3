/*
 * Screen that only shows the QR-code layout.
 */
package com.gallazo.bbt.activity;

import android.os.Bundle;

import com.gallazo.bbt.R;

public class WeiChatQRCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weichat_qrcode);
    }
}
