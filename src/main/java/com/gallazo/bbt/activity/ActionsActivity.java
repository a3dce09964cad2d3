/*
 * Shows the action list for one robot and lets the user edit, add or play an action. The robot
 * comes from the "robot_info" entry of the launching intent's "bundle" extra. onCreate first shows
 * the list cached under the action-list key plus the robot's apsn. onResume then always asks the
 * server for a fresh list. A successful reply replaces both the cached JSON and the on-screen
 * rows. Both server requests report back through postExecute, which reads mRequestType to decide
 * how to handle the reply, so that field always reflects the most recently started request.
 */
package com.gallazo.bbt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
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

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionsActivity extends BaseActivity implements RequestTaskInterface {
	private static final String TAG = "CustomsActivity";
	private static final int REQUEST_TYPE_GET_ACTIONS = 1;
	private static final int REQUEST_TYPE_PLAY_ACTIONS = 2;

	/**
	 * Set just before each request is sent and read in postExecute; -1 means no request has been
	 * sent yet, so a reply would match neither branch and only the parse and error toasts would
	 * apply.
	 */
	private int mRequestType = -1;

	private Context mContext = null;
	/**
	 * Backing list for the adapter, refilled in place by update and handed whole to the editor
	 * screen, so the adapter always sees the same list object.
	 */
	private ArrayList<Action> mData = new ArrayList<Action>();
	private ListView mActionsLv = null;
	private ActionsListViewAdapter mActionsListViewAdapter = null;

	private TitleBar mTitleBar = null;
	private RobotInfo mRobotInfo = null;
	
	private ACache mCache = null;
	/**
	 * Raw array last read from the cache or the server; update rebuilds mData from it.
	 */
	private JSONArray mActionsListJson = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actions);
		mContext = this;
		
		// The launching intent must carry a "bundle" extra holding "robot_info"; without it this
		// line throws and the screen cannot open.
		mRobotInfo = (RobotInfo) getIntent().getBundleExtra("bundle")
				.getSerializable("robot_info");
		
		mActionsListViewAdapter = new ActionsListViewAdapter();
		mActionsLv = (ListView) findViewById(R.id.lv_actions);
		mActionsLv.setAdapter(mActionsListViewAdapter);
		
		mTitleBar = (TitleBar) findViewById(R.id.custom_title);
		mTitleBar.setRightOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						ActionEditActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("robot_info", mRobotInfo);
				b.putSerializable("actions", mData);
				// Passes -1 rather than a row position; the per-row setting button passes that
				// row's index instead.
				b.putInt("index", -1);
				intent.putExtra("bundle", b);
				startActivity(intent);
			}
		});
		
		mCache = ACache.get(this);
		// Keying the cache by apsn keeps a separate list per robot; with nothing cached this is
		// null and update shows an empty list.
		mActionsListJson = mCache.getAsJSONArray(Common.CACHE_KEY_ACTION_LIST + mRobotInfo.apsn);
		Log.i(TAG, "onCreate, mActionsListJson=" + mActionsListJson);
		// Shows cached rows at once, before the network fetch started in onResume returns.
		update();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		requestGetActionList();
	}
	
	private void update() {
		// Clearing first means a JSONException part-way keeps only the rows parsed so far; with
		// three items whose second lacks "action", only the first row appears.
		mData.clear();
		if (mActionsListJson != null) {
			try {
				for (int i = 0; i < mActionsListJson.length(); i++) {
					// Each element must be an object with string fields "action_title" and
					// "action", used as the row's name and its play payload.
					JSONObject item = (JSONObject) mActionsListJson.get(i);
					Action actionItem = new Action(
							item.getString("action_title"),
							item.getString("action") );
					mData.add(actionItem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Runs even when no JSON is present, so the list is redrawn empty rather than left stale.
		mActionsListViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 获取动作列表
	 */
	private void requestGetActionList() {
		// The spinner shown here is dismissed at the start of postExecute on every path.
		showLoading(true);
		
		mRequestType = REQUEST_TYPE_GET_ACTIONS;
		JSONObject body = new JSONObject();
		try {
			// A JSONException only skips the remaining fields; the request is still sent with
			// whatever body was built.
			body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
			body.put("apsn", mRobotInfo.apsn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String postContent = Common.generatePostContent(this,
				Common.COMMAND_GET_ACTION, body);
		// The reply comes back through postExecute on this activity.
		new RequestTask(this, "https://robot-api.example:15000/service", "POST",
				postContent, this).execute(new String[0]);
	}
	
	/**
	 * 播放动作列表
	 * 
	 * @param actions
	 */
	private void requestPlayActionList(String actions) {
		showLoading(true);
		
		mRequestType = REQUEST_TYPE_PLAY_ACTIONS;
		JSONObject body = new JSONObject();
		try {
			body.put("uid", AccountManager.instance(this).getAccountInfo().uid);
			body.put("apsn", mRobotInfo.apsn);
			// The action's stored "action" string is sent unchanged as the play payload.
			body.put("actions", actions);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String postContent = Common.generatePostContent(this,
				Common.COMMAND_PLAY_ACTION, body);
		new RequestTask(this, "https://robot-api.example:15000/service", "POST",
				postContent, this).execute(new String[0]);
	}

	@Override
	public void postExecute(String response) {
		dismissLoading();
		
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject rootJsonObj = new JSONObject(response);
				JSONObject bodyJsonObj = rootJsonObj.getJSONObject("body");
				// The reply must be an object with a "body" object holding an integer "retcode";
				// if any part is missing, the catch shows the generic server-error toast.
				int retCode = bodyJsonObj.getInt("retcode");

				if (mRequestType == REQUEST_TYPE_GET_ACTIONS) {
					if (retCode == Common.RetCode.SUCCESS) {
						// The cache is written before update, so the next onCreate for this robot
						// starts from this list.
						mActionsListJson = bodyJsonObj.getJSONArray("actions");
						mCache.put(Common.CACHE_KEY_ACTION_LIST + mRobotInfo.apsn, mActionsListJson);
						update();
					} else {
						Toast.makeText(
								getApplicationContext(),
								Common.errCode2String(getApplicationContext(), retCode),
								Toast.LENGTH_SHORT).show();
					}
				} else if (mRequestType == REQUEST_TYPE_PLAY_ACTIONS) {
					// A successful play shows nothing; only a failure code produces a toast.
					if (retCode != Common.RetCode.SUCCESS) {
						Toast.makeText(
								getApplicationContext(),
								Common.errCode2String(getApplicationContext(), retCode),
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						R.string.request_server_exception, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.request_server_exception, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 自定义动作列表适配器
	 */
	private class ActionsListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public ActionsListViewAdapter() {
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return mData != null ? mData.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;
			// A new row view is inflated only when none is recycled; its holder is stored in the
			// tag so reused rows skip findViewById.
			if (view == null) {
				view = mInflater.inflate(R.layout.actions_item, null);
				holder = new ViewHolder();
				holder.mActionNameTv = (TextView) view
						.findViewById(R.id.tv_action_name);
				holder.mSettingBtn = (Button) view
						.findViewById(R.id.btn_action_setting);
				holder.mPlayBtn = (Button) view
						.findViewById(R.id.btn_action_play);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.mActionNameTv.setText(mData.get(i).name);
			// Listeners are reattached on every bind because a recycled view may have belonged to
			// another position; each captures this call's i.
			holder.mSettingBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							ActionEditActivity.class);
					Bundle b = new Bundle();
					b.putSerializable("robot_info", mRobotInfo);
					b.putSerializable("actions", mData);
					b.putInt("index", i);
					intent.putExtra("bundle", b);
					startActivity(intent);
				}
			});
			holder.mPlayBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads mData when clicked, not when bound, so the row index is looked up in
					// the list as it stands then.
					requestPlayActionList(mData.get(i).actions);
				}
			});

			return view;
		}

		public final class ViewHolder {
			private TextView mActionNameTv = null;
			private Button mSettingBtn = null;
			private Button mPlayBtn = null;
		}
	}
}
