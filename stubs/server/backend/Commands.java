// Stand-in for the app's backend: the commands of port 15000 on the server's state (accounts, auth
// tokens, robots and their bindings, ID codes, settings, shares, feedback), kept as one JSON object.
package backend;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Commands {
	static final int PARAM_ERROR = -10000;
	static final int USER_NOT_EXIST = -10001;
	static final int USER_EXIST = -10002;
	static final int CODE_ERROR = -10003;
	static final int NO_BINDING_DEVICE = -10006;
	static final int IS_BINDING = -10007;
	static final int NO_BINDING_USER = -10008;
	static final int NO_SHARE = -10009;
	static final int AUTH_ERROR = -10010;
	static final int DEVICE_INVALID = -10011;

	/** A command's failure: its retcode. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	final JSONObject state;
	private final Backend mBackend;
	private final SecureRandom mRandom = new SecureRandom();
	private String mAuth = "";

	Commands(Backend backend, JSONObject state) throws JSONException {
		mBackend = backend;
		this.state = state;
		for (String key : new String[] {"users", "shares", "feedback"}) {
			if (!state.has(key)) {
				state.put(key, new JSONArray());
			}
		}
	}

	/** Answers one request with {"head":{"auth":..},"body":{"retcode":..,..}}. */
	JSONObject handle(String request) {
		JSONObject body;
		mAuth = "";
		try {
			try {
				JSONObject req = new JSONObject(request);
				mAuth = req.getJSONObject("head").optString("auth");
				body = run(req.getJSONObject("head").getInt("command"), req.getJSONObject("body"));
				if (!body.has("retcode")) {
					body.put("retcode", 0);
				}
			} catch (Fail f) {
				body = new JSONObject().put("retcode", f.code);
			} catch (JSONException e) {
				body = new JSONObject().put("retcode", PARAM_ERROR);
			}
			return new JSONObject().put("head", new JSONObject().put("auth", mAuth)).put("body", body);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private JSONObject run(int cmd, JSONObject in) throws JSONException {
		JSONObject out = new JSONObject();
		switch (cmd) {
			case 4096: { // login
				JSONObject u = userBy("username", in.optString("username"));
				if (u == null || !u.getString("password").equals(in.optString("password"))) {
					return out.put("retcode", USER_NOT_EXIST);
				}
				u.put("imei", in.optString("imei"));
				return signIn(u);
			}
			case 4098: { // register
				String name = in.optString("username");
				if (userBy("username", name) != null) {
					throw new Fail(USER_EXIST);
				}
				int uid = state.optInt("next_uid", 1001);
				state.put("next_uid", uid + 1);
				JSONObject u = new JSONObject().put("uid", uid).put("username", name)
						.put("password", in.getString("password")).put("sex", in.optInt("sex"))
						.put("head", in.optString("head")).put("nickname", in.optString("nickname"))
						.put("birthday", in.optString("birthday")).put("email", in.optString("email"))
						.put("devtype", in.optInt("devtype", 1)).put("pushid", "").put("imei", in.optString("imei"));
				state.getJSONArray("users").put(u);
				return signIn(u);
			}
			case 4102: { // find password
				JSONObject u = userBy("username", in.optString("username"));
				if (u == null) {
					throw new Fail(USER_NOT_EXIST);
				}
				u.put("password", in.getString("newpassword"));
				return out;
			}
		}

		JSONObject me = mAuth.isEmpty() ? null : userBy("auth", mAuth);
		if (me == null) {
			throw new Fail(AUTH_ERROR);
		}
		int uid = me.getInt("uid");
		switch (cmd) {
			case 4620: // auth check
				if (in.optInt("uid") != uid) {
					throw new Fail(AUTH_ERROR);
				}
				return out;
			case 4162: // change password
				if (!me.getString("password").equals(in.optString("oldpassword"))) {
					throw new Fail(USER_NOT_EXIST);
				}
				me.put("password", in.getString("newpassword"));
				return out;
			case 4146: // user info
				for (String key : new String[] {"sex", "head", "nickname", "birthday", "email"}) {
					if (in.has(key)) {
						me.put(key, in.get(key));
					}
				}
				return out;
			case 8192: // push id
				me.put("pushid", in.getString("pushid"));
				return out;
			case 4645: // feedback
				state.getJSONArray("feedback").put(new JSONObject().put("uid", uid).put("contact", in.getString("contact"))
						.put("content", in.getString("content")).put("devtype", in.optInt("devtype"))
						.put("createtime", System.currentTimeMillis() / 1000));
				return out;
			case 4130: { // robot list
				JSONArray list = new JSONArray();
				JSONArray robots = state.getJSONArray("robots");
				for (int i = 0; i < robots.length(); i++) {
					JSONObject r = robots.getJSONObject(i);
					if (bound(r, uid)) {
						list.put(new JSONObject().put("apsn", r.getInt("apsn")).put("nickname", r.getString("nickname"))
								.put("headurl", r.getString("headurl")).put("imei", r.getString("imei"))
								.put("isonline", r.getInt("isonline")));
					}
				}
				if (list.length() == 0) {
					out.put("retcode", NO_BINDING_USER);
				}
				return out.put("userInfo", list);
			}
			case 4104: { // ID code, shown on the robot's screen (here: printed)
				JSONObject r = robot(in.opt("apsn"));
				if (bound(r, uid)) {
					throw new Fail(IS_BINDING);
				}
				String code = String.format("%06d", mRandom.nextInt(1000000));
				r.put("code", code);
				System.out.println("ID code for " + r.getString("imei") + ": " + code);
				return out;
			}
			case 4112: { // bind
				JSONObject r = robot(in.opt("apsn"));
				if (bound(r, uid)) {
					throw new Fail(IS_BINDING);
				}
				if (!r.has("code") || !r.getString("code").equals(in.optString("code"))) {
					throw new Fail(CODE_ERROR);
				}
				r.remove("code");
				list(r, "users").put(uid);
				return out;
			}
			case 4148: { // unbind self or remove another user (deluid)
				JSONArray users = list(myRobot(in, uid), "users");
				int del = in.optInt("deluid", uid);
				for (int i = 0; i < users.length(); i++) {
					if (users.getInt(i) == del) {
						users.remove(i);
						return out;
					}
				}
				throw new Fail(NO_BINDING_USER);
			}
			case 4128: { // users of a robot
				JSONArray users = list(myRobot(in, uid), "users");
				JSONArray list = new JSONArray();
				for (int i = 0; i < users.length(); i++) {
					JSONObject u = userBy("uid", users.getInt(i));
					JSONObject item = userInfo(u);
					item.put("headurl", item.remove("head"));
					item.remove("email");
					list.put(item.put("imei", u.optString("imei")));
				}
				return out.put("userList", list);
			}
			case 4152: // remote switches
				return out.put("customs", myRobot(in, uid).getJSONObject("switches"));
			case 4136:
				myRobot(in, uid).put("switches", in.getJSONObject("msgtype"));
				return out;
			case 4200: // actions
				return out.put("actions", list(myRobot(in, uid), "actions"));
			case 4208:
				myRobot(in, uid).put("actions", in.getJSONArray("actions"));
				return out;
			case 4641:
				list(myRobot(in, uid), "played").put(in.getString("actions"));
				return out;
			case 4626: // habits
				return out.put("customs", list(myRobot(in, uid), "customs"));
			case 4624:
				myRobot(in, uid).put("customs", in.getJSONArray("customs"));
				return out;
			case 4649: // events
				return out.put("event", list(myRobot(in, uid), "event"));
			case 4628:
				myRobot(in, uid).put("event", in.getJSONArray("event"));
				return out;
			case 4633: { // study records in [stage_start, stage_end] (seconds)
				JSONArray all = list(myRobot(in, uid), "study");
				JSONArray list = new JSONArray();
				for (int i = 0; i < all.length(); i++) {
					JSONObject s = all.getJSONObject(i);
					LocalDate day = LocalDate.now().minusDays(s.getInt("days_ago"));
					String time = s.getString("time");
					long t = day.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toEpochSecond();
					if (t >= in.getLong("stage_start") && t <= in.getLong("stage_end")) {
						list.put(new JSONObject().put("app_title", s.getString("app_title"))
								.put("study_stage", s.getInt("study_stage")).put("start_time", day + " " + time)
								.put("duration_time", s.getString("duration_time")).put("content", s.getString("content")));
					}
				}
				return out.put("study", list);
			}
			case 4120: // robot move
				list(myRobot(in, uid), "moves").put(in.getInt("action"));
				return out;
			case 4132: { // share list, newest first
				JSONArray shares = state.getJSONArray("shares");
				JSONArray list = new JSONArray();
				int skip = in.optInt("start");
				for (int i = shares.length() - 1; i >= 0 && list.length() < in.optInt("num", 100); i--) {
					JSONObject s = shares.getJSONObject(i);
					if (s.getInt("uid") == uid && skip-- <= 0) {
						list.put(new JSONObject(s.toString()).put("head", me.getString("head"))
								.put("nickname", me.getString("nickname")).put("name", me.getString("username")));
					}
				}
				if (list.length() == 0) {
					out.put("retcode", NO_SHARE);
				}
				return out.put("newsList", list);
			}
			case 4134: { // delete a share
				JSONArray shares = state.getJSONArray("shares");
				for (int i = 0; i < shares.length(); i++) {
					JSONObject s = shares.getJSONObject(i);
					if (s.getInt("id") == in.optInt("nid") && s.getInt("uid") == uid) {
						shares.remove(i);
						return out;
					}
				}
				throw new Fail(NO_SHARE);
			}
			case 4166: { // upload complete: the uploaded keys become a share
				JSONArray keys = in.getJSONArray("picList");
				JSONArray urls = new JSONArray();
				for (int i = 0; i < keys.length(); i++) {
					if (!mBackend.file(keys.getString(i)).isFile()) {
						throw new Fail(PARAM_ERROR);
					}
					urls.put(mBackend.fileUrl(keys.getString(i)));
				}
				int nid = state.optInt("next_nid", 1);
				state.put("next_nid", nid + 1);
				state.getJSONArray("shares").put(new JSONObject().put("id", nid).put("uid", uid).put("apsn", "")
						.put("content", in.optString("content")).put("picList", urls)
						.put("createtime", System.currentTimeMillis() / 1000).put("type", in.optString("type")));
				return out;
			}
		}
		throw new Fail(PARAM_ERROR);
	}

	private JSONObject signIn(JSONObject u) throws JSONException {
		byte[] token = new byte[16];
		mRandom.nextBytes(token);
		StringBuilder sb = new StringBuilder();
		for (byte b : token) {
			sb.append(String.format("%02x", b));
		}
		mAuth = sb.toString();
		u.put("auth", mAuth);
		return new JSONObject().put("userInfo", userInfo(u));
	}

	private static JSONObject userInfo(JSONObject u) throws JSONException {
		return new JSONObject().put("uid", u.getInt("uid")).put("username", u.getString("username"))
				.put("sex", u.getInt("sex")).put("head", u.getString("head")).put("nickname", u.getString("nickname"))
				.put("birthday", u.getString("birthday")).put("email", u.getString("email"))
				.put("devtype", u.getInt("devtype")).put("pushid", u.getString("pushid"));
	}

	private JSONObject userBy(String key, Object value) throws JSONException {
		JSONArray users = state.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (String.valueOf(value).equals(users.getJSONObject(i).optString(key))) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** The robot named by its IMEI or its apsn. */
	JSONObject robot(Object apsn) {
		try {
			JSONArray robots = state.getJSONArray("robots");
			for (int i = 0; i < robots.length(); i++) {
				JSONObject r = robots.getJSONObject(i);
				if (String.valueOf(apsn).equals(r.getString("imei")) || String.valueOf(apsn).equals(r.getString("apsn"))) {
					return r;
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		throw new Fail(DEVICE_INVALID);
	}

	private JSONObject myRobot(JSONObject in, int uid) throws JSONException {
		JSONObject r = robot(in.opt("apsn"));
		if (!bound(r, uid)) {
			throw new Fail(NO_BINDING_DEVICE);
		}
		return r;
	}

	private static boolean bound(JSONObject r, int uid) throws JSONException {
		JSONArray users = list(r, "users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getInt(i) == uid) {
				return true;
			}
		}
		return false;
	}

	private static JSONArray list(JSONObject r, String key) throws JSONException {
		if (!r.has(key)) {
			r.put(key, new JSONArray());
		}
		return r.getJSONArray(key);
	}
}
