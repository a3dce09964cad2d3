package com.gallazo.bbt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.gallazo.bbt.activity.LoginActivity;
import com.gallazo.bbt.activity.WelcomeActivity;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.utils.SharedPreferenceUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountJobsTest extends Harness {

	@Test
	public void launcherGoesThroughWelcomeToLogin() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.gallazo.bbt");
		Activity splash = launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
				launcher);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent welcome = nextStarted(splash);
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

		WelcomeActivity w = launch(WelcomeActivity.class, welcome);
		((Button) w.findViewById(R.id.btn_enter)).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(w).getComponent().getClassName());
		assertEquals(Common.getVersionCode(),
				SharedPreferenceUtils.Instance(w).getData(Common.VERSION_KEY, 0));
	}
}
