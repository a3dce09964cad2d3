/*
 * Shows the signed-in user's head image and nickname from AccountManager and opens other screens
 * from its rows. The profile is read again on every resume, so changes made in the screens it
 * opens appear on return. The back key ends the whole app through Common.terminateApp instead of
 * leaving just this screen.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallazo.bbt.R;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MySelfActivity extends BaseActivity
        implements View.OnClickListener{

    /**
     * Built once in onCreate and reused by both image loads.
     */
    private DisplayImageOptions headOptions;

	private static final String TAG = "MySelfActivity";

    private RelativeLayout mAccountManagerItem = null;
    private RoundedImageView mHeadIv = null;
    private TextView mUserNameTv = null;
    private RelativeLayout mFAQLayout = null;
    private RelativeLayout mFeedbackLayout = null;
    private RelativeLayout mAboutLayout = null;
    private RelativeLayout mVersionLayout = null;

    private ImageLoader mImageLoader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myself);
       
        mAccountManagerItem = (RelativeLayout) findViewById(R.id.view_item_account_manager);
        mAccountManagerItem.setOnClickListener(this);
        mHeadIv = (RoundedImageView)findViewById(R.id.iv_item_profile_pic);
        //set image loader options
  		headOptions = new DisplayImageOptions.Builder()
  				.showImageOnLoading(R.drawable.ic_user_head_default)
  				.showImageForEmptyUri(R.drawable.ic_user_head_default)
  				.showImageOnFail(R.drawable.ic_user_head_default)
  				.cacheInMemory(true).cacheOnDisk(true)
  				.considerExifParams(true).build();
  		// The same default head drawable is shown while loading, for an empty address and on
  		// failure; images are cached in memory and on disk, so the reload in onResume can be
  		// served from cache.
  		mImageLoader = ImageLoader.getInstance();
        mImageLoader.displayImage(AccountManager.instance(this).getAccountInfo().head, 
                mHeadIv, headOptions, null);
        mUserNameTv = (TextView)findViewById(R.id.tv_item_name);
        mUserNameTv.setText(AccountManager.instance(this).getAccountInfo().nickName);
        mFAQLayout = (RelativeLayout)findViewById(R.id.layout_item_faq);
        mFAQLayout.setOnClickListener(this);
        mFeedbackLayout = (RelativeLayout)findViewById(R.id.layout_item_feedback);
        mFeedbackLayout.setOnClickListener(this);
        mAboutLayout = (RelativeLayout)findViewById(R.id.layout_item_about);
        mAboutLayout.setOnClickListener(this);
        mVersionLayout = (RelativeLayout)findViewById(R.id.layout_item_version);
        mVersionLayout.setOnClickListener(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the onCreate reads so a nickname or head edited in another screen shows when
		// this one comes back.
		mUserNameTv.setText(AccountManager.instance(this).getAccountInfo().nickName);
        mImageLoader.displayImage(AccountManager.instance(this).getAccountInfo().head, 
                mHeadIv, headOptions, null);
	}

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handle = false;

		// Returning true marks the key as handled, so super.onKeyUp, which would run the normal
		// back action, is skipped.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Log.i(TAG, "onKeyUp, KEYCODE_BACK terminateApp...");
			Common.terminateApp();
			handle = true;
		} else {
			handle = super.onKeyUp(keyCode, event);
		}

		return handle;
	}


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.view_item_account_manager:
                startActivity(new Intent(getApplicationContext(), AccountManagerActivity.class));
                break;
            case R.id.layout_item_faq: {
                // WebViewActivity gets the page to load in url and its heading in title; FAQ uses
                // a page bundled in the app's assets.
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("url", "file:///android_asset/help.html");
                intent.putExtra("title", getString(R.string.myself_faq));
                startActivity(intent);
            }
                break;
            case R.id.layout_item_feedback:
                startActivity(new Intent(getApplicationContext(), FeedbackActivity.class));
                break;
            case R.id.layout_item_about:{
                
                // About passes the same two extras but loads a remote page.
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("url", "http://site.example/weisite/list?pid=YOUR_PID&bid=YOUR_BID&wechatid=fromUsername&ltid=YOUR_LTID&wxref=mp.weixin.qq.com");
                intent.putExtra("title", getString(R.string.myself_about));
                startActivity(intent);
                
            }
                
                break;
            case R.id.layout_item_version:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                break;
        }
    }

}
