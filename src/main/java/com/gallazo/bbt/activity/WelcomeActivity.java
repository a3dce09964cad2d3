/*
 * A welcome screen with a single button. The button records the current version code, opens the
 * login screen and closes this one.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gallazo.bbt.R;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.utils.SharedPreferenceUtils;

/** 新版本首次启动的欢迎页 */
public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// Must run before getVersionCode is read in the click handler below.
		Common.initVariable(this);

		findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 记住当前版本，下次启动不再显示欢迎页
				SharedPreferenceUtils.Instance(getApplicationContext())
						.saveData(Common.VERSION_KEY, Common.getVersionCode());
				startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
				// finish keeps the back key in LoginActivity from returning to this screen.
				finish();
			}
		});
	}
}
