/*
 * Shows the About screen and fills the version text view with the version name supplied by Common.
 */
package com.gallazo.bbt.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.gallazo.bbt.R;
import com.gallazo.bbt.utils.Common;

/** 版本信息 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// initVariable is called before getVersionName is read. WelcomeActivity uses the same
		// order before it reads getVersionCode.
		Common.initVariable(this);
		TextView versionTv = (TextView) findViewById(R.id.tv_version);
		versionTv.setText(getString(R.string.about_version, Common.getVersionName()));
	}
}
