/*
 * Drives the SIP service and the call screens end to end. The phone side uses the backend through
 * the app, and the robot side sends plain datagrams to the VoIP engine. registered() creates the
 * service and collects every state code the service broadcasts into states, in the order received,
 * and the tests assert on that sequence. open() and ringing() record each call screen's controller
 * so that the @After method can end any live call, tear down those screens and destroy the
 * service. Under JUnit ordering that method runs before Harness stops the backend.
 */
package com.gallazo.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallazo.bbt.activity.DeviceActivity;
import com.gallazo.bbt.activity.VideoCallActivity;
import com.gallazo.bbt.activity.VoiceCallActivity;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.service.SipService;
import com.gallazo.bbt.utils.Common;
import com.valsaza.voip.sipenginev2.Call;
import com.valsaza.voip.sipenginev2.CallState;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class CallJobsTest extends Harness {
	/**
	 * The robot's IMEI. It is also the caller id that the robot's INVITE carries and that the call
	 * screens show.
	 */
	private static final String IMEI = "860000000010001";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Written by the receiver registered in registered() and read by the waitFor conditions on the
	 * main thread.
	 */
	private final List<Integer> states = new ArrayList<Integer>();
	private ServiceController<SipService> service;
	/**
	 * Only screens opened through open() are listed here. Screens started with launch() are not
	 * torn down by stopService.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Logs in, starts the SIP service as the app gets it and reports the network: the account registers. */
	private String registered(String phone) throws Exception {
		// The password matters only for the stored login. The returned auth lets tests post
		// further commands as this user.
		String auth = signedIn(phone, "123456");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Yields -1 when a broadcast lacks the extra, so that -1 would show up in the
				// asserted sequences.
				states.add(intent.getIntExtra("key_state_code", -1));
			}
		}, new IntentFilter("com.gallazo.bbt.sipservice.state"));
		// the phone can play the app's ring tone
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.ringtone_long), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The service must exist before the connectivity broadcast goes out, because that
		// broadcast is what starts the registration.
		service = Robolectric.buildService(SipService.class).create();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> states.contains(2));
		return auth;
	}

	/** Ends a call still going as the robot would, closes the call screens, then stops the service. */
	@After
	public void stopService() throws Exception {
		if (call() != null) {
			// The count is taken before BYE is sent, so only a state broadcast arriving after it,
			// together with a cleared call, ends the wait.
			int n = states.size();
			robot("BYE");
			waitFor(() -> states.size() > n && call() == null);
		}
		for (ActivityController<?> c : screens) {
			// Every listed controller must still be started and resumed. A test that destroys a
			// screen itself removes it from the list first, as callsWithoutNetworkFailAndClose
			// does.
			c.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
	}

	/** The robot's side: a datagram to the VoIP engine. */
	private static void robot(String msg) throws Exception {
		byte[] b = msg.getBytes(StandardCharsets.UTF_8);
		// A new socket is used per message and closed at once, so nothing waits for a reply.
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 5060));
		}
	}

	/** The screen the service starts for an incoming call, resolved by its action as the system does. */
	private <T extends Activity> T ringing(Class<T> cls, String action, String caller) {
		Intent[] next = new Intent[1];
		// The one-element array carries the started intent out of the lambda, which can only
		// capture effectively final locals.
		waitFor(() -> (next[0] = shadowOf(service.get()).getNextStartedActivity()) != null);
		assertEquals(action, next[0].getAction());
		assertEquals(caller, next[0].getStringExtra("phone"));
		// Resolving the action through the package manager checks that the manifest routes this
		// action to cls, since the service's intent names no class.
		assertEquals(cls.getName(), app.getPackageManager().resolveActivity(next[0], 0).activityInfo.name);
		// The copy keeps the service's intent unchanged while the screen is opened with an
		// explicit class.
		return open(cls, new Intent(next[0]).setClass(app, cls));
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() runs the activity through create, start and resume, so the screen is visible and
		// its controller is ready for the pause, stop and destroy calls in stopService.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		return c.get();
	}

	private static Call call() {
		// Reads SipService's private static sCall, which is null whenever no call is live. The
		// tests use that null to see a call cleared.
		return ReflectionHelpers.getStaticField(SipService.class, "sCall");
	}

	private static String text(View v, int id) {
		// The cast fails if the id belongs to a view that is not a TextView.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void idle(long ms) {
		// Advances the main looper clock by ms and runs every task due by then. idle(1500) is
		// enough for the delayed close of the call screens in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void networkBroadcastRegistersTheAccount() throws Exception {
		registered("13800000101");
		assertEquals(Arrays.asList(1, 2), states);
		assertTrue(SipService.instance().profileIsRegistered());

		// the network goes away: registration fails; it comes back: the account registers again
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so that it can be put back after the outage.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Three codes means exactly one more broadcast arrived after the first registration.
		waitFor(() -> states.size() == 3);
		assertEquals(4, (int) states.get(2));
		assertFalse(SipService.instance().profileIsRegistered());
		shadowOf(cm).setActiveNetworkInfo(net);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Five codes means the restored network produced a second registration that repeats the
		// first pair of codes.
		waitFor(() -> states.size() == 5);
		assertEquals(Arrays.asList(1, 2, 4, 1, 2), states);
	}

	@Test
	public void voiceCallFromTheRobotList() throws Exception {
		String auth = registered("13800000102");
		bind(auth, IMEI);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// With a maximum range of 5, the event value 1 below is nearer than the maximum and blanks
		// the screen. The value 5 equals the maximum, counts as far and shows the screen again.
		shadowOf(proximity).setMaximumRange(5);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(proximity);

		DeviceActivity d = launch(DeviceActivity.class);
		ListView lv = (ListView) d.findViewById(R.id.lv_device);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		// The row is created directly from the adapter. A click on its state icon opens the dialog
		// of call kinds.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_state).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_voice_call).performClick();
		VoiceCallActivity v = open(VoiceCallActivity.class, nextStarted(d));
		assertEquals(IMEI, text(v.getWindow().getDecorView(), R.id.tv_caller));
		View root = v.getWindow().getDecorView();
		waitFor(() -> text(root, R.id.tv_state).equals(v.getString(R.string.call_ringing)));
		// The timer shows 00:02 only after two seconds of call time, which proves that the call
		// ran with the time row shown.
		waitFor(() -> text(root, R.id.tv_time).equals("00:02"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.layout_time).getVisibility());

		v.findViewById(R.id.btn_mute).performClick();
		// The mute button is checked on the engine's audio stream rather than on the button's own
		// state.
		assertTrue(call().GetMediaStream().GetAudioStream().GetMicMute());
		v.findViewById(R.id.btn_speaker).performClick();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(am.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());

		// held to the ear the screen blanks, taken away it shows again
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {1}).build());
		assertEquals(View.INVISIBLE, v.findViewById(R.id.layout_main).getVisibility());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5}).build());
		assertEquals(View.VISIBLE, v.findViewById(R.id.layout_main).getVisibility());

		v.findViewById(R.id.btn_call_hangup).performClick();
		waitFor(() -> text(root, R.id.tv_state).equals(v.getString(R.string.endcall)));
		// The call is cleared as soon as the end state shows, while the screen closes only after
		// the idle below.
		assertNull(call());
		idle(1500);
		assertTrue(v.isFinishing());
	}

	@Test
	public void incomingVoiceCallAnsweredAndEndedByTheRobot() throws Exception {
		registered("13800000103");
		robot("INVITE " + IMEI + " audio");
		VoiceCallActivity v = ringing(VoiceCallActivity.class, "com.gallazo.bbt.voice.call", IMEI);
		View root = v.getWindow().getDecorView();
		assertEquals(IMEI, text(root, R.id.tv_caller));
		// The incoming buttons show until the call is answered, and then the call buttons replace
		// them.
		assertEquals(View.VISIBLE, v.findViewById(R.id.layout_incoming_button).getVisibility());

		v.findViewById(R.id.btn_incoming_answer).performClick();
		waitFor(() -> v.findViewById(R.id.layout_call_button).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, v.findViewById(R.id.layout_incoming_button).getVisibility());

		robot("BYE " + IMEI);
		waitFor(() -> text(root, R.id.tv_state).equals(v.getString(R.string.endcall)));
		idle(1500);
		assertTrue(v.isFinishing());
	}

	@Test
	public void incomingVideoCallTalkRecordsAndSnaps() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone has its storage card
		registered("13800000104");
		robot("INVITE " + IMEI + " video");
		VideoCallActivity a = ringing(VideoCallActivity.class, "com.gallazo.bbt.call", IMEI);
		// The incoming view is reached through its fragment tag, because the activity swaps
		// fragments for each call phase.
		View incoming = a.getSupportFragmentManager().findFragmentByTag("video_incoming").getView();
		assertEquals(IMEI, text(incoming, R.id.tv_caller));

		incoming.findViewById(R.id.btn_answer).performClick();
		// The talk fragment is added after the answer and its view later still, so the wait needs
		// both.
		Fragment[] talk = new Fragment[1];
		waitFor(() -> (talk[0] = a.getSupportFragmentManager().findFragmentByTag("video_talk")) != null
				&& talk[0].getView() != null);
		View t = talk[0].getView();
		// The wait lasts until the first statistics reach the debug line.
		waitFor(() -> text(t, R.id.tv_debug_bitrate).equals("Rx: 512kbps/15fps, Tx: 512kbps/15fps"));
		assertTrue(text(t, R.id.tv_debug_video_size).startsWith("Rx Video Size: 640 x 480"));

		// front camera (mounted at 270 degrees) to back camera (at 90)
		assertEquals(270, call().GetMediaStream().GetVideoStream().GetCaptureRotation());
		t.findViewById(R.id.btn_switch_camera).performClick();
		assertEquals(90, call().GetMediaStream().GetVideoStream().GetCaptureRotation());
		File dir = new File(Common.getRecordDir());
		t.findViewById(R.id.btn_capture).performClick();
		t.findViewById(R.id.btn_record).performClick();
		// The time row shows for as long as recording runs.
		assertEquals(View.VISIBLE, t.findViewById(R.id.layout_time).getVisibility());
		idle(1000);
		t.findViewById(R.id.btn_record).performClick();
		assertEquals(View.INVISIBLE, t.findViewById(R.id.layout_time).getVisibility());
		File[] files = dir.listFiles();
		// Sorting by name puts bbt_capture before bbt_record because c sorts before r, so index 0
		// is the photo and index 1 is the clip.
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertTrue(files[0].getName().matches("bbt_capture-\\d+\\.jpg") && files[0].length() > 100);
		assertTrue(files[1].getName().matches("bbt_record-\\d+\\.mp4") && files[1].length() > 100);

		t.findViewById(R.id.btn_hangup).performClick();
		// The screen finishes on the hangup click itself. The state broadcast from the service
		// comes later, so it is waited for.
		assertTrue(a.isFinishing());
		waitFor(() -> states.contains(15));
	}

	@Test
	public void safeMonitorCallShowsTheStatsAndMovesTheRobot() throws Exception {
		String auth = registered("13800000105");
		bind(auth, IMEI);
		DeviceActivity d = launch(DeviceActivity.class);
		ListView lv = (ListView) d.findViewById(R.id.lv_device);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_state).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_safe_monitor).performClick();
		VideoCallActivity a = open(VideoCallActivity.class, nextStarted(d));
		// Before the robot answers, the wait fragment shows the called IMEI.
		assertEquals(IMEI, text(a.getSupportFragmentManager().findFragmentByTag("video_wait").getView(), R.id.tv_called));
		// the phone is put away while the robot answers, then taken up again
		ActivityController<?> c = screens.get(0).pause().stop();
		waitFor(() -> states.contains(17));
		// idle(0) runs only the tasks already due while the screen is stopped. Then the screen is
		// restarted and resumed.
		idle(0);
		c.restart().resume();
		Fragment[] talk = new Fragment[1];
		waitFor(() -> (talk[0] = a.getSupportFragmentManager().findFragmentByTag("video_talk")) != null
				&& talk[0].getView() != null);
		View t = talk[0].getView();
		waitFor(() -> text(t, R.id.tv_debug_bitrate).equals("Rx: 512kbps/15fps, Tx: 512kbps/15fps"));
		assertTrue(text(t, R.id.tv_debug_video_size).startsWith("Rx Video Size: 640 x 480"));

		int[] buttons = {R.id.btn_body_up, R.id.btn_body_down, R.id.btn_body_left, R.id.btn_body_right,
				R.id.btn_head_left, R.id.btn_head_right, R.id.btn_head_up, R.id.btn_head_down};
		// The clicks go out in array order, and the backend keeps them in the order received,
		// which gives the expected list.
		for (int b : buttons) {
			t.findViewById(b).performClick();
		}
		// moves() yields "null" until the backend has recorded moves, so the wait keeps looping
		// until then.
		waitFor(() -> moves().equals("[1,2,3,4,6,7,8,9]"));

		// a robot no longer bound refuses the move
		post(auth, 4148, new JSONObject().put("apsn", 10001));
		t.findViewById(R.id.btn_body_up).performClick();
		waitFor(() -> a.getString(R.string.request_error_no_binding_device).equals(ShadowToast.getTextOfLatestToast()));
		// After the move is refused, the backend's list is unchanged.
		assertEquals("[1,2,3,4,6,7,8,9]", moves());
	}

	/** The moves the backend passed on to the seed robot 10001. */
	private String moves() {
		try {
			// opt returns null when the robot has no moves yet, and valueOf turns that into
			// "null". The JSON array prints with no spaces. A checked exception is wrapped so that
			// moves() can be used inside waitFor lambdas.
			return String.valueOf(backend.state().getJSONArray("robots").getJSONObject(0).opt("moves"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void callsWithoutNetworkFailAndClose() throws Exception {
		registered("13800000108");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The calls below are placed only after the lost network has shown up as a state.
		waitFor(() -> states.contains(4));

		Bundle b = new Bundle();
		b.putSerializable("robot_info", new RobotInfo(10001, "小宝", "", IMEI, "", 1));
		// The intent has the same shape as the one the robot list sends for an outgoing call, with
		// the robot in the bundle under robot_info.
		Intent out = new Intent().putExtra("direction", "outgoing").putExtra("phone", IMEI).putExtra("bundle", b);
		VoiceCallActivity v = open(VoiceCallActivity.class, new Intent(out).setClass(app, VoiceCallActivity.class));
		waitFor(() -> text(v.getWindow().getDecorView(), R.id.tv_state).equals(v.getString(R.string.call_result_not_conned)));
		idle(1500);
		assertTrue(v.isFinishing());
		assertNull(call());
		// the closed call screen leaves the phone's audio in its normal mode
		screens.remove(0).pause().stop().destroy();
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());

		VideoCallActivity a = open(VideoCallActivity.class, new Intent(out).setClass(app, VideoCallActivity.class));
		// The video screen finishes by itself, with no idle of a fixed length.
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.call_result_not_conned), ShadowToast.getTextOfLatestToast());
		// the app's own calls that failed are no missed calls
		NotificationManager nm = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void unansweredCallDroppedByTheRobotIsMissed() throws Exception {
		registered("13800000106");
		robot("INVITE " + IMEI + " audio");
		VoiceCallActivity v = ringing(VoiceCallActivity.class, "com.gallazo.bbt.voice.call", IMEI);
		// The engine handle is read while sCall still exists, because the BYE below clears it.
		long handle = ReflectionHelpers.getField(call(), "nativePtr");
		robot("BYE");
		waitFor(() -> states.contains(16));
		// late events of the call already cleared are let go
		service.get().OnCallStateChange(handle, CallState.Cancel.IntgerValue());
		service.get().OnCallStateChange(handle, CallState.Hangup.IntgerValue());
		// The unchanged sequence shows that the two replayed events broadcast nothing.
		assertEquals(Arrays.asList(1, 2, 5, 16), states);
		idle(1500);
		assertTrue(v.isFinishing());
		NotificationManager nm = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// The missed-call notification is posted with id 0.
		waitFor(() -> shadowOf(nm).getNotification(0) != null);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(app.getString(R.string.missed_voice_call), shadowOf(n).getContentTitle());
		assertEquals(IMEI, shadowOf(n).getContentText());
	}
}
