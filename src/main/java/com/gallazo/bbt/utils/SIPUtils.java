/*
 * Holds compile-time constants for a SIP client: a broadcast action string, three extra-key names,
 * and nested groups for engine settings (logging, STUN/TURN, audio processing, DTMF mode), the
 * account profile, per-codec enable flags and integer registration and call states. The one method
 * turns a SIP response code into a localized message read from string resources, so callers must
 * pass a Context; any code it does not list comes back as null.
 */
package com.gallazo.bbt.utils;

import android.content.Context;

import com.gallazo.bbt.R;

public class SIPUtils {

    /**
     * Action string for the state broadcast; sender and receiver must use this exact value,
     * spelled as it stands.
     */
    public static final String SIP_BROADCAST_ATION = "com.gallazo.bbt.sipservice.state";

    public static final String KEY_MSG = "key_msg";

    public static final String KEY_STATE_CODE = "key_state_code";

    public static final String KEY_MSG_CODE = "key_msg_code";

    /**
     * Every value here is a compile-time constant, so changing one needs a rebuild; there is no
     * runtime switch for logging or the audio flags.
     */
    public class Config {

        /* 调试日志开启使能 */
        public static final boolean DEBUG_LOG_ENABLE = true;

        /* STUN/TURN config */
        public static final String STUN_SERVER = "sip.example:19302";
        public static final String TURN_SERVER = "sip.example:19302";

        public static final boolean TURN_MODE_ENABLE = true;
        public static final String TURN_USER = "YOUR_TURN_USER";
        public static final String TURN_PASSWORD = "YOUR_TURN_PASSWORD";

        /* AUDIO Engine config */
        public static final boolean AUDIO_AEC_EMABLE = false;
        /**
         * AUDIO_AEC_EMABLE is the only false flag in this group; the names use the spelling
         * EMABLE, so search for that exact text.
         */
        public static final boolean AUDIO_AECM_EMABLE = true;
        public static final boolean AUDIO_AGC_EMABLE = true;
        public static final boolean AUDIO_NS_EMABLE = true;


        /* SIP DTMF MODE */
        public static final String DTMF_MODE = "info";
    }


    public class SIPProfile {

        /* SIP Type & Display Account Config */
        public static final String TRANSPORT_TYPE = "tls";
        public static final String SIP_SERVER = "sip.example";


        public static final String PROXY = "";
        public static final int EXPIRE = 600;
        public static final String DISPLAY_NAME = "demo_user";
        public static final String USER_NAME = "YOUR_SIP_USER";
        public static final String AUTH_NAME = "";
        public static final String PASSWORD = "YOUR_SIP_PASSWORD";

        public static final boolean WEBRTC_MODE_ENABLE = true;
    }

    /**
     * Every flag in this group is true, so none of these audio codecs is switched off here.
     */
    public class AudioCodec {
        /* AUDIO Codec Config */
        public static final boolean AUDIO_CODEC_ISAC_ENABLE = true;
        public static final boolean AUDIO_CODEC_PCMU_ENABLE = true;
        public static final boolean AUDIO_CODEC_PCMA_ENABLE = true;
        public static final boolean AUDIO_CODEC_G722_ENABLE = true;
        public static final boolean AUDIO_CODEC_OPUS_ENABLE = true;
        public static final boolean AUDIO_CODEC_G729_ENABLE = true;
        public static final boolean AUDIO_CODEC_GSM_ENABLE = true;
        public static final boolean AUDIO_CODEC_LIBC_ENABLE = true;
    }

    /**
     * Every flag in this group is true, so none of these video codecs is switched off here.
     */
    public class VideoCodec {
        /* VIDEO Codec Config */
        public static final boolean VIDEO_CODEC_H264_ENABLE = true;
        public static final boolean VIDEO_CODEC_VP8_ENABLE = true;
        public static final boolean VIDEO_CODEC_VP9_ENABLE = true;
        public static final boolean VIDEO_CODEC_ULPFEC_ENABLE = true;
        public static final boolean VIDEO_CODEC_RED_ENABLE = true;
        public static final boolean VIDEO_CODEC_RTX_ENABLE = true;
    }

    /**
     * Codes run from 0x0001 to 0x0011 (1 to 17) with no gaps or repeats; the first four are
     * registration states and the rest are call states, so a new state needs the next free value,
     * 0x0012, to stay unique.
     */
    public class CallState {
        public static final int STATE_REG_PROGRESS = 0x0001;
        public static final int STATE_REG_SUCCESS = 0x0002;
        public static final int STATE_REG_CLEARED = 0x0003;
        public static final int STATE_REG_FAILED = 0x0004;
        public static final int CALL_NEW = 0x0005;
        public static final int CALL_EARLY_MEDIA = 0x0006;
        public static final int CALL_RINGING = 0x0007;
        public static final int CALL_ANSWERED = 0x0008;
        public static final int CALL_PAUSED = 0x0009;
        public static final int CALL_PAUSING = 0x000A;
        public static final int CALL_RESUMING = 0x000B;
        public static final int CALL_RESUMED = 0x000C;
        public static final int CALL_UPDATING = 0x000D;
        public static final int CALL_UPDATED = 0x000E;
        public static final int CALL_HANGUP = 0x000F;
        public static final int CALL_FAILED = 0x0010;
        public static final int CALL_VIDEO_STREAM_READY = 0x0011;
    }

    /**
     * Maps a SIP response code to a readable message.
     *
     * @param code    SIP response code
     * @param context context used to load the string resources
     * @return the message, or null for an unknown code
     **/
    public static String callState2String(int code, Context context) {
        // Stays null unless a case below matches, because the switch has no default branch.
        String strStatePhrase = null;

        // Each listed case loads one string resource through the given Context, so context must be
        // non-null for every code but 477; e.g. 486 returns the text of call_result_busy, while
        // 200 matches nothing and returns null.
        switch (code) {
            case 400:
                strStatePhrase = context.getResources().getString(R.string.call_result_wrong_req);
                break;
            case 401:
                strStatePhrase = context.getResources().getString(R.string.call_result_data_wrong);
                break;
            case 403:
                strStatePhrase = context.getResources().getString(R.string.call_result_auth_wrong);
                break;
            case 404:
                strStatePhrase = context.getResources().getString(R.string.call_result_noexist_regist);
                break;
            case 405:
                strStatePhrase = context.getResources().getString(R.string.call_result_noallow_call);
                break;
            case 407:
                strStatePhrase = context.getResources().getString(R.string.call_result_proserver_fail);
                break;
            case 408:
                strStatePhrase = context.getResources().getString(R.string.call_result_time_out);
                break;
            case 415:
                strStatePhrase = context.getResources().getString(R.string.call_result_nosupport_media);
                break;
            case 477:
                // 477 has no resource and returns its own digits as text, so this case never
                // touches the Context.
                strStatePhrase = "477";
                break;
            case 480:
                strStatePhrase = context.getResources().getString(R.string.call_result_not_conned);
                break;
            case 486:
                strStatePhrase = context.getResources().getString(R.string.call_result_busy);
                break;
            case 487:
                strStatePhrase = context.getResources().getString(R.string.call_result_reqterminated);
                break;
            case 500:
                strStatePhrase = context.getResources().getString(R.string.call_result_internal_error);
                break;
            case 600:
                strStatePhrase = context.getResources().getString(R.string.call_result_disturb);
                break;
            case 603:
                strStatePhrase = context.getResources().getString(R.string.call_result_other_line);
                break;
        }

        return strStatePhrase;
    }
}
