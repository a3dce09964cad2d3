/*
 * Hosts one video call with a robot and swaps fragments as the call progresses. Based on the
 * direction and phone extras, onCreate either shows a waiting fragment and starts an outgoing call
 * through SipService, or shows an incoming-call fragment; with no phone it finishes at once.
 * SipStateReceiver listens for SIP state broadcasts. When the video stream is ready it forces
 * landscape and replaces the current fragment with the talk fragment, and a hangup or failure
 * finishes the activity. The lifecycle methods hold a screen wake lock and run the talk fragment's
 * video channel only while the activity is in the foreground.
 */
package com.gallazo.bbt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.fragment.VideoInComingFragment;
import com.gallazo.bbt.fragment.VideoTalkFragment;
import com.gallazo.bbt.fragment.VideoWaitFragment;
import com.gallazo.bbt.service.SipService;
import com.gallazo.bbt.utils.SIPUtils;

public class VideoCallActivity extends FragmentActivity {
    private static final String TAG = "VideoCallActivity";

    /**
     * Set in onCreate and cleared in onDestroy, so instance() returns null when no call screen is
     * alive.
     */
    private static VideoCallActivity sInstance = null;

    private PowerManager.WakeLock mWakeLock = null;

    private SipStateReceiver mSipStateReceiver = null;

    private RobotInfo mRobotInfo = null;

    private FragmentTransaction mFragmentTransaction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_conversation);
        sInstance = this;

        // Turn the screen on and show above the lock screen during a call
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager mPm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // Bright-screen lock, acquired in onResume and released in onPause; ON_AFTER_RELEASE keeps
        // the screen on a little longer after release.
        mWakeLock = mPm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, TAG);

        mSipStateReceiver = new SipStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SIPUtils.SIP_BROADCAST_ATION);
        // Registered here and unregistered in onDestroy, so state broadcasts are handled for the
        // whole life of the activity, including while it is paused.
        registerReceiver(mSipStateReceiver, filter);

        String direction = getIntent().getStringExtra("direction");
        String phone = getIntent().getStringExtra("phone");
        Bundle b = getIntent().getBundleExtra("bundle");
        // The intent must carry a bundle extra named bundle, or this line throws before the phone
        // check runs.
        mRobotInfo = (RobotInfo) b.getSerializable("robot_info");

        if (!TextUtils.isEmpty(phone)) {
            // Any direction other than outgoing, including a missing one, is handled as incoming.
            if ("outgoing".equals(direction)) {
                Log.i(TAG, "onCreate, outgoing called=" + phone);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                VideoWaitFragment videoWaitFragment = new VideoWaitFragment();
                Bundle bundle = new Bundle();
                bundle.putString("phone", phone);
                bundle.putSerializable("robot_info", mRobotInfo);
                videoWaitFragment.setArguments(bundle);
                ft.add(R.id.view_parent, videoWaitFragment, "video_wait");
                ft.commit();

                // Only the outgoing branch starts a call here; the incoming branch only shows its
                // fragment.
                SipService.instance().makeCall(phone, true);
            } else {
                Log.i(TAG, "onCreate, incoming caller=" + phone);
                // Incoming calls are fixed to portrait; the receiver switches to landscape once
                // video is ready.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                VideoInComingFragment videoInComingFragment = new VideoInComingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("phone", phone);
                bundle.putSerializable("robot_info", mRobotInfo);
                videoInComingFragment.setArguments(bundle);
                ft.add(R.id.view_parent, videoInComingFragment, "video_incoming");
                ft.commit();
            }
        } else {
            finish();
        }
    }

    public static VideoCallActivity instance() {
        return sInstance;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.i(TAG, "onBackPressed, hangup");
        // Leaving with the back button also hangs up the call, after super.onBackPressed has
        // closed the screen.
        SipService.instance().hangup();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mWakeLock != null) {
            mWakeLock.acquire();
        }

        // The talk fragment exists only after CALL_VIDEO_STREAM_READY, so before that this lookup
        // returns null and no video starts.
        VideoTalkFragment videoTalkFragment = (VideoTalkFragment)
                getSupportFragmentManager().findFragmentByTag("video_talk");
        if (videoTalkFragment != null) {
            videoTalkFragment.startVideoChannel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mWakeLock != null) {
            mWakeLock.release();
        }
        // Stopping video on pause pairs with starting it in onResume, so the channel runs only
        // while the screen is in front.
        VideoTalkFragment videoTalkFragment = (VideoTalkFragment)
                getSupportFragmentManager().findFragmentByTag("video_talk");
        if (videoTalkFragment != null) {
            videoTalkFragment.stopVideoChannel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;

        if (mSipStateReceiver != null) {
            unregisterReceiver(mSipStateReceiver);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    class SipStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state defaults to -1; states not listed below are ignored.
            int state = intent.getIntExtra(SIPUtils.KEY_STATE_CODE, -1);
            Log.i(TAG, "SipStateReceiver.onReceive, state=" + state);
            switch (state) {
                case SIPUtils.CallState.CALL_VIDEO_STREAM_READY:
                    // Requests landscape only when still in portrait, so an orientation that is
                    // already landscape is left alone.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    VideoTalkFragment videoTalkFragment = new VideoTalkFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("robot_info", mRobotInfo);
                    videoTalkFragment.setArguments(bundle);
                    // replace removes the waiting or incoming fragment, leaving only the talk
                    // fragment, under the tag video_talk that onResume and onPause look up.
                    ft.replace(R.id.view_parent, videoTalkFragment, "video_talk");
                    // commitAllowingStateLoss lets the swap go through even if the broadcast
                    // arrives after the activity state was saved, where commit would throw.
                    ft.commitAllowingStateLoss();
                    break;

                case SIPUtils.CallState.CALL_HANGUP:
                    // Finishing leads to onDestroy, which clears sInstance and unregisters this
                    // receiver.
                    finish();
                    break;

                case SIPUtils.CallState.CALL_FAILED:
                    Toast.makeText(getApplicationContext(), R.string.call_result_not_conned,
                            Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    }
}
