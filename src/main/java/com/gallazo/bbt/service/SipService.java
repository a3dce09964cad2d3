/*
 * Runs a background Android service that owns one process-wide SIP engine, one SIP profile and at
 * most one current call, all kept in static fields so that the static helpers and every service
 * instance share them. onCreate builds the engine and drives its event loop from a timer every 100
 * ms. It also registers this service as the registration, call-state and video observer, listens
 * for connectivity changes and writes the engine config, after which registration follows from
 * network changes or onStart. Engine callbacks become broadcasts that carry a state code, a
 * message code and a text, so UI code follows registration and call progress by listening for that
 * action. The public call-control methods act on the stored call, and most of them return false or
 * -1 unless that call is answered.
 */
package com.gallazo.bbt.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.gallazo.bbt.R;
import com.gallazo.bbt.activity.SplashActivity;
import com.gallazo.bbt.data.RobotInfo;
import com.gallazo.bbt.utils.AccountManager;
import com.gallazo.bbt.utils.SIPUtils;
import com.valsaza.voip.mediaengine.CallStatistics;
import com.valsaza.voip.mediaengine.MediaDirection;
import com.valsaza.voip.mediaengine.RTCVoiceEngine;
import com.valsaza.voip.mediaengine.StreamType;
import com.valsaza.voip.mediaengine.VideoFrameInfo;
import com.valsaza.voip.mediaengine.VideoStreamObserver;
import com.valsaza.voip.sipenginev2.Call;
import com.valsaza.voip.sipenginev2.CallState;
import com.valsaza.voip.sipenginev2.CallStateEventListener;
import com.valsaza.voip.sipenginev2.Config;
import com.valsaza.voip.sipenginev2.Direction;
import com.valsaza.voip.sipenginev2.DtmfMethod;
import com.valsaza.voip.sipenginev2.LogLevel;
import com.valsaza.voip.sipenginev2.RegistrationEventListener;
import com.valsaza.voip.sipenginev2.SipEngine;
import com.valsaza.voip.sipenginev2.SipEngineFactory;
import com.valsaza.voip.sipenginev2.SipProfile;
import com.valsaza.voip.sipenginev2.SipTransportType;
import com.valsaza.voip.sipenginev2.impl.CallImpl;

import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.RTCAudioManager;

/**
 * Implements the registration and call-state listeners and the video stream observer, so all three
 * kinds of engine callback reach this one object.
 */
public class SipService extends Service implements RegistrationEventListener, CallStateEventListener, VideoStreamObserver {
    private static final String TAG = "SipService";
    /**
     * Set in onCreate and cleared in onDestroy. isReady and instance read it, which lets other
     * code reach the running service without binding.
     */
    private static SipService sServiceInstance = null;
    /**
     * Kept across service instances. onCreate builds a new engine only when this is null, as it is
     * at first and again after onDestroy.
     */
    private static SipEngine sSipEngine = null;
    /**
     * The one profile this service registers. registerSipAccount reuses or replaces it, and the
     * registration callbacks compare incoming profiles against it by profile_name.
     */
    private static SipProfile sSipProfile = null;
    /**
     * The single current call, and a non-null value means busy. makeCall refuses while it is set,
     * and OnCallStateChange rejects new incoming calls with 486 until a Failed, Rejected, Cancel
     * or Hangup event for this same call clears it.
     */
    private static Call sCall = null;
    /**
     * Direction, caller and video flag of the latest new call. onNewCall saves them so that
     * onCallFailed can post a missed-call notification after sCall has been cleared.
     */
    private static Direction sDirection = Direction.Incoming;
    private static String sCaller = "";
    private static Boolean sIsVideoCall = true;

    /**
     * Created lazily when an audio stream becomes ready and closed on hangup or failure. It is
     * null while no call audio is active.
     */
    private RTCAudioManager mRtcAudioManager = null;
    private Handler mHandler = new Handler();
    /**
     * Pumps the engine event loop on the timer's own thread. It is cancelled and nulled in
     * onDestroy.
     */
    private Timer mTimer = new Timer("SipEngine scheduler");
    private NetWorkBroadCast mNetWorkBroadCast = null;
    /**
     * Written by the video observer callbacks and returned as the same object by
     * getVideoFrameInfo, so a caller holding it sees later updates in place.
     */
    private VideoFrameInfo mVideoFrameInfo = new VideoFrameInfo();

    private NotificationManager mNotificationManager = null;

    /**
     * Tells the engine whether the network can be reached whenever connectivity changes. onCreate
     * registers it and onDestroy unregisters it.
     */
    class NetWorkBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "NetWorkBroadCast onReceive");

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when the device has no active network, which counts as down below.
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            try {
                // When a usable network appears the account is registered again through
                // registerSipAccount, which returns early if the credentials or the server address
                // are empty.
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    Log.d(TAG, "NetWorkBroadCast onReceive, UP");
                    if (sSipEngine != null) {
                        sSipEngine.GetRegistrationManager().SetNetworkReachable(true);
                        registerSipAccount();
                    }
                } else {
                    Log.d(TAG, "NetWorkBroadCast onReceive, DOWN");
                    if (sSipEngine != null)
                        sSipEngine.GetRegistrationManager().SetNetworkReachable(false);
                }
            } catch (Exception e) {
                // Any exception while checking is handled the same way as a lost network.
                e.printStackTrace();
                Log.d(TAG, "NetWorkBroadCast onReceive, DOWN");
                if (sSipEngine != null)
                    sSipEngine.GetRegistrationManager().SetNetworkReachable(false);
            }
        }
    }

    /**
     * True from the start of onCreate until onDestroy of a service instance.
     */
    public static boolean isReady() {
        return sServiceInstance != null;
    }

    /**
     * Sends the start intent only when no instance exists. While one is running nothing is sent,
     * so onStart and its registration refresh are not triggered again.
     */
    public static void startService(Context context) {
        Log.d(TAG, "startService, service isReady:" + (isReady() ? "true" : "false"));
        if (!isReady()) {
            Intent intent = new Intent(context, SipService.class);
            context.startService(intent);
        }
    }

    /**
     * Throws instead of returning null, so callers must check isReady first or otherwise be sure
     * that the service was created.
     */
    public static SipService instance() {
        if (sServiceInstance == null) {
            throw new RuntimeException("sServiceInstance not instance yet");
        }
        return sServiceInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");

        // Returning null means binding yields no interface, so clients reach the service through
        // the static accessors instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        // Published before the engine exists, so isReady turns true at this point.
        sServiceInstance = this;

        // Builds and initializes the engine and its scheduler only when none exists. A reused
        // engine keeps the timer task that was started earlier.
        if (sSipEngine == null) {
            Log.i(TAG, "onCreate, create SipEngine");
            sSipEngine = SipEngineFactory.instance().CreateSipEngine(this);
            sSipEngine.Initialize();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Scheduled at a fixed rate with no initial delay and a 100 ms period, so
                    // RunEventLoop runs on the timer thread until the timer is cancelled.
                    sSipEngine.RunEventLoop();
                }
            };
            mTimer.scheduleAtFixedRate(timerTask, 0L, 100L);

        }
        // Starts out unreachable. The connectivity receiver registered below sets this to true
        // once a broadcast reports an active network.
        sSipEngine.GetRegistrationManager().SetNetworkReachable(false);
        // A limit of one concurrent call matches the single sCall slot.
        sSipEngine.GetCallManager().SetMaxConcurrentCall(1);
        // Observers are registered on every create, even when the engine already existed.
        sSipEngine.GetCallManager().RegisterCallStateObserver(this);
        sSipEngine.GetRegistrationManager().RegisterRegistrationObserver(this);


        mNetWorkBroadCast = new NetWorkBroadCast();
        IntentFilter f = new IntentFilter();
        f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From here on, each connectivity broadcast that reports a usable network calls
        // registerSipAccount.
        registerReceiver(mNetWorkBroadCast, f);

        // Runs after the engine is ensured, because loadConfig dereferences sSipEngine.
        loadConfig();

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "onStart");
        refreshRegistration();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // The event loop task is cancelled before the engine is terminated and nulled. mTimer is
        // nulled afterwards, so a destroyed instance cannot be started again.
        mTimer.cancel();
        mTimer = null;

        // Clearing the static engine makes the next onCreate build and initialize a fresh one.
        if (sSipEngine != null) {
            sSipEngine.Terminate();
            sSipEngine = null;
        }

        // The static call and profile are dropped, so a later instance starts with no call and
        // builds its profile again.
        sCall = null;
        sSipProfile = null;
        sServiceInstance = null;

        if (mNetWorkBroadCast != null) unregisterReceiver(mNetWorkBroadCast);
    }

    /**
     * Fills the engine's default Config with the user agent, logging, STUN and TURN servers, RTP
     * port range and codec lists, saves it, and then sets three voice engine modes. Requires
     * sSipEngine to be non-null.
     */
    public void loadConfig() {
        Log.i(TAG, "loadConfig");

        PreferenceManager.getDefaultSharedPreferences(this);
        Config cfg = sSipEngine.GetDefaultConfig();

        // Appends the device manufacturer reported by Build.MANUFACTURER in parentheses.
        cfg.user_agent = "Android Client 1.0 (" + Build.MANUFACTURER + ")";

        cfg.log_on = true;
        cfg.log_level = LogLevel.Debug;

        cfg.use_turn_for_callee = true;

        cfg.video_bandwidth = 512;

        String stunPort[];
        // STUN_SERVER is read as host or host:port. For example, stun.host:3478 gives server
        // stun.host and port 3478, and a value without a colon keeps port 19302. A non-numeric
        // port makes parseInt throw NumberFormatException.
        stunPort = SIPUtils.Config.STUN_SERVER.split(":");
        if (TextUtils.isEmpty(SIPUtils.Config.STUN_SERVER) == false) {
            cfg.stun_server = stunPort[0];
            cfg.stun_server_port = 19302;
            if (stunPort.length > 1) {
                cfg.stun_server_port = Integer.parseInt(stunPort[1]);
            }
        } else {
            // With no STUN server configured, a fixed fallback host with port 19302 is used.
            cfg.stun_server = "203.0.113.10";
            cfg.stun_server_port = 19302;
        }

        String turnServerAddress = SIPUtils.Config.TURN_SERVER;
        String turnUserName = "<turn-username>";
        String turnPassword = "<turn-password>";
        // The TURN address is parsed like the STUN one, except that an empty value turns TURN off
        // by setting an empty server and port 0.
        if (TextUtils.isEmpty(turnServerAddress) == false) {
            String turnPort[] = turnServerAddress.split(":");
            cfg.turn_server = turnPort[0];
            cfg.turn_server_port = 19302;
            if (turnPort.length > 1) {
                cfg.turn_server_port = Integer.parseInt(turnPort[1]);
            }
        } else {
            cfg.turn_server = "";
            cfg.turn_server_port = 0;
        }

        // Each credential is copied into the config only when the local value is non-empty, and
        // cleared to an empty string otherwise.
        if (TextUtils.isEmpty(turnUserName) == false) {
            cfg.turn_username = "<turn-username>";
        } else {
            cfg.turn_username = "";
        }

        if (TextUtils.isEmpty(turnPassword) == false) {

            cfg.turn_password = "<turn-password>";
        } else {
            cfg.turn_password = "";
        }

        // RTP media ports are taken from the range 30000 to 65535.
        cfg.rtp_port_start = 30000;
        cfg.rtp_port_end = 65535;

        String audioCodecs = "";

        // After the first append every length check is true, so the result is the comma-joined
        // list isac,opus,g722,g729,GSM,ILBC,PCMU,PCMA in this order.
        audioCodecs += "isac";
        if (audioCodecs.length() > 0) audioCodecs += ",";
        audioCodecs += "opus";
        if (audioCodecs.length() > 0) audioCodecs += ",";
        audioCodecs += "g722";
        if (audioCodecs.length() > 0) audioCodecs += ",";
        audioCodecs += "g729";
        if (audioCodecs.length() > 0) audioCodecs += ",";
        audioCodecs += "GSM";
        if (audioCodecs.length() > 0) audioCodecs += ",";
        audioCodecs += "ILBC";
        if (audioCodecs.length() > 0) audioCodecs += ",";
        audioCodecs += "PCMU";
        if (audioCodecs.length() > 0) audioCodecs += ",";
        audioCodecs += "PCMA";
        Log.i(TAG, "loadConfig, Set Audio Codecs : " + audioCodecs);
        cfg.audio_codecs = audioCodecs;

        String videoCodecs = "";
        // Built the same way, giving VP8,VP9,H264,red,ulpfec,rtx.
        videoCodecs += "VP8";
        if (videoCodecs.length() > 0) videoCodecs += ",";
        videoCodecs += "VP9";
        if (videoCodecs.length() > 0) videoCodecs += ",";
        videoCodecs += "H264";
        if (videoCodecs.length() > 0) videoCodecs += ",";
        videoCodecs += "red";
        if (videoCodecs.length() > 0) videoCodecs += ",";
        videoCodecs += "ulpfec";
        if (videoCodecs.length() > 0) videoCodecs += ",";
        videoCodecs += "rtx";

        Log.d(TAG, "loadConfig, Set Video Codecs : " + videoCodecs);
        cfg.video_codecs = videoCodecs;

        // Save is called once every config field is set and before the voice engine modes are
        // applied.
        cfg.Save();

        RTCVoiceEngine voiceEngine = sSipEngine.GetMediaEngine().GetVoiceEngine();
        voiceEngine.SetAECMode(1, 4);
        voiceEngine.SetAGCMode(1, 3);
        voiceEngine.SetNSMode(1, 6);
    }

    /**
     * Returns false whenever the engine or the profile is missing, without asking the engine.
     */
    public boolean profileIsRegistered() {
        boolean isRegistered = false;

        if (sSipEngine != null && sSipProfile != null) {
            isRegistered = sSipEngine.GetRegistrationManager().ProfileIsRegistered(sSipProfile);
        }

        return isRegistered;
    }

    /**
     * Refreshes an existing registration, or runs the full registration when the profile is known
     * but not registered. Does nothing before any profile exists, so the first registration must
     * come from registerSipAccount.
     */
    public void refreshRegistration() {
        Log.i(TAG, "refreshRegistration");
        if (sSipEngine == null || sSipProfile == null) {
            return;
        }

        if (profileIsRegistered() == true) {
            sSipEngine.GetRegistrationManager().RefreshRegistration(sSipProfile);
        } else {
            registerSipAccount();
        }
    }

    /**
     * Builds or updates the stored profile from the account manager's credentials and the constant
     * SIP settings, then asks the engine to register it. Returns without registering when the
     * username, password or server address is empty.
     */
    public void registerSipAccount() {
        Log.i(TAG, "registerSipAccount");

        if (sSipEngine == null) {
            Log.e(TAG, "registerSipAccount, sSipEngine is null");
        } else {
            String username = AccountManager.instance(this).getAccountInfo().userName;
            String password = AccountManager.instance(this).getAccountInfo().password;
            String authorizationId = SIPUtils.SIPProfile.AUTH_NAME;
            String displayName = "sipuser";
            String serverAddress = SIPUtils.SIPProfile.SIP_SERVER;
            // Both ports stay empty, so the domain equals serverAddress. A non-empty proxy is
            // stored as the address followed by a colon, so a proxy value px becomes px:.
            String serverPort = "";
            String transport = SIPUtils.SIPProfile.TRANSPORT_TYPE;
            int expireTime = SIPUtils.SIPProfile.EXPIRE;
            String proxyAddress = SIPUtils.SIPProfile.PROXY;
            String proxyPort = "";

            Log.i(TAG, "registerSipAccount, username=" + username);

            if (TextUtils.isEmpty(username)
                    || TextUtils.isEmpty(password)
                    || TextUtils.isEmpty(serverAddress)) {
                return;
            }

            // Drop the old registration when the account settings have changed
            if (sSipProfile != null) {
                // Proxy and domain are rebuilt exactly as they are stored below, so an unchanged
                // account never counts as changed. The old profile is deregistered only while it
                // is still registered, and sSipProfile is reassigned below in every case.
                if (sSipProfile.username.equals(username) == false
                        || sSipProfile.password.equals(password) == false
                        || sSipProfile.proxy.equals((!TextUtils.isEmpty(proxyAddress) ? proxyAddress + ":" + proxyPort : "")) == false
                        || sSipProfile.domain.equals((serverAddress + (!TextUtils.isEmpty(serverPort) ? ":" + serverPort : ""))) == false) {
                    if (sSipEngine.GetRegistrationManager().ProfileIsRegistered(sSipProfile)) {
                        sSipEngine.GetRegistrationManager().MakeDeRegister(sSipProfile);
                        sSipProfile = null;
                    }
                }
            }

            // Profiles are looked up by username, so the same name reuses the engine's stored
            // profile and a new name creates one.
            sSipProfile = sSipEngine.GetSipProfileManager().selectSipProfile(username);
            if (sSipProfile == null) {
                sSipProfile = sSipEngine.GetSipProfileManager().createSipProfile(username);
            }

            sSipProfile.username = username;

            // AUTH_NAME is used when it is non-empty. Otherwise the username doubles as the
            // authorization name.
            if (authorizationId.length() > 0) sSipProfile.auth_name = authorizationId;
            else sSipProfile.auth_name = username;

            // displayName is a fixed non-empty literal, so this branch always sets it.
            if (displayName.length() > 0) sSipProfile.displayname = displayName;

            sSipProfile.password = password;
            sSipProfile.domain = (serverAddress + (!TextUtils.isEmpty(serverPort) ? ":" + serverPort : ""));

            sSipProfile.proxy = !TextUtils.isEmpty(proxyAddress) ? proxyAddress + ":" + proxyPort : "";

            // Every field is set and saved before MakeRegister. The outcome arrives later through
            // the OnRegistration callbacks, not as a return value.
            sSipProfile.send_register = true;
            sSipProfile.webrtc_mode = true;
            sSipProfile.register_expire = expireTime;
            sSipProfile.trans_type = SipTransportType.fromString(transport);
            sSipProfile.Save();

            sSipEngine.GetRegistrationManager().MakeRegister(sSipProfile);
        }
    }

    /**
     * Deregisters but keeps sSipProfile, so a later refreshRegistration sees it unregistered and
     * registers it again.
     */
    public void unregisterSipAccount() {
        if (sSipEngine == null || sSipProfile == null) {
            return;
        }

        sSipEngine.GetRegistrationManager().MakeDeRegister(sSipProfile);
    }

    /**
     * Places an outgoing call only when no call is current and a profile exists. The call is
     * stored at once, which blocks further calls until OnCallStateChange reports its end. A true
     * result means only that MakeCall was invoked.
     */
    public boolean makeCall(String strCalleeUri, boolean videoCall) {
        boolean isCallPlaced = true;

        if (sCall == null && sSipProfile != null) {
            sCall = sSipEngine.GetCallManager().MakeCall(sSipProfile, strCalleeUri, "android-app", true, videoCall, false);
        } else {
            Log.e(TAG, "makeCall, fail of busy...");
            isCallPlaced = false;
        }

        return isCallPlaced;
    }

    /**
     * Ends every call the engine holds, not only sCall. sCall itself is cleared later, when the
     * Hangup state arrives. Requires the engine to exist.
     */
    public boolean hangup() {
        Log.i(TAG, "hangup");
        return sSipEngine.GetCallManager().HangupAllCalls();
    }

    @Override
    public void OnCallStateChange(long lCallPtr, int state) {
        // A new wrapper is made from the native pointer on each event, so calls are matched by
        // GetUniqueId rather than by object identity.
        Call call = new CallImpl(lCallPtr);
        CallState callState = CallState.fromInt(state);

        Log.i(TAG, "OnCallStateChange, call=" + call.GetUniqueId() + ", caller=" + call.GetCallerId() + ", state=" + callState.toString());

        // A new call that arrives while another is current is rejected with 486 Busy Here and
        // never stored. Otherwise it becomes sCall, and a video call also gets this service as
        // stream observer so that rate and size callbacks update mVideoFrameInfo.
        if (callState == CallState.NewCall) {
            if (sCall != null) {
                Log.w(TAG, "OnCallStateChange, NewCall reject busy...");
                call.Reject(486, "Busy Here");
            } else {
                sCall = call;

                if (sCall.GetSupportVideo()) {
                    call.GetMediaStream().GetVideoStream().RegisterVideoStreamObserver(this);
                }
                onNewCall(call.GetDirection(), call.GetCallerId(), call.GetSupportVideo());
            }
        } else if (callState == CallState.Failed ||
                callState == CallState.Rejected ||
                callState == CallState.Cancel) {
            // End states clear sCall and notify only when the event belongs to the current call,
            // so events for a rejected second call are ignored.
            if (sCall != null && call.GetUniqueId().equals(sCall.GetUniqueId())) {
                sCall = null;
                onCallFailed(call.GetErrorCode());
            }
        } else if (callState == CallState.EarlyMedia) {
            // Intermediate states are forwarded without checking which call they belong to.
            onCallEarlyMedia();
        } else if (callState == CallState.Ringing) {
            onCallRinging();
        } else if (callState == CallState.Answered) {
            onCallAnswered(call, call.GetSupportVideo());
        } else if (callState == CallState.Hangup) {
            // Hangup is matched against the current call in the same way as the failure states.
            if (sCall != null && call.GetUniqueId().equals(sCall.GetUniqueId())) {
                sCall = null;
                onCallHangup();
            }
        } else if (callState == CallState.Pausing) {
            onCallPausing();
        } else if (callState == CallState.Paused) {
            onCallPaused();
        } else if (callState == CallState.Resuming) {
            onCallResuming();
        } else if (callState == CallState.Resumed) {
            onCallResumed();
        } else if (callState == CallState.Updating) {
            onCallUpdating();
        } else if (callState == CallState.Updated) {
            onCallUpdated();
        }
    }

    @Override
    public void OnDtmf(long lCallPtr, String strKey) {
        Call call = new CallImpl(lCallPtr);
    }

    @Override
    public void OnMediaStreamReady(long lCallPtr, int type) {
        Call call = new CallImpl(lCallPtr);
        StreamType streamType = StreamType.fromInt(type);

        Log.i(TAG, "OnMediaStreamReady, call=" + call.GetUniqueId() + ", type=" + streamType.toString());

        if (streamType == StreamType.AudioStream) {
            initRtcAudioManager();
        }

        if (streamType == StreamType.VideoStream) {
            if (call.GetSupportVideo()) {
                sendMessage(SIPUtils.CallState.CALL_VIDEO_STREAM_READY);
            }
        }
    }

    @Override
    public void OnRegistrationProgress(SipProfile profile) {
        Log.d(TAG, "OnRegistrationProgress, username=" + profile.username);
        // Registration events are forwarded only for the profile this service registered, matched
        // by profile_name.
        if (sSipProfile.profile_name.equals(profile.profile_name)) {
            sendMessage(SIPUtils.CallState.STATE_REG_PROGRESS);
        }
    }

    @Override
    public void OnRegistrationSuccess(SipProfile profile) {
        Log.d(TAG, "OnRegistrationSuccess, username=" + profile.username);
        if (sSipProfile.profile_name.equals(profile.profile_name)) {
            sendMessage(SIPUtils.CallState.STATE_REG_SUCCESS);
        }
    }

    @Override
    public void OnRegistrationCleared(SipProfile profile) {
        Log.d(TAG, "OnRegistrationCleared, username=" + profile.username);
        if (sSipProfile.profile_name.equals(profile.profile_name)) {
            sendMessage(SIPUtils.CallState.STATE_REG_CLEARED);
        }
    }

    @Override
    public void OnRegistrationFailed(SipProfile profile, int errCode, String errMsg) {
        Log.w(TAG, "OnRegistrationFailed, username = " + profile.username + ", code = " + errCode + ", reason = " + errMsg);
        // A failure passes the engine's error code and message on as the broadcast's message code
        // and text.
        if (sSipProfile.profile_name.equals(profile.profile_name)) {
            sendMessage(SIPUtils.CallState.STATE_REG_FAILED, errCode, errMsg);
        }
    }

    @Override
    public void OnIncomingRate(int videoChannel, int framerate, int bitrate) {
        // Bitrate is logged divided by 1024 but stored raw, so 524288 is logged as 512 while
        // 524288 is kept.
        Log.i(TAG, "OnIncomingRate, framerate=" + framerate + ", bitrate=" + (bitrate / 1024));
        mVideoFrameInfo.rx_bitrate = bitrate;
        mVideoFrameInfo.rx_framerate = framerate;
    }

    @Override
    public void OnOutgoingRate(int videoChannel, int framerate, int bitrate) {
        Log.i(TAG, "OnOutgoingRate, framerate=" + framerate + ", bitrate=" + (bitrate / 1024));
        mVideoFrameInfo.tx_bitrate = bitrate;
        mVideoFrameInfo.tx_framerate = framerate;
    }

    @Override
    public void OnVideoFrameSizeChanged(int videoChannel, int width, int height) {
        // Only the size of received frames is tracked. The videoChannel argument is logged but not
        // stored.
        Log.i(TAG, "OnVideoFrameSizeChanged, videoChannel=" + videoChannel + ", width=" + width + ", height=" + height);
        mVideoFrameInfo.rx_video_width = width;
        mVideoFrameInfo.rx_video_height = height;
    }

    /**
     * Broadcasts CALL_NEW with message code 1 for video and 0 for voice, and records direction,
     * caller and video flag for a possible missed-call notice. For incoming calls it also starts
     * the ringer and opens the call screen.
     */
    public void onNewCall(Direction dir, String caller, boolean isVideoCall) {
        Log.i(TAG, "onNewCall, caller=" + caller + ", isVideoCall=" + isVideoCall);

        sendMessage(SIPUtils.CallState.CALL_NEW, isVideoCall ? 1 : 0, "");
        sDirection = dir;
        sCaller = caller;
        sIsVideoCall = isVideoCall;

        if (dir == Direction.Incoming) {
            RingHelper.instance(this).start();

            // Video and voice calls open different activities through an implicit action.
            // FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to start
            // an activity in.
            String activityAction = isVideoCall ? "com.gallazo.bbt.call" : "com.gallazo.bbt.voice.call";
            Intent intent;
            try {
                intent = new Intent();
                intent.setAction(activityAction);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("direction", "incoming");
                intent.putExtra("phone", caller);
                Bundle bundle = new Bundle();
                // The caller is passed both as the phone extra and inside a RobotInfo in the
                // bundle. The other RobotInfo arguments are fixed values.
                bundle.putSerializable("robot_info", new RobotInfo(0, "", "", caller, "", 1));
                intent.putExtra("bundle", bundle);
                // If no activity matches the action, startActivity throws, and the exception is
                // only printed.
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the status to text with SIPUtils, broadcasts it, releases the audio manager and
     * stops the ringer. An incoming call that ends this way is shown as a missed call, using the
     * caller and video flag saved by onNewCall.
     */
    public void onCallFailed(int status) {
        String msg = SIPUtils.callState2String(status, getApplicationContext());
        Log.i(TAG, "onCallFailed, (" + status + "," + msg + ")");
        sendMessage(SIPUtils.CallState.CALL_FAILED, status, msg);

        closeRtcAudioManager();

        RingHelper.instance(this).stop();

        if (sDirection == Direction.Incoming) {
            showNotification(sCaller, sIsVideoCall);
        }
    }

    public void onCallEarlyMedia() {
        Log.i(TAG, "onCallEarlyMedia");
        sendMessage(SIPUtils.CallState.CALL_EARLY_MEDIA);
    }

    public void onCallRinging() {
        Log.i(TAG, "onCallRinging");
        sendMessage(SIPUtils.CallState.CALL_RINGING);
    }

    public void onCallAnswered(Call call, boolean isVideoCall) {
        Log.i(TAG, "onCallAnswered");
        // Message code 1 marks a video call and 0 a voice call, as in CALL_NEW. The ringer that
        // onNewCall started for incoming calls is stopped here.
        sendMessage(SIPUtils.CallState.CALL_ANSWERED, isVideoCall ? 1 : 0, "");

        RingHelper.instance(this).stop();
    }

    public void onCallResumed() {
        Log.i(TAG, "onCallResume");
        sendMessage(SIPUtils.CallState.CALL_RESUMED);
    }

    public void onCallResuming() {
        Log.i(TAG, "onCallResuming");
        sendMessage(SIPUtils.CallState.CALL_RESUMING);
    }

    public void onCallPaused() {
        Log.i(TAG, "onCallPaused");
        sendMessage(SIPUtils.CallState.CALL_PAUSED);
    }

    public void onCallPausing() {
        Log.i(TAG, "onCallPausing");
        sendMessage(SIPUtils.CallState.CALL_PAUSING);
    }

    public void onCallUpdated() {
        Log.i(TAG, "onCallUpdated");
        sendMessage(SIPUtils.CallState.CALL_UPDATED);
    }

    public void onCallUpdating() {
        Log.i(TAG, "onCallUpdating");
        sendMessage(SIPUtils.CallState.CALL_UPDATING);
    }

    /**
     * Unlike onCallFailed, this path posts no missed-call notification, even for incoming calls.
     */
    public void onCallHangup() {
        Log.i(TAG, "onCallHangup");
        sendMessage(SIPUtils.CallState.CALL_HANGUP);

        closeRtcAudioManager();
        RingHelper.instance(this).stop();
    }

    /**
     * Short form that sends message code 0 and empty text.
     */
    public void sendMessage(int stateCode) {
        sendMessage(stateCode, 0, "");
    }

    // Broadcasts the SIP state change to interested receivers
    public void sendMessage(int stateCode, int msgCode, String msg) {
        // Receivers read the three extras under the SIPUtils keys, and code 0 with empty text
        // means no extra detail.
        Intent intent = new Intent(SIPUtils.SIP_BROADCAST_ATION);
        intent.putExtra(SIPUtils.KEY_STATE_CODE, stateCode);
        intent.putExtra(SIPUtils.KEY_MSG_CODE, msgCode);
        intent.putExtra(SIPUtils.KEY_MSG, msg);
        sendBroadcast(intent);
    }

    /**
     * Muting applies only to an answered call. Otherwise it returns false and changes nothing.
     */
    public boolean muteMic(boolean mute) {
        if (inCalling()) {
            sCall.GetMediaStream().GetAudioStream().MuteMic(mute);
            return true;
        }
        return false;
    }

    /**
     * Always returns true. The choice is also stored in RTCAudioManager.defaultAudioDevice,
     * whether or not a manager exists yet.
     */
    public boolean setSpeakerStatus(boolean on) {
        RTCAudioManager.AudioDevice audioDevice = on ? RTCAudioManager.AudioDevice.SPEAKER_PHONE : RTCAudioManager.AudioDevice.EARPIECE;
        if (mRtcAudioManager != null) {
            mRtcAudioManager.setAudioDevice(audioDevice);
        }
        RTCAudioManager.defaultAudioDevice = audioDevice;
        return true;
    }

    /**
     * Nulling the field turns a second call into a no-op and lets the next audio stream create a
     * new manager.
     */
    private void closeRtcAudioManager() {
        if (mRtcAudioManager != null) {
            mRtcAudioManager.close();
            mRtcAudioManager = null;
        }
    }

    /**
     * Creates at most one manager per call, so later audio-ready events do nothing while it
     * exists. init runs only after create has attached this service's state callback.
     */
    private void initRtcAudioManager() {
        if (mRtcAudioManager == null) {
            mRtcAudioManager = RTCAudioManager.create(this, new Runnable() {
                @Override
                public void run() {
                    onAudioManagerChangedState();
                }
            });
            Log.d(TAG, "initRtcAudioManager, Initializing the audio manager...");
            mRtcAudioManager.init();
        }
    }

    // Callback for audio manager state changes; nothing to do here.
    private void onAudioManagerChangedState() {
    }

    /**
     * Returns the engine's result for a snapshot of the remote video written to path, or -1 when
     * no call is answered.
     */
    public int startCapture(String path) {
        if (inCalling()) {
            Log.i(TAG, "startCapture, fileName=" + path);
            return sCall.GetMediaStream().GetVideoStream().GetRemoteStreamSnapshot(path);
        }
        return -1;
    }

    /**
     * Starts recording to path with the given file type, size and frame rate, or returns -1 when
     * no call is answered.
     */
    public int startMp4Recording(String path, int fileType, int width, int height, int fps) {
        if (inCalling()) {
            Log.i(TAG, "startMp4Recording, fileName=" + path);
            return sCall.GetMediaStream().StartMp4Recording(path, fileType, width, height, fps);
        }
        return -1;
    }

    /**
     * Stops only while inMp4Recording reports a recording, and returns -1 otherwise.
     */
    public int stopMp4Recording() {
        if (inMp4Recording()) {
            Log.i(TAG, "stopMp4Recording");
            return sCall.GetMediaStream().StopMp4Recording();
        }
        return -1;
    }

    public boolean inMp4Recording() {
        if (inCalling()) {
            return sCall.GetMediaStream().InMp4Recording();
        } else {
            return false;
        }
    }

    /**
     * Holds or resumes the answered call. True means a call was acted on, not that the hold
     * succeeded.
     */
    public boolean holdCall(boolean isHold) {
        boolean isExist = false;
        if (inCalling()) {
            if (isHold) {
                sCall.Hold();
            } else {
                sCall.UnHold();
            }

            isExist = true;
        }

        return isExist;
    }

    /**
     * Unlike most methods here, it needs only a current call and not an answered one, since it is
     * what moves a call to answered.
     */
    public boolean answerCall(boolean videoMode) {
        boolean isExist = false;
        if (sCall != null) {
            sCall.Accept();
            isExist = true;
        }

        return isExist;
    }

    /**
     * Uses SIP INFO when DTMF_MODE is exactly info, and RFC2833 for any other value.
     */
    public boolean sendDTMF(String dtmf) {
        boolean isExist = false;
        if (inCalling()) {
            String dtmfType = SIPUtils.Config.DTMF_MODE;
            if (dtmfType.equals("info")) {
                sCall.SendDtmf(DtmfMethod.INFO, dtmf, false);
            } else {
                sCall.SendDtmf(DtmfMethod.RFC2833, dtmf, false);
            }

            isExist = true;

        }

        return isExist;
    }

    /**
     * A ringing, early-media or other unanswered call returns false, so most controls here refuse
     * to act until the call is answered.
     */
    public boolean inCalling() {
        return sCall != null && sCall.GetCallState() == CallState.Answered;
    }

    /**
     * Also requires video support. getVideoCallStatistics relies on it.
     */
    public boolean inVideoCalling() {
        return sCall != null && sCall.GetCallState() == CallState.Answered && sCall.GetSupportVideo() == true;
    }

    public boolean startVideoChannel() {
        boolean isExist = false;
        if (inCalling()) {
            sCall.GetMediaStream().GetVideoStream().SetMediaDirection(MediaDirection.SendRecv);
            isExist = true;
        }

        return isExist;
    }

    public boolean stopVideoChannel() {
        boolean isExist = false;
        if (inCalling()) {
            sCall.GetMediaStream().GetVideoStream().SetMediaDirection(MediaDirection.Inactive);
            isExist = true;
        }
        return isExist;
    }

    /**
     * Restarts video by setting it Inactive and then SendRecv. Both steps do nothing unless the
     * call is answered.
     */
    public void resetVideoChannel() {
        stopVideoChannel();
        startVideoChannel();
    }

    /**
     * Works for any current call, answered or not. The sip_account_video_size preference picks
     * resolution, bitrate and frame rate, and unknown values keep the vga defaults.
     */
    public boolean setupVideoStream(int cameraIndex, int rotationNew, long localHwnd, long remoteHwnd) {
        boolean isExist = false;
        if (sCall != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String strVideoSize = prefs.getString("sip_account_video_size", "vga");
            int videoWidth = 640;
            int videoHeight = 480;
            int videoBitrate = 512;
            int videoFramerate = 15;

            // For example, hd gives 1280x720 at bitrate 1024 and 17 fps, and qvga gives 320x240 at
            // 256 and 12 fps.
            if (strVideoSize.equals("qvga")) {
                videoWidth = 320;
                videoHeight = 240;
                videoBitrate = 256;
                videoFramerate = 12;
            } else if (strVideoSize.equals("cif")) {
                videoWidth = 352;
                videoHeight = 288;
                videoBitrate = 384;
                videoFramerate = 15;
            } else if (strVideoSize.equals("vga")) {
                videoWidth = 640;
                videoHeight = 480;
                videoBitrate = 512;
                videoFramerate = 15;
            } else if (strVideoSize.equals("hd")) {
                videoWidth = 1280;
                videoHeight = 720;
                videoBitrate = 1024;
                videoFramerate = 17;
            }

            sCall.GetMediaStream().GetVideoStream().SetupVideoStream(
                    cameraIndex,
                    localHwnd,
                    remoteHwnd,
                    rotationNew,
                    videoWidth,
                    videoHeight,
                    videoBitrate,
                    videoFramerate);

            isExist = true;
        }


        return isExist;
    }

    /**
     * Changes the capture rotation only during an answered call.
     */
    public boolean setCameraOutputRotation(int rotation) {
        boolean isExist = false;
        if (inCalling()) {
            sCall.GetMediaStream().GetVideoStream().ChangeCaptureRotation(rotation);
            isExist = true;
        }

        return isExist;
    }

    public boolean switchCamera(int cameraIndex, int rotationNew, Object surfaceWindow) {
        boolean isExist = false;
        if (inCalling()) {
            sCall.GetMediaStream().GetVideoStream().ChangeCamera(cameraIndex, rotationNew, surfaceWindow);
            isExist = true;
        }

        return isExist;
    }

    /**
     * Asks the video engine directly, so no call is needed, but the engine must exist.
     */
    public int getCameraOrientation(int cameraIndex) {

        return sSipEngine.GetMediaEngine().GetVideoEngine().GetCameraOrientation(cameraIndex);
    }

    /**
     * Returns a new empty CallStatistics instead of null outside an answered call, so callers need
     * no null check.
     */
    public CallStatistics getAudioCallStatistics() {
        if (inCalling()) {
            return sCall.GetMediaStream().GetAudioStream().GetCallStatistics();
        } else {
            return new CallStatistics();
        }
    }

    /**
     * Same pattern, but it needs an answered call that supports video.
     */
    public CallStatistics getVideoCallStatistics() {
        if (inVideoCalling()) {
            return sCall.GetMediaStream().GetVideoStream().GetCallStatistics();
        } else {
            return new CallStatistics();
        }
    }

    /**
     * Nothing resets these figures, so they keep the last call's values until new callbacks
     * overwrite them.
     */
    public VideoFrameInfo getVideoFrameInfo() {
        return mVideoFrameInfo;
    }

    /**
     * Posts the missed-call notice, and tapping it opens SplashActivity. Id 0 is reused, so a
     * newer missed call replaces the previous notice instead of adding a second one.
     */
    private void showNotification(String caller, boolean isVideoCall) {
        // Fetched on first use and then kept for later notices.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        String title = getString(isVideoCall ? R.string.missed_video_call : R.string.missed_voice_call);
        Intent notificationIntent = new Intent(this, SplashActivity.class);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(caller)
                .setContentIntent(PendingIntent.getActivity(this, 1, notificationIntent, 0))
                .setTicker(getString(R.string.notification_ticker))
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_launcher);
        mNotificationManager.notify(0, mBuilder.build());
    }
}
