/*
 * Lets the user build or edit one named robot action as a sequence of movement steps, then saves
 * the robot's whole action list to the server. The caller's bundle supplies the robot, the current
 * action list and the position being edited. Each button press appends a step ID, the grid mirrors
 * the step list as icons, and tapping an icon deletes that step. The title bar's right button
 * validates the input and hex-encodes the steps; requestSetAction then puts the result into the
 * list and posts it, and postExecute closes the screen on success or shows an error.
 */
package com.gallazo.bbt.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.Action;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.view.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionEditActivity extends BaseActivity implements View.OnClickListener, RequestTaskInterface {
	private final static String TAG = "ActionEditActivity";
	
	private TitleBar mTitleBar = null;
	private EditText mActionName = null;
	private TableLayout mBodyLayout = null;
	private RelativeLayout mHeadLayout = null;
	private ImageButton mRotateLeftBtn = null;
	private ImageButton mRotateRightBtn = null;
	private ImageButton mForwardBtn = null;
	private ImageButton mForward2xBtn = null;
	private ImageButton mForward3xBtn = null;
	private ImageButton mBackBtn = null;
	private ImageButton mBack2xBtn = null;
	private ImageButton mBack3xBtn = null;
	private ImageButton mLeftBtn = null;
	private ImageButton mRightBtn = null;
	private ImageButton mHeadBtn = null;
	private ImageButton mStopBtn = null;

	private ImageButton mHeadUpBtn = null;
	private ImageButton mHeadDownBtn = null;
	private ImageButton mHeadLeftBtn = null;
	private ImageButton mHeadRightBtn = null;
	private ImageButton mBodyBtn = null;

	
	private GridView mActionGird = null;
	private SimpleAdapter mActionGirdAdapter = null;
	/**
	 * Backing list for the SimpleAdapter, rebuilt by update() from mActionsID with one map per
	 * step; the key "image" holds the drawable ID that is bound to R.id.image.
	 */
	private List<Map<String, Object>> mData;
	
	/**
	 * Ordered step IDs from 0 to 14, kept in the order the user pressed them; duplicates are
	 * allowed and each press adds one entry.
	 */
	private ArrayList<Integer> mActionsID = new ArrayList<Integer>();
	/**
	 * Indexed by step ID, so the icon order must match the IDs assigned in onClick: 0 forward, 1
	 * and 2 forward x2 and x3, 3 to 5 back, 6 left, 7 right, 8 and 9 rotate, 10 stop, and 11 to 14
	 * head up, down, left and right.
	 */
	private int[] mActionIcons = {
			R.drawable.ic_action_forward, 
			R.drawable.ic_action_forward_x2,
			R.drawable.ic_action_forward_x3,
			R.drawable.ic_action_back,
			R.drawable.ic_action_back_x2,
			R.drawable.ic_action_back_x3,
			R.drawable.ic_action_left,
			R.drawable.ic_action_right,
			R.drawable.ic_action_rotate_left,
			R.drawable.ic_action_rotate_right,
			R.drawable.ic_action_stop,
			R.drawable.ic_action_head_up,
			R.drawable.ic_action_head_down,
			R.drawable.ic_action_head_left,
			R.drawable.ic_action_head_right,
		};
	
	private RobotInfo mRobotInfo = null;
	private ArrayList<Action> mActions = null;
	/**
	 * Position in mActions being edited; a negative value means a new action that will be
	 * appended.
	 */
	private int mIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_edit);
		
		//Init RobotInfo from extra
		Bundle b = getIntent().getBundleExtra("bundle");
		// The caller must pass a bundle extra named "bundle"; if that extra is missing, b is null
		// and this line throws.
		mRobotInfo = (RobotInfo)b.getSerializable("robot_info");
		mActions = (ArrayList<Action>) b.getSerializable("actions");
		// Bundle.getInt returns 0 when "index" is absent, which would make a save overwrite the
		// first action rather than append a new one.
		mIndex = b.getInt("index");
		
		mTitleBar = (TitleBar)findViewById(R.id.custom_title);
		mTitleBar.setRightOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// mActionName is read at click time, so assigning it later in onCreate is fine,
				// because clicks cannot arrive before onCreate returns.
				String name = mActionName.getText().toString();
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(ActionEditActivity.this, R.string.action_edit_hint,
							Toast.LENGTH_SHORT).show();
				}else if (mActionsID.size() == 0) {
					Toast.makeText(ActionEditActivity.this, R.string.action_null_tips,
							Toast.LENGTH_SHORT).show();
				}else {
					// Each step ID is written with Integer.toHexString, giving one hex digit per
					// step because IDs stay below 16; for example, steps [0, 10, 14] give "0ae".
					String actions = "";
					for (int i = 0; i < mActionsID.size(); i++) {
						int action = mActionsID.get(i);
						actions += Integer.toHexString(action);
					}
					Log.i(TAG, "onClick, name="+name+", actions="+actions);
					requestSetAction(new Action(name, actions));
				}
			}});
		
		mActionName = (EditText) findViewById(R.id.edt_action_name);
		
		mBodyLayout = (TableLayout)findViewById(R.id.layout_action);
		mHeadLayout = (RelativeLayout)findViewById(R.id.layout_action_head);
		
		mRotateLeftBtn = (ImageButton)findViewById(R.id.btn_action_rotate_left);
		mRotateRightBtn = (ImageButton)findViewById(R.id.btn_action_rotate_right);
		mForwardBtn = (ImageButton)findViewById(R.id.btn_action_forward);
		mForward2xBtn = (ImageButton)findViewById(R.id.btn_action_forward_x2);
		mForward3xBtn = (ImageButton)findViewById(R.id.btn_action_forward_x3);
		mBackBtn = (ImageButton)findViewById(R.id.btn_action_back);
		mBack2xBtn = (ImageButton)findViewById(R.id.btn_action_back_x2);
		mBack3xBtn = (ImageButton)findViewById(R.id.btn_action_back_x3);
		mLeftBtn = (ImageButton)findViewById(R.id.btn_action_left);
		mRightBtn = (ImageButton)findViewById(R.id.btn_action_right);
		mHeadBtn = (ImageButton)findViewById(R.id.btn_action_head);
		mStopBtn = (ImageButton)findViewById(R.id.btn_action_stop);

		mHeadUpBtn = (ImageButton)findViewById(R.id.btn_action_head_up);
		mHeadDownBtn = (ImageButton)findViewById(R.id.btn_action_head_down);
		mHeadLeftBtn = (ImageButton)findViewById(R.id.btn_action_head_left);
		mHeadRightBtn = (ImageButton)findViewById(R.id.btn_action_head_right);
		mBodyBtn = (ImageButton)findViewById(R.id.btn_action_body);

		mRotateLeftBtn.setOnClickListener(this);
		mRotateRightBtn.setOnClickListener(this);
		mForwardBtn.setOnClickListener(this);
		mForward2xBtn.setOnClickListener(this);
		mForward3xBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mBack2xBtn.setOnClickListener(this);
		mBack3xBtn.setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		mHeadBtn.setOnClickListener(this);
		mStopBtn.setOnClickListener(this);

		mHeadUpBtn.setOnClickListener(this);
		mHeadDownBtn.setOnClickListener(this);
		mHeadLeftBtn.setOnClickListener(this);
		mHeadRightBtn.setOnClickListener(this);
		mBodyBtn.setOnClickListener(this);
		
		
		mActionGird = (GridView)findViewById(R.id.grid_action);
		mData = new ArrayList<Map<String, Object>>();

		String[] from ={"image"};
		int[] to = {R.id.image};

		mActionGirdAdapter = new SimpleAdapter(this, mData, R.layout.girdview_item_action, from, to);
		mActionGird.setAdapter(mActionGirdAdapter);
		
		mActionGird.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Removes the step at the tapped position; grid positions and mActionsID indices
				// line up because update() builds mData in list order.
				mActionsID.remove(position);
				update();
			}
		});
	}

	@Override
	public void onClick(View v) {

		// Stays -1 for the head and body panel toggles, so those presses switch panels without
		// adding a step.
		int actionID = -1;
		
		switch(v.getId())
		{
			case R.id.btn_action_rotate_left:{
				actionID = 8;
				break;
			}
			case R.id.btn_action_rotate_right:
				actionID = 9;
				break;
			case R.id.btn_action_forward:
				actionID = 0;
				break;
			case R.id.btn_action_forward_x2:
				actionID = 1;
				break;
			case R.id.btn_action_forward_x3:
				actionID = 2;
				break;
			case R.id.btn_action_back:
				actionID = 3;
				break;
			case R.id.btn_action_back_x2:
				actionID = 4;
				break;
			case R.id.btn_action_back_x3:
				actionID = 5;
				break;
			case R.id.btn_action_left:
				actionID = 6;
				break;
			case R.id.btn_action_right:
				actionID = 7;
				break;
			case R.id.btn_action_head:{
				// Shows the head-control panel in place of the body controls; the body case below
				// does the reverse.
				if (mHeadLayout.getVisibility() == View.INVISIBLE) {
					mBodyLayout.setVisibility(View.INVISIBLE);
					mHeadLayout.setVisibility(View.VISIBLE);
				}
				break;
				}
			case R.id.btn_action_stop:
				actionID = 10;
				break;
			case R.id.btn_action_head_up:
				actionID = 11;
				break;
			case R.id.btn_action_head_down:
				actionID = 12;
				break;
			case R.id.btn_action_head_left:
				actionID = 13;
				break;
			case R.id.btn_action_head_right:
				actionID = 14;
				break;
			case R.id.btn_action_body:{
				if (mBodyLayout.getVisibility() == View.INVISIBLE) {
					mHeadLayout.setVisibility(View.INVISIBLE);
					mBodyLayout.setVisibility(View.VISIBLE);
				}
				break;
				}

		}
		
		if (actionID>=0) {
			mActionsID.add(actionID);
			update();
		}
		
	}
	
	/**
	 * Rebuilds the grid data from scratch after every add or remove, then notifies the adapter so
	 * the GridView redraws.
	 */
	private void update() {
		mData.clear();
		for (int i = 0; i < mActionsID.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", mActionIcons[mActionsID.get(i)]);
			mData.add(map);
		}
		mActionGirdAdapter.notifyDataSetChanged();
	}
	
	public void requestSetAction(Action action) {
		showLoading(true);

		// A negative index appends the new action and records its position, so a second save after
		// a failed request replaces that entry instead of appending a duplicate.
		if (mIndex < 0) {
			mActions.add(action);
			mIndex = mActions.size() - 1;
		} else mActions.set(mIndex, action);
			
		JSONArray actions = new JSONArray();
		JSONObject body = new JSONObject();
		
		try {
			// Sends the robot's entire action list, not just the edited action, with each entry as
			// action_title and action (the hex step string).
			for (int i = 0; i < mActions.size();i++) {
				JSONObject actionJson = new JSONObject();
				actionJson.put("action_title", mActions.get(i).name);
				actionJson.put("action", mActions.get(i).actions);
				actions.put(actionJson);
			}
			body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
			body.put("apsn", mRobotInfo.apsn);
			body.put("actions", actions);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Common.generatePostContent wraps the body with the set-action command, and the request
		// is posted asynchronously; the reply arrives in postExecute.
		String postContent = Common.generatePostContent(this, Common.COMMAND_SET_ACTION, body);
		RequestTask requestTask = new RequestTask(this, "https://server.example:15000/api", "POST", postContent, this);
		requestTask.execute(new String[0]);
	}
	
	@Override
	public void postExecute(String result) {
		// Clears the loading indicator started in requestSetAction before any branch runs,
		// including the error branches.
		dismissLoading();
		
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject body = (new JSONObject(result)).getJSONObject("body");
				JSONObject head = (new JSONObject(result)).getJSONObject("head");

				// Only body.retcode decides the outcome. On success a toast is shown and the
				// screen finishes; otherwise the message from Common.errCode2String is shown, with
				// a generic failure text when that message is empty.
				int retcode = body.getInt("retcode");
				if (retcode == Common.RetCode.SUCCESS) {
					Toast.makeText(getApplicationContext(), R.string.request_set_success,
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					String strError = Common.errCode2String(getApplicationContext(), retcode);
					if (!TextUtils.isEmpty(strError)) {
						Toast.makeText(getApplicationContext(), strError,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.request_set_failed,
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.request_server_exception,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// An empty or null reply is handled like an unparseable one: a server-exception toast
			// is shown and the screen stays open.
			Toast.makeText(getApplicationContext(), R.string.request_server_exception,
					Toast.LENGTH_SHORT).show();
		}
	}

}
