/*
 * Gives activities that need AppCompat the same list bookkeeping and loading dialog as
 * BaseActivity. It registers in BaseActivity.mActivityList, so both kinds of screen share one
 * list.
 */
package com.gallazo.bbt.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gallazo.bbt.R;

/** AppCompat 界面的基类，与 BaseActivity 相同，共用其界面列表 */
public class BaseAppCompatActivity extends AppCompatActivity {

	private ProgressDialog mLoadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds itself to BaseActivity's list rather than keeping a list of its own, so code that
		// walks that list also sees AppCompat screens.
		BaseActivity.mActivityList.add(this);
	}

	@Override
	protected void onDestroy() {
		dismissLoading();
		BaseActivity.mActivityList.remove(this);
		super.onDestroy();
	}

	/** 显示加载框，cancelable 为 true 时可按返回键取消 */
	public void showLoading(boolean cancelable) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this);
			mLoadingDialog.setMessage(getString(R.string.loading));
		}
		mLoadingDialog.setCancelable(cancelable);
		// Skips showing while the activity is finishing or when the dialog is already visible. A
		// repeated call only changes whether back cancels it.
		if (!isFinishing() && !mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	public void dismissLoading() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}
}
