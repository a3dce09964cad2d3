/*
 * Robolectric tests that drive the tab screens (the main tab host, the find and me tabs, the
 * account and profile editor, feedback and the push receiver) and check each one against the
 * screens it starts and against the state recorded by the backend. A test first calls signedIn
 * when it needs an account. It then launches one activity, clicks views by id with click, and
 * takes each started Intent from the queue with started(), which checks the target class and
 * consumes the Intent. Server-side results arrive after the click, so they are awaited with
 * waitFor. Some tests set the SIP service's static instance, and it is cleared after every test.
 */
package com.gallazo.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.gallazo.bbt.activity.AboutActivity;
import com.gallazo.bbt.activity.AccountManagerActivity;
import com.gallazo.bbt.activity.FeedbackActivity;
import com.gallazo.bbt.activity.FindActivity;
import com.gallazo.bbt.activity.LoginActivity;
import com.gallazo.bbt.activity.MainActivity;
import com.gallazo.bbt.activity.MySelfActivity;
import com.gallazo.bbt.activity.SetUserInfoActivity;
import com.gallazo.bbt.activity.WebViewActivity;
import com.gallazo.bbt.activity.WeiChatQRCodeActivity;
import com.gallazo.bbt.data.UserInfo;
import com.gallazo.bbt.service.SipService;
import com.gallazo.bbt.utils.AccountManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, the find and me tabs' screens, account, feedback, push receiver. */
public class TabsJobsTest extends Harness {
	/**
	 * The phone number of the test account; it is also the key passed to user(...) to read that
	 * account's fields such as pushid, nickname and uid.
	 */
	private static final String PHONE = "13800000002";

	/**
	 * sServiceInstance is static, so a service set by one test would otherwise still be set in the
	 * next one.
	 */
	@After
	public void stopSipService() throws Exception {
		sipService(false);
	}

	@Test
	public void mainSwitchesTabsChecksAuthAndSendsThePushId() throws Exception {
		signedIn(PHONE, "secret1");
		MainActivity main = launch(MainActivity.class);
		TabHost host = main.getTabHost();
		assertEquals("tab_device", host.getCurrentTabTag());
		// buttons and tabs are parallel arrays: clicking buttons[i] must show tabs[i] and leave
		// only that radio button checked (for example, i = 1 clicks main_tab_find and expects
		// "tab_find"); device is last, so the loop ends on the starting tab.
		int[] buttons = {R.id.main_tab_sharecenter, R.id.main_tab_find, R.id.main_tab_myself, R.id.main_tab_device};
		String[] tabs = {"tab_sharecenter", "tab_find", "tab_myself", "tab_device"};
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertEquals(tabs[i], host.getCurrentTabTag());
			for (int b : buttons) {
				assertEquals(b == buttons[i], ((RadioButton) main.findViewById(b)).isChecked());
			}
		}
		// Runs the main-looper tasks that fall due within three seconds of the paused clock; the
		// registration id must be set by then, as the next assert requires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		String pushId = JPushInterface.getRegistrationID(app());
		assertFalse(pushId.isEmpty());
		// The condition is a lambda, so the stored pushid is read again on each check until the
		// app's request has reached the server.
		waitFor(() -> pushId.equals(user(PHONE).optString("pushid")));
		// No screen was started, so the auth check passed; compare staleAuthLogsOutToLogin, where
		// LoginActivity is started.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void staleAuthLogsOutToLogin() throws Exception {
		signedIn(PHONE, "secret1");
		// the same account logs in elsewhere: the stored auth is no longer the current one
		post("", 4096, new JSONObject().put("username", PHONE).put("password", AccountManager.instance(app()).getAccountInfo().password));
		sipService(true);
		MainActivity main = launch(MainActivity.class);
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		assertFalse(AccountManager.instance(app()).isLogin());
		assertEquals(app().getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upgradeDialogShowsTheServerVersionAndInstallsTheDownload() throws Exception {
		signedIn(PHONE, "secret1");
		MainActivity main = launch(MainActivity.class);
		// The upgrade check answers later than launch, so the test waits until a dialog exists and
		// is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		JSONObject upgrade = backend.state().getJSONObject("upgrade");
		assertEquals(upgrade.getString("versionName"), ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
		dialog.findViewById(R.id.dialog_positive).performClick();
		Intent install = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The download is read back from the file path in the install Intent, so the test proves
		// it was saved to disk.
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		assertEquals(4096, apk.length);
		// The backend fills all 4096 bytes with (byte) versionCode, so the first byte matches only
		// while versionCode fits in a byte: 2 gives 2, but 200 would be stored as -56 and this
		// assert would fail.
		assertEquals(upgrade.getInt("versionCode"), apk[0]);
	}

	@Test
	public void findTabOpensQrCodeShopForumAndHotline() {
		FindActivity find = launch(FindActivity.class);
		click(find, R.id.btn_weichat);
		launch(WeiChatQRCodeActivity.class, started(find, WeiChatQRCodeActivity.class));
		click(find, R.id.btn_tmall);
		WebViewActivity page = launch(WebViewActivity.class, started(find, WebViewActivity.class));
		assertEquals("http://shop.example/vshop/Index?PageId=343760",
				shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
		click(find, R.id.btn_bbs);
		assertEquals("http://shop.example/forum/home", started(find, WebViewActivity.class).getStringExtra("url"));
		click(find, R.id.btn_hotcall);
		// The dial Intent has no component, so started() cannot be used here: its getComponent()
		// would be null.
		Intent dial = shadowOf(find).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:4000000000"), dial.getData());
	}

	@Test
	public void meTabShowsTheUserAndOpensItsScreens() throws Exception {
		signedIn(PHONE, "secret1");
		MySelfActivity me = launch(MySelfActivity.class);
		assertEquals("nick", ((TextView) me.findViewById(R.id.tv_item_name)).getText().toString());
		click(me, R.id.view_item_account_manager);
		started(me, AccountManagerActivity.class);
		click(me, R.id.layout_item_faq);
		assertEquals("file:///android_asset/help.html", started(me, WebViewActivity.class).getStringExtra("url"));
		click(me, R.id.layout_item_feedback);
		started(me, FeedbackActivity.class);
		click(me, R.id.layout_item_about);
		assertTrue(started(me, WebViewActivity.class).getStringExtra("url").startsWith("http://site.example/"));
		click(me, R.id.layout_item_version);
		AboutActivity about = launch(AboutActivity.class, started(me, AboutActivity.class));
		assertEquals(app().getString(R.string.about_version, "1.0"),
				((TextView) about.findViewById(R.id.tv_version)).getText().toString());
	}

	@Test
	public void accountEditsNicknameEmailAndBirthday() throws Exception {
		signedIn(PHONE, "secret1");
		// The controller is kept so that the same screen can be paused and resumed at the end of
		// the test.
		ActivityController<AccountManagerActivity> screen = Robolectric.buildActivity(AccountManagerActivity.class).setup();
		AccountManagerActivity account = screen.get();
		assertEquals(PHONE, ((TextView) account.findViewById(R.id.tv_item_phone)).getText().toString());
		assertEquals("nick", ((TextView) account.findViewById(R.id.tv_item_nick_name)).getText().toString());
		click(account, R.id.view_item_email);
		SetUserInfoActivity edit = launch(SetUserInfoActivity.class, started(account, SetUserInfoActivity.class));
		assertEquals("nick", ((EditText) edit.findViewById(R.id.edt_nick_name)).getText().toString());
		((EditText) edit.findViewById(R.id.edt_nick_name)).setText("小红");
		((EditText) edit.findViewById(R.id.edt_email)).setText("me@mail.example");
		click(edit, R.id.tv_birthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here, so 5 is June, and the label reads "2015-06-01".
		picker.updateDate(2015, 5, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the positive click posted to the main looper before the label is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2015-06-01", ((TextView) edit.findViewById(R.id.tv_birthday)).getText().toString());
		click(edit, R.id.btn_commit);
		// Commit finishes the screen only after the server accepts the change, so waiting for
		// isFinishing also waits for the request.
		waitFor(edit::isFinishing);
		JSONObject u = user(PHONE);
		assertEquals("小红", u.getString("nickname"));
		assertEquals("me@mail.example", u.getString("email"));
		assertEquals("2015-06-01", u.getString("birthday"));
		UserInfo stored = AccountManager.instance(app()).getAccountInfo();
		assertEquals("小红 me@mail.example 2015-06-01", stored.nickName + " " + stored.email + " " + stored.birthday);
		// The nickname must change after resume alone, so the screen has to read the stored
		// account again when it resumes.
		screen.pause().resume();
		assertEquals("小红", ((TextView) account.findViewById(R.id.tv_item_nick_name)).getText().toString());
	}

	@Test
	public void logoutClearsTheAccountAndOpensLogin() throws Exception {
		signedIn(PHONE, "secret1");
		sipService(true);
		AccountManagerActivity account = launch(AccountManagerActivity.class);
		click(account, R.id.btn_logout);
		started(account, LoginActivity.class);
		assertFalse(AccountManager.instance(app()).isLogin());
	}

	@Test
	public void feedbackNeedsContentAndContactThenReachesTheServer() throws Exception {
		signedIn(PHONE, "secret1");
		FeedbackActivity feedback = launch(FeedbackActivity.class);
		click(feedback, R.id.btn_commit);
		// Content is checked before contact: an empty form reports only the content hint.
		assertEquals(app().getString(R.string.feedback_content_hint), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.edt_feedback_content)).setText("机器人很可爱");
		click(feedback, R.id.btn_commit);
		assertEquals(app().getString(R.string.feedback_contact_hint), ShadowToast.getTextOfLatestToast());
		// Nothing reaches the server until both fields are filled.
		assertEquals(0, backend.state().getJSONArray("feedback").length());
		((EditText) feedback.findViewById(R.id.edt_feedback_contact)).setText("qq 10000");
		click(feedback, R.id.btn_commit);
		waitFor(feedback::isFinishing);
		JSONArray all = backend.state().getJSONArray("feedback");
		assertEquals(1, all.length());
		// The three fields are joined with | so that one assert compares them all.
		assertEquals("机器人很可爱|qq 10000|" + user(PHONE).getInt("uid"), all.getJSONObject(0).getString("content") + "|"
				+ all.getJSONObject(0).getString("contact") + "|" + all.getJSONObject(0).getInt("uid"));
	}

	@Test
	public void pushReceiverLogsTheRegistrationId() {
		// Needs no sign-in: the registration broadcast alone must make the receiver log the
		// current id under the tag MyReceiver.
		waitFor(() -> !JPushInterface.getRegistrationID(app()).isEmpty() && ShadowLog.getLogsForTag("MyReceiver").stream()
				.anyMatch(l -> l.msg.equals("onReceive, ACTION_REGISTRATION_ID pushid=" + JPushInterface.getRegistrationID(app()))));
	}

	/** The SIP service as a login leaves it running (Robolectric creates no started service by itself). */
	private static void sipService(boolean running) throws Exception {
		Field f = SipService.class.getDeclaredField("sServiceInstance");
		f.setAccessible(true);
		// buildService(...).get() gives an instance without running onCreate; reflection is needed
		// because the field is private.
		f.set(null, running ? Robolectric.buildService(SipService.class).get() : null);
	}

	/**
	 * Started Intents queue up in order, so every expected start must be consumed here, or a later
	 * call would return an older Intent; a missing start fails with a NullPointerException.
	 */
	private static Intent started(Activity a, Class<?> cls) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void click(Activity a, int id) {
		// An id that is not in the current layout gives null and fails with a
		// NullPointerException.
		a.findViewById(id).performClick();
	}
}
