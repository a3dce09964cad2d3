/*
 * Robolectric tests that drive the account screens by filling fields and clicking. They then check
 * which activity started next, which toast appeared, and what the backend and AccountManager now
 * hold. Setup and checks rely on Harness helpers such as launch, nextStarted, post, user, smsCode
 * and backend. Main-looper time is advanced explicitly, so delayed screen hand-offs and countdowns
 * run only when a test idles for them. Asynchronous server replies are awaited with waitFor or a
 * looper idle before asserting.
 */
package com.gallazo.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.gallazo.bbt.activity.FindPasswordActivity;
import com.gallazo.bbt.activity.LoginActivity;
import com.gallazo.bbt.activity.MainActivity;
import com.gallazo.bbt.activity.ModifyPwdActivity;
import com.gallazo.bbt.activity.PhoneVerifyActivity;
import com.gallazo.bbt.activity.RegisterActivity;
import com.gallazo.bbt.activity.SetUserInfoActivity;
import com.gallazo.bbt.activity.SplashActivity;
import com.gallazo.bbt.activity.WebViewActivity;
import com.gallazo.bbt.activity.WelcomeActivity;
import com.gallazo.bbt.data.UserInfo;
import com.gallazo.bbt.service.SipService;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.utils.MD5;
import com.gallazo.bbt.utils.SharedPreferenceUtils;

import java.security.Permission;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Start, login, register, SMS check, find and change password, leaving. */
public class AccountJobsTest extends Harness {
	/**
	 * Eleven digits; the register test cuts one digit off it to provoke the phone error.
	 */
	private static final String PHONE = "13800000001";

	/** Screens of earlier tests are never destroyed: drop their SMS handlers. */
	@Before
	public void dropOldSmsHandlers() {
		SMSSDK.unregisterAllEventHandler();
	}

	@Test
	public void launcherGoesThroughWelcomeToLogin() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.gallazo.bbt");
		// Follows the manifest's launcher intent instead of naming a start screen, so the test
		// tracks whichever activity is marked as launcher.
		Activity splash = launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
				launcher);
		// Runs main-looper work due within one second; by then the first screen must have started
		// the welcome screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent welcome = nextStarted(splash);
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

		WelcomeActivity w = launch(WelcomeActivity.class, welcome);
		((Button) w.findViewById(R.id.btn_enter)).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(w).getComponent().getClassName());
		// Entering stores the current version code under VERSION_KEY, read back with 0 as the
		// default when nothing was saved.
		assertEquals(Common.getVersionCode(),
				SharedPreferenceUtils.Instance(w).getData(Common.VERSION_KEY, 0));
	}

	@Test
	public void storedLoginSignsInAgainToMain() throws Exception {
		signedIn(PHONE, "secret1");
		Common.initVariable(app());
		// Saving the current version code before launching does what the welcome screen would have
		// stored, so this launch is expected to go straight to the main screen.
		SharedPreferenceUtils.Instance(app()).saveData(Common.VERSION_KEY, Common.getVersionCode());
		SplashActivity splash = launch(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		// The new sign-in must leave the local auth equal to the one the backend now holds for
		// this user.
		assertEquals(user(PHONE).getString("auth"), AccountManager.instance(app()).getAuth());

		// a password changed elsewhere: the splash shows the server's refusal and opens the login
		post(AccountManager.instance(app()).getAuth(), 4162, new JSONObject()
				.put("oldpassword", MD5.md5ForString("secret1")).put("newpassword", MD5.md5ForString("secret2")));
		// Same splash and same one-second window; this time the stored password hash no longer
		// matches the backend.
		splash = launch(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertEquals(app().getString(R.string.request_error_username_pwd_error), ShadowToast.getTextOfLatestToast());

		// the server can't be reached: the splash opens the login too
		backend.stop();
		splash = launch(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		// Besides opening the login, the splash finishes itself.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void loginStoresAccountAndOpensMain() throws Exception {
		// Creates the account directly through the backend, skipping the register screens.
		register(PHONE, "secret1");
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.edt_phone, PHONE);
		type(login, R.id.edt_pwd, "secret1");
		click(login, R.id.btn_login);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		UserInfo me = AccountManager.instance(app()).getAccountInfo();
		assertEquals(PHONE, me.userName);
		// The account info holds the MD5 hash of the password, not the typed text.
		assertEquals(MD5.md5ForString("secret1"), me.password);
		assertEquals(user(PHONE).getInt("uid"), me.uid);
		assertEquals(user(PHONE).getString("auth"), AccountManager.instance(app()).getAuth());
		// A successful login also starts SipService, which shows up as the next started service on
		// the application.
		assertEquals(SipService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void loginChecksItsFieldsAndShowsTheServerError() throws Exception {
		register(PHONE, "secret1");
		LoginActivity login = launch(LoginActivity.class);
		// With both fields empty the phone hint appears, so the phone is checked before the
		// password.
		click(login, R.id.btn_login);
		assertEquals(app().getString(R.string.login_phone_hint), ShadowToast.getTextOfLatestToast());
		type(login, R.id.edt_phone, PHONE);
		click(login, R.id.btn_login);
		assertEquals(app().getString(R.string.login_pwd_hint), ShadowToast.getTextOfLatestToast());
		// Seven characters passes the local checks; the server's refusal arrives asynchronously,
		// hence waitFor instead of an immediate assertion.
		type(login, R.id.edt_pwd, "wrong11");
		click(login, R.id.btn_login);
		String error = app().getString(R.string.request_error_username_pwd_error);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerThroughSmsAndUserInfoSignsIn() throws Exception {
		RegisterActivity reg = launch(RegisterActivity.class);
		type(reg, R.id.edt_phone, PHONE);
		type(reg, R.id.edt_pwd, "secret1");
		((CheckBox) reg.findViewById(R.id.chk_agree)).setChecked(true);
		click(reg, R.id.btn_reg);
		Intent next = nextStarted(reg);
		assertEquals(PhoneVerifyActivity.class.getName(), next.getComponent().getClassName());

		PhoneVerifyActivity verify = launch(PhoneVerifyActivity.class, next);
		type(verify, R.id.edt_code, smsCode(PHONE));
		click(verify, R.id.btn_verify);
		next = nextStarted(verify);
		assertEquals(SetUserInfoActivity.class.getName(), next.getComponent().getClassName());

		SetUserInfoActivity info = launch(SetUserInfoActivity.class, next);
		type(info, R.id.edt_nick_name, "小明");
		click(info, R.id.rdo_female);
		click(info, R.id.btn_commit);
		assertEquals(MainActivity.class.getName(), nextStarted(info).getComponent().getClassName());
		JSONObject u = user(PHONE);
		assertEquals(MD5.md5ForString("secret1"), u.getString("password"));
		assertEquals("小明", u.getString("nickname"));
		assertEquals(1, u.getInt("sex"));
		assertEquals(u.getInt("uid"), AccountManager.instance(app()).getAccountInfo().uid);
		assertEquals(u.getString("auth"), AccountManager.instance(app()).getAuth());
	}

	@Test
	public void registerRefusesBadPhonePasswordOrNoAgreement() throws Exception {
		RegisterActivity reg = launch(RegisterActivity.class);
		// Each row holds a phone, a password and the name of the string resource expected as
		// toast. Ten digits give phone_error_tips, a five-character password gives pwd_error_tips,
		// and six characters pass that check only to stop at the unticked agreement.
		String[][] cases = {{"1380000000", "secret1", "phone_error_tips"}, {PHONE, "12345", "pwd_error_tips"},
				{PHONE, "123456", "register_agree_tips"}};
		for (String[] c : cases) {
			type(reg, R.id.edt_phone, c[0]);
			type(reg, R.id.edt_pwd, c[1]);
			click(reg, R.id.btn_reg);
			// getIdentifier resolves the resource name at run time; the first argument is only the
			// failure message.
			assertEquals(c[2], app().getString(app().getResources().getIdentifier(c[2], "string", app().getPackageName())),
					ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(reg).getNextStartedActivity());
		click(reg, R.id.tv_protocol);
		Intent page = shadowOf(reg).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// The protocol link opens the bundled asset page in WebViewActivity through the url extra.
		assertEquals("file:///android_asset/protocol.html", page.getStringExtra("url"));
	}

	@Test
	public void smsCheckCountsDownResendsAndRefusesAWrongCode() throws Exception {
		// Arriving from find_password with a phone number, the screen sends a code by itself, so
		// smsCode already has one to return.
		Intent intent = new Intent(app(), PhoneVerifyActivity.class).putExtra("from", "find_password")
				.putExtra("phone", PHONE);
		PhoneVerifyActivity verify = launch(PhoneVerifyActivity.class, intent);
		String first = smsCode(PHONE);
		TextView getCode = (TextView) verify.findViewById(R.id.tv_get_code);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After one second the label reads 59 followed by the seconds suffix and cannot be
		// clicked, so the countdown starts at 60.
		assertEquals("59" + app().getString(R.string.second), getCode.getText().toString());
		assertFalse(getCode.isClickable());
		// Another 61 seconds runs the countdown out: the label turns into the retry text and
		// becomes clickable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(app().getString(R.string.send_retry), getCode.getText().toString());
		assertTrue(getCode.isClickable());

		getCode.performClick();
		// Exactly two logged sends, the automatic one and this resend, show that the click sent a
		// new message.
		assertEquals(2, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("SMS to " + PHONE)).count());
		// Appending a digit guarantees a code that differs from the one sent.
		type(verify, R.id.edt_code, smsCode(PHONE) + "0");
		click(verify, R.id.btn_verify);
		// Lets the pending verification reply reach the screen before checking that nothing
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(verify).getNextStartedActivity());
		assertEquals(app().getString(R.string.request_error_icode_error), ShadowToast.getTextOfLatestToast());
		// If the resend issued a fresh code, the first one must now be refused; when both codes
		// are equal this step is skipped.
		if (!first.equals(smsCode(PHONE))) {
			type(verify, R.id.edt_code, first);
			click(verify, R.id.btn_verify);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(verify).getNextStartedActivity());
		}
		type(verify, R.id.edt_code, smsCode(PHONE));
		click(verify, R.id.btn_verify);
		Intent next = nextStarted(verify);
		// The latest code opens the password change screen and passes the phone number along.
		assertEquals(ModifyPwdActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(PHONE, next.getStringExtra("phone"));
	}

	@Test
	public void findPasswordSetsANewOneAndSignsInWithIt() throws Exception {
		register(PHONE, "secret1");
		FindPasswordActivity find = launch(FindPasswordActivity.class,
				new Intent(app(), FindPasswordActivity.class).putExtra("phone", PHONE));
		click(find, R.id.btn_get_code);
		PhoneVerifyActivity verify = launch(PhoneVerifyActivity.class, nextStarted(find));
		type(verify, R.id.edt_code, smsCode(PHONE));
		click(verify, R.id.btn_verify);
		ModifyPwdActivity modify = launch(ModifyPwdActivity.class, nextStarted(verify));
		// Reached through find password, the screen hides the old-password field.
		assertEquals(View.GONE, modify.findViewById(R.id.view_old_pwd).getVisibility());
		type(modify, R.id.edt_pwd, "secret2");
		type(modify, R.id.edt_pwd_again, "secret2");
		click(modify, R.id.btn_finish);
		assertEquals(MainActivity.class.getName(), nextStarted(modify).getComponent().getClassName());
		assertEquals(MD5.md5ForString("secret2"), user(PHONE).getString("password"));
		// Both the backend and the local account must hold the new hash, so later sign-ins use it.
		assertEquals(MD5.md5ForString("secret2"), AccountManager.instance(app()).getAccountInfo().password);
		assertEquals(user(PHONE).getString("auth"), AccountManager.instance(app()).getAuth());
	}

	@Test
	public void changePasswordChecksTheOldOneAndTheNewTwice() throws Exception {
		signedIn(PHONE, "secret1");
		ModifyPwdActivity modify = launch(ModifyPwdActivity.class);
		// A wrong old password is reported even though the two new entries match.
		type(modify, R.id.edt_old_pwd, "wrong11");
		type(modify, R.id.edt_pwd, "secret2");
		type(modify, R.id.edt_pwd_again, "secret2");
		click(modify, R.id.btn_finish);
		assertEquals(app().getString(R.string.old_pwd_error_tips), ShadowToast.getTextOfLatestToast());
		type(modify, R.id.edt_old_pwd, "secret1");
		// Only the confirmation changes; type replaces text, so the new-password field still holds
		// secret2.
		type(modify, R.id.edt_pwd_again, "secret3");
		click(modify, R.id.btn_finish);
		assertEquals(app().getString(R.string.new_pwd_diff_tips), ShadowToast.getTextOfLatestToast());
		type(modify, R.id.edt_pwd_again, "secret2");
		click(modify, R.id.btn_finish);
		// The change goes through the server, so the test waits for the screen to finish before
		// reading the backend.
		waitFor(modify::isFinishing);
		assertEquals(MD5.md5ForString("secret2"), user(PHONE).getString("password"));
		assertEquals(MD5.md5ForString("secret2"), AccountManager.instance(app()).getAccountInfo().password);
	}

	@Test
	public void backOnLoginFinishesEveryScreenAndExits() {
		Activity other = launch(RegisterActivity.class);
		LoginActivity login = launch(LoginActivity.class);
		try {
			// Allows every permission but turns System.exit into a SecurityException carrying the
			// status, so the exit can be observed without ending the test JVM.
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkExit(int status) {
					throw new SecurityException("exit " + status);
				}
			});
		} catch (UnsupportedOperationException e) {
			// Newer JDKs refuse to install a security manager; the test is then skipped rather
			// than failed.
			Assume.assumeNoException("System.exit can't be caught on this JDK", e);
		}
		String exit = null;
		try {
			// Back on the login is expected to finish every open screen, including the register
			// screen launched first, and then exit with status 0.
			login.onBackPressed();
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			// Removed in finally so that later tests run without the exit trap.
			System.setSecurityManager(null);
		}
		assertEquals("exit 0", exit);
		assertTrue(other.isFinishing());
		assertTrue(login.isFinishing());
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void register(String phone, String pwd) throws Exception {
		// Posts with an empty auth, code 4098, the MD5 of the password and a fixed nickname.
		post("", 4098, new JSONObject().put("username", phone).put("password", MD5.md5ForString(pwd)).put("nickname", "nick"));
	}

	/**
	 * setText replaces the field's content, which the case loop and the repeated entries above
	 * depend on.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}
}
