/*
 * Base class for the app's plain activities. Each instance adds itself to a static list when
 * created and removes itself when destroyed. Each instance also owns one progress dialog, created
 * on first use, which showLoading and dismissLoading turn on and off.
 */
package com.gallazo.bbt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.gallazo.bbt.R;

import java.util.ArrayList;
import java.util.List;

/** 所有界面的基类：记录打开的界面，显示加载框 */
public class BaseActivity extends Activity {

	/**
	 * This list is shared with BaseAppCompatActivity and holds the live activities of both base
	 * classes in creation order. It is a plain ArrayList that only the lifecycle callbacks change.
	 */
	public static List<Activity> mActivityList = new ArrayList<Activity>();

	private ProgressDialog mLoadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityList.add(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the window goes away, so a dialog that is still showing
		// does not outlive its activity.
		dismissLoading();
		mActivityList.remove(this);
		super.onDestroy();
	}

	/** 显示加载框，cancelable 为 true 时可按返回键取消 */
	public void showLoading(boolean cancelable) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this);
			mLoadingDialog.setMessage(getString(R.string.loading));
		}
		mLoadingDialog.setCancelable(cancelable);
		// Nothing is shown while the activity is finishing, and an already visible dialog is not
		// shown a second time. Repeated calls only update whether the back key cancels it.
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
