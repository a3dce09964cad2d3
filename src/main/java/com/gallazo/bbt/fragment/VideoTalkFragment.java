/*
 * Runs the in-call screen of a video call with a robot. It builds the toolbar view and gives the
 * remote GL surface and the local preview surface to the video engine. Button presses go to the
 * shared SipService instance, except the eight movement buttons, which send a server request.
 * Every camera call first maps the front/back flag to 1 or 0 and adjusts the sensor angle with
 * getCameraOrientation before calling setupVideoStream, switchCamera or setCameraOutputRotation. A
 * one-second Timer reads call statistics on its own thread and posts the results to mHandler for
 * the debug text views. onDestroy stops that timer, the video channel, the renderer and the
 * recording clock.
 */
package com.gallazo.bbt.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.bbt.R;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.http.RequestTask;
import com.gallazo.bbt.http.RequestTaskInterface;
import com.gallazo.bbt.service.SipService;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.utils.TimeProcess;
import com.valsaza.voip.mediaengine.CallStatistics;
import com.valsaza.voip.mediaengine.VideoFrameInfo;
import com.valsaza.voip.sipenginev2.Direction;

import java.io.File;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.videoengine.VideoCaptureAndroid;

/**
 * 视频通话界面
 */

public class VideoTalkFragment extends Fragment implements View.OnClickListener, RequestTaskInterface {
    private static final String TAG = "VideoTalkFragment";

    // UI
    private RelativeLayout mToolbarView = null;
    private SurfaceView mLocalSurfaceView = null;
    private LinearLayout mLocalView = null;
    private GLSurfaceView mRemoteSurfaceView;

    private LinearLayout mDebugView = null;
    private TextView mDebugVideoSizeTv = null;
    private TextView mDebugBitrateTv = null;
    private TextView mDebugLostDelayTv = null;

    private ImageButton mSwitchCameraBtn = null;
    private ImageButton mHangupBtn = null;
    private ImageButton mMuteBtn = null;
    private ImageButton mSpeakerBtn = null;
    private ImageButton mAudioOnlyBtn = null;

    private ImageButton mRecordBtn = null;
    private ImageButton mCaptureBtn = null;
    private ImageView mRecordingState = null;
    private Animation mAlphaAnimation = null;
    private LinearLayout mTimeLayout = null;
    private TextView mTimeTv = null;

    private ImageButton mBodyUpBtn = null;
    private ImageButton mBodyDownBtn = null;
    private ImageButton mBodyLeftBtn = null;
    private ImageButton mBodyRightBtn = null;
    private ImageButton mHeadUpBtn = null;
    private ImageButton mHeadDownBtn = null;
    private ImageButton mHeadLeftBtn = null;
    private ImageButton mHeadRightBtn = null;

    // 状态相关
    private boolean isFrontCamera = true;   // 是否是前置摄像头
    private boolean isMute = false; // 是否是静音值，true表示麦克风输入关闭
    private boolean isAudio = false;    // 是否是Audio only模式
    /**
     * Holds the last raw audio fractionLost given to changeNetworkStatus, before any percent
     * conversion.
     */
    private int mCurNetworkState = 0;
    /**
     * Defaults to Incoming, so init sets up the stream and resets the channel as soon as the view
     * is built. ResetVideoChannel replaces the value, and a view created later follows the stored
     * direction.
     */
    private Direction mDirection = Direction.Incoming;

    // 远端视频渲染相关
    private VideoRenderer.Callbacks mRemoteRender;
    /**
     * Wraps mRemoteRender. Its nativeVideoRenderer handle is what setupVideoStream receives, so
     * init must have created it before startVideoChannel or ResetVideoChannel run.
     */
    private VideoRenderer mRemoteRenderWapper = null;
    private VideoRendererGui.ScalingType mScalingType = VideoRendererGui.ScalingType
            .SCALE_ASPECT_FIT;

    /**
     * Keeps the current MP4 path so the stop branch in onClick can pass the same file to
     * notifyAlbum.
     */
    private String mRecordFile = "";    // 录像路径

    private RobotInfo mRobotInfo = null;

    private Timer mNetworkQualityTimer = null;

    private AudioManager mAudioManager = null;

    // 远端视频窗口区域
    private static final int REMOTE_X = 0;
    /**
     * These are passed to VideoRendererGui.create, which takes percentages of the GL view, so 0,
     * 0, 100, 100 fills all of it.
     */
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    /**
     * The handler treats this msg.what as a clock update, and msg.obj must then be the display
     * String.
     */
    private static final int MSG_UPDATE_TIME = 12;

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that builds the
     * fragment. The statistics TimerTask posts here so that view updates leave the timer thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj is cast to String, so a sender must attach text rather than a number.
                case MSG_UPDATE_TIME:
                    String time = (String) msg.obj;
                    mTimeTv.setText(time);
                    mTimeTv.invalidate();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_talk_toolbar, null);
        // The null check limits the audio mode change to this fragment instance's first view.
        // Later views reuse the manager and keep whatever mode the speaker button last set.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        // The robot_info argument must be set, because getArguments() is dereferenced here and
        // requestControl later reads mRobotInfo.apsn.
        mRobotInfo = (RobotInfo) getArguments().getSerializable("robot_info");
        init(view);
        return view;
    }

    /**
     * Binds every view and starts the statistics timer. For an incoming call it also configures
     * the camera and the remote renderer. onCreateView calls it once for each new view.
     */
    private void init(View view) {
        mToolbarView = (RelativeLayout) view.findViewById(R.id.view_toolbar);
        mDebugView = (LinearLayout) view.findViewById(R.id.view_debug);
        mDebugVideoSizeTv = (TextView) view.findViewById(R.id.tv_debug_video_size);
        mDebugBitrateTv = (TextView) view.findViewById(R.id.tv_debug_bitrate);
        mDebugLostDelayTv = (TextView) view.findViewById(R.id.tv_debug_lost_delay);

        mBodyUpBtn = (ImageButton) view.findViewById(R.id.btn_body_up);
        mBodyDownBtn = (ImageButton) view.findViewById(R.id.btn_body_down);
        mBodyLeftBtn = (ImageButton) view.findViewById(R.id.btn_body_left);
        mBodyRightBtn = (ImageButton) view.findViewById(R.id.btn_body_right);
        mHeadUpBtn = (ImageButton) view.findViewById(R.id.btn_head_up);
        mHeadDownBtn = (ImageButton) view.findViewById(R.id.btn_head_down);
        mHeadLeftBtn = (ImageButton) view.findViewById(R.id.btn_head_left);
        mHeadRightBtn = (ImageButton) view.findViewById(R.id.btn_head_right);

        mBodyUpBtn.setOnClickListener(this);
        mBodyDownBtn.setOnClickListener(this);
        mBodyLeftBtn.setOnClickListener(this);
        mBodyRightBtn.setOnClickListener(this);
        mHeadUpBtn.setOnClickListener(this);
        mHeadDownBtn.setOnClickListener(this);
        mHeadLeftBtn.setOnClickListener(this);
        mHeadRightBtn.setOnClickListener(this);

        mSwitchCameraBtn = (ImageButton) view.findViewById(R.id.btn_switch_camera);
        mSwitchCameraBtn.setSelected(isFrontCamera);
        mSwitchCameraBtn.setOnClickListener(this);
        mHangupBtn = (ImageButton) view.findViewById(R.id.btn_hangup);
        mHangupBtn.setOnClickListener(this);
        mMuteBtn = (ImageButton) view.findViewById(R.id.btn_mute);
        mMuteBtn.setOnClickListener(this);
        mSpeakerBtn = (ImageButton) view.findViewById(R.id.btn_speaker);
        mSpeakerBtn.setOnClickListener(this);
        mAudioOnlyBtn = (ImageButton) view.findViewById(R.id.btn_voice_call);
        mAudioOnlyBtn.setOnClickListener(this);

        // Fades the recording indicator from opaque to clear over 500 ms and back, repeating
        // forever. It runs only between the record start and stop branches of onClick.
        mAlphaAnimation = new AlphaAnimation(1, 0);
        mAlphaAnimation.setDuration(500);
        mAlphaAnimation.setInterpolator(new LinearInterpolator());
        mAlphaAnimation.setRepeatCount(Animation.INFINITE);
        mAlphaAnimation.setRepeatMode(Animation.REVERSE);
        mTimeLayout = (LinearLayout) view.findViewById(R.id.layout_time);
        mRecordingState = (ImageView) view.findViewById(R.id.iv_recording_state);
        mRecordingState.setAnimation(mAlphaAnimation);
        mTimeTv = (TextView) view.findViewById(R.id.tv_time);

        mRecordBtn = (ImageButton) view.findViewById(R.id.btn_record);
        mRecordBtn.setOnClickListener(this);
        mCaptureBtn = (ImageButton) view.findViewById(R.id.btn_capture);
        mCaptureBtn.setOnClickListener(this);

        mRemoteSurfaceView = (GLSurfaceView) view.findViewById(R.id.surfaceview_remote);
        // setView has to run before VideoRendererGui.create, which builds its renderer on this GL
        // surface. The callback only logs.
        VideoRendererGui.setView(mRemoteSurfaceView, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "init, VideoRendererGui loading...");
            }
        });
        mRemoteSurfaceView.setOnClickListener(this);

        mScalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FIT;
        mRemoteRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT,
                mScalingType, false);
        // A recreated view disposes the previous wrapper first, so the old native renderer is
        // released before a new one takes its place.
        if (mRemoteRenderWapper != null) {
            mRemoteRenderWapper.dispose();
            mRemoteRenderWapper = null;
        }
        mRemoteRenderWapper = new VideoRenderer(mRemoteRender);

        mLocalView = (LinearLayout) view.findViewById(R.id.view_local);
        mLocalSurfaceView = (SurfaceView) view.findViewById(R.id.surfaceview_local);
        // Hands the capture library the local surface for the camera preview.
        VideoCaptureAndroid.setLocalPreview(mLocalSurfaceView.getHolder());

        // Polls call statistics once a second. A recreated view cancels the earlier timer first,
        // and onDestroy cancels this one, or the task keeps posting into dead views.
        if (mNetworkQualityTimer != null) {
            mNetworkQualityTimer.cancel();
        }
        mNetworkQualityTimer = new Timer();
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // These reads run on the Timer's thread, and only the returned values are carried
                // into the posted Runnable.
                final CallStatistics audioStats = SipService.instance().getAudioCallStatistics();
                final CallStatistics videoStats = SipService.instance().getVideoCallStatistics();
                final VideoFrameInfo frameInfo = SipService.instance().getVideoFrameInfo();
                final int fractionLost = audioStats.fractionLost;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeNetworkStatus(fractionLost);

                        // fractionLost is scaled from 0–255 to a percent and rounded half up to
                        // two places. For example, 26 gives 26 * 100 / 255 = 10.196, shown as
                        // 10.2.
                        float audioLost = (float) audioStats.fractionLost * 100 / 255;
                        BigDecimal audioB = new BigDecimal(audioLost);
                        float audioLostRate = audioB.setScale(2, BigDecimal.ROUND_HALF_UP)
                                .floatValue();

                        float videoLost = (float) videoStats.fractionLost * 100 / 255;
                        BigDecimal videoB = new BigDecimal(videoLost);
                        float videoLostRate = videoB.setScale(2, BigDecimal.ROUND_HALF_UP)
                                .floatValue();
                        String audioVideoInfo = "A: d " + audioStats.rttMs + "ms, l " + audioLostRate
                                + "%, V: d " + videoStats.rttMs + "ms,l " + videoLostRate + "%";
                        mDebugLostDelayTv.setText(audioVideoInfo);

                        // Uses the same thresholds as changeNetworkStatus on the raw value: up to
                        // 10 is good, 11 to 20 is normal, and above 20 is bad. The chain covers
                        // every int, so quality is never left null.
                        String quality = null;
                        if (audioStats.fractionLost <= 10) {
                            quality = "good";
                        } else if (audioStats.fractionLost > 10 && audioStats.fractionLost <= 20) {
                            quality = "normal";
                        } else if (audioStats.fractionLost > 20) {
                            quality = "bad";
                        }

                        String videoSizeInfo = "Rx Video Size: " + frameInfo.rx_video_width + " x "
                                + frameInfo.rx_video_height + ", Quality: " + quality;
                        mDebugVideoSizeTv.setText(videoSizeInfo);

                        // Bitrates are divided by 1024 for the kbps text, while frame rates are
                        // shown as they arrive.
                        String bitrateInfo = "Rx: " + frameInfo.rx_bitrate / 1024 + "kbps/" + frameInfo
                                .rx_framerate + "fps, Tx: " + frameInfo.tx_bitrate / 1024 + "kbps/"
                                + frameInfo.tx_framerate + "fps";
                        mDebugBitrateTv.setText(bitrateInfo);
                    }
                });
            }
        };
        // The first run happens at once, then every 1000 ms at a fixed rate.
        mNetworkQualityTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);

        // Setup the camera
        if (mDirection.IntgerValue() == Direction.Incoming.IntgerValue()) {
            // The front flag maps to index 1 and the back flag to 0, here and in every other
            // camera call. The returned sensor angle is then adjusted for the display by
            // getCameraOrientation.
            int camera_orientation = SipService.instance().getCameraOrientation(
                    (isFrontCamera == true) ? 1 : 0);
            SipService.instance().setupVideoStream((isFrontCamera == true) ? 1 : 0,
                    getCameraOrientation(camera_orientation), 0, mRemoteRenderWapper.nativeVideoRenderer);
            SipService.instance().resetVideoChannel();
            SipService.instance().setCameraOutputRotation(getCameraOrientation(camera_orientation));
        }
    }

    /**
     * Toggles call state for the control buttons, while the eight movement buttons only set
     * action. action stays -1 for every other view, so requestControl runs only for movement.
     */
    @Override
    public void onClick(View v) {
        int action = -1;
        switch (v.getId()) {
            case R.id.btn_mute:
                isMute = !isMute;
                mMuteBtn.setSelected(isMute);
                SipService.instance().muteMic(isMute);
                break;
            case R.id.btn_speaker:
                // The button's selected state is the only record of speaker mode. Selected means
                // speaker on with MODE_NORMAL; unselected means earpiece with MODE_IN_CALL.
                if (mSpeakerBtn.isSelected()) {
                    // 现在是扬声器，需要关闭扬声器
                    SipService.instance().setSpeakerStatus(false);
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    mSpeakerBtn.setSelected(false);
                } else {
                    // 现在是听筒，需要打开扬声器
                    SipService.instance().setSpeakerStatus(true);
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mSpeakerBtn.setSelected(true);
                }
                break;
            case R.id.btn_hangup:
                // The call is hung up before finish, so it ends even though the activity is
                // closing.
                SipService.instance().hangup();
                getActivity().finish();
                break;
            case R.id.surfaceview_remote:
                // INVISIBLE hides the toolbar but keeps its layout space.
                if (mToolbarView.getVisibility() == View.VISIBLE) {
                    mToolbarView.setVisibility(View.INVISIBLE);
                } else {
                    mToolbarView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_switch_camera:
                // The flag flips first, so the orientation lookup and switchCamera both use the
                // newly chosen camera.
                isFrontCamera = !isFrontCamera;
                mSwitchCameraBtn.setSelected(isFrontCamera);
                int camera_orientation = SipService.instance().getCameraOrientation((isFrontCamera == true) ? 1 : 0);
                SipService.instance().switchCamera((isFrontCamera == true) ? 1 : 0,
                        getCameraOrientation(camera_orientation), mLocalSurfaceView);
                SipService.instance().setCameraOutputRotation(getCameraOrientation(camera_orientation));
                break;
            case R.id.btn_voice_call:
                isAudio = !isAudio;
                mAudioOnlyBtn.setSelected(isAudio);
                break;
            case R.id.btn_record:
                // Recording state is read from SipService, not from the button's selected state,
                // to decide between starting and stopping.
                if (!SipService.instance().inMp4Recording()) {
                    mRecordFile = Common.getRecordDir() + File.separator + "bbt_record-" +
                            System.currentTimeMillis() + ".mp4";
                    // The UI changes only when startMp4Recording returns 0. Any other result
                    // leaves the button, indicator and clock as they were.
                    if (SipService.instance().startMp4Recording(mRecordFile, 1, 640, 480, 15) == 0) {
                        mRecordBtn.setSelected(true);
                        mTimeLayout.setVisibility(View.VISIBLE);
                        mAlphaAnimation.startNow();
                        // The clock starts only if it is not already running. mHandler is
                        // registered so its MSG_UPDATE_TIME case can show the elapsed time.
                        if (!TimeProcess.getInstance().isTiming()) {
                            TimeProcess.getInstance().startTime();
                        }
                        TimeProcess.getInstance().setHandler(mHandler);
                    }
                } else {
                    // On a 0 result the indicator is hidden, the finished file is queued for the
                    // media scan and the clock stops.
                    if (SipService.instance().stopMp4Recording() == 0) {
                        mRecordBtn.setSelected(false);
                        mTimeLayout.setVisibility(View.INVISIBLE);
                        mAlphaAnimation.cancel();
                        notifyAlbum(mRecordFile);
                        TimeProcess.getInstance().stopTimer();
                    }
                }
                break;
            case R.id.btn_capture:
                String file = Common.getRecordDir() + File.separator + "bbt_capture-" +
                        System.currentTimeMillis() + ".jpg";
                // The scan is queued right after the capture request. notifyAlbum waits a second
                // and skips the scan if the file is still not there.
                SipService.instance().startCapture(file);
                notifyAlbum(file);
                break;
            case R.id.btn_body_up:
                action = 1;
                break;
            case R.id.btn_body_down:
                action = 2;
                break;
            case R.id.btn_body_left:
                action = 3;
                break;
            case R.id.btn_body_right:
                action = 4;
                break;
            case R.id.btn_head_up:
                action = 8;
                break;
            case R.id.btn_head_down:
                action = 9;
                break;
            case R.id.btn_head_left:
                action = 6;
                break;
            case R.id.btn_head_right:
                action = 7;
                break;
        }

        if (action > 0) {
            requestControl(action);
        }
    }

    /**
     * Configures the stream with the current camera and the remote renderer, then starts the
     * channel. It needs the mRemoteRenderWapper that init creates.
     */
    public void startVideoChannel() {
        int camera_orientation = SipService.instance().getCameraOrientation((isFrontCamera == true) ? 1 : 0);
        SipService.instance().setupVideoStream((isFrontCamera == true) ? 1 : 0,
                getCameraOrientation(camera_orientation), 0, mRemoteRenderWapper.nativeVideoRenderer);
        SipService.instance().startVideoChannel();
        SipService.instance().setCameraOutputRotation(getCameraOrientation(camera_orientation));
    }

    public void stopVideoChannel() {
        SipService.instance().stopVideoChannel();
    }

    /**
     * For Outgoing it repeats init's setup and resets the channel. For any direction it stores the
     * value, so a later init follows it.
     */
    public void ResetVideoChannel(Direction direction) {
        if (direction.IntgerValue() == Direction.Outgoing.IntgerValue()) {
            int camera_orientation = SipService.instance().getCameraOrientation((isFrontCamera == true) ? 1 : 0);
            SipService.instance().setupVideoStream((isFrontCamera == true) ? 1 : 0,
                    getCameraOrientation(camera_orientation), 0, mRemoteRenderWapper.nativeVideoRenderer);
            SipService.instance().resetVideoChannel();
            SipService.instance().setCameraOutputRotation(getCameraOrientation(camera_orientation));
        }
        mDirection = direction;
    }

    /**
     * Maps the raw audio fractionLost onto three levels: 0 for up to 10, 1 for 11 to 20 and 2
     * above that. For example, 15 gives level 1. mCurNetworkState keeps the raw value, not the
     * level.
     */
    public void changeNetworkStatus(int status) {
        if (status <= 10) {
            setNetQuality(0);
            //视频通信的时候用好网络
        } else if (status <= 20 && status > 10) {
            setNetQuality(1);
            //视频通信的时候用一般网络
        } else {
            //视频通信的时候用差网络
            setNetQuality(2);
        }

        mCurNetworkState = status;
    }

    public void setNetQuality(int quality) {
    }

    /**
     * The timer is cancelled first so no further statistics posts land. The engine channel then
     * stops before the renderer it was given is disposed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mNetworkQualityTimer != null) {
            mNetworkQualityTimer.cancel();
            mNetworkQualityTimer = null;
        }

        stopVideoChannel();
        mRemoteRenderWapper.dispose();
        mRemoteRenderWapper = null;
        mAlphaAnimation.cancel();
        TimeProcess.getInstance().stopTimer();
    }

    /**
     * Combines a camera sensor angle with the display rotation, wrapping the result into 0–359.
     * Angles above 180 add the display degrees, and other angles subtract them. For example, 270
     * with ROTATION_90 gives (270 + 90) % 360 = 0, and 90 with ROTATION_270 gives (90 - 270 + 360)
     * % 360 = 180.
     */
    public int getCameraOrientation(int camera_orientation) {
        int degrees = 0;

        // Requires an attached activity, because getActivity() is dereferenced here.
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        int display_rotation = display.getRotation();
        switch (display_rotation) {
            case Surface.ROTATION_0:    // 0
                degrees = 0;
                break;
            case Surface.ROTATION_90:   // 1
                degrees = 90;
                break;
            case Surface.ROTATION_180:  // 2
                degrees = 180;
                break;
            case Surface.ROTATION_270:   // 3
                degrees = 270;
                break;
        }

        int result = 0;
        if (camera_orientation > 180) {
            result = (camera_orientation + degrees) % 360;
        } else {
            result = (camera_orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Recomputes the output rotation for the current camera and display without setting up the
     * stream again.
     */
    public void SetupCameraRotation() {
        int camera_orientation = SipService.instance().getCameraOrientation((isFrontCamera == true) ? 1 : 0);
        SipService.instance().setCameraOutputRotation(getCameraOrientation(camera_orientation));
    }

    /**
     * 截屏或录像后更新相册，以便在相册中显示
     *
     * @param filename
     */
    private void notifyAlbum(final String filename) {
        // The scan runs 1000 ms later on mHandler's looper. A file that still does not exist by
        // then is never scanned.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                File file = new File(filename);
                if (file.exists()) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    // 界面可能已关闭
                    Context context = getContext();
                    if (context != null) {
                        context.sendBroadcast(mediaScanIntent);
                    }
                }
            }
        }, 1000);
    }

    /**
     * 向服务器发送机器人运动控制请求
     *
     * @param action
     */
    private void requestControl(int action) {
        // A JSONException while filling the body is only printed, and the request is still sent
        // with whatever fields were put.
        JSONObject body = new JSONObject();
        try {
            body.put("id", AccountManager.instance(getContext()).getAccountInfo().uid);
            body.put("apsn", mRobotInfo.apsn);
            body.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This fragment is the RequestTask callback, so the server's reply arrives later in
        // postExecute.
        String param = Common.generatePostContent(getContext(), Common.COMMAND_CONTROL_ACTION, body);
        RequestTask requestTask = new RequestTask(getContext(), "https://robot-server.example:15000/api",
                "POST", param, this);
        requestTask.execute(new String[0]);
    }

    /**
     * Shows a toast for each failure: an empty result, unparsable JSON, a missing body or retcode,
     * or a retcode other than SUCCESS. It uses the text from errCode2String when that is not
     * empty, and shows nothing on success.
     */
    @Override
    public void postExecute(String result) {
        // 界面可能已关闭
        if (getContext() == null) {
            return;
        }
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject resp = new JSONObject(result);
                JSONObject bodyObj = resp.getJSONObject("body");
                int errCode = bodyObj.getInt("retcode");
                if (errCode != Common.RetCode.SUCCESS) {
                    String errStr = Common.errCode2String(getContext(), errCode);
                    if (!TextUtils.isEmpty(errStr)) {
                        Toast.makeText(getContext(), errStr, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), R.string.request_server_exception, Toast
                                .LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), R.string.request_server_exception, Toast
                        .LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.request_server_exception, Toast.LENGTH_SHORT).show();
        }
    }
}
