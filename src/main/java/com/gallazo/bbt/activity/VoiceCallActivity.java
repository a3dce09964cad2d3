/*
 * Runs the screen for a single SIP voice call, set up from the "direction" and "phone" intent
 * extras. An incoming call shows answer and reject buttons. An outgoing call shows the in-call
 * buttons and posts MSG_CALL, so the handler asks SipService to dial. Call progress arrives as
 * broadcasts to SipStateReceiver. It updates the state text and, once the call is answered, starts
 * the TimeProcess timer, hands it the handler and swaps the rotating ring for the blinking
 * recording icon. A hangup or failure posts MSG_FINISH 1500 ms later. The proximity sensor hides
 * the main frame while the phone is held close during a call.
 */
package com.gallazo.bbt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallazo.bbt.R;
import com.gallazo.bbt.service.SipService;
import com.gallazo.bbt.utils.SIPUtils;
import com.gallazo.bbt.utils.TimeProcess;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class VoiceCallActivity extends BaseActivity implements View.OnClickListener,
        SensorEventListener {
    private static final String TAG = "VoiceCallActivity";

    /**
     * Message codes for the handler below: MSG_FINISH closes the screen, MSG_UPDATE_TIME shows a
     * time string and MSG_CALL places the outgoing call.
     */
    private static final int MSG_FINISH = 10;
    private static final int MSG_UPDATE_TIME = 12;
    private static final int MSG_CALL = 81;

    private ImageView mRecordingState = null; // 录音状态图标
    private Animation mAlphaAnimation = null; // 闪烁动画
    private TextView mTimeTv = null;
    private RoundedImageView mHeadIv = null; // 头像
    private ImageView mTurnIv = null; // 转圈
    private RotateAnimation mRotateAnimation = null; // 头像转圈动画
    private TextView mCallerNameTv = null; // 来电者姓名或来电号码
    private TextView mStateTv = null; // 通话状态
    private ImageButton mHangupBtn = null; // 挂断按钮
    private ImageButton mMuteBtn = null; // 静音按钮
    private ImageButton mSpeakerBtn = null; // 免提按钮
    private ImageButton mInComingHangupBtn = null; // 拒绝来电
    private ImageButton mInComingAnswerBtn = null; // 接听来电
    private LinearLayout mInComingLayout = null;
    private LinearLayout mCallLayout = null;
    private LinearLayout mTimeLayout = null;
    /**
     * Set before answerCall is called, so repeated taps on the answer button reach the service
     * only once; it is never reset.
     */
    private boolean isAnswer = false;
    /**
     * Acquired in onResume and released in onPause, so it is held only while the screen is in the
     * foreground.
     */
    private PowerManager.WakeLock wakeLock;
    private AudioManager mAudioManager = null;
    private SensorManager mSensorManager;
    private RelativeLayout mMainFrame;
    /**
     * Only "incoming" and "outgoing" change the layout in initView; any other value, or a missing
     * extra, leaves the inflated layout as it is and places no call.
     */
    private String mDirection = "";
    private String mPhoneNumber;
    private SipStateReceiver mSipStateReceiver;
    /**
     * Set in onCreate and cleared in onDestroy, so instance() returns null when no call screen is
     * alive.
     */
    private static VoiceCallActivity sInstance = null;

    public static VoiceCallActivity instance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_voice_call);
        sInstance = this;

        //initial WakeLock
        PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen fully lit. ON_AFTER_RELEASE keeps it on for a
        // short while after release instead of turning it off at once.
        wakeLock = mPowerManager.newWakeLock(android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                android.os.PowerManager.ON_AFTER_RELEASE,
                "WakeLockActivity");

        // show over the lock screen, turn the screen on and keep it on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Both extras are null when the starter did not supply them.
        Intent intent = getIntent();
        mDirection = intent.getStringExtra("direction");
        mPhoneNumber = intent.getStringExtra("phone");

        mMainFrame = findViewById(R.id.layout_main);

        //取得Sensor_Service當參數管理
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager != null) {
            // Only the first proximity sensor is used. It is reported at UI rate until onDestroy
            // removes the listener.
            List<Sensor> lSensorList = mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
            if (lSensorList.size() > 0) {
                //有距離感測器就註冊
                mSensorManager.registerListener(this, lSensorList.get(0), SensorManager.SENSOR_DELAY_UI);
                Log.i(TAG, "onCreate, Proximity sensor detected, registering");
            }
        }


        // Registered before initView, so call-state broadcasts can already update the views it
        // sets up; onDestroy unregisters it.
        mSipStateReceiver = new SipStateReceiver();
        IntentFilter intentFilter;
        intentFilter = new IntentFilter(SIPUtils.SIP_BROADCAST_ATION);
        registerReceiver(mSipStateReceiver, intentFilter);

        //set PhoneToSIP audio
        if(mAudioManager==null) {
            // Communication mode is set once, when the screen is created. The speaker button
            // switches it to normal and back, and onDestroy sets it back to normal.
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        initView();
    }

    private void initView() {
        mInComingLayout = (LinearLayout) findViewById(R.id.layout_incoming_button);
        mCallLayout = (LinearLayout) findViewById(R.id.layout_call_button);
        mTimeLayout = (LinearLayout) findViewById(R.id.layout_time);
        mRecordingState = (ImageView) findViewById(R.id.iv_recording_state);
        mTimeTv = (TextView) findViewById(R.id.tv_time);
        mHeadIv = (RoundedImageView) findViewById(R.id.iv_head);
        mTurnIv = (ImageView) findViewById(R.id.iv_turn);
        mCallerNameTv = (TextView) findViewById(R.id.tv_caller);
        mStateTv = (TextView) findViewById(R.id.tv_state);
        mHangupBtn = (ImageButton) findViewById(R.id.btn_call_hangup);
        mMuteBtn = (ImageButton) findViewById(R.id.btn_mute);
        mSpeakerBtn = (ImageButton) findViewById(R.id.btn_speaker);
        mInComingHangupBtn = (ImageButton) findViewById(R.id.btn_incoming_hangup);
        mInComingAnswerBtn = (ImageButton) findViewById(R.id.btn_incoming_answer);

        mMuteBtn.setOnClickListener(this);
        mSpeakerBtn.setOnClickListener(this);
        mInComingAnswerBtn.setOnClickListener(this);
        mInComingHangupBtn.setOnClickListener(this);
        mHangupBtn.setOnClickListener(this);

        mCallerNameTv.setText(mPhoneNumber);

        // Spins the ring from 0 to 360 degrees around the view's centre (0.5 of its width and
        // height), one turn every 3000 ms, without end.
        mRotateAnimation = new RotateAnimation(0, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(3000);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mTurnIv = (ImageView) findViewById(R.id.iv_turn);
        mTurnIv.setAnimation(mRotateAnimation);
        mRotateAnimation.startNow();

        // Fades the recording icon from opaque to clear over 500 ms and back, which gives a
        // 1-second blink. It is attached here but only started in onResume or when the call is
        // answered.
        mAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        mAlphaAnimation.setDuration(500);
        mAlphaAnimation.setInterpolator(new LinearInterpolator());
        mAlphaAnimation.setRepeatCount(Animation.INFINITE);
        mAlphaAnimation.setRepeatMode(Animation.REVERSE);

        mRecordingState.setAnimation(mAlphaAnimation);

        // Incoming: hides the timer and in-call buttons and shows answer and reject.
        if ("incoming".equals(mDirection)) {
            mTimeLayout.setVisibility(View.INVISIBLE);
            mCallLayout.setVisibility(View.INVISIBLE);
            mInComingLayout.setVisibility(View.VISIBLE);
        } else if ("outgoing".equals(mDirection)) {
            mTimeLayout.setVisibility(View.INVISIBLE);
            mInComingLayout.setVisibility(View.INVISIBLE);
            mCallLayout.setVisibility(View.VISIBLE);

            // Dialing goes through the main-thread message queue, so makeCall runs after this
            // callback returns rather than inside onCreate.
            handler.sendEmptyMessage(MSG_CALL);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_incoming_hangup:
            case R.id.btn_call_hangup:
                // Both hangup buttons take this path. The screen closes 1500 ms after the hangup
                // request, or at once if the call throws.
                try {
                    SipService.instance().hangup();
                    handler.sendEmptyMessageDelayed(MSG_FINISH, 1500);
                } catch(Exception e) {
                    e.printStackTrace();
                    finish();
                }
                break;
            case R.id.btn_incoming_answer:
                try {
                    if(!isAnswer) {
                        isAnswer = true;
                        SipService.instance().answerCall(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
                break;
            case R.id.btn_mute:
                // The button's selected state is the only record of mute; CALL_ANSWERED applies it
                // again to the service.
                if (!mMuteBtn.isSelected()) {
                    SipService.instance().muteMic(true);

                    mMuteBtn.setSelected(true);

                } else {
                    SipService.instance().muteMic(false);
                    mMuteBtn.setSelected(false);
                }
                break;
            case R.id.btn_speaker:
                // Speaker on switches the audio mode to normal; speaker off returns it to
                // communication mode.
                if (!mSpeakerBtn.isSelected()) {

                    SipService.instance().setSpeakerStatus(true);
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mSpeakerBtn.setSelected(true);

                } else {
                    SipService.instance().setSpeakerStatus(false);
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    mSpeakerBtn.setSelected(false);
                }
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // The base call runs first, then the call is hung up and the delayed close is scheduled,
        // as with the hangup button.
        super.onBackPressed();
        Log.i(TAG, "onBackPressed, hangup");
        try {
            SipService.instance().hangup();
            handler.sendEmptyMessageDelayed(MSG_FINISH, 1500);
        } catch (Exception e) {
            e.printStackTrace();

            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(wakeLock != null) {
            wakeLock.acquire();
        }
        // onStop cancels the animations; the one for the call's state starts again here.
        if (mTimeLayout.getVisibility() == View.VISIBLE) {
            mAlphaAnimation.startNow();
        } else {
            mRotateAnimation.startNow();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mRotateAnimation.cancel();

        mAlphaAnimation.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so instance() no longer hands out a destroyed screen.
        sInstance = null;
        if (mSipStateReceiver != null) {
            unregisterReceiver(mSipStateReceiver);
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        // Audio mode goes back to normal whatever the speaker button's state.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Created during construction on the main thread, so messages are handled there and may touch
     * the views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Can arrive more than once, because both the hangup path and the CALL_HANGUP
                // broadcast post it.
                case MSG_FINISH:
                    TimeProcess.getInstance().stopTimer();
                    mRotateAnimation.cancel();
                    mAlphaAnimation.cancel();
                    finish();

                    break;
                case MSG_UPDATE_TIME:
                    // msg.obj must be a String, or the cast throws.
                    String time = (String) msg.obj;
                    mTimeTv.setText(time);
                    mTimeTv.invalidate();
                    break;
                case MSG_CALL:
                    // With an empty number nothing is dialed and the screen stays open.
                    if (!mPhoneNumber.isEmpty()) {
                        SipService.instance().makeCall(mPhoneNumber, false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /*
     * 處理距離感應
     */

    boolean isFront = false;
    @Override
    public void onSensorChanged(SensorEvent pSensorEvent) {
        // Readings are ignored until SipService reports ready. Example: with a maximum range of 8,
        // a reading of 3 during a call hides the frame, and a later reading of 4 (at least 4)
        // shows it again. Showing does not require an active call, so the frame comes back after
        // the call ends.
        if(SipService.isReady()) {
            if (SipService.instance().inCalling()
                    && pSensorEvent.values[0] != pSensorEvent.sensor.getMaximumRange()
                    && pSensorEvent.values[0] < 4) { //貼近手機
                hideScreen(true);
            } else if (mMainFrame != null && mMainFrame.getVisibility() != View.VISIBLE
                    && (pSensorEvent.values[0] == pSensorEvent.sensor.getMaximumRange()
                    || pSensorEvent.values[0] >= 4)) {
                hideScreen(false);
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    /**
     * INVISIBLE keeps the layout's space, so the views do not move when the frame reappears.
     */
    private void hideScreen(boolean pIsHidden){
        if (pIsHidden) {
            if(mMainFrame!=null) mMainFrame.setVisibility(View.INVISIBLE);
        }else {
            if(mMainFrame!=null) mMainFrame.setVisibility(View.VISIBLE);
        }

    }

    /**
     * State codes come as an int extra; a missing code reads as -1, and unlisted codes change
     * nothing.
     */
    class SipStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                int code = intent.getIntExtra(SIPUtils.KEY_STATE_CODE, -1);
                Log.i(TAG, "SipStateReceiver.onReceive, state=" + code);

                switch (code) {
                    case SIPUtils.CallState.CALL_EARLY_MEDIA: // early media
                        mStateTv.setText(getString(R.string.call_early_media));
                        break;
                    case SIPUtils.CallState.CALL_RINGING: // ringing
                        mStateTv.setText(getString(R.string.call_ringing));
                        break;
                    case SIPUtils.CallState.CALL_ANSWERED: // connected
                        // Passes mute and speaker choices made before connection on to the
                        // service.
                        if(mMuteBtn.isSelected()) {
                            SipService.instance().muteMic(true);
                        }
                        if(mSpeakerBtn.isSelected()) {
                            SipService.instance().setSpeakerStatus(true);
                        }
                        // The timer is started only if it is not already running, so a repeated
                        // answered broadcast does not restart it. The handler is set each time.
                        if (!TimeProcess.getInstance().isTiming()) {
                            TimeProcess.getInstance().startTime();
                        }
                        TimeProcess.getInstance().setHandler(handler);
                        mRotateAnimation.cancel();
                        mAlphaAnimation.startNow();
                        mTurnIv.setVisibility(View.INVISIBLE);
                        mTimeLayout.setVisibility(View.VISIBLE);
                        mInComingLayout.setVisibility(View.INVISIBLE);
                        mCallLayout.setVisibility(View.VISIBLE);
                        break;
                    case SIPUtils.CallState.CALL_HANGUP: // disconnected
                        // Stops the timer, shows the end-call text and closes the screen 1500 ms
                        // later.
                        TimeProcess.getInstance().stopTimer();
                        mStateTv.setText(R.string.endcall);
                        handler.sendEmptyMessageDelayed(MSG_FINISH, 1500);
                        break;
                    case SIPUtils.CallState.CALL_FAILED: // call failed
                        TimeProcess.getInstance().stopTimer();

                        // The failure reason from the KEY_MSG extra replaces the state text until
                        // the delayed close.
                        String msg = intent.getStringExtra(SIPUtils.KEY_MSG);
                        Log.e(TAG, "SipStateReceiver, CALL_FAILED: " + msg);
                        mStateTv.setText(msg);

                        handler.sendEmptyMessageDelayed(MSG_FINISH, 1500);
                        break;
                }
            }
        }
    }

}
