/*
 * A hub screen with four image buttons: three open content and one opens the dialer. onClick
 * routes each button. Two of them set a URL and title, which are then handed to WebViewActivity;
 * the other two start their own intents and leave the URL empty, so no web view opens. The back
 * key ends the whole app instead of returning to an earlier screen.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.gallazo.bbt.R;
import com.gallazo.bbt.utils.Common;

public class FindActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "FindActivity";

    private ImageButton mWeiChatBtn = null;
    private ImageButton mTmallBtn = null;
    private ImageButton mHotCallBtn = null;
    private ImageButton mBbsBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_new);

        mWeiChatBtn = (ImageButton)findViewById(R.id.btn_weichat);
        mWeiChatBtn.setOnClickListener(this);
        mTmallBtn = (ImageButton)findViewById(R.id.btn_tmall);
        mTmallBtn.setOnClickListener(this);
        mHotCallBtn = (ImageButton)findViewById(R.id.btn_hotcall);
        mHotCallBtn.setOnClickListener(this);
        mBbsBtn = (ImageButton)findViewById(R.id.btn_bbs);
        mBbsBtn.setOnClickListener(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Back is handled on key up and consumed by returning true, so the default back behaviour
        // never runs.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Log.i(TAG, "onKeyUp, KEYCODE_BACK terminateApp...");
            Common.terminateApp();
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }

        return ret;
    }

    @Override
    public void onClick(View view) {
        // Stays empty for the buttons that start their own activity, which skips the web view step
        // below.
        String url = "";
        String title = "";
        switch (view.getId()) {
            case R.id.btn_weichat: {
                startActivity(new Intent(getApplicationContext(), WeiChatQRCodeActivity.class));
                break;
            }
            case R.id.btn_tmall:{
                url = "http://shop.example/vshop/Index?PageId=343760";
                title = getString(R.string.find_item_tmall);
                break;
            }
            case R.id.btn_hotcall: {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                startActivity(intent);
                break;
            }
            case R.id.btn_bbs: {
                url = "http://shop.example/forum/home";
                title = getString(R.string.find_item_bbs);
                break;
            }
            default:
                break;
        }

        if (!TextUtils.isEmpty(url)) {
            // The page address and title travel as the "url" and "title" extras.
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            startActivity(intent);
        }
    }
}
