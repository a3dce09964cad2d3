/*
 * Drives the robot's action, habit, event and study screens end to end under Robolectric against
 * the test backend, then checks both the screens and the backend's stored JSON. Each test signs in
 * and binds the robot first. It then opens a list screen with open(), taps the title bar's right
 * button, and launches the requested editor with editor(). The editor is filled through type(),
 * pick() and choose(), and save() waits for it to finish before the backend is read through
 * robot() and first(). The helpers share the main looper and the latest dialog, so loaded() must
 * follow any action that shows a loading dialog before the next step.
 */
package com.gallazo.bbt;

import static com.gallazo.bbt.RobotJobsTest.IMEI;
import static com.gallazo.bbt.RobotJobsTest.robotIntent;
import static com.gallazo.bbt.RobotJobsTest.row;
import static com.gallazo.bbt.RobotJobsTest.text;
import static com.gallazo.bbt.RobotJobsTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gallazo.bbt.activity.ActionEditActivity;
import com.gallazo.bbt.activity.ActionsActivity;
import com.gallazo.bbt.activity.CustomsActivity;
import com.gallazo.bbt.activity.EventsActivity;
import com.gallazo.bbt.activity.SetEventActivity;
import com.gallazo.bbt.activity.SetHabitActivity;
import com.gallazo.bbt.activity.StudyDiaryActivity;
import com.gallazo.bbt.activity.StudyListActivity;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class RobotZoneJobsTest extends Harness {

	/** The seed robot 10001 on the backend. */
	JSONObject robot() {
		// Reads the backend's state afresh on every call, so checks made after a save see what the
		// screens sent.
		return backend.state().optJSONArray("robots").optJSONObject(0);
	}

	/** The first entry of the robot's list of this key (actions, customs, event) on the backend, or null. */
	JSONObject first(String key) {
		JSONArray list = robot().optJSONArray(key);
		// Gives null when the robot has no such list, so assertNull here means the editor never
		// sent an entry.
		return list == null ? null : list.optJSONObject(0);
	}

	/**
	 * Sets the text directly, without key events, on any TextView, including an EditText.
	 */
	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** Saves with the title bar's right button and waits for the editor to close. */
	static void save(Activity a) {
		a.findViewById(R.id.group_right).performClick();
		// Later checks read the backend only after the editor has finished, which is what makes
		// them see the saved entry.
		waitFor(a::isFinishing);
	}

	/** Presses save and waits for the screen to refuse it with this hint. */
	static void refused(Activity a, int hint) {
		a.findViewById(R.id.group_right).performClick();
		// Waits for the hint toast instead of the editor closing, so the same screen stays open
		// for another try.
		waitToast(a, hint);
	}

	/** Opens the time picker with a click, sets it and presses OK. */
	static void pick(AppCompatActivity a, int opener, int y, int m, int d, int h, int min) {
		a.findViewById(opener).performClick();
		// Idling the main looper lets the dialog fragment's transaction commit; without it
		// findFragmentByTag below would find nothing.
		shadowOf(Looper.getMainLooper()).idle();
		View v = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.time_picker))).getView();
		((DatePicker) v.findViewById(R.id.picker_date)).updateDate(y, m, d);
		TimePicker t = (TimePicker) v.findViewById(R.id.picker_time);
		t.setHour(h);
		t.setMinute(min);
		// The tests then read back the shown time, e.g. hour 7 and minute 5 appear as "07:05".
		v.findViewById(R.id.picker_sure).performClick();
	}

	/** Opens a list screen (rings, repeats) with a click, picks its entry i and hands the answer back. */
	static void choose(Activity a, int opener, int list, int i) throws Exception {
		a.findViewById(opener).performClick();
		// Robolectric records the started-for-result request instead of running it, so the list
		// screen has to be launched by hand.
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		// The class comes from the recorded intent's component, so this works for whichever list
		// screen the opener starts.
		Activity sel = launch(Class.forName(req.intent.getComponent().getClassName()).asSubclass(Activity.class), req.intent);
		ListView lv = (ListView) sel.findViewById(list);
		lv.performItemClick(row(lv, i), i, 0);
		// Delivers the list screen's result code and intent to the editor as onActivityResult
		// would receive them.
		shadowOf(a).receiveResult(req.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
	}

	/** Waits for the screen's loading dialog to go: its requests are answered. */
	static void loaded() {
		// Checks the most recently shown dialog, so this expects the screen to have shown one
		// since the last wait.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Starts the list screen for the seed robot and waits for the server's list. */
	static <T extends Activity> ActivityController<T> open(Class<T> cls) {
		// setup() runs the screen through create, start and resume before the wait for its first
		// list.
		ActivityController<T> c = Robolectric.buildActivity(cls, robotIntent(cls)).setup();
		loaded();
		return c;
	}

	/** Lists again from the server and returns the list. */
	static ListView reload(ActivityController<?> c, int lvId) {
		// The pause/resume cycle triggers the new list request; the wait then covers its loading
		// dialog.
		c.pause().resume();
		loaded();
		return (ListView) c.get().findViewById(lvId);
	}

	/** Starts the editor that the list screen asks for, with its extras carried over as Android does (parceled). */
	static <T extends Activity> T editor(Class<T> cls, Activity from) {
		// Writing the intent to a Parcel and reading it back puts its extras through their
		// Parcelable code, as a real start between screens would.
		Parcel p = Parcel.obtain();
		nextStarted(from).writeToParcel(p, 0);
		// Rewinds the parcel to its start; without this createFromParcel would read from the end.
		p.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return launch(cls, intent);
	}

	/** Lists again and opens the first entry in its editor. */
	static <T extends Activity> T editFirst(ActivityController<?> c, Class<T> cls, int lvId) {
		ListView lv = reload(c, lvId);
		// The click starts the editor for the first entry, and editor() takes that started intent.
		lv.performItemClick(row(lv, 0), 0, 0);
		return editor(cls, c.get());
	}

	@Test
	public void actionSequenceBuiltSavedListedPlayedAndEdited() throws Exception {
		bind(signedIn("13800000001", "123456"), IMEI);
		ActivityController<ActionsActivity> c = open(ActionsActivity.class);
		c.get().findViewById(R.id.group_right).performClick();
		ActionEditActivity e = editor(ActionEditActivity.class, c.get());
		// Seven buttons are pressed but the grid then holds five steps, so not every press adds a
		// step.
		for (int id : new int[] {R.id.btn_action_forward, R.id.btn_action_forward_x2, R.id.btn_action_head,
				R.id.btn_action_head_left, R.id.btn_action_body, R.id.btn_action_back, R.id.btn_action_stop}) {
			e.findViewById(id).performClick();
		}
		GridView grid = (GridView) e.findViewById(R.id.grid_action);
		assertEquals(5, grid.getAdapter().getCount());
		// Clicking a grid item removes that step; position 1 is the second step.
		grid.performItemClick(null, 1, 0); // the second step (forward x2) is taken out
		type(e, R.id.edt_action_name, "巡逻");
		save(e);
		assertEquals("巡逻", first("actions").getString("action_title"));
		// The encoded action string is compared whole, as stored by the backend.
		assertEquals("0d3a", first("actions").getString("action"));

		ListView lv = reload(c, R.id.lv_actions);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("巡逻", text(row(lv, 0), R.id.tv_action_name));
		row(lv, 0).findViewById(R.id.btn_action_play).performClick();
		// Play sends the stored action string; the backend records each played string under
		// "played".
		waitFor(() -> robot().has("played"));
		assertEquals("[\"0d3a\"]", robot().optJSONArray("played").toString());

		// The setting button opens the same editor loaded with the saved entry.
		row(lv, 0).findViewById(R.id.btn_action_setting).performClick();
		e = editor(ActionEditActivity.class, c.get());
		e.findViewById(R.id.btn_action_rotate_left).performClick();
		type(e, R.id.edt_action_name, "转圈");
		save(e);
		// Still one entry after the edit, so saving an opened entry replaces it rather than adding
		// another.
		assertEquals(1, robot().getJSONArray("actions").length());
		assertEquals("转圈", first("actions").getString("action_title"));
		assertEquals("8", first("actions").getString("action"));
	}

	@Test
	public void habitAddedSwitchedOffEditedAndDeleted() throws Exception {
		String auth = signedIn("13800000001", "123456");
		bind(auth, IMEI);
		ActivityController<CustomsActivity> c = open(CustomsActivity.class);
		c.get().findViewById(R.id.group_right).performClick();
		SetHabitActivity s = editor(SetHabitActivity.class, c.get());
		type(s, R.id.edt_habit_name, "刷牙");
		type(s, R.id.edt_habit_content, "早晚都要刷牙");
		// Only the time of day is shown, so year 2030, month 0 and day 1 give just "07:05".
		pick(s, R.id.layout_habit_time, 2030, 0, 1, 7, 5);
		assertEquals("07:05", text(s, R.id.tv_habit_time_value));
		// Ring entry 2 is saved as music_id 2 and shown by its label.
		choose(s, R.id.layout_habit_ring, R.id.lv_ring, 2);
		assertEquals("欢快儿歌", text(s, R.id.tv_habit_ring_value));
		for (int id : new int[] {R.id.sb_open_close, R.id.chk_week_mon, R.id.chk_week_sat}) {
			s.findViewById(id).performClick();
		}
		save(s);
		JSONObject h = first("customs");
		// Joins the five fields so one assertion covers them; state is compared as the exact
		// string stored.
		assertEquals("16 刷牙 早晚都要刷牙 2 07:05", h.getString("state") + " " + h.getString("title") + " "
				+ h.getString("content") + " " + h.getInt("music_id") + " " + h.getString("time"));

		ListView lv = reload(c, R.id.lv_customs);
		assertEquals(1, lv.getAdapter().getCount());
		View r = row(lv, 0);
		assertEquals("07:05", text(r, R.id.tv_customs_time));
		// The row shows only the days that were checked: Saturday visible, Sunday hidden.
		assertEquals(View.VISIBLE, r.findViewById(R.id.tv_saturday).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.tv_sunday).getVisibility());
		r.findViewById(R.id.chk_customs_switch).performClick();
		// The row's switch sends its change at once; the wait lets the request finish before the
		// backend is read.
		loaded();
		assertEquals("160", first("customs").getString("state"));

		s = editFirst(c, SetHabitActivity.class, R.id.lv_customs);
		type(s, R.id.edt_habit_name, "晚上刷牙");
		save(s);
		assertEquals("晚上刷牙", first("customs").getString("title"));
		// Renaming alone changes the stored state string from "160" to "016"; the check is on the
		// exact string.
		assertEquals("016", first("customs").getString("state"));

		// a second habit on Sunday: once the first is deleted, its row shows only its own day
		JSONObject sunday = new JSONObject().put("state", "7").put("title", "起床").put("content", "")
				.put("music_id", 1).put("time", "08:00");
		// Sends the robot's current customs with the Sunday habit appended, so the backend holds
		// two.
		post(auth, 4624, new JSONObject().put("apsn", IMEI).put("customs", robot().getJSONArray("customs").put(sunday)));
		// The first entry is still the brushing habit, so it is the one deleted.
		s = editFirst(c, SetHabitActivity.class, R.id.lv_customs);
		s.findViewById(R.id.btn_delete).performClick();
		waitFor(s::isFinishing);
		// The Sunday habit has moved up to first place once the other is gone.
		assertEquals("起床", first("customs").getString("title"));
		r = row(reload(c, R.id.lv_customs), 0);
		assertEquals(View.GONE, r.findViewById(R.id.tv_monday).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.tv_sunday).getVisibility());

		// forty more, switched off: scrolling down the list leaves the first one switched on
		JSONArray many = robot().getJSONArray("customs");
		for (int i = 0; i < 40; i++) {
			// Each entry is a fresh copy of sunday, so changing its state leaves sunday itself
			// unchanged.
			many.put(new JSONObject(sunday.toString()).put("state", "07"));
		}
		post(auth, 4624, new JSONObject().put("apsn", IMEI).put("customs", many));
		ListView lv2 = reload(c, R.id.lv_customs);
		// Lays out the first row before the scroll, so that row exists to be recycled.
		row(lv2, 0);
		// Scrolling 2000 pixels makes the list reuse rows for the later, switched-off habits.
		lv2.scrollListBy(2000);
		loaded();
		// The first habit keeps state "7": reusing its row sent no change for it.
		assertEquals("7", first("customs").getString("state"));
	}

	@Test
	public void eventAddedSwitchedOffEditedAndDeleted() throws Exception {
		bind(signedIn("13800000001", "123456"), IMEI);
		ActivityController<EventsActivity> c = open(EventsActivity.class);
		c.get().findViewById(R.id.group_right).performClick();
		SetEventActivity s = editor(SetEventActivity.class, c.get());
		type(s, R.id.edt_event_name, "打疫苗");
		type(s, R.id.edt_event_content, "带上接种本");
		// Month 2 is March, so this shows and saves as "03-09 14:05".
		pick(s, R.id.layout_event_time, 2030, 2, 9, 14, 5);
		choose(s, R.id.layout_event_ring, R.id.lv_ring, 1);
		// Repeat entry 3 is labelled "每周"; in these checks the saved state equals the repeat entry
		// picked (3 here, 2 later) and is 0 when switched off.
		choose(s, R.id.layout_event_repeat, R.id.lv_repeat, 3);
		assertEquals("每周", text(s, R.id.tv_event_repeat));
		save(s);
		JSONObject ev = first("event");
		// Ring entry 1 is saved as music_id 1.
		assertEquals("3 打疫苗 带上接种本 1 03-09 14:05", ev.getInt("state") + " " + ev.getString("title") + " "
				+ ev.getString("content") + " " + ev.getInt("music_id") + " " + ev.getString("time"));

		ListView lv = reload(c, R.id.lv_events);
		assertEquals(1, lv.getAdapter().getCount());
		View r = row(lv, 0);
		assertEquals("03-09 14:05 每周", text(r, R.id.tv_event_date) + " " + text(r, R.id.tv_event_time) + " "
				+ text(r, R.id.tv_event_repeat));
		r.findViewById(R.id.chk_event_switch).performClick();
		loaded();
		// Switching the row off sets the stored state to 0.
		assertEquals(0, first("event").getInt("state"));

		s = editFirst(c, SetEventActivity.class, R.id.lv_events);
		type(s, R.id.edt_event_name, "打加强针");
		choose(s, R.id.layout_event_repeat, R.id.lv_repeat, 2);
		save(s);
		assertEquals("打加强针", first("event").getString("title"));
		// its switched-off row now shows it on, every day, and sends nothing of its own
		assertEquals("每天", text(row(reload(c, R.id.lv_events), 0), R.id.tv_event_repeat));
		loaded();
		// After the row is drawn and its requests finish, the state is 2, the repeat entry picked
		// in the edit.
		assertEquals(2, first("event").getInt("state"));

		s = editFirst(c, SetEventActivity.class, R.id.lv_events);
		s.findViewById(R.id.btn_delete).performClick();
		waitFor(s::isFinishing);
		// Deleting the only event leaves the robot's event list empty.
		assertEquals(0, robot().getJSONArray("event").length());
	}

	/** Presses the button while the robot is unbound (the server refuses), binds it again and presses once more. */
	void refusedThenRetried(String auth, Activity a, int button) throws Exception {
		// Unbinds the robot on the backend, so the next request is refused.
		post(auth, 4148, new JSONObject().put("apsn", IMEI));
		a.findViewById(button).performClick();
		waitToast(a, R.string.request_error_no_binding_device);
		// Binding again lets the second press through; the editor then finishes.
		bind(auth, IMEI);
		a.findViewById(button).performClick();
		waitFor(a::isFinishing);
	}

	@Test
	public void editorsRetriedAfterARefusalAddOnceAndDeleteOnlyTheirOwn() throws Exception {
		String auth = signedIn("13800000001", "123456");
		bind(auth, IMEI);
		ActionsActivity actions = open(ActionsActivity.class).get();
		actions.findViewById(R.id.group_right).performClick();
		ActionEditActivity e = editor(ActionEditActivity.class, actions);
		e.findViewById(R.id.btn_action_forward).performClick();
		type(e, R.id.edt_action_name, "巡逻");
		refusedThenRetried(auth, e, R.id.group_right);
		// One entry after a refusal and a retry: the refused save added nothing.
		assertEquals(1, robot().getJSONArray("actions").length());

		ActivityController<CustomsActivity> habits = open(CustomsActivity.class);
		habits.get().findViewById(R.id.group_right).performClick();
		SetHabitActivity h = editor(SetHabitActivity.class, habits.get());
		type(h, R.id.edt_habit_name, "刷牙");
		type(h, R.id.edt_habit_content, "早晚都要刷牙");
		refusedThenRetried(auth, h, R.id.group_right);
		JSONArray customs = robot().getJSONArray("customs");
		assertEquals(1, customs.length());
		// A copy of the first habit under another title, so a wrong delete would show up in the
		// count or the title.
		customs.put(new JSONObject(customs.getJSONObject(0).toString()).put("title", "起床"));
		post(auth, 4624, new JSONObject().put("apsn", IMEI).put("customs", customs));
		// The editor opens the first habit and deletes it after one refusal.
		refusedThenRetried(auth, editFirst(habits, SetHabitActivity.class, R.id.lv_customs), R.id.btn_delete);
		assertEquals(1, robot().getJSONArray("customs").length());
		// The copy is what remains, so only the opened habit was deleted.
		assertEquals("起床", first("customs").getString("title"));

		ActivityController<EventsActivity> events = open(EventsActivity.class);
		events.get().findViewById(R.id.group_right).performClick();
		SetEventActivity ev = editor(SetEventActivity.class, events.get());
		type(ev, R.id.edt_event_name, "打疫苗");
		type(ev, R.id.edt_event_content, "带上接种本");
		refusedThenRetried(auth, ev, R.id.group_right);
		JSONArray event = robot().getJSONArray("event");
		assertEquals(1, event.length());
		// A second event with another title, to check that the delete below takes only the opened
		// one.
		event.put(new JSONObject(event.getJSONObject(0).toString()).put("title", "体检"));
		post(auth, 4628, new JSONObject().put("apsn", IMEI).put("event", event));
		refusedThenRetried(auth, editFirst(events, SetEventActivity.class, R.id.lv_events), R.id.btn_delete);
		assertEquals(1, robot().getJSONArray("event").length());
		assertEquals("体检", first("event").getString("title"));
	}

	@Test
	public void editorsSendNothingWithoutNameOrContent() throws Exception {
		bind(signedIn("13800000001", "123456"), IMEI);
		ActionsActivity actions = open(ActionsActivity.class).get();
		actions.findViewById(R.id.group_right).performClick();
		ActionEditActivity e = editor(ActionEditActivity.class, actions);
		e.findViewById(R.id.btn_action_forward).performClick();
		// A step without a name is refused with the name hint.
		refused(e, R.string.action_edit_hint);
		// the one step taken out again: a name alone is not enough
		((GridView) e.findViewById(R.id.grid_action)).performItemClick(null, 0, 0);
		type(e, R.id.edt_action_name, "巡逻");
		// A name without any step is refused with its own tip.
		refused(e, R.string.action_null_tips);

		CustomsActivity habits = open(CustomsActivity.class).get();
		habits.findViewById(R.id.group_right).performClick();
		SetHabitActivity h = editor(SetHabitActivity.class, habits);
		refused(h, R.string.habit_name_hint);
		type(h, R.id.edt_habit_name, "刷牙");
		// With a name but no content, the habit is refused with the content hint.
		refused(h, R.string.habit_content_hint);

		EventsActivity events = open(EventsActivity.class).get();
		events.findViewById(R.id.group_right).performClick();
		SetEventActivity ev = editor(SetEventActivity.class, events);
		refused(ev, R.string.event_name_hint);
		type(ev, R.id.edt_event_name, "打疫苗");
		refused(ev, R.string.event_content_hint);

		// No editor finished, so none of the refusals closed its screen.
		assertFalse(e.isFinishing() || h.isFinishing() || ev.isFinishing());
		assertNull(first("actions"));
		assertNull(first("customs"));
		// Nothing reached the backend from any of the three editors.
		assertNull(first("event"));
	}

	@Test
	public void studyListOfSevenDaysAndOfAPickedStart() throws Exception {
		bind(signedIn("13800000001", "123456"), IMEI);
		StudyDiaryActivity d = launch(StudyDiaryActivity.class, robotIntent(StudyDiaryActivity.class));
		d.findViewById(R.id.layout_seven_days).performClick();
		// The study list is launched with the intent the diary screen started, so its extras pick
		// the seven-day list.
		StudyListActivity l = launch(StudyListActivity.class, nextStarted(d));
		assertEquals(d.getString(R.string.study_seven_days), text(l, R.id.tv_title));
		ListView lv = (ListView) l.findViewById(R.id.lv_study);
		// The list fills after its request, so the test waits for the expected count.
		waitFor(() -> lv.getAdapter().getCount() == 3);
		String[] titles = {"英语启蒙", "唐诗三百首", "数学乐园"};
		int[] daysAgo = {1, 2, 5};
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], text(row(lv, i), R.id.tv_study_title));
			// Dates are taken relative to today, so the test runs the same on any day.
			assertEquals(LocalDate.now().minusDays(daysAgo[i]).toString(), text(row(lv, i), R.id.tv_study_date));
		}

		LocalDate start = LocalDate.now().minusDays(3);
		// Starts the list three days back; the minus one converts to the picker's zero-based
		// month.
		pick(d, R.id.layout_custom, start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth(), 12, 0);
		StudyListActivity picked = launch(StudyListActivity.class, nextStarted(d));
		ListView lv2 = (ListView) picked.findViewById(R.id.lv_study);
		// Two of the three entries remain, with the two-day-old one second.
		waitFor(() -> lv2.getAdapter().getCount() == 2);
		assertEquals("唐诗三百首", text(row(lv2, 1), R.id.tv_study_title));
	}
}
