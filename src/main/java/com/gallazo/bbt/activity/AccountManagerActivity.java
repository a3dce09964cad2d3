/*
 * Shows the signed-in account's user name, nickname, email, birthday and head image, all read from
 * the AccountManager singleton. It also routes taps: the profile rows and the head image open
 * SetUserInfoActivity, the password row opens ModifyPwdActivity, and the logout button unregisters
 * the SIP account, clears the stored account data and opens LoginActivity. Views are bound once in
 * onCreate and refilled on every onResume, so values changed while another screen was in front are
 * shown on return.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallazo.bbt.R;
import com.gallazo.bbt.service.SipService;
import com.gallazo.bbt.utils.AccountManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AccountManagerActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "";

	/**
	 * Every fallback case shows the default head drawable: still loading, a null or empty URI, and
	 * a load error. Images are cached in memory and on disk, and EXIF orientation is applied.
	 */
	private DisplayImageOptions headOptions;
	
	private RoundedImageView mHeadIv = null;
	private Button mLogoutBtn = null;
	private TextView mItemPhoneTv = null;
	private TextView mItemNickNameTv = null;
	private TextView mItemEmailTv = null;
	private TextView mItemBirthdayTv = null;
	private RelativeLayout mItemNickNameLayout = null;
	private RelativeLayout mItemEmailLayout = null;
	private RelativeLayout mItemBirthdayLayout = null;
	private RelativeLayout mItemModifyPwdLayout = null;

	private ImageLoader mImageLoader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accountmanager);

		mLogoutBtn = (Button) findViewById(R.id.btn_logout);
		mLogoutBtn.setOnClickListener(this);
		
		mItemPhoneTv = (TextView) findViewById(R.id.tv_item_phone);
		mItemPhoneTv.setText(AccountManager.instance(this).getAccountInfo().userName);
		
		mItemNickNameTv = (TextView) findViewById(R.id.tv_item_nick_name);
		mItemNickNameTv.setText(AccountManager.instance(this).getAccountInfo().nickName);
		
		mItemEmailTv = (TextView) findViewById(R.id.tv_item_email);
		mItemEmailTv.setText(AccountManager.instance(this).getAccountInfo().email);
		
		mItemBirthdayTv = (TextView) findViewById(R.id.tv_item_birthday);
		mItemBirthdayTv.setText(AccountManager.instance(this).getAccountInfo().birthday);

		mItemNickNameLayout = (RelativeLayout) findViewById(R.id.view_item_nick_name);
		mItemNickNameLayout.setOnClickListener(this);
		mItemEmailLayout = (RelativeLayout) findViewById(R.id.view_item_email);
		mItemEmailLayout.setOnClickListener(this);	
		mItemBirthdayLayout = (RelativeLayout) findViewById(R.id.view_item_birthday);
		mItemBirthdayLayout.setOnClickListener(this);		
		mItemModifyPwdLayout = (RelativeLayout) findViewById(R.id.view_item_modify_password);
		mItemModifyPwdLayout.setOnClickListener(this);

		mHeadIv = (RoundedImageView) findViewById(R.id.iv_head);
		mHeadIv.setOnClickListener(this);
		headOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_user_head_default)
		.showImageForEmptyUri(R.drawable.ic_user_head_default)
		.showImageOnFail(R.drawable.ic_user_head_default)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();

		mImageLoader = ImageLoader.getInstance();
		// Loads asynchronously into mHeadIv with no listener, so the view shows the default
		// drawable until the download finishes.
		mImageLoader.displayImage(AccountManager.instance(this).getAccountInfo().head, mHeadIv, headOptions, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refills every field on each resume so that values changed while SetUserInfoActivity or
		// ModifyPwdActivity was in front appear when this screen returns.
		mItemPhoneTv.setText(AccountManager.instance(this).getAccountInfo().userName);
		mItemNickNameTv.setText(AccountManager.instance(this).getAccountInfo().nickName);
		mItemEmailTv.setText(AccountManager.instance(this).getAccountInfo().email);
		mItemBirthdayTv.setText(AccountManager.instance(this).getAccountInfo().birthday);
		mImageLoader.displayImage(AccountManager.instance(this).getAccountInfo().head, mHeadIv, headOptions, null);
	}

	
	@Override
	public void onClick(View v) {
	
		// The four profile targets fall through to one branch, so any of them opens the same edit
		// screen.
		switch(v.getId()){
			case R.id.view_item_nick_name:
			case R.id.view_item_email:
			case R.id.view_item_birthday:
			case R.id.iv_head:{
				Intent intent = new Intent(getApplicationContext(), SetUserInfoActivity.class);
				// Tags the launch with the extra "from" = "account_manager" for the opened
				// activity to read.
				intent.putExtra("from", "account_manager");
				startActivity(intent);
			}
			break;
			case R.id.view_item_modify_password:{
				startActivity(new Intent(getApplicationContext(), ModifyPwdActivity.class));
			}
			break;	
			case R.id.btn_logout:{
				// Logout runs in a fixed order: first unregister the SIP account through the
				// SipService singleton, then clear the stored account info, then start the login
				// screen. This activity is not finished here, so it stays on the back stack.
				SipService.instance().unregisterSipAccount();
				AccountManager.instance(this).clearAccountInfo(this);
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
			
		}

	}
	
	
}
