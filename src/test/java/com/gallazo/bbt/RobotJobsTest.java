/*
 * Tests for the robot-management screens: the robot list, binding by typed IMEI or scanned QR
 * code, the admin centre, the remote switches, the family list and the robot zone. Each test puts
 * state in place on the backend through Harness, opens a screen, clicks it as a user would and
 * then checks either the next started intent or the backend state read back through robot() and
 * users(). Screens that need a robot get the seed robot 10001 in the same bundle the robot list
 * hands on, built by robotIntent.
 */
package com.gallazo.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gallazo.bbt.activity.ActionsActivity;
import com.gallazo.bbt.activity.AdminCenterActivity;
import com.gallazo.bbt.activity.BindDeviceActivity;
import com.gallazo.bbt.activity.CustomsActivity;
import com.gallazo.bbt.activity.DeviceActivity;
import com.gallazo.bbt.activity.EventsActivity;
import com.gallazo.bbt.activity.FamilyMgrActivity;
import com.gallazo.bbt.activity.RemoteMgrActivity;
import com.gallazo.bbt.activity.StudyDiaryActivity;
import com.gallazo.bbt.activity.VideoCallActivity;
import com.gallazo.bbt.activity.VoiceCallActivity;
import com.gallazo.bbt.activity.XbZoneActivity;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.MD5;
import com.gallazo.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RobotJobsTest extends Harness {
	/**
	 * The seed robot's IMEI on the backend.
	 */
	static final String IMEI = "860000000010001";

	/** The seed robot 10001 as the robot list hands it on. */
	static Intent robotIntent(Class<?> cls) {
		Bundle b = new Bundle();
		// The screens read this under robot_info in the bundle, with apsn 10001 and this IMEI.
		b.putSerializable("robot_info", new RobotInfo(10001, "小宝", "", IMEI, "", 1));
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("bundle", b);
	}

	/** Lays the list out and returns its row i. */
	static View row(ListView lv, int i) {
		// A ListView creates no child rows until it is measured and laid out, so 720 by 2000
		// pixels are forced here. getChildAt returns null when the list has fewer rows than i.
		lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 720, 2000);
		return lv.getChildAt(i);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void waitToast(Activity a, int res) {
		// Only the newest toast counts. An earlier toast with the same text would also satisfy
		// this wait.
		waitFor(() -> a.getString(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The seed robot 10001 on the backend. */
	JSONObject robot() {
		// robots[0] is the seed robot. A state without robots throws on the next call.
		return backend.state().optJSONArray("robots").optJSONObject(0);
	}

	JSONArray users() {
		// These are the uids bound to the robot, as the family test shows by comparing the array
		// with [uid].
		return robot().optJSONArray("users");
	}

	@Test
	public void robotListFromServerAndCacheAndCallMenu() throws Exception {
		String auth = signedIn("13800000001", "123456");
		// The controller is kept so that the screen can be paused and resumed after the bind,
		// which reloads the list.
		ActivityController<DeviceActivity> c = Robolectric.buildActivity(DeviceActivity.class).setup();
		DeviceActivity d = c.get();
		View noBind = d.findViewById(R.id.layout_no_bind);
		// With no robot bound, the list screen shows the bind prompt.
		waitFor(() -> noBind.getVisibility() == View.VISIBLE);
		d.findViewById(R.id.btn_bind).performClick();
		assertEquals(BindDeviceActivity.class.getName(), nextStarted(d).getComponent().getClassName());

		bind(auth, IMEI);
		// Binding happens on the backend, and only this pause and resume makes the screen fetch
		// the list again.
		c.pause().resume();
		ListView lv = (ListView) d.findViewById(R.id.lv_device);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals(View.INVISIBLE, noBind.getVisibility());
		assertEquals("小宝", text(row(lv, 0), R.id.tv_name));
		row(lv, 0).findViewById(R.id.tv_admin).performClick();
		assertEquals(IMEI, ((RobotInfo) nextStarted(d).getBundleExtra("bundle").getSerializable("robot_info")).imei);

		// Each dialog item maps to the screen at the same index. Safe monitor uses the video call
		// screen too.
		int[] items = {R.id.layout_video_call, R.id.layout_voice_call, R.id.layout_safe_monitor};
		Class<?>[] screens = {VideoCallActivity.class, VoiceCallActivity.class, VideoCallActivity.class};
		for (int i = 0; i < items.length; i++) {
			// The dialog is opened again on every round, because each item click leaves the
			// dialog.
			row(lv, 0).findViewById(R.id.iv_state).performClick();
			ShadowDialog.getLatestDialog().findViewById(items[i]).performClick();
			Intent call = nextStarted(d);
			assertEquals(screens[i].getName(), call.getComponent().getClassName());
			assertEquals("outgoing", call.getStringExtra("direction"));
			assertEquals(IMEI, call.getStringExtra("phone"));
			assertEquals(10001, ((RobotInfo) call.getBundleExtra("bundle").getSerializable("robot_info")).apsn);
		}

		// with the server gone, a new list screen still shows the robot from its cache
		backend.stop();
		DeviceActivity again = launch(DeviceActivity.class);
		waitToast(again, R.string.request_server_exception);
		ListView lv2 = (ListView) again.findViewById(R.id.lv_device);
		assertEquals("小宝", text(row(lv2, 0), R.id.tv_name));
	}

	@Test
	public void bindByTypedImeiRefusesAWrongCode() throws Exception {
		signedIn("13800000001", "123456");
		BindDeviceActivity b = launch(BindDeviceActivity.class);
		b.findViewById(R.id.btn_input_imei).performClick();
		((TextView) b.findViewById(R.id.edt_imei)).setText(IMEI);
		b.findViewById(R.id.tv_get_code).performClick();
		waitToast(b, R.string.request_bind_device_get_code_success);
		String code = backend.idCode(IMEI);

		((TextView) b.findViewById(R.id.edt_id_code)).setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
		b.findViewById(R.id.btn_bind_finish).performClick();
		waitToast(b, R.string.request_error_icode_error);
		assertFalse(b.isFinishing());
		// A wrong code keeps the screen open and binds nobody.
		assertEquals(0, users().length());

		((TextView) b.findViewById(R.id.edt_id_code)).setText(code);
		b.findViewById(R.id.btn_bind_finish).performClick();
		waitFor(b::isFinishing);
		// After a bind the screen finishes with RESULT_OK, and the robot gains one user.
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals(1, users().length());
	}

	@Test
	public void bindByScanningTheQrCode() throws Exception {
		signedIn("13800000001", "123456");
		BindDeviceActivity b = launch(BindDeviceActivity.class);
		b.findViewById(R.id.btn_scan_imei).performClick();
		// The scan screen is started for a result, so its intent is taken from the result queue.
		Intent scan = shadowOf(b).getNextStartedActivityForResult().intent;
		// Camera 0 must be known before the capture screen opens its camera.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CaptureActivity capture = launch(CaptureActivity.class, scan);

		// the IMEI's QR code on a white NV21 preview frame of 640x480
		BitMatrix qr = new QRCodeWriter().encode(IMEI, BarcodeFormat.QR_CODE, 300, 300);
		// An NV21 frame of 640x480 takes 307200 luma bytes plus half that for the interleaved
		// chroma, 460800 bytes in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// The chroma bytes are set to the neutral 128, so the frame is plain grey scale.
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				// The 300x300 code is centred: (640 - 300) / 2 = 170 across and (480 - 300) / 2 =
				// 90 down. A set module becomes a black luma byte.
				frame[(y + 90) * 640 + x + 170] = qr.get(x, y) ? 0 : (byte) 255;
			}
		}
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		// The frame is fed straight to the preview callback, and decoding it finishes the capture
		// screen.
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		// The result is handed back by hand, because the two screens are not linked in this test.
		shadowOf(b).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());

		assertEquals(IMEI, text(b, R.id.tv_scan_result));
		// After a scan the screen asks for the code by itself, with no click.
		waitToast(b, R.string.request_bind_device_get_code_success);
		((TextView) b.findViewById(R.id.edt_id_code)).setText(backend.idCode(IMEI));
		b.findViewById(R.id.btn_bind_finish).performClick();
		waitFor(b::isFinishing);
		assertEquals(1, users().length());
	}

	/** The phone's contacts: one person, id 7, with one number. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Both the id and the number are in one cursor, so either lookup the app makes finds
			// what it reads.
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.CommonDataKinds.Phone.NUMBER});
			// The contact is found either by a URI ending in contacts/7 or by a selection whose
			// first argument is 7. Any other query gets an empty cursor.
			if (uri.toString().endsWith("/contacts/7") || args != null && args[0].equals("7")) {
				c.addRow(new Object[] {7, "13900000007"});
			}
			return c;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void adminCentreOpensItsScreensInvitesAndUnbinds() throws Exception {
		bind(signedIn("13800000001", "123456"), IMEI);
		AdminCenterActivity a = launch(AdminCenterActivity.class, robotIntent(AdminCenterActivity.class));
		assertEquals("小宝", text(a, R.id.tv_device_name));
		assertEquals(IMEI, text(a, R.id.tv_device_id));

		int[] items = {R.id.layout_remote_management, R.id.layout_family_management, R.id.layout_xb_zone};
		Class<?>[] screens = {RemoteMgrActivity.class, FamilyMgrActivity.class, XbZoneActivity.class};
		for (int i = 0; i < items.length; i++) {
			a.findViewById(items[i]).performClick();
			Intent next = nextStarted(a);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(IMEI, ((RobotInfo) next.getBundleExtra("bundle").getSerializable("robot_info")).imei);
		}

		// The provider is registered under the contacts authority, so the app's contact lookups
		// reach it.
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		a.findViewById(R.id.layout_invite).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The result is the URI of contact 7, which the app resolves through the provider to the
		// number in the SMS intent.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		Intent sms = nextStarted(a);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900000007", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("邀请"));

		a.findViewById(R.id.btn_unbind).performClick();
		// An unbind finishes the screen with RESULT_OK and leaves the robot with no users.
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(0, users().length());
	}

	@Test
	public void remoteSwitchesLoadAndAChangeReachesTheServer() throws Exception {
		bind(signedIn("13800000001", "123456"), IMEI);
		RemoteMgrActivity r = launch(RemoteMgrActivity.class, robotIntent(RemoteMgrActivity.class));
		CompoundButton voice = (CompoundButton) r.findViewById(R.id.sb_voice_prompt);
		CompoundButton follow = (CompoundButton) r.findViewById(R.id.sb_smart_follow);
		CompoundButton env = (CompoundButton) r.findViewById(R.id.sb_env_prompt);
		// The loaded switches show voice and environment prompts on and smart follow off.
		waitFor(() -> voice.isChecked() && env.isChecked());
		assertFalse(follow.isChecked());
		r.findViewById(R.id.layout_action_custom).performClick();
		assertEquals(ActionsActivity.class.getName(), nextStarted(r).getComponent().getClassName());

		follow.performClick();
		// A click on one switch sends all three, as the unchanged values of the other two show.
		waitFor(() -> robot().optJSONObject("switches").optInt("auto_follow") == 1);
		assertEquals(1, robot().optJSONObject("switches").getInt("voice_broadcast"));
		assertEquals(1, robot().optJSONObject("switches").getInt("environment_waring"));

		// opened again: the last set values show, and no set of its own is sent
		RemoteMgrActivity again = launch(RemoteMgrActivity.class, robotIntent(RemoteMgrActivity.class));
		// The wait lasts until the newest dialog is closed, so the switches have loaded before
		// they are read.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(((CompoundButton) again.findViewById(R.id.sb_smart_follow)).isChecked());
		// The server value is still 1, so reopening sent no change.
		assertEquals(1, robot().optJSONObject("switches").getInt("auto_follow"));
	}

	@Test
	public void familyListsTheRobotsUsersAndRemovesOne() throws Exception {
		// The other account is registered with a raw post, so the app stays logged in as the
		// account from signedIn below.
		JSONObject other = post("", 4098, new JSONObject().put("username", "13800000002")
				.put("password", MD5.md5ForString("123456")).put("nickname", "奶奶"));
		// The other account is bound first, so it heads the family list.
		bind(other.getJSONObject("head").getString("auth"), IMEI);
		bind(signedIn("13800000001", "123456"), IMEI);
		FamilyMgrActivity f = launch(FamilyMgrActivity.class, robotIntent(FamilyMgrActivity.class));
		ListView lv = (ListView) f.findViewById(R.id.lv_family);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		View first = row(lv, 0);
		assertEquals("奶奶", text(first, R.id.tv_name));
		assertEquals("13800000002", text(first, R.id.tv_phone));

		first.findViewById(R.id.btn_remove).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("13800000001", text(row(lv, 0), R.id.tv_phone));
		// The removal reaches the backend, and only the app user's uid stays bound.
		assertEquals("[" + AccountManager.instance(f).getAccountInfo().uid + "]", users().toString());
	}

	@Test
	public void robotZoneOpensHabitsEventsAndStudyDiary() {
		// No login is needed, because this screen only starts other screens with the robot it was
		// given.
		XbZoneActivity z = launch(XbZoneActivity.class, robotIntent(XbZoneActivity.class));
		int[] items = {R.id.layout_living_habit, R.id.layout_event_prompt, R.id.layout_study_diary};
		Class<?>[] screens = {CustomsActivity.class, EventsActivity.class, StudyDiaryActivity.class};
		for (int i = 0; i < items.length; i++) {
			z.findViewById(items[i]).performClick();
			Intent next = nextStarted(z);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(10001, ((RobotInfo) next.getBundleExtra("bundle").getSerializable("robot_info")).apsn);
		}
		// Learning park only shows a toast and starts no screen.
		z.findViewById(R.id.layout_learning_park).performClick();
		assertEquals(z.getString(R.string.comming_soon), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(z).getNextStartedActivity());
	}
}
